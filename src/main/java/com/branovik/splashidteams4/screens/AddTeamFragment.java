/*
 * Builds a screen that creates a new team from a member list passed in through the fragment
 * arguments. The members are sorted and shown in a list. Tapping a row toggles that member's
 * selection, and tapping the admin icon toggles their admin flag. Selection lives in two parallel
 * lists, selectedIds and adminFlags, where index k of one always matches index k of the other. The
 * save button sends the typed name and both lists to TeamsApi.createTeam. onSuccess then shows the
 * server message, refreshes organization and team data, and returns to the previous screen.
 */
package com.branovik.splashidteams4.screens;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.model.Member;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.teamsid.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

public class AddTeamFragment extends BaseScreenFragment {
    /**
     * Every picture state (loading, empty URI and failure) shows the circular default icon, so a
     * row never keeps a stale photo from a recycled view.
     */
    DisplayImageOptions imageOptions;
    /**
     * One tracker per fragment, but it records animated URIs in a static list, so the fade-in
     * history is shared across every screen using the class.
     */
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new AddTeamFragment.LoadedImageTracker();
    ListView memberListView = null;
    ArrayList<Member> members = null;
    /**
     * Ids of the selected members in the order they were picked; adminFlags holds 1 or 0 at the
     * same index.
     */
    ArrayList<Integer> selectedIds = null;
    /**
     * Must change length only together with selectedIds; getView and the click handlers find a
     * member's flag by that member's index in selectedIds.
     */
    ArrayList<Integer> adminFlags = null;
    AddTeamFragment.MembersAdapter adapter = null;
    EditText teamNameField = null;
    String teamName = null;

    /**
     * Stores the list as a Serializable argument, which getMembers reads back in onCreateView.
     */
    public static AddTeamFragment newInstance(ArrayList<Member> members) {
        AddTeamFragment fragment = new AddTeamFragment();
        Bundle args = new Bundle();
        args.putSerializable("member_list", members);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Images are cached in memory and on disk and respect EXIF orientation, so the same photo
        // shows again without a new download.
        this.imageOptions = (new DisplayImageOptions.Builder()).showImageOnLoading(R.drawable.ic_circular_default_icon).showImageForEmptyUri(R.drawable.ic_circular_default_icon)
                .showImageOnFail(R.drawable.ic_circular_default_icon).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_add_team, null);
        ((TextView) rootView.findViewById(R.id.tv_screen_title)).setTypeface(this.typefaceRegular);
        ((TextView) rootView.findViewById(R.id.tv_screen_title)).setText("Add New Team");
        ((HomeScreenActivity) this.getActivity()).setupToolbar((Toolbar) rootView.findViewById(R.id.toolbar));
        ((Toolbar) rootView.findViewById(R.id.toolbar)).setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((InputMethodManager) AddTeamFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(AddTeamFragment.this.teamNameField.getWindowToken(), 0);
                // The keyboard is hidden before leaving so it does not stay open over the previous
                // screen.
                AddTeamFragment.this.goBack();
            }
        });
        // Selection starts empty every time the view is created, so nobody is selected when the
        // screen opens.
        this.selectedIds = new ArrayList();
        this.adminFlags = new ArrayList();
        this.memberListView = (ListView) rootView.findViewById(R.id.lv_shared_with_users);
        this.memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The row position indexes the sorted members list, which is also what the adapter
                // shows; a non-numeric id string makes parseInt throw.
                int memberId = Integer.parseInt(AddTeamFragment.this.members.get(i).getId());
                if (AddTeamFragment.this.selectedIds.contains(memberId)) {
                    // The parameter i is reused to hold the id's index in selectedIds; it is read
                    // before the removal, which would shift later entries.
                    i = AddTeamFragment.this.selectedIds.indexOf(memberId);
                    // Boxing the id makes remove match by value; remove(int) would treat the id as
                    // a position instead.
                    AddTeamFragment.this.selectedIds.remove(new Integer(memberId));
                    // Removing the flag at the same index keeps the lists aligned; for example,
                    // with ids [5, 9] and flags [0, 1], tapping 5 leaves [9] and [1].
                    AddTeamFragment.this.adminFlags.remove(i);
                    AddTeamFragment.this.adapter.notifyDataSetChanged();
                } else {
                    AddTeamFragment.this.selectedIds.add(memberId);
                    // A row tap selects a member as non-admin; only the admin icon adds someone
                    // with flag 1.
                    AddTeamFragment.this.adminFlags.add(0);
                    AddTeamFragment.this.adapter.notifyDataSetChanged();
                }

            }
        });
        this.memberListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ((InputMethodManager) AddTeamFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(AddTeamFragment.this.teamNameField.getWindowToken(), 0);
                // Returning false leaves the touch to the list, so scrolling and item clicks still
                // work after the keyboard is hidden.
                return false;
            }
        });
        // Sorting happens before the adapter is attached, so list positions and members indexes
        // refer to the same order.
        this.members = this.getMembers();
        Collections.sort(this.members);
        this.adapter = new AddTeamFragment.MembersAdapter();
        this.memberListView.setAdapter(this.adapter);
        ((TextView) rootView.findViewById(R.id.tv_add_member_text)).setTypeface(this.typefaceBold);
        this.teamNameField = (EditText) rootView.findViewById(R.id.et_team_name);
        ((Button) rootView.findViewById(R.id.btn_add_member)).setTypeface(this.typefaceBold);
        ((Button) rootView.findViewById(R.id.btn_add_member)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddTeamFragment.this.saveTeam();
            }
        });
        ((Button) rootView.findViewById(R.id.btn_cancel)).setTypeface(this.typefaceBold);
        rootView.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AddTeamFragment.this.goBack();
            }
        });
        this.imageOptions = (new DisplayImageOptions.Builder()).showImageOnLoading(R.drawable.ic_circular_default_icon).showImageForEmptyUri(R.drawable.ic_circular_default_icon)
                .showImageOnFail(R.drawable.ic_circular_default_icon).cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();
        this.teamNameField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Returning false lets the default editor handling still run.
                if (i == EditorInfo.IME_ACTION_NEXT) {
                    ((InputMethodManager) AddTeamFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(AddTeamFragment.this.teamNameField.getWindowToken(), 0);
                }

                return false;
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Casts the argument stored by newInstance back to a member list.
     */
    public ArrayList<Member> getMembers() {
        return (ArrayList<Member>) this.getArguments().getSerializable("member_list");
    }

    /**
     * Sends the typed name with the parallel id and admin lists. The result comes back through
     * onSuccess on this fragment.
     */
    void saveTeam() {
        (new TeamsApi()).createTeam(this.teamNameField.getText().toString(), this.selectedIds, this.adminFlags, this,
                this.getActivity());
    }

    /**
     * Delegates to the host activity, which must be a HomeScreenActivity or the cast throws.
     */
    void goBack() {
        ((HomeScreenActivity) this.getActivity()).onBackPressed();
    }

    @Override
    public void onSuccess(ApiConfig.ApiOperation operation, int status, final String message) {
        super.onSuccess(operation, status, message);
        // The toast, the fragment lookup and the back navigation touch the UI, so they are posted
        // to the main thread.
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AddTeamFragment.this.getActivity(), message, Toast.LENGTH_SHORT).show();
                (new TeamsApi()).getOrganizationDetails((HomeScreenActivity) AddTeamFragment.this.getActivity(), AddTeamFragment.this.getActivity());
                // In two panes the teams list is TeamsListFragment's, which the screen lies over.
                for (Fragment f : AddTeamFragment.this.getFragmentManager().getFragments()) {
                    // Team data is reloaded before goBack, so the list being returned to shows the
                    // new team.
                    if (f instanceof TeamsListFragment) ((TeamsListFragment) f).loadData();
                }
                AddTeamFragment.this.goBack();
            }
        });
    }

    @Override
    public void onDataReceived(ApiConfig.ApiOperation operation, int status, String message, ArrayList<?> list) {
        super.onDataReceived(operation, status, message, list);
    }

    @Override
    public void onDataReceived(ApiConfig.ApiOperation operation, int status, String message, TreeMap<?, ?> map) {
        super.onDataReceived(operation, status, message, map);
    }

    @Override
    public void onDataReceived(ApiConfig.ApiOperation operation, int status, String message, Object result) {
        super.onDataReceived(operation, status, message, result);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        // Clearing the menu removes any items the activity or other fragments added, so this
        // screen shows none.
        menu.clear();
    }

    /**
     * Reads members, selectedIds and adminFlags straight from the fragment; getItem and getItemId
     * are not used by the click handling, which indexes members directly.
     */
    class MembersAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return AddTeamFragment.this.members.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0L;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View view_obj;
            view_obj = view;
            // Rows are recycled, so every branch below sets the text colour, check icon, admin
            // icon and click listener, overwriting what the reused row last showed.
            if (view == null) {
                view_obj = AddTeamFragment.this.getActivity().getLayoutInflater().inflate(R.layout.shared_with_users_list_item, null);
            }

            ((ImageView) view_obj.findViewById(R.id.ic_admin_check)).setVisibility(View.VISIBLE);
            // memberId is final so the admin-icon listener below captures the id of the member
            // shown in this row.
            final int memberId = Integer.parseInt(AddTeamFragment.this.members.get(i).getId());
            if (AddTeamFragment.this.selectedIds.contains(memberId)) {
                ((TextView) view_obj.findViewById(R.id.tv_shared_user_name))
                        .setTextColor(AddTeamFragment.this.getResources().getColor(R.color.list_selected_text_color));
                ((ImageView) view_obj.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_checked);
                int j = AddTeamFragment.this.selectedIds.indexOf(memberId);
                // j is valid in adminFlags because the two lists stay in step; a flag of 1 shows
                // the selected admin icon.
                if (AddTeamFragment.this.adminFlags.get(j) == 1) {
                    ((ImageView) view_obj.findViewById(R.id.ic_admin_check)).setImageResource(R.drawable.ic_team_admin_selected);
                } else {
                    ((ImageView) view_obj.findViewById(R.id.ic_admin_check)).setImageResource(R.drawable.ic_team_admin_unselected);
                }
            } else {
                ((TextView) view_obj.findViewById(R.id.tv_shared_user_name))
                        .setTextColor(AddTeamFragment.this.getResources().getColor(R.color.list_unselected_text_color));
                ((ImageView) view_obj.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_unchecked);
                ((ImageView) view_obj.findViewById(R.id.ic_admin_check)).setImageResource(R.drawable.ic_team_admin_unselected);
            }

            // Toggles the admin flag; an unselected member becomes selected as admin
            ((ImageView) view_obj.findViewById(R.id.ic_admin_check)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (AddTeamFragment.this.selectedIds.contains(memberId)) {
                        int j = AddTeamFragment.this.selectedIds.indexOf(memberId);
                        if (AddTeamFragment.this.adminFlags.get(j) == 1) {
                            // Removing and reinserting at j replaces the flag in place, keeping
                            // its position matched with the id in selectedIds.
                            AddTeamFragment.this.adminFlags.remove(j);
                            AddTeamFragment.this.adminFlags.add(j, 0);
                        } else {
                            AddTeamFragment.this.adminFlags.remove(j);
                            AddTeamFragment.this.adminFlags.add(j, 1);
                        }
                    } else {
                        // An unselected member tapped on the admin icon is appended to both lists
                        // at once, as selected and admin.
                        AddTeamFragment.this.selectedIds.add(memberId);
                        AddTeamFragment.this.adminFlags.add(1);
                    }

                    AddTeamFragment.this.adapter.notifyDataSetChanged();
                }
            });
            ((TextView) view_obj.findViewById(R.id.tv_shared_user_name)).setText(AddTeamFragment.this.members.get(i).getName());
            ((TextView) view_obj.findViewById(R.id.tv_shared_user_name)).setTypeface(AddTeamFragment.this.typefaceRegular);
            String pictureUrl = AddTeamFragment.this.members.get(i).getImageUrl();
            // Both a null URL and the literal string "null" mean no picture; initials are shown
            // over the default icon instead.
            if (pictureUrl == null || pictureUrl.equals("null")) {
                ((TextView) view_obj.findViewById(R.id.tv_comment_abb)).setVisibility(View.VISIBLE);
                // Initials from the first two words of the name
                String[] nameParts = AddTeamFragment.this.members.get(i).getName().split(" ");
                String initials = "";
                int partCount;
                // At most two words are used, so "Ana Maria Lopez" gives "AM".
                if (nameParts.length > 2) {
                    partCount = 2;
                } else {
                    partCount = nameParts.length;
                }

                // The row position i is no longer needed here, so it is reused as the word
                // counter.
                i = 0;
                while (true) {
                    if (i >= partCount) {
                        ((TextView) view_obj.findViewById(R.id.tv_comment_abb)).setText(initials);
                        // Passing a null URI makes the loader show the empty-URI image, the
                        // circular default icon.
                        ImageLoader.getInstance().displayImage(null, (ImageView) view_obj.findViewById(R.id.iv_comment_user_pic), AddTeamFragment.this.imageOptions, AddTeamFragment.this.imageListener);
                        break;
                    }

                    // Empty pieces from repeated spaces add nothing, so "Ana  Lopez" splits into
                    // "Ana", "" and "Lopez" and gives only "A".
                    if (!nameParts[i].isEmpty())
                        initials = initials + nameParts[i].charAt(0);
                    ++i;
                }
            } else {
                ((ImageView) view_obj.findViewById(R.id.iv_comment_user_pic)).setTag(pictureUrl);
                // The tag on the view records the URL this row asked for; the initials view is
                // hidden because a real picture is expected.
                ImageLoader.getInstance().displayImage(pictureUrl, (ImageView) view_obj.findViewById(R.id.iv_comment_user_pic), AddTeamFragment.this.imageOptions, AddTeamFragment.this.imageListener);
                ((TextView) view_obj.findViewById(R.id.tv_comment_abb)).setVisibility(View.GONE);
            }

            return view_obj;
        }
    }

    /**
     * Fades in each downloaded image only the first time its URI finishes loading in the process.
     */
    public static class LoadedImageTracker extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {
        /**
         * Each call on this list takes its lock; entries are only ever added, so a URI stays
         * marked for as long as the class is loaded.
         */
        public static final List<String> animatedUrls = Collections.synchronizedList(new LinkedList());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            // A null bitmap means nothing was decoded, so there is nothing to animate.
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // Animate each image only the first time it is loaded
                if (!animatedUrls.contains(imageUri)) {
                    // The fade runs over 500 ms; later loads of the same URI, such as a recycled
                    // row, appear without it.
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
                    animatedUrls.add(imageUri);
                }
            }

        }
    }
}
