package com.branovik.splashidteams4.screens;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.controllers.RecordListAdapter;
import com.branovik.splashidteams4.database.SyncTask;
import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.Account;
import com.branovik.splashidteams4.model.Credentials;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.model.Document;
import com.branovik.splashidteams4.model.Item;
import com.branovik.splashidteams4.model.Member;
import com.branovik.splashidteams4.model.Organization;
import com.branovik.splashidteams4.model.Tag;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.splashidteams4.session.AppUtils;
import com.branovik.splashidteams4.session.SessionPrefs;
import com.branovik.teamsid.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * Implements the swipe-to-refresh callback itself through onRefresh. The host activity must be a
 * HomeScreenActivity, since onCreateView, the click handlers, the dialogs and several callbacks
 * cast getActivity() to it.
 */
public class RecordListFragment extends BaseScreenFragment implements SwipeRefreshLayout.OnRefreshListener, Serializable {
    /**
     * Built in onCreateView and null before then, which is why onResume and onCreateOptionsMenu
     * test it. Besides the rows, it holds the selection state (selectedIds, selection mode,
     * selectionCounter) that the menus, dialogs and share calls read.
     */
    RecordListAdapter recordsAdapter = null;
    public Organization organization = null;
    /**
     * Chooses the record set and the toolbar title: 0 all records, 1 my records, 2 shared records,
     * 3 favorites, 4 one team given by teamId, and 5 the set loaded by getOrgRecords. Types 4 and
     * 5 take their own request and search paths throughout the class.
     */
    public int recordType = 0;
    /**
     * The full, unfiltered grouped records for this screen. filterRecords reads it and resetSearch
     * shows it again, so both need it non-null.
     */
    TreeMap<String, ArrayList<Document>> recordsMap = null;
    /**
     * The last server search reply, kept apart from recordsMap so that clearing the query can fall
     * back to the full list.
     */
    TreeMap<String, ArrayList<Document>> searchResults = null;
    /**
     * Output of filterRecords. Each time a source map arrives, this field gets a new copy of it,
     * so the clear in filterRecords never empties recordsMap or searchResults.
     */
    TreeMap<String, ArrayList<Document>> filteredRecords;
    /**
     * Survives menu rebuilds. onPrepareOptionsMenu and the expand listener write it back into the
     * SearchView, and its length compared with ApiConfig.retryLimit decides whether a server
     * search is sent.
     */
    public String searchQuery = "";
    public Toolbar toolbar = null;
    TextView recordCountView = null;
    SwipeRefreshLayout swipeRefresh = null;
    FloatingActionButton addRecordButton = null, addTypeButton = null;
    FloatingActionsMenu actionsMenu = null;
    RecordAddedReceiver addRecordsReceiver = null;
    /**
     * Set when a long press starts selection; the menus themselves follow
     * recordsAdapter.isSelectionMode().
     */
    boolean selectionMode = false;
    /**
     * Guards pendingActions, which the delete and favorite loops fill on the main thread while
     * onSuccess drains it on whatever thread delivers each reply.
     */
    private final Object lock = new Object();
    /**
     * One entry per outstanding delete or favorite request, and duplicates are expected: deleting
     * three records adds DELETE_RECORD three times.
     */
    ArrayList<ApiConfig.ApiOperation> pendingActions = new ArrayList<ApiConfig.ApiOperation>();
    LinearLayout selectAllLayout = null;
    CheckBox selectAllCheckBox = null;
    /**
     * Ids of selected records the user has no permission for. showDeleteDialog skips them and adds
     * a warning to its message, and every selection path rebuilds or updates this list alongside
     * selectedIds.
     */
    ArrayList<Integer> nonEditableIds = new ArrayList<Integer>();
    /**
     * Set by the constructor of either share adapter and then used by both; both constructors
     * build the same options.
     */
    DisplayImageOptions imageOptions;
    /**
     * One listener for every image load in the share dialogs; it fades in each URL's first image.
     */
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener = new FadeInImageListener();
    SearchView searchView;
    /**
     * Sort dialog created at the end of onCreateView; the sort menu item does nothing while this
     * is null.
     */
    SortOptionsFragment sortHelper = null;
    View rootView = null;
    String teamId;
    /**
     * Restores the query when the search item expands. The 1000 ms delay sets the text after the
     * expanded view has settled, and it does not submit the query.
     */
    MenuItem.OnActionExpandListener searchExpandListener = new MenuItem.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem item) {
            // Restore the query text after the view expands.
            if (searchQuery.length() > 0) {
                searchView = (SearchView) item.getActionView();
                searchView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        searchView.setQuery(searchQuery, false);
                    }
                }, 1000);
            }
            return true;  // Return true to expand action view
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem item) {
            // Collapsing ends the search: the view collapses and resetSearch shows recordsMap
            // again with an empty query.
            searchView.onActionViewCollapsed();
            resetSearch();
            return true;  // Return true to collapse action view
        }
    };
    boolean loadingFlag = false;

    /**
     * Applies typed queries to the list. Both callbacks choose the same way: offline or
     * self-hosted means a local filterRecords pass, and online against the default server means
     * TeamsApi.searchRecords, whose reply comes back through onDataReceived with the SEARCH flag.
     */
    SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Queries typed before any records arrive are ignored, since filterRecords needs
            // recordsMap.
            if (recordsMap != null) {
                searchQuery = s;
                // Filters locally only when offline or when a self-hosted server is set. Otherwise
                // this callback leaves the list to the server search in onQueryTextChange.
                if (!AppUtils.isNetworkAvailable(getActivity()) || (SessionPrefs.getSelfHostedServer(getActivity()) != null && SessionPrefs.getSelfHostedServer(getActivity()).length() > 0)) {
                    filterRecords();
                }
            }
            return true;
        }


        @Override
        public boolean onQueryTextChange(String s) {
            if (recordsMap != null) {
                searchQuery = s;
                if (AppUtils.isNetworkAvailable(getActivity()) && (SessionPrefs.getSelfHostedServer(getActivity()) == null || SessionPrefs.getSelfHostedServer(getActivity()).length() <= 0)) {
                    if (SessionPrefs.getSelfHostedServer(getActivity()) != null && SessionPrefs.getSelfHostedServer(getActivity()).length() > 0) {
                        filterRecords();

                    } else {
                        // Team lists scope the search with teamId and other types pass null. A
                        // query shorter than ApiConfig.retryLimit sends nothing and leaves the
                        // list as it is.
                        if (recordType == 4) {
                            if (searchQuery.length() >= ApiConfig.retryLimit) {
                                new TeamsApi().searchRecords(RecordListFragment.this, getActivity(), searchQuery, teamId);
                            }
                        } else if (searchQuery.length() >= ApiConfig.retryLimit) {
                            new TeamsApi().searchRecords(RecordListFragment.this, getActivity(), searchQuery, null);
                        }
                    }
                } else {
                    // Offline or self-hosted: filters on every keystroke, whatever the query
                    // length.
                    filterRecords();
                }
            }
            return true;
        }
    };
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment; scheduleDelayedSync uses it.
     */
    final Handler syncHandler = new Handler();
    int corePoolSize = 60;
    int maximumPoolSize = 80;
    int keepAliveSeconds = 10;
    BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(maximumPoolSize);
    /**
     * Used only by loadRecordsAsync. ThreadPoolExecutor starts a new thread for each task until 60
     * are running, then queues up to 80 tasks in workQueue, then grows to 80 threads. Past that,
     * execute throws RejectedExecutionException under the default policy. Threads above the core
     * 60 end after 10 idle seconds.
     */
    Executor executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAliveSeconds, TimeUnit.SECONDS, workQueue);
    /**
     * Share dialog state. teamsList and sharedUsers copy the organization's teams or members when
     * a dialog opens, and the two selected lists hold the chosen ids; each opening resets them.
     */
    ArrayList<Item> teamsList = null;
    ArrayList<Integer> selectedTeamIds = null;
    ArrayList<Member> sharedUsers = null;
    ArrayList<Integer> selectedUserIds = null;

    /**
     * Builds the fragment with all its state in the arguments bundle, which the getters read and
     * onPause overwrites. setRetainInstance(true) keeps this instance and its fields across
     * activity recreation. The two notifyUser calls report progress and the size of the bundle.
     */
    public static RecordListFragment newInstance(Context c, int type, Detail user, Organization org, Item request, String teamId, TreeMap<String, ArrayList<Document>> recordsMap) {
        RecordListFragment f = new RecordListFragment();
        AppUtils.notifyUser(c, "RecordsListFragment Adding Bundle");
        Bundle args = new Bundle();
        args.putInt("record_type", type);
        args.putSerializable("organization", org);
        args.putSerializable("team", request);
        args.putString("teamId", teamId);
        args.putSerializable("recordsMap", recordsMap);
        args.putSerializable("user", user);

        f.setArguments(args);
        f.setRetainInstance(true);
        AppUtils.notifyUser(c, "RecordsListFragment newInstance Bundle Size : " + AppUtils.bundleLength(args));
        return f;
    }

    /**
     * Builds the view only on a fresh creation. With saved state it returns null, which matches
     * onCreate, where the fragment removes itself in that case. The progress bar shows only while
     * online with no active session.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_new_records_list, null);
        rootView = v;

        if (TeamsIDApplication.sessionActive || (getActivity() != null && !AppUtils.isNetworkAvailable(getActivity())))
            v.findViewById(R.id.pb_records_list).setVisibility(View.GONE);
        else
            v.findViewById(R.id.pb_records_list).setVisibility(View.VISIBLE);

        toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((HomeScreenActivity) getActivity()).setupToolbarNoNav(toolbar);

        // Arguments are read only here. When getOrganization or getTeam returns null, the current
        // field value is kept.
        if (savedInstanceState == null && getActivity() != null) {
            recordType = getRecordType();
            if (getOrganization() != null)
                organization = getOrganization();
            if (getTeam() != null)
                request = getTeam();
            teamId = getTeamId();
            // recordsMap may be null when none was passed in; the list then stays empty until
            // onDataReceived or loadRecordsAsync fills it.
            recordsMap = getRecordsMap();
            if (recordsMap != null)
                filteredRecords = new TreeMap<String, ArrayList<Document>>(recordsMap);
            // Type 4 shows the team's name and gets no title when request is null; type 5 keeps
            // the layout's own text.
            if (recordType == 1) {
                TextView t = (TextView) toolbar.findViewById(R.id.tv_record_title);
                t.setText("My records");
            } else if (recordType == 4 && request != null) {
                TextView t = (TextView) toolbar.findViewById(R.id.tv_record_title);
                t.setText(request.getName());
            } else if (recordType == 0) {
                TextView t = (TextView) toolbar.findViewById(R.id.tv_record_title);
                t.setText("All records");
            } else if (recordType == 3) {
                TextView t = (TextView) toolbar.findViewById(R.id.tv_record_title);
                t.setText("My favorites");
            } else if (recordType == 2) {
                TextView t = (TextView) toolbar.findViewById(R.id.tv_record_title);
                t.setText("Shared records");
            }

            addRecordButton = (FloatingActionButton) v.findViewById(R.id.action_add_record);
            addRecordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Adding needs a network. The edit screen opens in the details pane of a
                    // dual-pane layout and in place of the list otherwise, and addToBackStack lets
                    // back return here.
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        toggleBottomBar(getView());
                        RecordEditFragment addRecord = RecordEditFragment.newInstance(null, request);
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(getResources().getBoolean(R.bool.dual_pane) ? R.id.fl_recorddetails : R.id.fl_recordslist, addRecord);
                        ft.addToBackStack("record_details_edit");
                        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        ft.commit();
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            addTypeButton = (FloatingActionButton) v.findViewById(R.id.action_add_type);
            addTypeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        toggleBottomBar(getView());
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), AddTypeScreenActivity.class);
                        intent.putExtra("user", ((HomeScreenActivity) getActivity()).user);
                        // The activity, not this fragment, starts AddTypeScreenActivity, with the
                        // value of TRANSIT_FRAGMENT_OPEN as the request code, so the result
                        // reaches the activity's onActivityResult.
                        getActivity().startActivityForResult(intent, FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    } else {
                        Toast.makeText(getActivity(), getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            actionsMenu = (FloatingActionsMenu) v.findViewById(R.id.multiple_actions);
            // The menu's own button expands and collapses it; the dimming view follows.
            actionsMenu.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
                @Override
                public void onMenuExpanded() {
                    v.findViewById(R.id.view_bottom).setVisibility(View.VISIBLE);
                }

                @Override
                public void onMenuCollapsed() {
                    v.findViewById(R.id.view_bottom).setVisibility(View.GONE);
                }
            });


            // Tapping the dimmed area flips the action menu closed and hides the dim view.
            v.findViewById(R.id.view_bottom).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleBottomBar(v);
                }
            });

            swipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe);
            swipeRefresh.setOnRefreshListener(this);

            recordCountView = (TextView) v.findViewById(R.id.tv_rec_count);
            recordCountView.setTypeface(typefaceRegular);

            ((TextView) v.findViewById(R.id.tv_select_all)).setTypeface(typefaceRegular);

            selectAllLayout = (LinearLayout) v.findViewById(R.id.ll_select_all);
            selectAllCheckBox = (CheckBox) v.findViewById(R.id.cb_select_all);
            // A tap on the row toggles select-all. setChecked fires the checkbox listener below
            // whenever the state changes, and that listener rebuilds selectedIds and
            // nonEditableIds the same way, so both paths must stay in step.
            selectAllLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectAllCheckBox.isChecked()) {
                        recordsAdapter.selectedIds.clear();
                        selectAllCheckBox.setChecked(false);
                    } else {
                        nonEditableIds = new ArrayList<Integer>();
                        recordsAdapter.selectedIds.clear();
                        // Selects every record in the adapter's records map, group by group. Ids
                        // must parse as integers, or parseInt throws NumberFormatException.
                        for (String key : recordsAdapter.records.keySet()) {
                            ArrayList<Document> docs = recordsAdapter.records.get(key);
                            for (int i = 0; i < docs.size(); i++) {
                                recordsAdapter.selectedIds.add(Integer.parseInt(docs.get(i).getId()));
                                if (!docs.get(i).hasPermission())
                                    nonEditableIds.add(Integer.parseInt(docs.get(i).getId()));
                            }
                        }
                        selectAllCheckBox.setChecked(true);
                    }
                    // Resets the adapter's selectionCounter before the redraw, as every selection
                    // change in this class does.
                    recordsAdapter.selectionCounter = 0;
                    recordsAdapter.notifyDataSetChanged();
                }
            });
            // Also fires when the user taps the box itself. Checking selects every record and
            // lists the locked ones; unchecking only clears selectedIds, because nonEditableIds is
            // already cleared at the top.
            selectAllCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    nonEditableIds.clear();
                    if (isChecked) {
                        recordsAdapter.selectedIds.clear();
                        for (String key : recordsAdapter.records.keySet()) {
                            ArrayList<Document> docs = recordsAdapter.records.get(key);
                            for (int i = 0; i < docs.size(); i++) {
                                recordsAdapter.selectedIds.add(Integer.parseInt(docs.get(i).getId()));
                                if (!docs.get(i).hasPermission())
                                    nonEditableIds.add(Integer.parseInt(docs.get(i).getId()));
                            }
                        }
                    } else {
                        recordsAdapter.selectedIds.clear();
                    }
                    recordsAdapter.selectionCounter = 0;
                    recordsAdapter.notifyDataSetChanged();
                }
            });

            TextView t = (TextView) v.findViewById(R.id.tv_record_title);
            t.setTypeface(typefaceRegular);

            ListView listView = (ListView) v.findViewById(R.id.lv_records);
            // Starts empty and is filled below from recordsMap, or later by onDataReceived,
            // filterRecords or loadRecordsAsync.
            recordsAdapter = new RecordListAdapter(new TreeMap<String, ArrayList<Document>>(), getActivity());
            listView.setAdapter(recordsAdapter);

            // A dual-pane layout hides the iv_white view; otherwise tapping it opens or closes the
            // left drawer.
            if (getActivity().getResources().getBoolean(R.bool.dual_pane))
                v.findViewById(R.id.iv_white).setVisibility(View.GONE);
            else {
                v.findViewById(R.id.iv_white).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (((HomeScreenActivity) getActivity()).drawerLayout.isDrawerOpen(Gravity.LEFT))
                            ((HomeScreenActivity) getActivity()).drawerLayout.closeDrawer(Gravity.LEFT);
                        else
                            ((HomeScreenActivity) getActivity()).drawerLayout.openDrawer(Gravity.LEFT);
                    }
                });
            }
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    // Group header rows take no action. Positions index displayedRecords, which
                    // includes these headers.
                    if (!recordsAdapter.displayedRecords.get(i).isGroupHeader()) {
                        if (recordsAdapter.isSelectionMode()) {
                            // Toggles the row in selectedIds. Wrapping the id in new Integer calls
                            // remove(Object), which removes the value; a plain int would call
                            // remove(int) and remove by position.
                            if (recordsAdapter.selectedIds.contains(Integer.parseInt(recordsAdapter.displayedRecords.get(i).getId())))
                                recordsAdapter.selectedIds.remove(new Integer(Integer.parseInt(recordsAdapter.displayedRecords.get(i).getId())));
                            else
                                recordsAdapter.selectedIds.add(Integer.parseInt(recordsAdapter.displayedRecords.get(i).getId()));
                            // A non-editable record is listed in nonEditableIds while it is selected.
                            nonEditableIds.remove(new Integer(Integer.parseInt(recordsAdapter.displayedRecords.get(i).getId())));
                            // After the removal above, a record without permission goes back into
                            // nonEditableIds only if it is now selected, so deselecting it drops
                            // it from the list.
                            if (!recordsAdapter.displayedRecords.get(i).hasPermission() && recordsAdapter.selectedIds.contains(Integer.parseInt(recordsAdapter.displayedRecords.get(i).getId()))) {
                                nonEditableIds.add(Integer.parseInt(recordsAdapter.displayedRecords.get(i).getId()));
                            }
                            recordsAdapter.selectionCounter = 0;
                            recordsAdapter.notifyDataSetChanged();
                        } else
                            openRecordDetails(i, true, null);
                    }
                }
            });

            // A long press starts selection with just this row, online only. invalidateOptionsMenu
            // rebuilds the menu, so onCreateOptionsMenu inflates a selection menu.
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        // A long press in selection mode or on a header does nothing, but it is
                        // still consumed.
                        if (!recordsAdapter.isSelectionMode() && !recordsAdapter.displayedRecords.get(i).isGroupHeader()) {
                            recordsAdapter.selectionCounter = 0;
                            nonEditableIds = new ArrayList<Integer>();
                            if (recordsAdapter.selectedIds != null) {
                                recordsAdapter.selectedIds.clear();
                            }
                            recordsAdapter.selectedIds = new ArrayList<Integer>();
                            recordsAdapter.selectedIds.add(Integer.parseInt(recordsAdapter.displayedRecords.get(i).getId()));
                            if (!recordsAdapter.displayedRecords.get(i).hasPermission())
                                nonEditableIds.add(Integer.parseInt(recordsAdapter.displayedRecords.get(i).getId()));
                            // In selection mode the select-all row takes the place of the count
                            // line.
                            recordCountView.setVisibility(View.GONE);
                            selectAllLayout.setVisibility(View.VISIBLE);
                            selectionMode = true;
                            recordsAdapter.setSelectionMode(true);
                            recordsAdapter.notifyDataSetChanged();
                            getActivity().invalidateOptionsMenu();
                        }
                    } else
                        Toast.makeText(getActivity(), getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
                    // Consumed, so no click follows and deselects the row.
                    return true;
                }
            });

            // Hides the keyboard and drops search focus when the list is touched. Returning false
            // leaves the touch to the list for scrolling and clicks.
            listView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (getActivity() != null && searchView != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                        searchView.clearFocus();

                    }
                    return false;
                }
            });

            // With a retained query, invalidating the menu leads to onPrepareOptionsMenu, which
            // expands search and restores the text; without one, recordsMap is shown directly.
            if (recordsMap != null) {
                if (searchQuery.length() > 0) {
                    getActivity().invalidateOptionsMenu();
                } else {
                    recordsAdapter.updateRecords(recordsMap);
                    recordsAdapter.notifyDataSetChanged();
                    recordsAdapter.notifyDataSetInvalidated();
                    // In offline mode, while the activity holds no records yet, the stored records
                    // are loaded from the database.
                    if (SessionPrefs.isOfflineMode(getActivity()) && getActivity() != null
                            && (((HomeScreenActivity) getActivity()).allRecords == null
                            || ((HomeScreenActivity) getActivity()).allRecords.size() == 0)) {
                        loadRecordsAsync();
                    }
                    // Offline always shows the count. Online, an empty map reads "Loading
                    // records..." until a reply arrives, and two groups of 3 and 4 records read
                    // "Showing 7 records".
                    recordCountView.setText(!AppUtils.isNetworkAvailable(getActivity()) ? "Showing " + countRecords(recordsMap) + " records" : recordsMap.size() > 0 ? "Showing " + countRecords(recordsMap) + " records" : "Loading records...");
                }
            }

            sortHelper = SortOptionsFragment.newInstance(this);
            return v;
        }

        return null;
    }

    /**
     * On recreation from saved state, the fragment queues its own removal. commitAllowingStateLoss
     * lets that commit go through even though the activity state has been saved.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.remove(this).commitAllowingStateLoss();
        }
    }

    /**
     * Schedules a sync only on first creation and only when online; scheduleDelayedSync checks its
     * conditions again after the delay.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            if (getActivity() != null) {
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    scheduleDelayedSync();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Registers the ADD_RECORDS receiver on each resume. onPause unregisters it, so the two must
     * stay paired.
     */
    @Override
    public void onResume() {
        super.onResume();
        addRecordsReceiver = new RecordAddedReceiver();
        IntentFilter iF = new IntentFilter();
        iF.addAction("ADD_RECORDS");
        // On Android 13 and later the receiver is registered as not exported, and before that it
        // asks senders for the app's own signature permission, so only broadcasts from this app
        // reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getActivity().registerReceiver(addRecordsReceiver, iF, Context.RECEIVER_NOT_EXPORTED);
        else
            getActivity().registerReceiver(addRecordsReceiver, iF, getActivity().getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);

        // While a session is active, reloads the list for the current type and then asks for
        // updates. Without a session, only a retained query is applied again, locally when
        // offline.
        if (recordsAdapter != null) {
            if (TeamsIDApplication.sessionActive) {
                if (recordType == 4) {
                    // Team list with a self-hosted server: fetch the team's records and details
                    // when online, otherwise filter what is held.
                    if (SessionPrefs.getSelfHostedServer(getActivity()) != null && SessionPrefs.getSelfHostedServer(getActivity()).length() > 0) {
                        if (AppUtils.isNetworkAvailable(getActivity())) {
                            new TeamsApi().getTeamRecords(teamId, this, getActivity());
                            new TeamsApi().getTeamDetails(teamId, this, getActivity());
                        } else {
                            filterRecords();
                        }
                    } else {
                        // Default server with a long query: submit it again and search the team
                        // online, or filter locally when offline.
                        if (searchQuery.length() >= ApiConfig.retryLimit) {
                            if (AppUtils.isNetworkAvailable(getActivity())) {
                                // Submitting through setQuery runs searchQueryListener as well.
                                searchView.setQuery(searchQuery, true);
                                new TeamsApi().searchRecords(this, getActivity(), searchQuery, teamId);
                            } else
                                filterRecords();
                        } else {
                            if (SessionPrefs.getSelfHostedServer(getActivity()) != null && SessionPrefs.getSelfHostedServer(getActivity()).length() > 0) {
                                filterRecords();
                            } else {
                                // With a short query, the team's records and details are fetched
                                // again.
                                new TeamsApi().getTeamRecords(teamId, this, getActivity());
                                new TeamsApi().getTeamDetails(teamId, this, getActivity());
                            }
                        }
                    }
                } else if (recordType == 5) {
                    // Type 5 filters locally with a self-hosted server and otherwise reloads
                    // through getOrgRecords.
                    if (SessionPrefs.getSelfHostedServer(getActivity()) != null && SessionPrefs.getSelfHostedServer(getActivity()).length() > 0) {
                        filterRecords();
                    } else
                        new TeamsApi().getOrgRecords(this, getActivity());
                } else if (searchQuery.length() >= ApiConfig.retryLimit) {
                    // Other types with a long query: online, show the cached searchResults, or
                    // only the count of recordsMap when there are none; offline, filter locally.
                    if (AppUtils.isNetworkAvailable(getActivity())) {
                        searchView.setQuery(searchQuery, true);
                        if (searchResults != null) {
                            recordsAdapter.updateRecords(searchResults);
                            recordsAdapter.notifyDataSetChanged();
                            recordCountView.setText("Showing " + countRecords(searchResults) + " records");
                        } else
                            recordCountView.setText("Showing " + countRecords(recordsMap) + " records");
                    } else
                        filterRecords();
                } else
                    new TeamsApi().getAllRecords(this, getActivity());

                // Runs for every type once a session is active.
                new TeamsApi().fetchUpdates(this, getActivity());
                AppUtils.trackScreen("Records List Screen", getActivity());
            } else {
                // Without a session no request is sent; only a retained query goes back into the
                // search view.
                if (searchQuery.length() >= ApiConfig.retryLimit) {
                    searchView.setQuery(searchQuery, true);
                    if (!AppUtils.isNetworkAvailable(getActivity()))
                        filterRecords();
                }
            }
        }
    }

    /**
     * These getters read the arguments bundle, which onPause overwrites, so after a pause they
     * return the values held then.
     */
    public int getRecordType() {
        return getArguments().getInt("record_type", 0);
    }

    public String getTeamId() {
        return getArguments().getString("teamId", null);
    }

    public TreeMap<String, ArrayList<Document>> getRecordsMap() {
        // Unchecked cast; the result is whatever was stored under "recordsMap" and may be null.
        return (TreeMap<String, ArrayList<Document>>) getArguments().getSerializable("recordsMap");
    }

    /**
     * Rebuilds the menu from scratch: the search menu normally, and a selection menu while
     * selection mode is on. menu.clear() drops any items already present so they are not doubled.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        menu.clear();
        if (recordsAdapter != null) {
            if (!recordsAdapter.isSelectionMode()) {
                inflater.inflate(R.menu.new_home_screen_menu, menu);
                MenuItem searchItem = menu.findItem(R.id.action_search);
                searchView = (SearchView) searchItem.getActionView();
                searchView.setOnQueryTextListener(searchQueryListener);
                // Replaces the close button's own handling: clearing searchQuery and calling
                // resetSearch puts the full list back while the search view stays open.
                ImageView closeButton = (ImageView) searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
                // Set on click listener
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchQuery = "";
                        searchView.setFocusable(true);
                        searchView.setQuery("", false);
                        resetSearch();

                    }
                });

                searchItem.setOnActionExpandListener(searchExpandListener);
            } else {
                // Sharing is offered only for type 1 and for a team whose request reports
                // isAdmin(); every other case gets the delete menu without share.
                if ((recordType == 1) || (recordType == 4 && request != null && request.isAdmin()))
                    inflater.inflate(R.menu.new_delete_record_menu_with_share, menu);
                else
                    inflater.inflate(R.menu.new_delete_record_menu, menu);
            }
        }
    }


    /**
     * Clears searchQuery and shows the unfiltered data, recordsMap.
     */
    public void resetSearch() {

        // Every branch clears the query and shows recordsMap again. recordsMap must be non-null,
        // since countRecords and size() read it.
        if (searchQuery.length() >= 1) {
            if (recordType == 4) {
                searchQuery = "";
                recordsAdapter.updateRecords(recordsMap);
                recordsAdapter.notifyDataSetChanged();
                recordsAdapter.notifyDataSetInvalidated();
                recordCountView.setText(!AppUtils.isNetworkAvailable(getActivity()) ? "Showing " + countRecords(recordsMap) + " records" : recordsMap.size() > 0 ? "Showing " + countRecords(recordsMap) + " records" : "Loading records...");
            } else {
                searchQuery = "";
                recordsAdapter.updateRecords(recordsMap);
                recordsAdapter.notifyDataSetChanged();
                recordsAdapter.notifyDataSetInvalidated();
                recordCountView.setText(!AppUtils.isNetworkAvailable(getActivity()) ? "Showing " + countRecords(recordsMap) + " records" : recordsMap.size() > 0 ? "Showing " + countRecords(recordsMap) + " records" : "Loading records...");
            }
        } else {
            searchQuery = "";
            recordsAdapter.updateRecords(recordsMap);
            recordsAdapter.notifyDataSetChanged();
            recordsAdapter.notifyDataSetInvalidated();
            recordCountView.setText(!AppUtils.isNetworkAvailable(getActivity()) ? "Showing " + countRecords(recordsMap) + " records" : recordsMap.size() > 0 ? "Showing " + countRecords(recordsMap) + " records" : "Loading records...");
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // With a retained query, expands the search item and writes the query back after 1000 ms
        // without submitting it.
        if (searchQuery.length() > 0) {
            MenuItem searchItem = menu.findItem(R.id.action_search);
            searchItem.expandActionView();
            searchView = (SearchView) searchItem.getActionView();
            searchView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    searchView.setQuery(searchQuery, false);
                }
            }, 1000);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Delete, share and favorite need at least one selected record. The notifications screen
        // needs a network and picks its pane the same way record details do.
        switch (item.getItemId()) {
            case R.id.action_sort_by:
                if (sortHelper != null)
                    sortHelper.show(getFragmentManager(), "");
                return true;
            case R.id.action_delete:
                if (recordsAdapter.selectedIds.size() == 0)
                    Toast.makeText(getActivity(), "Please select atleast one record", Toast.LENGTH_SHORT).show();
                else
                    showDeleteDialog();
                return true;
            case R.id.action_share:
                if (recordsAdapter.selectedIds.size() == 0)
                    Toast.makeText(getActivity(), "Please select atleast one record", Toast.LENGTH_SHORT).show();
                else
                    showShareOptions();
                return true;
            case R.id.action_favorite:
                if (recordsAdapter.selectedIds.size() == 0)
                    Toast.makeText(getActivity(), "Please select atleast one record", Toast.LENGTH_SHORT).show();
                else
                    showFavoriteDialog();
                return true;
            case R.id.action_notify:
                if (AppUtils.isNetworkAvailable(getActivity())) {
                    NotificationsFragment notifyFrag = NotificationsFragment.newInstance();
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(getResources().getBoolean(R.bool.dual_pane) ? R.id.fl_recorddetails : R.id.fl_recordslist, notifyFrag);
                    ft.addToBackStack("notification_list");
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    ft.commit();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    /**
     * The argument wins. Without one, the host activity's organization is used, and the result is
     * null when neither is set.
     */
    public Organization getOrganization() {
        Organization org = (Organization) getArguments().getSerializable("organization");
        if (org == null && getActivity() != null && ((HomeScreenActivity) getActivity()).organization != null)
            return ((HomeScreenActivity) getActivity()).organization;
        else if (org != null)
            return org;
        return null;
    }

    /**
     * Opens the details of the row at position in displayedRecords, and does nothing when
     * iconClicked is false. doc is passed on to RecordDetailsFragment as given.
     */
    public void openRecordDetails(int position, boolean iconClicked, Document doc) {


        if (organization == null)
            organization = getOrganization();

        final String recordId = recordsAdapter.displayedRecords.get(position).getId();

        if (iconClicked) {

            // The type argument is 5 when the row's orgId is neither null nor the text "null", and
            // 1 otherwise; for example, orgId "42" gives 5.
            RecordDetailsFragment record = RecordDetailsFragment.newInstance(getActivity(), R.drawable.ic_record_icon, recordId, recordsAdapter.displayedRecords.get(position).getOrgId() != null && !recordsAdapter.displayedRecords.get(position).getOrgId().equals("null") ? 5 : 1, recordsAdapter.displayedRecords.get(position).getTitle(), recordsAdapter.displayedRecords.get(position).getImageUrl(), organization == null ? null : organization.getId(), getTeamId(), getOrganization() != null ? getOrganization().getName() : null, doc, false, recordsAdapter.displayedRecords.get(position).isFavorite());
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(getResources().getBoolean(R.bool.dual_pane) ? R.id.fl_recorddetails : R.id.fl_recordslist, record);
            ft.addToBackStack("record_details");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }

    public Item getTeam() {
        return (Item) getArguments().getSerializable("team");
    }

    /**
     * Each delete or favorite success removes one pending entry. Only the reply that empties
     * pendingActions reloads, shows a toast and goes back, on the UI thread. Example: deleting 3
     * records leaves 2, then 1, then 0 entries, so only the third reply acts. The spinner stops
     * after every reply.
     */
    @Override
    public void onSuccess(com.branovik.splashidteams4.session.ApiConfig.ApiOperation operation, int result, String message) {
        super.onSuccess(operation, result, message);
        if (operation == ApiConfig.ApiOperation.DELETE_RECORD) {
            boolean last = removePendingAction(ApiConfig.ApiOperation.DELETE_RECORD);
            if (last) {
                reloadRecords();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getResources().getString(R.string.record_deleted), Toast.LENGTH_SHORT).show();
                        getActivity().onBackPressed();
                    }
                });
            }
        } else if (operation == ApiConfig.ApiOperation.MARK_FAVORITE) {
            boolean last = removePendingAction(ApiConfig.ApiOperation.MARK_FAVORITE);
            if (last) {
                reloadRecords();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), getResources().getString(R.string.record_added_fav), Toast.LENGTH_SHORT).show();
                        getActivity().onBackPressed();
                    }
                });
            }
        } else if (operation == ApiConfig.ApiOperation.MULTI_SHARE) {
            // Shares add no pending entry, so a share's success acts at once when no delete or
            // favorite is outstanding; its toast shows the message from the reply.
            boolean last = removePendingAction(ApiConfig.ApiOperation.MULTI_SHARE);
            if (last) {
                reloadRecords();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                        getActivity().onBackPressed();
                    }
                });
            }
        }
        stopRefreshing();
    }

    /**
     * Sends the request for the current type again and asks the host activity to refresh its own
     * data; the replies come back through onDataReceived.
     */
    void reloadRecords() {
        if (recordType == 4) {
            new TeamsApi().getTeamRecords(teamId, this, getActivity());
            new TeamsApi().getTeamDetails(teamId, this, getActivity());
        } else if (recordType == 5)
            new TeamsApi().getOrgRecords(this, getActivity());
        else
            new TeamsApi().getAllRecords(this, getActivity());


        if (getActivity() instanceof HomeScreenActivity)
            ((HomeScreenActivity) getActivity()).refreshData();
    }

    /**
     * List and object replies only stop the spinner after the base class call.
     */
    @Override
    public void onDataReceived(ApiConfig.ApiOperation operation, int result, String message, ArrayList<?> responseData) {
        super.onDataReceived(operation, result, message, responseData);
        stopRefreshing();
    }

    /**
     * Map replies carry grouped records. The work runs on the UI thread: it stores the map,
     * mirrors it into the host activity and redraws. Nothing happens once the fragment has no
     * activity.
     */
    @Override
    public void onDataReceived(ApiConfig.ApiOperation operation, int result, final String flag, final TreeMap<?, ?> responseData) {
        super.onDataReceived(operation, result, flag, responseData);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getActivity() instanceof HomeScreenActivity) {
                        // Team replies are cached per teamId in the activity, in
                        // allRecordsSearchByKey for searches and in allRecordsByKey otherwise.
                        if (recordType == 4) {
                            if (flag == "SEARCH") {
                                ((HomeScreenActivity) getActivity()).allRecordsSearchByKey.put(teamId, (TreeMap<String, ArrayList<Document>>) responseData);
                                searchResults = (TreeMap<String, ArrayList<Document>>) responseData;
                                filteredRecords = new TreeMap<String, ArrayList<Document>>(searchResults);
                            } else {
                                ((HomeScreenActivity) getActivity()).allRecordsByKey.put(teamId, (TreeMap<String, ArrayList<Document>>) responseData);
                                recordsMap = (TreeMap<String, ArrayList<Document>>) responseData;
                                filteredRecords = new TreeMap<String, ArrayList<Document>>(recordsMap);
                            }
                        } else {
                            // Other types hand the whole reply to the activity and then read back
                            // the field that matches recordType. For type 5, neither recordsMap
                            // nor searchResults is reassigned here.
                            if (flag == "SEARCH") {
                                ((HomeScreenActivity) getActivity()).setSearchRecords((TreeMap<String, ArrayList<Document>>) responseData);
                                if (recordType == 0)
                                    searchResults = ((HomeScreenActivity) getActivity()).allRecordsSearch;
                                else if (recordType == 1)
                                    searchResults = ((HomeScreenActivity) getActivity()).myRecordsSearch;
                                else if (recordType == 2)
                                    searchResults = ((HomeScreenActivity) getActivity()).sharedRecordsSearch;
                                else if (recordType == 3)
                                    searchResults = ((HomeScreenActivity) getActivity()).favoriteRecordsSearch;
                                filteredRecords = new TreeMap<String, ArrayList<Document>>(searchResults);
                            } else {
                                ((HomeScreenActivity) getActivity()).setAllRecords((TreeMap<String, ArrayList<Document>>) responseData);
                                if (recordType == 0)
                                    recordsMap = ((HomeScreenActivity) getActivity()).allRecords;
                                else if (recordType == 1)
                                    recordsMap = ((HomeScreenActivity) getActivity()).myRecords;
                                else if (recordType == 2)
                                    recordsMap = ((HomeScreenActivity) getActivity()).sharedRecords;
                                else if (recordType == 3)
                                    recordsMap = ((HomeScreenActivity) getActivity()).favoriteRecords;
                                filteredRecords = new TreeMap<String, ArrayList<Document>>(recordsMap);
                            }
                        }
                    }

                    // With a query, submits it again and shows searchResults when present;
                    // otherwise only the count is set, from recordsMap.
                    if (searchQuery.length() > 0) {
                        searchView.setQuery(searchQuery, true);
                        if (searchResults != null) {
                            recordsAdapter.updateRecords(searchResults);
                            recordsAdapter.notifyDataSetChanged();
                            recordCountView.setText("Showing " + countRecords(searchResults) + " records");
                        } else
                            recordCountView.setText("Showing " + countRecords(recordsMap) + " records");
                    } else if (recordsMap != null) {
                        recordsAdapter.updateRecords(recordsMap);
                        recordsAdapter.notifyDataSetChanged();
                        recordCountView.setText("Showing " + countRecords(recordsMap) + " records");
                    }
                }
            });
            stopRefreshing();
        }
    }

    @Override
    public void onDataReceived(com.branovik.splashidteams4.session.ApiConfig.ApiOperation operation, int result, String message, Object responseData) {
        super.onDataReceived(operation, result, message, responseData);
        stopRefreshing();
    }

    void filterRecords() {
        Iterator<String> keys = recordsMap.keySet().iterator();
        // split(" ") drops trailing empty parts, so "visa " gives one word. An empty query gives
        // one empty word, which every title contains, so all records pass.
        List<String> words = Arrays.asList(searchQuery.split(" "));
        // Each bit marks one search word found in a record; all words must match.
        int matchBits = (int) Math.pow(2, words.size()) - 1;
        ArrayList<Document> docs = null;
        filteredRecords.clear();
        while (keys.hasNext()) {
            String key = keys.next();
            docs = recordsMap.get(key);
            ArrayList<Document> list = new ArrayList<Document>();
            for (int j = 0; j < docs.size(); j++) {
                int m = 0;
                // Words are tried in order and the loop stops at the first miss. Example: "visa
                // work" gives matchBits 3. The title "Work Visa" sets bit 0 and then bit 1, m is 3
                // and the record is kept; "Visa card" sets bit 0, misses "work", m is 1 and the
                // record is dropped.
                for (int k = 0; k < words.size(); k++) {
                    if ((docs.get(j).getTitle().toLowerCase().contains(words.get(k).toLowerCase()) || matchesSearch(docs.get(j), words.get(k).toLowerCase())))
                        m = m | (1 << k);
                    else break;
                }
                if (m == matchBits) list.add(docs.get(j));
            }
            // Groups with no match are left out, so no empty group header appears.
            if (list.size() > 0) filteredRecords.put(key, list);
        }
        recordsAdapter.updateRecords(filteredRecords);
        recordsAdapter.notifyDataSetChanged();
        recordCountView.setText("Showing " + countRecords(filteredRecords) + " records");
    }

    /**
     * Returns true at the first place key appears: a section's value or label, the note, or a tag
     * label. key must already be lower case, since only the record's text is lowered here. Null
     * fields and null tags are skipped.
     */
    boolean matchesSearch(Document doc, String key) {
        ArrayList<Account> accounts = doc.getSections();
        if (accounts != null) {
            for (int i = 0; i < accounts.size(); i++) {
                if (accounts.get(i).getValue() != null)
                    if (accounts.get(i).getValue().toLowerCase().contains(key))
                        return true;
                if (accounts.get(i).getLabel() != null)
                    if (accounts.get(i).getLabel().toLowerCase().contains(key))
                        return true;
            }
        }
        if (doc.getNote() != null)
            if (doc.getNote().toLowerCase().contains(key))
                return true;
        if (doc.getTags() != null) {
            ArrayList<Tag> tags = doc.getTags();
            for (int l = 0; l < tags.size(); l++)
                if (tags.get(l) != null && tags.get(l).getLabel() != null)
                    if (tags.get(l).getLabel().toLowerCase().contains(key))
                        return true;
        }
        return false;
    }

    /**
     * Counts records, not groups: groups "A" with 2 records and "B" with 3 give 5. The map must be
     * non-null, and an empty map gives 0.
     */
    int countRecords(TreeMap<String, ArrayList<Document>> map) {
        Iterator<String> keys = map.keySet().iterator();
        int sum = 0;
        while (keys.hasNext()) {
            String key = keys.next();
            ArrayList<Document> docs = map.get(key);
            sum += docs.size();
        }
        return sum;
    }

    /**
     * Unregisters the receiver registered in onResume, then writes the current state into the same
     * arguments bundle, so the getters and a recreated instance read it.
     */
    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(addRecordsReceiver);
        AppUtils.notifyUser(getActivity(), getClass().getSimpleName() + " Adding Bundle");
        Bundle bundle = getArguments();
        bundle.putInt("record_type", recordType);
        bundle.putSerializable("organization", organization);
        bundle.putSerializable("team", request);
        bundle.putString("teamId", teamId);
        // Stores a copy of recordsMap, or an empty map, so the bundle never holds the same object
        // as the field.
        bundle.putSerializable("recordsMap", recordsMap != null ? new TreeMap<String, ArrayList<Document>>(recordsMap) : new TreeMap<String, ArrayList<Document>>());
        AppUtils.notifyUser(getActivity(), getClass().getSimpleName() + " onSaveInstanceState Bundle Size : " + AppUtils.bundleLength(bundle));
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Opens the details of a record announced by an ADD_RECORDS broadcast; the extras must hold a
     * Document under "record". The details always replace the list pane, even in a dual-pane
     * layout.
     */
    class RecordAddedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || !"ADD_RECORDS".equals(intent.getAction()))
                return;
            Document doc = (Document) intent.getExtras().getSerializable("record");
            String id = doc.getId();
            // Here the type is 5 when the record has photos or keywords and 1 otherwise; one photo
            // gives 5. && binds tighter than ||, so each list is tested on its own.
            int type = doc.getPhotos() != null && doc.getPhotos().size() > 0 || doc.getKeywords() != null && doc.getKeywords().size() > 0 ? 5 : 1;
            String title = doc.getTitle();
            String iconUrl = doc.getImageUrl();
            organization = getOrganization();
            RecordDetailsFragment record = RecordDetailsFragment.newInstance(context, R.drawable.ic_record_icon, id, type, title, iconUrl, organization == null ? null : organization.getId(), getTeamId(), organization != null ? organization.getName() : null, doc, false, doc.isFavorite());
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            ft.replace(R.id.fl_recordslist, record);
            ft.addToBackStack("record_details");
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            ft.commit();
        }
    }

    /**
     * Pull to refresh. Offline, or before login completes, the spinner stops at once with a
     * message. Otherwise the request for the current type is sent, and the spinner stops when a
     * reply calls stopRefreshing.
     */
    @Override
    public void onRefresh() {

        if (AppUtils.isNetworkAvailable(getActivity())) {
            if (!TeamsIDApplication.sessionActive) {
                Toast.makeText(getActivity(), getResources().getString(R.string.logging_in_message), Toast.LENGTH_SHORT).show();
                swipeRefresh.setRefreshing(false);
                return;
            }
            if (recordType == 4) {
                new TeamsApi().getTeamRecords(teamId, this, getActivity());
                new TeamsApi().getTeamDetails(teamId, this, getActivity());
            } else if (recordType == 5)
                new TeamsApi().getOrgRecords(this, getActivity());
            else {
                // Types other than 4 and 5 repeat the server search when a query of at least
                // ApiConfig.retryLimit characters is set.
                if (recordsMap != null && searchQuery.length() >= ApiConfig.retryLimit) {
                    new TeamsApi().searchRecords(this, getActivity(), searchQuery, null);
                } else {
                    new TeamsApi().getAllRecords(this, getActivity());
                }
            }
            if (getActivity() instanceof HomeScreenActivity)
                ((HomeScreenActivity) getActivity()).refreshData();

            new TeamsApi().fetchUpdates(this, getActivity());
            AppUtils.trackScreen("Records List Screen", getActivity());
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Posted to the UI thread because replies may arrive on another thread; it does nothing once
     * the fragment has no activity.
     */
    void stopRefreshing() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                }
            });
        }
    }

    /**
     * Confirms, then deletes the selected records with one request each, skipping those in
     * nonEditableIds.
     */
    void showDeleteDialog() {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
        alertBox.setCancelable(true);
        final AlertDialog dialog = alertBox.create();
        String message = "Are you sure you want to delete these record(s)?";
        if (nonEditableIds != null && nonEditableIds.size() > 0)
            dialog.setMessage(message + "\n\nNote: You do not have the permission to delete some of the selected records.");
        else
            dialog.setMessage(message);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                // A new pool for each confirmation. With an unbounded queue it never grows past
                // its 5 core threads, so at most 5 deletes run at once.
                ExecutorService pool = new ThreadPoolExecutor(5, 10, 5000, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>());

                // The wait notice counts only records that will be deleted: 60 selected with 5
                // locked gives 55, which is over 50.
                if (recordsAdapter.selectedIds.size() - nonEditableIds.size() > 50)
                    Toast.makeText(getActivity(), "Please wait... This may take some time.", Toast.LENGTH_SHORT).show();

                // Records the user may not delete are skipped.
                for (int i = 0; i < recordsAdapter.selectedIds.size(); i++) {
                    if (!nonEditableIds.contains(recordsAdapter.selectedIds.get(i))) {
                        // The entry is added before its task is submitted, so the task's own reply
                        // always finds an entry to remove.
                        addPendingAction(ApiConfig.ApiOperation.DELETE_RECORD);
                        pool.execute(new DeleteRecordTask("" + recordsAdapter.selectedIds.get(i)));
                    }
                }
                // When every selected record is locked, no request is sent and no reply will come,
                // so the screen goes back at once.
                if (pendingActions == null || pendingActions.size() == 0)
                    ((HomeScreenActivity) getActivity()).onBackPressed();

                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });


        // show it
        dialog.show();
    }

    /**
     * Lets the user choose sharing with teams or with users; either choice opens its dialog and
     * closes this one.
     */
    void showShareOptions() {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
        alertBox.setCancelable(true);

        final AlertDialog dialog = alertBox.create();

        View v = getActivity().getLayoutInflater().inflate(R.layout.share_options, null);
        v.findViewById(R.id.tv_shared_with_teams).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTeamShareDialog();
                dialog.dismiss();
            }
        });

        v.findViewById(R.id.tv_shared_with_users).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showUserShareDialog();
                dialog.dismiss();
            }
        });

        dialog.setView(v);
        dialog.show();
    }

    /**
     * Marks every selected record as a favorite, locked ones included, with the same pool and
     * pending-count scheme as deletion; the wait notice still subtracts nonEditableIds.
     */
    void showFavoriteDialog() {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
        alertBox.setCancelable(true);
        final AlertDialog dialog = alertBox.create();
        dialog.setMessage("Are you sure you want to make these record(s) favorite?");
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
                ExecutorService pool = new ThreadPoolExecutor(5, 10, 5000, TimeUnit.MILLISECONDS,
                        new LinkedBlockingQueue<Runnable>());

                if (recordsAdapter.selectedIds.size() - nonEditableIds.size() > 50)
                    Toast.makeText(getActivity(), "Please wait... This may take some time.", Toast.LENGTH_SHORT).show();

                for (int i = 0; i < recordsAdapter.selectedIds.size(); i++) {
                    addPendingAction(ApiConfig.ApiOperation.MARK_FAVORITE);
                    pool.execute(new FavoriteRecordTask(recordsAdapter.selectedIds.get(i)));
                }
                dialog.dismiss();
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog.dismiss();
            }
        });


        // show it
        dialog.show();
    }

    /**
     * Adds one entry under lock; removePendingAction takes it off again.
     */
    void addPendingAction(ApiConfig.ApiOperation op) {
        synchronized (lock) {
            pendingActions.add(op);
        }
    }

    /** True when no action is left pending after this removal, read under the same lock. */
    boolean removePendingAction(ApiConfig.ApiOperation op) {
        synchronized (lock) {
            // Removes one matching entry. If there is none, the list is unchanged, and the result
            // only reports whether the list is empty.
            pendingActions.remove(op);
            return pendingActions.size() == 0;
        }
    }

    /**
     * Sends one delete from a pool thread, and its result reaches onSuccess. getActivity() is read
     * when the task runs, not when it is queued.
     */
    class DeleteRecordTask implements Runnable {
        String recordId = null;

        DeleteRecordTask(String recordId) {
            this.recordId = recordId;
        }

        @Override
        public void run() {
            new TeamsApi().deleteRecord("" + recordId, RecordListFragment.this, getActivity());
        }
    }

    /**
     * Marks one record as a favorite the same way DeleteRecordTask deletes one, but keeps the id
     * as an int.
     */
    class FavoriteRecordTask implements Runnable {
        int recordId;

        FavoriteRecordTask(int recordId) {
            this.recordId = recordId;
        }

        @Override
        public void run() {
            new TeamsApi().markFavorite(recordId, RecordListFragment.this, getActivity());
        }
    }

    /**
     * After 5000 ms, starts SyncTask only if the fragment still has an activity, the network is up
     * and offline mode is on. The task gets the application context rather than the activity.
     */
    void scheduleDelayedSync() {
        syncHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null && AppUtils.isNetworkAvailable(getActivity())
                        && SessionPrefs.isOfflineMode(getActivity()))
                    new SyncTask(getActivity().getApplicationContext()).execute();
            }
        }, 5000);
    }

    void loadRecordsAsync() {
        // Loads stored records from TeamsDatabase on the executor pool and redraws in
        // onPostExecute. Without stored credentials nothing is loaded; the key from the
        // credentials is passed to each load.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                if (getActivity() != null) {
                    TreeMap<String, ArrayList<Document>> records = new TreeMap<String, ArrayList<Document>>();

                    Credentials cred = new TeamsDatabase(getActivity()).loadUser();
                    if (cred != null) {
                        if (recordType == 4) {
                            // Team records are loaded by teamId and also cached in the activity
                            // under that id.
                            recordsMap = new TeamsDatabase(getActivity()).loadRecordsGrouped(teamId, cred.getKey());
                            ((HomeScreenActivity) getActivity()).allRecordsByKey.put(teamId, recordsMap);
                        } else {
                            TreeMap<String, ArrayList<Document>> recs = null;
                            recs = new TeamsDatabase(getActivity()).loadRecordsGrouped("org", cred.getKey());
                            TreeMap<String, ArrayList<Document>> personalRecs = new TeamsDatabase(getActivity()).loadRecordsGrouped("user", cred.getKey());
                            // Starts from a copy of the "org" groups. Each "user" group is added
                            // as it is, or, when the key is in both maps, the org records are
                            // appended to the personal list, which is then sorted. Example: key
                            // "B" with user record y and org record x becomes one sorted list
                            // holding y and x.
                            TreeMap<String, ArrayList<Document>> mergedRecs = new TreeMap<String, ArrayList<Document>>(recs);
                            for (String key : personalRecs.keySet()) {
                                ArrayList<Document> list = personalRecs.get(key);
                                if (mergedRecs.get(key) == null) mergedRecs.put(key, list);
                                else {
                                    list.addAll(mergedRecs.get(key));
                                    Collections.sort(list);
                                    mergedRecs.put(key, list);
                                }
                            }
                            // The service's list may have come in meanwhile; the stored one does not replace it.
                            if (getActivity() != null && (((HomeScreenActivity) getActivity()).allRecords == null
                                    || ((HomeScreenActivity) getActivity()).allRecords.size() == 0)) {
                                ((HomeScreenActivity) getActivity()).setAllRecords(mergedRecs);
                                // Reads back the activity's field for this type, as onDataReceived
                                // does.
                                if (recordType == 0)
                                    recordsMap = ((HomeScreenActivity) getActivity()).allRecords;
                                else if (recordType == 1)
                                    recordsMap = ((HomeScreenActivity) getActivity()).myRecords;
                                else if (recordType == 2)
                                    recordsMap = ((HomeScreenActivity) getActivity()).sharedRecords;
                                else if (recordType == 3)
                                    recordsMap = ((HomeScreenActivity) getActivity()).favoriteRecords;
                            }
                            if (recordsMap != null)
                                filteredRecords = new TreeMap<String, ArrayList<Document>>(recordsMap);
                            // The organization comes from the stored profile.
                            organization = new TeamsDatabase(getActivity()).loadProfile(cred.getKey());
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Shows the loaded map, or puts a retained query back through the search view; the
                // count text is updated only when offline.
                if (recordsMap != null) {
                    if (searchQuery.length() > 0) {
                        searchView.setQuery(searchQuery, true);
                    } else {
                        recordsAdapter.updateRecords(recordsMap);
                        recordsAdapter.notifyDataSetChanged();
                        if (getActivity() != null && !AppUtils.isNetworkAvailable(getActivity()))
                            recordCountView.setText("Showing " + countRecords(recordsMap) + " records");
                    }
                }
            }
        }.executeOnExecutor(executor, new Void[0]);
    }

    /**
     * Flips the action menu and sets the dim view to match its new state.
     */
    void toggleBottomBar(View v) {
        actionsMenu.toggle();
        if (actionsMenu.isExpanded())
            v.findViewById(R.id.view_bottom).setVisibility(View.VISIBLE);
        else
            v.findViewById(R.id.view_bottom).setVisibility(View.GONE);
    }

    /**
     * Picks teams to share the selected records with. The teams are copied from the host
     * activity's organization, and the choice starts empty each time.
     */
    void showTeamShareDialog() {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
        alertBox.setCancelable(true);
        final AlertDialog dialog = alertBox.create();

        ArrayList<Item> teams = ((HomeScreenActivity) getActivity()).organization.getTeams();
        teamsList = new ArrayList<>(teams);
        selectedTeamIds = new ArrayList<Integer>();
        final SharedTeamsAdapter adapter = new SharedTeamsAdapter();

        View v = getActivity().getLayoutInflater().inflate(R.layout.share_teams_dialog, null);

        ((ListView) v.findViewById(R.id.lv_shared_with_teams)).setAdapter(adapter);
        ((ListView) v.findViewById(R.id.lv_shared_with_teams)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                // Team ids must parse as integers. A tap toggles the id and repaints the tapped
                // row directly instead of going through the adapter.
                int id = Integer.parseInt(teamsList.get(i).getId());
                if (selectedTeamIds.contains(id)) {
                    selectedTeamIds.remove(new Integer(id));
                } else {
                    selectedTeamIds.add(id);
                }

                if (selectedTeamIds.contains(id)) {
                    ((TextView) v.findViewById(R.id.tv_shared_user_name)).setTextColor(getResources().getColor(R.color.list_selected_text_color));
                    ((ImageView) v.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_checked);
                } else {
                    ((TextView) v.findViewById(R.id.tv_shared_user_name)).setTextColor(getResources().getColor(R.color.list_unselected_text_color));
                    ((ImageView) v.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_unchecked);
                }
            }
        });

        ((Button) v.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ((Button) v.findViewById(R.id.btn_share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                // Team ids go in teamIds, orgIds stays empty, and the selected record ids go in
                // docIds; the reply arrives in onSuccess as MULTI_SHARE.
                JSONArray teamIds = new JSONArray();
                JSONArray orgIds = new JSONArray();
                JSONArray docIds = new JSONArray();

                for (int i = 0; i < selectedTeamIds.size(); i++) {
                    teamIds.put(selectedTeamIds.get(i));
                }

                for (int i = 0; i < recordsAdapter.selectedIds.size(); i++) {
                    docIds.put(recordsAdapter.selectedIds.get(i));
                }

                new TeamsApi().multiShareRecords(docIds, teamIds, orgIds, RecordListFragment.this, getActivity());
            }
        });

        dialog.setView(v);
        dialog.show();
    }

    /**
     * Works like showTeamShareDialog, but for organization members, and uses the same dialog
     * layout.
     */
    void showUserShareDialog() {
        AlertDialog.Builder alertBox = new AlertDialog.Builder(getActivity());
        alertBox.setCancelable(true);
        final AlertDialog dialog = alertBox.create();

        ArrayList<Member> members = ((HomeScreenActivity) getActivity()).organization.getMembers();
        sharedUsers = new ArrayList<>(members);
        selectedUserIds = new ArrayList<Integer>();
        final SharedUsersAdapter adapter = new SharedUsersAdapter();

        View v = getActivity().getLayoutInflater().inflate(R.layout.share_teams_dialog, null);

        ((ListView) v.findViewById(R.id.lv_shared_with_teams)).setAdapter(adapter);
        ((ListView) v.findViewById(R.id.lv_shared_with_teams)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View v, int i, long l) {
                // A tap toggles the member id, and the adapter redraws every row.
                int id = Integer.parseInt(sharedUsers.get(i).getId());
                if (selectedUserIds.contains(id)) {
                    selectedUserIds.remove(new Integer(id));
                    adapter.notifyDataSetChanged();
                } else {
                    selectedUserIds.add(id);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        ((Button) v.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ((Button) v.findViewById(R.id.btn_share)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                JSONArray teamIds = new JSONArray();
                JSONArray orgIds = new JSONArray();
                JSONArray docIds = new JSONArray();

                // Member ids go in orgIds, and teamIds stays empty.
                for (int i = 0; i < selectedUserIds.size(); i++) {
                    orgIds.put(selectedUserIds.get(i));
                }

                for (int i = 0; i < recordsAdapter.selectedIds.size(); i++) {
                    docIds.put(recordsAdapter.selectedIds.get(i));
                }

                new TeamsApi().multiShareRecords(docIds, teamIds, orgIds, RecordListFragment.this, getActivity());
            }
        });

        dialog.setView(v);
        dialog.show();
    }

    /**
     * Rows for the team share list: the name, a check mark and up to three member pictures.
     */
    class SharedTeamsAdapter extends BaseAdapter {
        SharedTeamsAdapter() {

            // Shows the default circle icon while loading, for empty URLs and on failure, and
            // caches images in memory and on disk; this sets the shared imageOptions field.
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_circular_default_icon)
                    .showImageForEmptyUri(R.drawable.ic_circular_default_icon)
                    .showImageOnFail(R.drawable.ic_circular_default_icon)
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                    .build();
        }

        @Override
        public int getCount() {
            // Rows come from teamsList. The click handler reads teamsList by position, so getItem
            // and getItemId are not used there.
            return teamsList.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        /**
         * Holder of the row being bound; getView sets it on each call.
         */
        TeamViewHolder holder = null;

        @Override
        public View getView(int pos, View v, ViewGroup viewGroup) {
            holder = null;
            // A new row gets a holder stored as its tag, and a reused row hands that holder back.
            if (v == null) {
                v = getActivity().getLayoutInflater().inflate(R.layout.shared_with_teams_list_item, null);
                holder = new TeamViewHolder();
                holder.userPic1 = ((ImageView) v.findViewById(R.id.iv_userpic_1));
                holder.userPic2 = ((ImageView) v.findViewById(R.id.iv_userpic_2));
                holder.userPic3 = ((ImageView) v.findViewById(R.id.iv_userpic_3));
                holder.userPic4 = ((ImageView) v.findViewById(R.id.iv_userpic_4));
                holder.nameText1 = ((TextView) v.findViewById(R.id.tv_member_name_1));
                holder.nameText2 = ((TextView) v.findViewById(R.id.tv_member_name_2));
                holder.nameText3 = ((TextView) v.findViewById(R.id.tv_member_name_3));
                holder.nameText4 = ((TextView) v.findViewById(R.id.tv_member_name_4));
                holder.imageLayout1 = ((RelativeLayout) v.findViewById(R.id.rl_image_1));
                holder.imageLayout2 = ((RelativeLayout) v.findViewById(R.id.rl_image_2));
                holder.imageLayout3 = ((RelativeLayout) v.findViewById(R.id.rl_image_3));
                holder.topLayout = ((RelativeLayout) v.findViewById(R.id.rl_top_layout));
                holder.imageLayout = ((RelativeLayout) v.findViewById(R.id.rl_image_layout));
                v.setTag(holder);
            } else
                holder = (TeamViewHolder) v.getTag();

            // The check mark and text color follow selectedTeamIds, so recycled rows show the
            // right state.
            int id = Integer.parseInt(teamsList.get(pos).getId());
            if (selectedTeamIds.contains(id)) {
                ((TextView) v.findViewById(R.id.tv_shared_user_name)).setTextColor(getResources().getColor(R.color.list_selected_text_color));
                ((ImageView) v.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_checked);
            } else {
                ((TextView) v.findViewById(R.id.tv_shared_user_name)).setTextColor(getResources().getColor(R.color.list_unselected_text_color));
                ((ImageView) v.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_unchecked);
            }


            ((TextView) v.findViewById(R.id.tv_shared_user_name)).setText(teamsList.get(pos).getName());
            ((TextView) v.findViewById(R.id.tv_shared_user_name)).setTypeface(typefaceRegular);
            if (holder != null) {
                // A team without a member list gets an empty list, which hides the picture area.
                bindTeamMemberPhotos(teamsList.get(pos).getMembers() == null ? new ArrayList<Member>() : teamsList.get(pos).getMembers(), holder);
            }


            Thread threadA = new Thread() {
                public void run() {
                    super.run();
                }
            };
            threadA.start();

            return v;
        }
    }

    /**
     * Rows for the member share list: the name, a check mark, and a picture or initials.
     */
    class SharedUsersAdapter extends BaseAdapter {
        SharedUsersAdapter() {
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_circular_default_icon)
                    .showImageForEmptyUri(R.drawable.ic_circular_default_icon)
                    .showImageOnFail(R.drawable.ic_circular_default_icon)
                    .resetViewBeforeLoading(true)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                    .build();
        }

        @Override
        public int getCount() {
            return sharedUsers.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int pos, View v, ViewGroup viewGroup) {
            // Inflates only when there is no recycled row; every part is then set again for the
            // current member.
            if (v == null)
                v = getActivity().getLayoutInflater().inflate(R.layout.shared_with_users_list_item, null);

            int id = Integer.parseInt(sharedUsers.get(pos).getId());
            if (selectedUserIds.contains(id)) {
                ((TextView) v.findViewById(R.id.tv_shared_user_name)).setTextColor(getResources().getColor(R.color.list_selected_text_color));
                ((ImageView) v.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_checked);
            } else {
                ((TextView) v.findViewById(R.id.tv_shared_user_name)).setTextColor(getResources().getColor(R.color.list_unselected_text_color));
                ((ImageView) v.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_unchecked);
            }

            ((TextView) v.findViewById(R.id.tv_shared_user_name)).setText(sharedUsers.get(pos).getName());
            ((TextView) v.findViewById(R.id.tv_shared_user_name)).setTypeface(typefaceRegular);
            String url = sharedUsers.get(pos).getImageUrl();

            // A missing URL and the text "null" both count as no picture.
            if (url == null || url.equals("null")) {
                // No picture: show the initials of the first two name parts.
                ((TextView) v.findViewById(R.id.tv_comment_abb)).setVisibility(View.VISIBLE);
                String[] comps = sharedUsers.get(pos).getName().split(" ");
                String abv = "";
                // Initials come from the first character of at most the first two name parts, e.g.
                // "Ann Lee Park" gives "AL". An empty part, from a leading or doubled space, adds
                // nothing.
                for (int j = 0; j < (comps.length > 2 ? 2 : comps.length); j++) {
                    if (!comps[j].isEmpty()) abv += comps[j].charAt(0);
                }
                ((TextView) v.findViewById(R.id.tv_comment_abb)).setText(abv);
                // A null URI makes the loader show the showImageForEmptyUri icon in the picture
                // view.
                ImageLoader.getInstance().displayImage(null, ((ImageView) v.findViewById(R.id.iv_comment_user_pic)), imageOptions, imageLoadingListener);
            } else {
                ((ImageView) v.findViewById(R.id.iv_comment_user_pic)).setTag(url);
                // The URL is also kept as the view's tag before loading.
                ImageLoader.getInstance().displayImage(url, ((ImageView) v.findViewById(R.id.iv_comment_user_pic)), imageOptions, imageLoadingListener);
                ((TextView) v.findViewById(R.id.tv_comment_abb)).setVisibility(View.GONE);
            }
            return v;
        }
    }

    /**
     * View references for one team row, filled once when the row is inflated.
     */
    class TeamViewHolder {
        public ImageView userPic1 = null, userPic2 = null, userPic3 = null, userPic4 = null;
        public TextView nameText1 = null, nameText2 = null, nameText3 = null, nameText4 = null;
        public RelativeLayout imageLayout1 = null, imageLayout2 = null, imageLayout3 = null, topLayout = null, imageLayout = null;
    }

    /**
     * Picks up to three members and lays out their pictures. Example: members A (no picture), B
     * (picture), C (no picture), D (picture) and E give B, D, A, and with five members the fourth
     * slot shows "+2".
     */
    void bindTeamMemberPhotos(ArrayList<Member> members, TeamViewHolder holder) {
        // Up to three members are shown, those with a picture first.
        final ArrayList<Member> orderedList = new ArrayList<Member>();
        int n = 0;
        while (n < members.size()) {
            if (members.get(n).getImageUrl() != null && !members.get(n).getImageUrl().equals("null")) {
                orderedList.add(members.get(n));
                if (orderedList.size() == 3) break;
            }
            n++;
        }

        // Members without a picture fill any slots left, in list order.
        if (orderedList.size() < 3) {
            n = 0;
            while (n < members.size()) {
                if (members.get(n).getImageUrl() == null || members.get(n).getImageUrl().equals("null")) {
                    orderedList.add(members.get(n));
                    if (orderedList.size() == 3) break;
                }
                n++;
            }
        }

        // Called from getView on the UI thread, so runOnUiThread runs the block at once.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // All layouts are made visible first, so a recycled row starts from the full
                // layout before its case hides parts again.
                holder.imageLayout.setVisibility(View.VISIBLE);
                holder.topLayout.setVisibility(View.VISIBLE);
                holder.imageLayout2.setVisibility(View.VISIBLE);
                if (orderedList.size() == 0)
                    holder.imageLayout.setVisibility(View.GONE);
                else {
                    // One member fills only the first slot; the top layout and the second image
                    // layout are hidden.
                    if (orderedList.size() == 1) {
                        holder.topLayout.setVisibility(View.GONE);
                        holder.imageLayout2.setVisibility(View.GONE);
                        String url = orderedList.get(0).getImageUrl();
                        // Without a picture, the initials are built by the same rule as in the
                        // member list, and displayImage with a null URL shows the default icon.
                        if (url == null || url.equals("null")) {
                            holder.userPic1.setVisibility(View.VISIBLE);
                            String[] comps = orderedList.get(0).getName().split(" ");
                            String abv = "";
                            for (int j = 0; j < (comps.length > 2 ? 2 : comps.length); j++) {
                                if (!comps[j].isEmpty()) abv += comps[j].charAt(0);
                            }
                            holder.nameText1.setText(abv);
                            ImageLoader.getInstance().displayImage(url, holder.userPic1, imageOptions, imageLoadingListener);
                        } else {
                            holder.userPic1.setTag(url);
                            ImageLoader.getInstance().displayImage(url, holder.userPic1, imageOptions, imageLoadingListener);
                            holder.nameText1.setVisibility(View.GONE);
                        }
                    } else if (orderedList.size() == 2) {
                        holder.topLayout.setVisibility(View.GONE);
                        String url = orderedList.get(0).getImageUrl();
                        if (url == null || url.equals("null")) {
                            holder.userPic1.setVisibility(View.VISIBLE);
                            String[] comps = orderedList.get(0).getName().split(" ");
                            String abv = "";
                            for (int j = 0; j < (comps.length > 2 ? 2 : comps.length); j++) {
                                if (!comps[j].isEmpty()) abv += comps[j].charAt(0);
                            }
                            holder.nameText1.setVisibility(View.VISIBLE);
                            holder.nameText1.setText(abv);
                            ImageLoader.getInstance().displayImage(url, holder.userPic1, imageOptions, imageLoadingListener);
                        } else {
                            holder.userPic1.setTag(url);
                            ImageLoader.getInstance().displayImage(url, holder.userPic1, imageOptions, imageLoadingListener);
                            holder.nameText1.setVisibility(View.GONE);
                        }

                        url = orderedList.get(1).getImageUrl();
                        if (url == null || url.equals("null")) {
                            holder.userPic2.setVisibility(View.VISIBLE);
                            String[] comps = orderedList.get(1).getName().split(" ");
                            String abv = "";
                            for (int j = 0; j < (comps.length > 2 ? 2 : comps.length); j++) {
                                if (!comps[j].isEmpty()) abv += comps[j].charAt(0);
                            }
                            holder.nameText2.setVisibility(View.VISIBLE);
                            holder.nameText2.setText(abv);
                            ImageLoader.getInstance().displayImage(url, holder.userPic2, imageOptions, imageLoadingListener);
                        } else {
                            holder.userPic2.setTag(url);
                            ImageLoader.getInstance().displayImage(url, holder.userPic2, imageOptions, imageLoadingListener);
                            holder.nameText2.setVisibility(View.GONE);
                        }
                    } else {
                        // Three members fill all three slots.
                        String url = orderedList.get(0).getImageUrl();
                        if (url == null || url.equals("null")) {
                            holder.userPic1.setVisibility(View.VISIBLE);
                            String[] comps = orderedList.get(0).getName().split(" ");
                            String abv = "";
                            for (int j = 0; j < (comps.length > 2 ? 2 : comps.length); j++) {
                                if (!comps[j].isEmpty()) abv += comps[j].charAt(0);
                            }
                            holder.nameText1.setVisibility(View.VISIBLE);
                            holder.nameText1.setText(abv);
                            ImageLoader.getInstance().displayImage(url, holder.userPic1, imageOptions, imageLoadingListener);
                        } else {
                            holder.userPic1.setTag(url);
                            ImageLoader.getInstance().displayImage(url, holder.userPic1, imageOptions, imageLoadingListener);
                            holder.nameText1.setVisibility(View.GONE);
                        }

                        url = orderedList.get(1).getImageUrl();
                        if (url == null || url.equals("null")) {
                            holder.userPic2.setVisibility(View.VISIBLE);
                            String[] comps = orderedList.get(1).getName().split(" ");
                            String abv = "";
                            for (int j = 0; j < (comps.length > 2 ? 2 : comps.length); j++) {
                                if (!comps[j].isEmpty()) abv += comps[j].charAt(0);
                            }
                            holder.nameText2.setVisibility(View.VISIBLE);
                            holder.nameText2.setText(abv);
                            ImageLoader.getInstance().displayImage(url, holder.userPic2, imageOptions, imageLoadingListener);
                        } else {
                            holder.userPic2.setTag(url);
                            ImageLoader.getInstance().displayImage(url, holder.userPic2, imageOptions, imageLoadingListener);
                            holder.nameText2.setVisibility(View.GONE);
                        }

                        url = orderedList.get(2).getImageUrl();
                        if (url == null || url.equals("null")) {
                            holder.userPic3.setVisibility(View.VISIBLE);
                            String[] comps = orderedList.get(2).getName().split(" ");
                            String abv = "";
                            for (int j = 0; j < (comps.length > 2 ? 2 : comps.length); j++) {
                                if (!comps[j].isEmpty()) abv += comps[j].charAt(0);
                            }
                            holder.nameText3.setVisibility(View.VISIBLE);
                            holder.nameText3.setText(abv);
                            ImageLoader.getInstance().displayImage(url, holder.userPic3, imageOptions, imageLoadingListener);
                        } else {
                            holder.userPic3.setTag(url);
                            ImageLoader.getInstance().displayImage(url, holder.userPic3, imageOptions, imageLoadingListener);
                            holder.nameText3.setVisibility(View.GONE);
                        }

                        // The fourth slot counts every member beyond three; 7 members give "+4".
                        if (members.size() > 3) {
                            int count = members.size() - 3;
                            holder.nameText4.setText("+" + count);
                            holder.nameText4.setVisibility(View.VISIBLE);
                            holder.userPic4.setVisibility(View.VISIBLE);
                        } else {
                            holder.nameText4.setVisibility(View.GONE);
                            holder.userPic4.setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Public reload for callers outside this class. It runs only with an active session, and it
     * asks for updates but does not call the activity's refreshData.
     */
    public void refreshRecords() {
        if (TeamsIDApplication.sessionActive) {
            if (recordType == 4) {
                new TeamsApi().getTeamRecords(teamId, this, getActivity());
                new TeamsApi().getTeamDetails(teamId, this, getActivity());
            } else if (recordType == 5)
                new TeamsApi().getOrgRecords(this, getActivity());
            else
                new TeamsApi().getAllRecords(this, getActivity());
            new TeamsApi().fetchUpdates(this, getActivity());
        }
    }

    /**
     * Fades in each image URL the first time it loads anywhere in the process.
     */
    public static class FadeInImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
        /**
         * Static and synchronized, so all listeners and loader threads share it. Entries are never
         * removed, so a URL fades in only once per process.
         */
        public static final List<String> shownUrls = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String url, View view, Bitmap loadedBitmap) {
            // A load with no bitmap gets no animation.
            if (loadedBitmap != null) {
                ImageView imageView = (ImageView) view;
                // Fade in only the first time an image is shown.
                boolean firstDisplay = !shownUrls.contains(url);
                if (firstDisplay) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
                    shownUrls.add(url);
                }
            }
        }
    }
}
