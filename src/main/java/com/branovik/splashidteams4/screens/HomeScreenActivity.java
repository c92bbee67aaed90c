/*
 * Hosts the signed-in home screen. It takes the user and organization from saved state, the
 * launching intent, network results or the local database, and uses the dual_pane resource to
 * choose between a single-pane drawer layout and a two-pane layout built around TeamsListFragment.
 * Network answers arrive in the onDataReceived overloads, which refresh the header and the team
 * list and remove finished operations from pendingRequests; the swipe spinner stops once that list
 * is empty. setAllRecords splits the record map into all, my, shared and favorite maps whose
 * counts feed the drawer badges, and the filter rows pass the chosen map to showRecordsList. Back
 * presses are handled against whichever fragment sits in a container, closing menus, selections,
 * searches and panels before leaving, and sign-in runs from onCreate when no session is active.
 */
package com.branovik.splashidteams4.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.controllers.RecordListAdapter2;
import com.branovik.splashidteams4.controllers.TeamsAdapter;
import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.Credentials;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.model.Document;
import com.branovik.splashidteams4.model.Item;
import com.branovik.splashidteams4.model.Organization;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.splashidteams4.session.ApiConfig.ApiOperation;
import com.branovik.splashidteams4.session.AppUtils;
import com.branovik.splashidteams4.session.IdleLockTask;
import com.branovik.splashidteams4.session.KeyWrapper;
import com.branovik.splashidteams4.session.SessionPrefs;
import com.branovik.teamsid.R;
import com.google.android.gms.common.api.GoogleApiClient;

import io.intercom.android.sdk.Intercom;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.TreeMap;

import javax.crypto.SecretKey;

/**
 * Results of the TeamsApi calls made here are dispatched by ApiOperation in the two onDataReceived
 * overloads, and onRefresh is the swipe-to-refresh entry point for the single-pane layout.
 */
public class HomeScreenActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, AuthCallback {

    /**
     * Assigned only when the single-pane layout is built in onCreate; in two panes it stays null,
     * which is why onBackPressed checks it before closing the drawer.
     */
    public DrawerLayout drawerLayout;
    /**
     * Comes from saved state, a GET_ORGANIZATION_DETAILS result or, in offline mode, the local
     * database; its admin flag decides whether the add menu is placed.
     */
    public Organization organization;
    Toolbar toolbar;
    ActionBarDrawerToggle drawerToggle;
    /**
     * Sign-in inputs read from the launching intent in onCreate when no session is active.
     * autoLogin may replace email and password with the stored credentials, and both are forwarded
     * to the two-factor screen when the server asks for it.
     */
    String serverAuthCode = null;
    String displayName = null;
    String userId = null;
    String email,password;
    RelativeLayout parentLayout;
    View addButtonView;
    public RecordListAdapter2 recordListAdapter = null;
    /**
     * Drawer team list for the single-pane layout only; it starts empty and
     * updateHeaderViews(true) fills it with the organization's teams.
     */
    TeamsAdapter teamsAdapter = null;
    RecyclerView recyclerView = null;
    public int selectedFilter = -1;
    public int pendingFilter = -1;
    /**
     * The signed-in user's details, taken from saved state, the intent extra, a
     * GET_USER_PROFILE_PIC result or the local database in offline mode.
     */
    Detail user;
    DisplayImageOptions imageOptions;
    /**
     * One listener is shared by the avatar and logo loads so that each URL fades in only on its
     * first successful load.
     */
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageListener = new FadeInImageListener();
    SwipeRefreshLayout swipeRefreshLayout = null;
    /**
     * Guards pendingRequests inside addPendingRequest and removePendingRequest; UI work in the
     * callbacks that touch this list is posted with runOnUiThread.
     */
    private final Object requestLock = new Object();
    /**
     * Operations started by refreshData that have not answered yet. It is a list, not a set: two
     * refreshes before any answer hold 8 entries, and each answer removes only one matching entry,
     * so the spinner stops only after all 8 are gone.
     */
    ArrayList<ApiOperation> pendingRequests = new ArrayList<ApiOperation>();
    /**
     * True while the add menu is expanded; toggleAddMenu flips it and onBackPressed collapses the
     * menu before doing anything else.
     */
    boolean addMenuOpen = false;
    FingerprintManager fingerprintManager;
    FingerprintDialogFragment fingerprintDialog;

    /**
     * When run, opens the drawer; TimerTask.run executes on the timer's thread, so the drawer call
     * is posted to the UI thread.
     */
    TimerTask refreshTimerTask = new TimerTask() {
        @Override
        public void run() {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    drawerLayout.openDrawer(Gravity.LEFT);

                }
            });
        }
    };

    GoogleApiClient googleApiClient = null;

    /**
     * Steps run in this order: orientation, sign-in when no session is active, restoring saved
     * state, building the layout for one or two panes, then marking the app ready and starting the
     * idle lock.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Phones are locked to portrait, while tablets follow the sensor.
        if (!AppUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

        }
        // The sign-in extras are read, and autoLogin is run, only while no session is active; with
        // a session already open this block is skipped entirely.
        if (getIntent()!=null && !TeamsIDApplication.sessionActive) {
            userId=getIntent().getStringExtra("id");
            serverAuthCode=getIntent().getStringExtra("server_auth_code");
            displayName=getIntent().getStringExtra("display_name");
            email=getIntent().getStringExtra("username");
            password=getIntent().getStringExtra("password");
            autoLogin();

        }

        // A missing key yields null, which casts without error. A value of another type throws
        // ClassCastException, which is caught and printed, leaving that field and every field
        // after it in this block unset.
        if (savedInstanceState != null) {
            try {

                allRecords = (TreeMap<String, ArrayList<Document>>) savedInstanceState
                        .getSerializable("all_records");
                allRecordsSearch = (TreeMap<String, ArrayList<Document>>) savedInstanceState
                        .getSerializable("all_records_search");
                user= (Detail) savedInstanceState.getSerializable("user");
                organization= (Organization) savedInstanceState.getSerializable("organization");
            } catch (ClassCastException e) {

                e.printStackTrace();
            }

        }

        setContentView(R.layout.activity_new_homescreen1);
        // Registers a layout listener that tints the overflow button white once it appears in the
        // window.
        fixOverflowMenuColor(HomeScreenActivity.this);
        // The dual_pane boolean picks the mode. When false, this branch builds the drawer, swipe
        // refresh, team list and filter rows. When true, the else branch shows TeamsListFragment
        // in the list container instead.
        if (!getResources().getBoolean(R.bool.dual_pane)) {

            swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe);
            swipeRefreshLayout.setOnRefreshListener(this);
            recyclerView = (RecyclerView) findViewById(R.id.teams_recycler_view);
            // Starts with an empty team list; updateHeaderViews(true) supplies the teams once
            // organization details arrive.
            teamsAdapter = new TeamsAdapter(new ArrayList<Item>(), HomeScreenActivity.this);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(teamsAdapter);

            drawerLayout = (DrawerLayout) findViewById(R.id.DrawerLayout);

            // Each time the drawer opens, an admin organization gets the add menu placed, but only
            // while parentLayout has fewer than three children. The button's screen position is
            // read at that moment because showAddButton positions its view from it and skips
            // placement when either coordinate is 0 or less.
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_drawer, R.string.close_drawer) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    if (organization != null && organization.isAdmin()
                            && parentLayout.getChildCount() < 3) {
                        locationOnScreen = new int[2];
                        addButtonImage.getLocationOnScreen(locationOnScreen);
                        showAddButton();
                    }
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);

                }

            };

            drawerLayout.addDrawerListener(drawerToggle);
            // syncState matches the toggle indicator to the drawer's current open or closed state.
            drawerToggle.syncState();

            // Opens the profile screen with request code 11, which onActivityResult handles. The
            // drawer closes a second later rather than at once.
            findViewById(R.id.iv_toggle_drawer).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent in = new Intent();
                    in.putExtra("user", user);
                    in.putExtra("org", organization);
                    in.setClass(HomeScreenActivity.this, UserProfileScreenActivity.class);
                    startActivityForResult(in, 11);
                    drawerLayout.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            drawerLayout.closeDrawer(Gravity.LEFT);
                        }
                    }, 1000);

                }
            });

            ((TextView) findViewById(R.id.tv_username)).setTypeface(boldTypeface);
            ((TextView) findViewById(R.id.tv_user_email_address)).setTypeface(regularTypeface);

            // The four filter rows share filterClickListener, which tells them apart by view id.
            findViewById(R.id.ll_all_records).setOnClickListener(filterClickListener);
            ((TextView) findViewById(R.id.tv_filter_all_record)).setTypeface(boldTypeface);
            ((TextView) findViewById(R.id.tv_filter_all_record_count)).setTypeface(boldTypeface);


            findViewById(R.id.ll_my_records).setOnClickListener(filterClickListener);
            ((TextView) findViewById(R.id.tv_filter_my_records)).setTypeface(boldTypeface);
            ((TextView) findViewById(R.id.tv_filter_my_records_count)).setTypeface(boldTypeface);

            findViewById(R.id.ll_shared_with_me).setOnClickListener(filterClickListener);
            ((TextView) findViewById(R.id.tv_filter_shared)).setTypeface(boldTypeface);
            ((TextView) findViewById(R.id.tv_filter_shared_count)).setTypeface(boldTypeface);

            findViewById(R.id.ll_favorites).setOnClickListener(filterClickListener);
            ((TextView) findViewById(R.id.tv_filter_favorites)).setTypeface(boldTypeface);
            ((TextView) findViewById(R.id.tv_filter_favorites_count)).setTypeface(boldTypeface);

            ((TextView) findViewById(R.id.tv_org_name)).setTypeface(boldTypeface);

            // showAddButton inserts the add menu into this layout at child index 2.
            parentLayout = (RelativeLayout) findViewById(R.id.rl_parent_layout);

            addButtonImage = (ImageView) findViewById(R.id.iv_add_button);


            // The settings icon shows only an informational toast.
            findViewById(R.id.iv_org_settings).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Toast.makeText(HomeScreenActivity.this, getResources().getString(R.string.org_settings_msg), Toast.LENGTH_SHORT).show();

                }
            });

            // Both branches show the all-records list, using restored allRecords or an empty map.
            // With a user extra present, the header is filled and the email is saved first.
            if (getIntent().getSerializableExtra("user") != null) {

                user = (Detail) getIntent().getSerializableExtra("user");
                updateHeaderViews(false);
                SessionPrefs.saveEmailId(HomeScreenActivity.this, user.getEmail());
                showRecordsList(0, allRecords == null ? new TreeMap<String, ArrayList<Document>>() : allRecords, null, "");
            } else
                showRecordsList(0, allRecords == null ? new TreeMap<String, ArrayList<Document>>() : allRecords, null, "");
            // The loading, empty-URI and failure states all show the same default icon, and images
            // are cached both in memory and on disk.
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.ic_circular_default_icon)
                    .showImageForEmptyUri(R.drawable.ic_circular_default_icon)
                    .showImageOnFail(R.drawable.ic_circular_default_icon)
                    .cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
                    .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer()).build();

            // In offline mode the header is filled from the user and organization stored in the
            // local database instead of from the network.
            if(SessionPrefs.isOfflineMode(this)){

                loadSavedSession();
            }

        } else {


            // In two panes the user restored from saved state takes priority; otherwise the intent
            // extra is used, and it is handed to TeamsListFragment.
            if (user == null) {
                user = (Detail) getIntent().getSerializableExtra("user");
            }

            showUserFragment();

        }

        // setReady here is undone by clearReady in onPause. The idle lock starts only when the
        // stored timeout is greater than 0, so a timeout of 0 or less disables it.
        TeamsIDApplication.setReady();
        long timeoutMillis = SessionPrefs.getTimeout(HomeScreenActivity.this);
        if (timeoutMillis > 0)
            IdleLockTask.getInstance().start(this, timeoutMillis);

    }

    /**
     * type is the filter index used by filterClickListener: 0 all, 1 my, 2 shared, 3 favorites.
     * The method closes the drawer, clears the back stack and replaces the list container with a
     * fresh RecordListFragment. It relies on drawerLayout, which exists only in the single-pane
     * layout.
     */
    public void showRecordsList(int type, TreeMap<String, ArrayList<Document>> docs, Item currentTeam, String query) {

        drawerLayout.closeDrawer(Gravity.LEFT);
        RecordListFragment listFragment = RecordListFragment.newInstance(this, type, user, organization, currentTeam, query,docs);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        // Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every back-stack entry, so
        // any invite, add-team or edit form added with addToBackStack is dropped before the list
        // is replaced.
        getSupportFragmentManager().popBackStack(null, getSupportFragmentManager().POP_BACK_STACK_INCLUSIVE);
        t.replace(R.id.fl_recordslist, listFragment);
        t.commit();

    }

    /**
     * Works like showRecordsList but targets the details container with an open transition and
     * leaves the drawer untouched.
     */
    public void showRecordDetails(int type,TreeMap<String, ArrayList<Document>> docs, Item currentTeam,String query) {

        RecordListFragment listFragment = RecordListFragment.newInstance(this, type, user, organization, currentTeam, query,docs);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        getSupportFragmentManager().popBackStack(null, getSupportFragmentManager().POP_BACK_STACK_INCLUSIVE);
        t.replace(R.id.fl_recorddetails, listFragment);
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        t.commit();

    }


    /**
     * Replaces the list container with the teams fragment for the current user and leaves the back
     * stack as it is.
     */
    public void showUserFragment() {
        TeamsListFragment teamsFragment = TeamsListFragment.newInstance(this, user);

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.fl_recordslist, teamsFragment);
        t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        t.commit();
    }


    /**
     * Uses the system display density and truncates the result; for example 63 dp at density 2.75
     * is 173.25, which becomes 173 px.
     */
    public static int dpToPx(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Data is refreshed on every resume while online. Offline, the drawer header button is hidden,
     * so the profile screen it opens cannot be reached.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A fingerprint dialog whose dismissed flag is set is closed when the activity comes back
        // to the foreground.
        if (fingerprintDialog != null && fingerprintDialog.dismissed)
            fingerprintDialog.dismiss();
        if (AppUtils.isNetworkAvailable(this)) {
            refreshData();
            if (!getResources().getBoolean(R.bool.dual_pane)) {
                findViewById(R.id.iv_toggle_drawer).setVisibility(View.VISIBLE);
            }

        } else {
            if (!getResources().getBoolean(R.bool.dual_pane)) {
                findViewById(R.id.iv_toggle_drawer).setVisibility(View.GONE);
            }
        }



    }


    // called when filter option is selected from sliding layout


    View.OnClickListener filterClickListener = new View.OnClickListener() {

        // All four rows are first reset to the normal color and badge, and then only the clicked
        // row is highlighted and its map is shown.
        @Override
        public void onClick(View view) {

            ((TextView) findViewById(R.id.tv_filter_all_record)).setTextColor(getResources().getColor(R.color.filter_normal_color));
            ((TextView) findViewById(R.id.tv_filter_all_record_count)).setTextColor(getResources().getColor(R.color.filter_normal_color));
            ((TextView) findViewById(R.id.tv_filter_all_record_count)).setBackgroundResource(R.drawable.record_count_bg);

            ((TextView) findViewById(R.id.tv_filter_my_records)).setTextColor(getResources().getColor(R.color.filter_normal_color));
            ((TextView) findViewById(R.id.tv_filter_my_records_count)).setTextColor(getResources().getColor(R.color.filter_normal_color));
            ((TextView) findViewById(R.id.tv_filter_my_records_count)).setBackgroundResource(R.drawable.record_count_bg);

            ((TextView) findViewById(R.id.tv_filter_shared)).setTextColor(getResources().getColor(R.color.filter_normal_color));
            ((TextView) findViewById(R.id.tv_filter_shared_count)).setTextColor(getResources().getColor(R.color.filter_normal_color));
            ((TextView) findViewById(R.id.tv_filter_shared_count)).setBackgroundResource(R.drawable.record_count_bg);

            ((TextView) findViewById(R.id.tv_filter_favorites)).setTextColor(getResources().getColor(R.color.filter_normal_color));
            ((TextView) findViewById(R.id.tv_filter_favorites_count)).setTextColor(getResources().getColor(R.color.filter_normal_color));
            ((TextView) findViewById(R.id.tv_filter_favorites_count)).setBackgroundResource(R.drawable.record_count_bg);

            switch (view.getId()) {
                case R.id.ll_all_records:

                    ((TextView) findViewById(R.id.tv_filter_all_record)).setTextColor(getResources().getColor(R.color.filter_selected_color));
                    ((TextView) findViewById(R.id.tv_filter_all_record_count)).setTextColor(getResources().getColor(R.color.filter_selected_color));
                    ((TextView) findViewById(R.id.tv_filter_all_record_count)).setBackgroundResource(R.drawable.record_count_selected_bg);

                    // Passes allRecords, which stays null until setAllRecords runs or saved state
                    // restores it.
                    showRecordsList(0,allRecords, null, "");


                    break;
                case R.id.ll_shared_with_me:
                    // The shared filter needs an organization id, and when user is set, an organization
                    // with an id. Otherwise the no-organization dialog is shown instead.
                    if (organization == null || (organization != null && organization.getId() == null)
                            || (user != null && user.getOrganization() == null) || (user != null && user.getOrganization() != null && user.getOrganization().getId() == null)) {

                        // The shared row keeps the normal color set above, because the highlight
                        // and list change below are skipped.
                        showNoOrgDialog();

                        break;
                    }

                    ((TextView) findViewById(R.id.tv_filter_shared)).setTextColor(getResources().getColor(R.color.filter_selected_color));
                    ((TextView) findViewById(R.id.tv_filter_shared_count)).setTextColor(getResources().getColor(R.color.filter_selected_color));
                    ((TextView) findViewById(R.id.tv_filter_shared_count)).setBackgroundResource(R.drawable.record_count_selected_bg);
                    // Type 2 shows the shared bucket built by setAllRecords.
                    showRecordsList(2,sharedRecords, null, "");

                    break;


                case R.id.ll_favorites:

                    ((TextView) findViewById(R.id.tv_filter_favorites)).setTextColor(getResources().getColor(R.color.filter_selected_color));
                    ((TextView) findViewById(R.id.tv_filter_favorites_count)).setTextColor(getResources().getColor(R.color.filter_selected_color));
                    ((TextView) findViewById(R.id.tv_filter_favorites_count)).setBackgroundResource(R.drawable.record_count_selected_bg);
                    // Type 3 shows documents flagged as favorites, whatever their organization.
                    showRecordsList(3,favoriteRecords, null, "");

                    break;

                case R.id.ll_my_records:

                    ((TextView) findViewById(R.id.tv_filter_my_records)).setTextColor(getResources().getColor(R.color.filter_selected_color));
                    ((TextView) findViewById(R.id.tv_filter_my_records_count)).setTextColor(getResources().getColor(R.color.filter_selected_color));
                    ((TextView) findViewById(R.id.tv_filter_my_records_count)).setBackgroundResource(R.drawable.record_count_selected_bg);
                    // Type 1 shows documents with no organization id. updateHeaderViews(true)
                    // hides this row when the organization has my records disabled.
                    showRecordsList(1,myRecords, null, "");

                    break;

            }


        }
    };

    /**
     * Screen position of addButtonImage, filled just before each showAddButton call: index 0 holds
     * x and index 1 holds y.
     */
    int[] locationOnScreen;
    ImageView addButtonImage = null;

    /**
     * Adds nothing to BaseActivity's failure handling.
     */
    @Override
    public void onFailure(final ApiConfig.ApiOperation operation, final int errorCode, String errorMsg) {
        super.onFailure(operation, errorCode, errorMsg);
    }


    /**
     * Handles single-object results: organization details, the user profile and the two sign-in
     * paths. After that it removes the operation from pendingRequests and stops the spinner once
     * none remain.
     */
    @Override
    public void onDataReceived(final ApiConfig.ApiOperation operation, final int errorCode, String errorMsg, Object result) {
        super.onDataReceived(operation, errorCode, errorMsg, result);

        if (operation == ApiConfig.ApiOperation.GET_ORGANIZATION_DETAILS) {
            if (result instanceof Organization) {

                // A result that is not an Organization is ignored, so the previous organization
                // stays.
                organization = (Organization) result;
                updateHeaderViews(true);
                // In two panes the teams list is TeamsListFragment's (possibly under an added
                // add-team or invite form), so it gets the new organization too.
                for (Fragment teamsList : getSupportFragmentManager().getFragments()) {
                    if (teamsList instanceof TeamsListFragment && teamsList.getView() != null) {
                        ((TeamsListFragment) teamsList).organization = organization;
                        ((TeamsListFragment) teamsList).populateViews(true);
                    }
                }

            }

        } else if (operation == ApiConfig.ApiOperation.GET_USER_PROFILE_PIC) {

            // The profile-picture request returns the whole user Detail, which replaces user and
            // refreshes the header and saved email.
            user = (Detail) result;
            SessionPrefs.saveEmailId(HomeScreenActivity.this, user.getEmail());
            updateHeaderViews(false);

        } else if (operation == ApiConfig.ApiOperation.SIGN_IN || operation == ApiConfig.ApiOperation.GET_GOOGLE_CODE) {

            // A Detail from either sign-in path marks the session active straight away, even when
            // two-factor is still required.
            Detail result1 = null;
            if (result instanceof Detail) {
                result1 = (Detail) result;
                TeamsIDApplication.sessionActive = true;
            }

            // When isTwoFactorRequired is true, the two-factor screen is started with its token,
            // type and phone. The email and password forwarded here
            // are the intent values read in onCreate, or the stored ones autoLogin signed in with.
            // Returning here skips removePendingRequest, since this activity finishes.
            if (result1 != null && result1.isTwoFactorRequired()) {
                TeamsIDApplication.password = password;
                TeamsIDApplication.username = email;
                Intent intent2FA = new Intent();
                intent2FA.setClass(HomeScreenActivity.this, TwoFactorScreenActivity.class);
                intent2FA.putExtra("token", result1.getTwoFactorToken());
                intent2FA.putExtra("2fa_type", result1.getTwoFactorType());
                intent2FA.putExtra("cell_phone", result1.getCellPhone());
                intent2FA.putExtra("username", email);
                intent2FA.putExtra("password", password);
                // is_google_code tells the two-factor screen which of the two sign-in operations
                // produced the request; the credentials are also kept on TeamsIDApplication.
                intent2FA.putExtra("is_google_code", operation == ApiConfig.ApiOperation.GET_GOOGLE_CODE);

                startActivity(intent2FA);
                finish();
                return;
            }else {
                // When the result was a Detail, sessionActive was set just above, so refreshData's
                // session check passes and all four requests start. With any other result it
                // starts nothing.
                refreshData();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The fragment in the list container decides the follow-up. A record list
                        // stops its refresh and progress bar. A teams list reloads its data, and a
                        // record list in the details container also has its progress bar hidden.
                        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fl_recordslist);
                        if(f instanceof RecordListFragment){

                            ((RecordListFragment) f).stopRefreshing();
                            ((RecordListFragment) f).getView().findViewById(R.id.pb_records_list).setVisibility(View.GONE);

                        }else if(f instanceof TeamsListFragment){
                            ((TeamsListFragment) f).loadData();
                            Fragment ff = getSupportFragmentManager().findFragmentById(R.id.fl_recorddetails);
                            if(ff instanceof RecordListFragment){
                                ((RecordListFragment) ff).getView().findViewById(R.id.pb_records_list).setVisibility(View.GONE);
                            }
                        }

                    }
                });

            }
        }

        // Runs for every operation, including ones this method does not handle; removing an
        // operation that is not in the list leaves the list unchanged.
        removePendingRequest(operation);
        if (pendingRequests.size() == 0)
            hideRefreshing();

    }

    /**
     * Only GET_ALL_TYPES and GET_ORG_USERS are taken off pendingRequests here, and this override
     * does not read the list itself.
     */
    @Override
    public void onDataReceived(final ApiConfig.ApiOperation operation, int errorCode, String errorMsg, ArrayList<?> result) {
        super.onDataReceived(operation, errorCode, errorMsg, result);

        if (operation == ApiConfig.ApiOperation.GET_ALL_TYPES || operation == ApiConfig.ApiOperation.GET_ORG_USERS) {
            removePendingRequest(operation);


        }

        // Checked for every list result, so any result can stop the spinner once the pending list
        // is empty.
        if (pendingRequests.size() == 0)
            hideRefreshing();

    }


    /**
     * Works only in single pane. With isOrg false it fills the name, email, avatar or initials and
     * the organization logo from user. With isOrg true it applies the my-records setting, the
     * teams and the logo from organization. Both paths then may place the admin add menu.
     */
    void updateHeaderViews(final boolean isOrg) {
        if (!getResources().getBoolean(R.bool.dual_pane)) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (isOrg == false) {
                        // The view lookup skips the update when the inflated layout lacks the
                        // header.
                        if (findViewById(R.id.tv_username) != null) {
                            ((TextView) findViewById(R.id.tv_username)).setText(user.getName());
                            ((TextView) findViewById(R.id.tv_user_email_address)).setText(user.getEmail());
                            if (user.getOrganization() != null)
                                ((TextView) findViewById(R.id.tv_org_name)).setText(user.getOrganization().getName());

                            if (user.getOrganization() != null && user.getOrganization().isAdmin()) {
                                findViewById(R.id.iv_org_settings).setVisibility(View.VISIBLE);
                            } else {
                                findViewById(R.id.iv_org_settings).setVisibility(View.GONE);
                            }


                            // The literal text "null" counts as no URL, the same as a real null.
                            String imageUrl = user.getProfilePicUrl();
                            if (imageUrl != null && !imageUrl.equals("null")) {
                                ((ImageView) HomeScreenActivity.this.findViewById(R.id.iv_user_profile_pic)).setTag(imageUrl);
                                ImageLoader.getInstance().displayImage(imageUrl, (ImageView) findViewById(R.id.iv_user_profile_pic),
                                        imageOptions, imageListener);
                                ((TextView) findViewById(R.id.tv_user_name_abb)).setVisibility(View.GONE);
                            } else {
                                ((TextView) findViewById(R.id.tv_user_name_abb)).setVisibility(View.VISIBLE);
                                // Initials come from the first two entries of a split on single
                                // spaces, skipping empty ones. For example "alpha  beta gamma"
                                // splits into [alpha, "", beta, gamma]; only entries 0 and 1 are
                                // read and the empty one adds nothing, so the result is "a".
                                String abbName = "";
                                if (user.getName() != null) {
                                    String[] nameArray = user.getName().split(" ");
                                    for (int i = 0; i < (nameArray.length > 2 ? 2 : nameArray.length); i++) {

                                        if (!nameArray[i].isEmpty()) abbName += nameArray[i].charAt(0);
                                    }
                                }

                                ((TextView) findViewById(R.id.tv_user_name_abb)).setText(abbName);
                                // The loader is still called, so the view shows the options'
                                // default icon for an empty or failing URI behind the initials.
                                ImageLoader.getInstance().displayImage(imageUrl, (ImageView) findViewById(R.id.iv_user_profile_pic),
                                        imageOptions, imageListener);
                            }

                            if (user.getOrganization() != null) {
                                String logoUrl;
                            // With a self-hosted server set, the logo comes from getLogo;
                            // otherwise it comes from getLogoUrl.
                            if(SessionPrefs.getSelfHostedServer(HomeScreenActivity.this)!=null &&
                                    SessionPrefs.getSelfHostedServer(HomeScreenActivity.this).length()>0){

                                logoUrl = user.getOrganization().getLogo();

                            }else {

                                logoUrl = user.getOrganization().getLogoUrl();

                            }

                                if (logoUrl != null && !logoUrl.equals("null")) {

                                    ((ImageView) findViewById(R.id.iv_org_logo)).setTag(logoUrl);
                                    ImageLoader.getInstance().displayImage(logoUrl, (ImageView) findViewById(R.id.iv_org_logo),
                                            imageOptions, imageListener);
                                    ((TextView) findViewById(R.id.tv_org_logo_name)).setVisibility(View.GONE);

                                } else {
                                    ((TextView) findViewById(R.id.tv_org_logo_name)).setVisibility(View.VISIBLE);
                                    String abbName = "";
                                    if (user.getOrganization().getName() != null) {
                                        String[] nameArray = user.getOrganization().getName().split(" ");
                                        for (int i = 0; i < (nameArray.length > 2 ? 2 : nameArray.length); i++) {

                                            if (!nameArray[i].isEmpty()) abbName += nameArray[i].charAt(0);
                                        }
                                    }
                                    ((TextView) findViewById(R.id.tv_org_logo_name)).setText(abbName);
                                    ImageLoader.getInstance().displayImage(logoUrl, (ImageView) findViewById(R.id.iv_org_logo),
                                            imageOptions, imageListener);

                                }

                            }
                        }


                    } else {

                        // is org

                        if (findViewById(R.id.ll_my_records) != null) {
                            // The my-records flag is stored in preferences and also controls
                            // whether that filter row is shown.
                            SessionPrefs.setMyRecords(HomeScreenActivity.this,organization.isMyRecordsEnabled());
                            if (organization.isMyRecordsEnabled()) {


                                findViewById(R.id.ll_my_records).setVisibility(View.VISIBLE);
                            } else
                                findViewById(R.id.ll_my_records).setVisibility(View.GONE);


                            // Teams, the settings icon and the logo are refreshed only when the
                            // drawer's teams adapter exists.
                            if (teamsAdapter != null) {
                                teamsAdapter.setTeams(organization.getTeams());
                                teamsAdapter.notifyDataSetChanged();

                                if (organization != null && organization.isAdmin()) {
                                    findViewById(R.id.iv_org_settings).setVisibility(View.VISIBLE);

                                } else {
                                    findViewById(R.id.iv_org_settings).setVisibility(View.GONE);
                                }


                                if (organization != null) {
                                    String logoUrl = organization.getLogo();
                                    if (logoUrl != null && !logoUrl.equals("null")) {

                                        ((ImageView) findViewById(R.id.iv_org_logo)).setTag(logoUrl);
                                        // A relative logo path is prefixed with ApiConfig.logosUrl
                                        // unless hasAbsoluteLogoUrl reports that it is already
                                        // complete.
                                        ImageLoader.getInstance().displayImage(organization.hasAbsoluteLogoUrl() == false ? ApiConfig.logosUrl + logoUrl : logoUrl, (ImageView) findViewById(R.id.iv_org_logo),
                                                imageOptions, imageListener);
                                        ((TextView) findViewById(R.id.tv_org_logo_name)).setVisibility(View.GONE);

                                    } else {
                                        ((TextView) findViewById(R.id.tv_org_logo_name)).setVisibility(View.VISIBLE);
                                        String abbName = "";
                                        if (organization.getName() != null) {
                                            String[] nameArray = organization.getName().split(" ");
                                            for (int i = 0; i < (nameArray.length > 2 ? 2 : nameArray.length); i++) {

                                                if (!nameArray[i].isEmpty()) abbName += nameArray[i].charAt(0);
                                            }
                                        }
                                        ((TextView) findViewById(R.id.tv_org_logo_name)).setText(abbName);
                                        ImageLoader.getInstance().displayImage(logoUrl, (ImageView) findViewById(R.id.iv_org_logo),
                                                imageOptions, imageListener);

                                    }
                                }
                            }

                        }

                    }


                    // Runs after either branch with the same guard as onDrawerOpened, so nothing
                    // more is inserted once parentLayout has three children.
                    if (organization != null && organization.isAdmin() && parentLayout != null
                            && parentLayout.getChildCount() < 3) {
                        locationOnScreen = new int[2];
                        addButtonImage.getLocationOnScreen(locationOnScreen);
                        showAddButton();
                    }


                }
            });

        }
    }


    /**
     * Makes the toolbar the action bar with a white back arrow that calls onBackPressed. If
     * tinting the appcompat drawable fails, the exception is printed and the default indicator
     * stays.
     */
    public void setupToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        try {
            Drawable d = ContextCompat.getDrawable(HomeScreenActivity.this, android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
            d.setColorFilter(getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Makes the toolbar the action bar and hides its title; the back navigation is left as it was.
     */
    public void setupToolbarNoNav(Toolbar toolbar) {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
    }

    /**
     * On each global layout it searches the window for the view whose content description matches
     * the appcompat overflow text. While none exists it returns and keeps listening. Once found,
     * it tints the first match white and unregisters itself.
     */
    public static void fixOverflowMenuColor(final Activity activity) {
        final String overflowDescription = activity.getString(android.support.v7.appcompat.R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        final ViewTreeObserver viewTreeObserver = decorView.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<View>();
                decorView.findViewsWithText(outViews, overflowDescription,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (outViews.isEmpty()) {
                    return;
                }

                ((android.support.v7.widget.AppCompatImageView) outViews.get(0)).setColorFilter(Color.WHITE);
                // Removing the listener from inside its own callback stops the search after the
                // first successful tint.
                removeLayoutListener(decorView, this);
            }
        });
    }

    /**
     * Below Jelly Bean only the older removeGlobalOnLayoutListener exists, so the method is chosen
     * by API level.
     */
    public static void removeLayoutListener(final View v, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Filter maps built by setAllRecords, keyed like the map passed in. A key appears in a filter
     * map only when at least one of its documents belongs to that filter.
     */
    public TreeMap<String, ArrayList<Document>> allRecords = null;
    public TreeMap<String, ArrayList<Document>> myRecords = null;
    public TreeMap<String, ArrayList<Document>> sharedRecords = null;
    public TreeMap<String, ArrayList<Document>> favoriteRecords = null;

    /**
     * Search results split into the same four filters by setSearchRecords.
     */
    public TreeMap<String, ArrayList<Document>> allRecordsSearch = null;
    public TreeMap<String, ArrayList<Document>> myRecordsSearch = null;
    public TreeMap<String, ArrayList<Document>> sharedRecordsSearch = null;
    public TreeMap<String, ArrayList<Document>> favoriteRecordsSearch = null;


    public HashMap<String,TreeMap<String, ArrayList<Document>>> allRecordsByKey = new HashMap<String,TreeMap<String, ArrayList<Document>>>();
    public HashMap<String,TreeMap<String, ArrayList<Document>>> allRecordsSearchByKey = new HashMap<String,TreeMap<String, ArrayList<Document>>>();

    /**
     * Badge counts recomputed from zero by each setAllRecords call with a non-null map.
     */
    int favoriteCount = 0;
    int allCount = 0;
    int myRecordsCount = 0;
    int sharedCount = 0;

    /**
     * When the list container holds TeamsListFragment (two panes), the checks apply to the details
     * container's fragment; otherwise they apply to the list container's. The first matching case
     * wins: add menu, selection mode, search, an open details side panel, unsaved edits, forms,
     * drawer, and finally the default back.
     */
    @Override
    public void onBackPressed() {

        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fl_recordslist);
        if (f instanceof TeamsListFragment) {
            Fragment details = getSupportFragmentManager().findFragmentById(R.id.fl_recorddetails);

            // An open add menu is collapsed before any other back handling, in either layout.
            if (addMenuOpen) {
                toggleAddMenu();

            } else if (details instanceof RecordListFragment &&
                    ((RecordListFragment) details).recordsAdapter != null && ((RecordListFragment) details).recordsAdapter.isSelectionMode()) {
                ((RecordListFragment) details).selectAllCheckBox.setChecked(false);
                ((RecordListFragment) details).recordCountView.setVisibility(View.VISIBLE);
                ((RecordListFragment) details).selectAllLayout.setVisibility(View.GONE);
                ((RecordListFragment) details).recordsAdapter.selectionCounter = 0;
                ((RecordListFragment) details).recordsAdapter.setSelectionMode(false);
                ((RecordListFragment) details).recordsAdapter.selectedIds.clear();
                ((RecordListFragment) details).recordsAdapter.notifyDataSetChanged();
                // Leaving selection mode unchecks select-all, shows the count again, clears the
                // counter and selected ids, redraws the list and rebuilds the options menu.
                invalidateOptionsMenu();


            } else if (details instanceof RecordListFragment &&
                    ((RecordListFragment) details).searchQuery.length() > 0) {
                ((RecordListFragment) details).resetSearch();
                invalidateOptionsMenu();
            } else if (details instanceof RecordDetailsFragment &&
                    ((RecordDetailsFragment) details).commentIcon != null &&
                    ((RecordDetailsFragment) details).commentIcon.getTag() != null &&
                    ((RecordDetailsFragment) details).commentIcon.getTag().equals("comment_selected")) {

                ((RecordDetailsFragment) details).closeDetailsPanel();


            }  else if (details instanceof RecordDetailsFragment &&
                    ((RecordDetailsFragment) details).oneTimeShareIcon != null &&
                    ((RecordDetailsFragment) details).oneTimeShareIcon.getTag() != null &&
                    ((RecordDetailsFragment) details).oneTimeShareIcon.getTag().equals("share_selected")) {

                ((RecordDetailsFragment) details).closeDetailsPanel();


            } else if (details instanceof RecordDetailsFragment &&
                    ((RecordDetailsFragment) details).activityIcon != null &&
                    ((RecordDetailsFragment) details).activityIcon.getTag() != null &&
                    ((RecordDetailsFragment) details).activityIcon.getTag().equals("rec_activity_selected")) {

                ((RecordDetailsFragment) details).closeDetailsPanel();
            } else if (details instanceof RecordEditFragment) {
                // Unsaved edits ask for confirmation instead of leaving. Otherwise the back-arrow
                // toolbar is restored before the default back pops the form.
                if (((RecordEditFragment) details).hasUnsavedChanges)
                    ((RecordEditFragment) details).confirmDiscard();
                else {

                    setupToolbar((Toolbar)findViewById(R.id.toolbar));
                    super.onBackPressed();

                }

            } else if (details instanceof RecordEditFragment ||
                    details instanceof SharedUsersFragment ||
                    details instanceof SharedTeamsFragment) {

                // Shared users and shared teams lists also get the back-arrow toolbar restored
                // before popping.
                setupToolbar((Toolbar)findViewById(R.id.toolbar));
                super.onBackPressed();


            } else if (details instanceof InviteMemberFragment || details instanceof AddTeamFragment) {

                // Leaving the invite or add-team form restores the toolbar without changing its
                // back arrow.
                setupToolbarNoNav((Toolbar)findViewById(R.id.toolbar));
                super.onBackPressed();


            } else if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                // Only with a record list showing and no active session are the token, cookie,
                // user and password cleared before the default back leaves the screen.
                if (details instanceof RecordListFragment
                        && !TeamsIDApplication.sessionActive) {
                    TeamsIDApplication.token = null;
                    SessionPrefs.saveCookie(this, null);
                    TeamsIDApplication.currentUser = null;
                    TeamsIDApplication.password = null;
                    TeamsIDApplication.sessionActive = false;
                    Log.i("== HomeA I Logout", "==Logout");

                }

                super.onBackPressed();
            }
        } else {

            // Single-pane branch with the same steps applied to the list container's fragment;
            // here the comment panel is checked before an active search.
            if (addMenuOpen) {
                toggleAddMenu();

            } else if (f instanceof RecordListFragment &&
                    ((RecordListFragment) f).recordsAdapter != null && ((RecordListFragment) f).recordsAdapter.isSelectionMode()) {
                ((RecordListFragment) f).selectAllCheckBox.setChecked(false);
                ((RecordListFragment) f).recordCountView.setVisibility(View.VISIBLE);
                ((RecordListFragment) f).selectAllLayout.setVisibility(View.GONE);
                ((RecordListFragment) f).recordsAdapter.selectionCounter = 0;
                ((RecordListFragment) f).recordsAdapter.setSelectionMode(false);
                ((RecordListFragment) f).recordsAdapter.selectedIds.clear();
                ((RecordListFragment) f).recordsAdapter.notifyDataSetChanged();
                invalidateOptionsMenu();


            } else if (f instanceof RecordDetailsFragment &&
                    ((RecordDetailsFragment) f).commentIcon != null &&
                    ((RecordDetailsFragment) f).commentIcon.getTag() != null &&
                    ((RecordDetailsFragment) f).commentIcon.getTag().equals("comment_selected")) {

                ((RecordDetailsFragment) f).closeDetailsPanel();


            }  else if (f instanceof RecordListFragment &&
                    ((RecordListFragment) f).searchQuery.length() > 0) {
                ((RecordListFragment) f).resetSearch();
                invalidateOptionsMenu();
            }else if (f instanceof RecordDetailsFragment &&
                    ((RecordDetailsFragment) f).oneTimeShareIcon != null &&
                    ((RecordDetailsFragment) f).oneTimeShareIcon.getTag() != null &&
                    ((RecordDetailsFragment) f).oneTimeShareIcon.getTag().equals("share_selected")) {

                ((RecordDetailsFragment) f).closeDetailsPanel();


            } else if (f instanceof RecordDetailsFragment &&
                    ((RecordDetailsFragment) f).activityIcon != null &&
                    ((RecordDetailsFragment) f).activityIcon.getTag() != null &&
                    ((RecordDetailsFragment) f).activityIcon.getTag().equals("rec_activity_selected")) {

                ((RecordDetailsFragment) f).closeDetailsPanel();
            } else if (f instanceof RecordEditFragment) {
                if (((RecordEditFragment) f).hasUnsavedChanges)
                    ((RecordEditFragment) f).confirmDiscard();
                else {

                    setupToolbar((Toolbar)findViewById(R.id.toolbar));
                    super.onBackPressed();

                }

            } else if (f instanceof RecordEditFragment ||
                    f instanceof SharedUsersFragment ||
                    f instanceof SharedTeamsFragment) {

                setupToolbar((Toolbar)findViewById(R.id.toolbar));
                super.onBackPressed();

            } else if (f instanceof InviteMemberFragment || f instanceof AddTeamFragment) {

                setupToolbarNoNav((Toolbar)findViewById(R.id.toolbar));
                super.onBackPressed();

            } else if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                drawerLayout.closeDrawer(Gravity.LEFT);
            } else {
                // Applies the same session clearing as the two-pane branch, without the log line.
                if (f instanceof RecordListFragment
                        && !TeamsIDApplication.sessionActive) {
                    TeamsIDApplication.token = null;
                    SessionPrefs.saveCookie(this,null);
                    TeamsIDApplication.currentUser = null;
                    TeamsIDApplication.password=null;
                    TeamsIDApplication.sessionActive = false;

                }

                super.onBackPressed();
            }


        }
    }

    /**
     * Adds nothing to the base menu handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        return super.onOptionsItemSelected(item);
    }


    /**
     * Splits every document into buckets. A favorite document goes to favorites. Independently, a
     * document with an organization id (not null and not the text "null") goes to shared, and any other
     * document goes to my records. Each document therefore counts once in all, once in shared or
     * my, and possibly once in favorites. Example: 5 documents, 2 favorites, 3 with an organization id gives
     * all 5, favorites 2, shared 3, my 2. A null map leaves the previous maps and counts
     * untouched.
     */
    void setAllRecords(TreeMap<String, ArrayList<Document>> types) {
        if (types != null) {


            // The new allRecords is a shallow TreeMap copy of types, so it shares the document
            // lists with the caller.
            if (allRecords != null)
                allRecords.clear();
            allRecords = new TreeMap<String, ArrayList<Document>>(types);

            if(favoriteRecords!=null)
                favoriteRecords.clear();
            favoriteRecords = new TreeMap<String, ArrayList<Document>>();

            if(myRecords!=null)
                myRecords.clear();
            myRecords = new TreeMap<String, ArrayList<Document>>();

            if(sharedRecords!=null)
                sharedRecords.clear();
            sharedRecords = new TreeMap<String, ArrayList<Document>>();


            // All four counts restart at 0 here, so they reflect only this call's map.
            Iterator<String> iterator = types.keySet().iterator();

            favoriteCount = 0;
            allCount = 0;
            myRecordsCount = 0;
            sharedCount = 0;

            while (iterator.hasNext()) {
                String key = iterator.next();
                ArrayList<Document> filesList = types.get(key);
                // New buckets for each key keep every filter map grouped under the same keys as
                // types.
                ArrayList<Document> favoritesBucket = new ArrayList<Document>();
                ArrayList<Document> sharedBucket = new ArrayList<Document>();
                ArrayList<Document> myBucket = new ArrayList<Document>();

                for (int j = 0; j < filesList.size(); j++) {
                    allCount++;

                    if(filesList.get(j).isFavorite()){

                        favoriteCount++;

                        favoritesBucket.add(filesList.get(j));

                    }

                    // An organization id of "null" text counts as none, so that document goes to
                    // my records.
                    if (filesList.get(j).getOrgId() != null && !filesList.get(j).getOrgId().equals("null")) {

                        sharedBucket.add(filesList.get(j));
                        sharedCount++;
                    } else{

                        myBucket.add(filesList.get(j));
                        myRecordsCount++;
                    }

                }

                // Empty buckets are not stored, so no filter map holds a key with an empty list.
                if(favoritesBucket.size()>0){

                    favoriteRecords.put(key,favoritesBucket);

                }
                if(sharedBucket.size()>0){

                    sharedRecords.put(key,sharedBucket);
                }
                if(myBucket.size()>0){

                    myRecords.put(key,myBucket);
                }



            }

            // Badges are set on the UI thread. With a record list in the list container, the
            // activity's drawer badges are updated. With TeamsListFragment there, its own view's
            // badges are updated. With any other fragment, nothing changes.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Fragment f = getSupportFragmentManager().findFragmentById(R.id.fl_recordslist);
                    if (f instanceof RecordListFragment) {

                        ((TextView) HomeScreenActivity.this.findViewById(R.id.tv_filter_favorites_count)).setText(favoriteCount + "");
                        ((TextView) HomeScreenActivity.this.findViewById(R.id.tv_filter_all_record_count)).setText(allCount + "");
                        ((TextView) HomeScreenActivity.this.findViewById(R.id.tv_filter_my_records_count)).setText(myRecordsCount + "");
                        ((TextView) HomeScreenActivity.this.findViewById(R.id.tv_filter_shared_count)).setText(sharedCount + "");
                    }else if(f instanceof TeamsListFragment){
                        ((TextView) f.getView().findViewById(R.id.tv_filter_favorites_count)).setText(favoriteCount + "");
                        ((TextView) f.getView().findViewById(R.id.tv_filter_all_record_count)).setText(allCount + "");
                        ((TextView) f.getView().findViewById(R.id.tv_filter_my_records_count)).setText(myRecordsCount + "");
                        ((TextView) f.getView().findViewById(R.id.tv_filter_shared_count)).setText(sharedCount + "");
                    }


                }
            });
        }
    }

    /**
     * Splits search results the same way as setAllRecords, but keeps no counts and updates no
     * badges; a null map leaves the previous search maps.
     */
    void setSearchRecords(TreeMap<String, ArrayList<Document>> types) {
        if (types != null) {


            if (allRecordsSearch != null)
                allRecordsSearch.clear();
            allRecordsSearch = new TreeMap<String, ArrayList<Document>>(types);


            if(myRecordsSearch!=null)
                myRecordsSearch.clear();
            myRecordsSearch = new TreeMap<String, ArrayList<Document>>();

            if(sharedRecordsSearch!=null)
                sharedRecordsSearch.clear();
            sharedRecordsSearch = new TreeMap<String, ArrayList<Document>>();


            if(favoriteRecordsSearch!=null)
                favoriteRecordsSearch.clear();
            favoriteRecordsSearch = new TreeMap<String, ArrayList<Document>>();

            Iterator<String> iterator = types.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                ArrayList<Document> filesList = types.get(key);
                ArrayList<Document> favoritesBucket = new ArrayList<Document>();
                ArrayList<Document> sharedBucket = new ArrayList<Document>();
                ArrayList<Document> myBucket = new ArrayList<Document>();

                for (int j = 0; j < filesList.size(); j++) {

                    if(filesList.get(j).isFavorite()){

                        favoritesBucket.add(filesList.get(j));

                    }

                    if (filesList.get(j).getOrgId() != null && !filesList.get(j).getOrgId().equals("null")) {

                        sharedBucket.add(filesList.get(j));
                    } else{

                        myBucket.add(filesList.get(j));
                    }

                }

                if(favoritesBucket.size()>0){

                    favoriteRecordsSearch.put(key,favoritesBucket);

                }
                if(sharedBucket.size()>0){

                    sharedRecordsSearch.put(key,sharedBucket);
                }
                if(myBucket.size()>0){

                    myRecordsSearch.put(key,myBucket);
                }



            }



        }
    }


    /**
     * Inflates a fresh add menu on every call, wires its three actions and its toggle, then places
     * it relative to addButtonImage's recorded screen position. locationOnScreen must be filled
     * first.
     */
    void showAddButton() {

        addButtonView = getLayoutInflater().inflate(R.layout.add_button_layout, null);

        ((TextView) addButtonView.findViewById(R.id.tv_add_member)).setTypeface(boldTypeface);
        ((TextView) addButtonView.findViewById(R.id.tv_add_team)).setTypeface(boldTypeface);
        ((TextView) addButtonView.findViewById(R.id.tv_add_record)).setTypeface(boldTypeface);

        addButtonView.findViewById(R.id.rl_add_new_member).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                if (AppUtils.isNetworkAvailable(HomeScreenActivity.this)) {
                // The invite form is added over the list under the back-stack name record_list, so
                // back or showRecordsList removes it again.
                InviteMemberFragment inviteMemberFragment = InviteMemberFragment.newInstance(organization.getTeams());

                FragmentTransaction t = getSupportFragmentManager().beginTransaction();
                t.add(R.id.fl_recordslist, inviteMemberFragment);
                t.addToBackStack("record_list");
                t.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                t.commit();
                } else
                    Toast.makeText(HomeScreenActivity.this, getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
                // toggleAddMenu runs whether or not the network check passed, flipping the menu
                // state after every choice.
                toggleAddMenu();

            }
        });

        addButtonView.findViewById(R.id.rl_add_new_team).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                if (AppUtils.isNetworkAvailable(HomeScreenActivity.this)) {
                    // The add-team form receives the organization's members and, like the invite
                    // form, is added over the list with a back-stack entry.
                    AddTeamFragment addTeamFragment = AddTeamFragment.newInstance(organization.getMembers());

                    FragmentTransaction t2 = getSupportFragmentManager().beginTransaction();
                    t2.add(R.id.fl_recordslist, addTeamFragment);
                    t2.addToBackStack("record_list");
                    t2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    t2.commit();
                } else
                    Toast.makeText(HomeScreenActivity.this, getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
                toggleAddMenu();

            }
        });

        addButtonView.findViewById(R.id.rl_add_new_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(Gravity.LEFT);
                if (AppUtils.isNetworkAvailable(HomeScreenActivity.this)) {
                    // A new record opens RecordEditFragment with two null arguments and replaces
                    // the list; popping its back-stack entry brings the list back.
                    RecordEditFragment recordEditFragment = RecordEditFragment.newInstance(null,null);

                    FragmentTransaction t2 = getSupportFragmentManager().beginTransaction();
                    t2.replace(R.id.fl_recordslist, recordEditFragment);
                    t2.addToBackStack("record_details_edit");
                    t2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    t2.commit();
                } else
                    Toast.makeText(HomeScreenActivity.this, getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
                toggleAddMenu();

            }
        });


        // Tapping the blackout overlay, which is shown while the menu is open, toggles the menu.
        findViewById(R.id.view_blackout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toggleAddMenu();

            }
        });

        addButtonView.findViewById(R.id.iv_add_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                toggleAddMenu();

            }
        });

        // A position with x or y of 0 or less leaves the menu neither placed nor added.
        int x = locationOnScreen[0];
        int y = locationOnScreen[1];
        if (x > 0 && y > 0) {
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    dpToPx(150));
            param.leftMargin = 0;
            // The top margin subtracts the status bar height and then a further 63 dp. For
            // example, with y 1600, a 63 px status bar and density 2.75, the margin is 1600 - 63 -
            // 173 = 1364 px.
            param.topMargin = y - getStatusBarHeight() - dpToPx(63);
            addButtonView.setLayoutParams(param);
            try {
                // Whatever sits at index 2 is removed first, so a repeat call replaces the menu
                // instead of stacking it. When there is no such child, the exception is caught and
                // printed.
                parentLayout.removeViewAt(2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            parentLayout.addView(addButtonView, 2);
        }
    }

    /**
     * Looks up the platform's status_bar_height dimension by name and returns 0 when no resource
     * id is found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);


    }

    /**
     * addMenuOpen is flipped before the animation, so the end listener reads the new state.
     * Opening rotates the icon from 0 to 45 degrees; closing rotates it back from 45 to 0.
     */
    void toggleAddMenu() {
        final ImageView iv = (ImageView) findViewById(R.id.iv_add_new);
        int toDegrees = addMenuOpen == false ? 45 : 0;
        int fromDegrees = addMenuOpen == false ? 0 : 45;
        addMenuOpen = !addMenuOpen;
        RotateAnimation anim = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(20);
        // fillAfter keeps the icon at its final angle once the 20 ms rotation ends.
        anim.setFillAfter(true);
        iv.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The blackout, the options and the close or add icon all follow the new state
                // only after the rotation finishes.
                findViewById(R.id.view_blackout).setVisibility(addMenuOpen ? View.VISIBLE : View.GONE);
                addButtonView.findViewById(R.id.ll_add_options).setVisibility(addMenuOpen == true ? View.VISIBLE : View.GONE);
                iv.setImageResource(addMenuOpen ? R.drawable.ic_close_new_left_slidingmenu
                        : R.drawable.ic_add_left_slidingmenu);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

    }


    /**
     * Request 11 is the profile screen opened from the drawer header. Result code 4609 finishes
     * this activity for requests 11, 4097 and 12, and for 99 it is also passed on through
     * setResult.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);


        if (requestCode == 99) {

            // For request 99, a successful result restarts the idle lock when the stored timeout
            // is greater than 0.
            if (resultCode == Activity.RESULT_OK) {
                if(SessionPrefs.getTimeout(this) > 0)
                    IdleLockTask.getInstance().start(this, SessionPrefs.getTimeout(this));
            } else {
                if (resultCode == 4609) {

                    setResult(4609, data);
                    finish();

                }
            }


        } else if (requestCode == 11) {
            TeamsIDApplication.setReady();
            // A successful profile result signs out. The activity finishes, Google sign-in data,
            // the stored key and the database are cleared, the in-memory session is wiped, and the
            // login screen starts.
            if (resultCode == Activity.RESULT_OK) {

                finish();

                // The Intercom logout is checked against the self-hosted setting before the next
                // line clears that setting, so the order of these two lines matters.
                if(SessionPrefs.getSelfHostedServer(this)==null)
                Intercom.client().logout();

                SessionPrefs.clearSelfHostedServer(this);

                // clear google
                SessionPrefs.saveGoogleCode(this,null);
                SessionPrefs.saveGoogleAuthCode(this,null);
                SessionPrefs.setGoogleLogin(this,false);
                SessionPrefs.setGoogleLoginFlag(this,false);
                // Key deletion and the database reset share one try block, so a failure while
                // deleting the key also skips the reset.
                try {
                    KeyWrapper keyWrapper = new KeyWrapper();
                    keyWrapper.deleteKey("teamsid");
                    TeamsDatabase db = new TeamsDatabase(this);
                    db.resetDatabase();

                } catch (Exception e) {
                    e.printStackTrace();
                }


                // The in-memory token, user and password are cleared before the login screen is
                // started.
                TeamsIDApplication.token = null;

                TeamsIDApplication.currentUser = null;
                TeamsIDApplication.password=null;
                Intent int1 = new Intent();
                int1.setClass(HomeScreenActivity.this, LoginScreenActivity.class);
                startActivity(int1);


            } else if (resultCode == 4609) {

                finish();

            }

        } else if (requestCode == 4097) {
            TeamsIDApplication.setReady();
            if (resultCode == 4609) {

                finish();

            }

        } else if (requestCode == 12) {
            TeamsIDApplication.setReady();
            if (resultCode == 4609) {

                finish();

            }

        }
    }


    /**
     * Online, the spinner keeps turning until pendingRequests empties. Offline, it stops at once
     * and a toast is shown.
     */
    @Override
    public void onRefresh() {

        if (AppUtils.isNetworkAvailable(HomeScreenActivity.this)) {
            refreshData();
        } else {
            Toast.makeText(this, getResources().getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Posted to the UI thread because it is reached from the network callbacks. Only the
     * single-pane layout has a swipe layout.
     */
    void hideRefreshing() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (swipeRefreshLayout != null && !getResources().getBoolean(R.bool.dual_pane))
                    swipeRefreshLayout.setRefreshing(false);
            }
        });

    }

    void addPendingRequest(ApiOperation request) {
        synchronized (requestLock) {
            pendingRequests.add(request);
        }
    }

    void removePendingRequest(ApiOperation request) {
        synchronized (requestLock) {
            pendingRequests.remove(request);
        }
    }


    /**
     * While a session is active, starts the organization details, org users, profile picture and
     * types requests, adding each operation to pendingRequests right after starting it. Without a
     * session it does nothing.
     */
    void refreshData() {

        if (TeamsIDApplication.sessionActive) {
            new TeamsApi().getOrganizationDetails(this, this);
            addPendingRequest(ApiOperation.GET_ORGANIZATION_DETAILS);
            new TeamsApi().getOrgUsers(this, this);
            addPendingRequest(ApiOperation.GET_ORG_USERS);
            new TeamsApi().getUserProfilePic(this, this);
            addPendingRequest(ApiOperation.GET_USER_PROFILE_PIC);


            new TeamsApi().getAllTypes(this, this);
            addPendingRequest(ApiOperation.GET_ALL_TYPES);
        }

    }

    /**
     * Offline start: loads the stored credentials, then reads the organization and the user from
     * the database using the credentials' key. Each header part is updated only when its record
     * was found.
     */
    void loadSavedSession(){

        Credentials auth=  new TeamsDatabase(this).loadUser();
        if(auth!=null) {

            organization = new TeamsDatabase(HomeScreenActivity.this).loadProfile(auth.getKey());
            user = new TeamsDatabase(HomeScreenActivity.this).loadSettings(auth.getKey());

            if (user != null) {

                updateHeaderViews(false);
            }
            if (organization != null) {

                updateHeaderViews(true);
            }

        }

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * loadedUrls is static and synchronized, so it is shared across every instance and thread and
     * is never trimmed. The first completed load of a URL fades in over 500 ms, and later loads of
     * the same URL appear at once.
     */
    public static class FadeInImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

        public static final List<String> loadedUrls = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedBitmap) {
            if (loadedBitmap != null) {
                ImageView imageView = (ImageView) view;
                boolean firstDisplay = !loadedUrls.contains(imageUri);
                if (firstDisplay) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
                    loadedUrls.add(imageUri);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * clearReady undoes the setReady calls made in onCreate, onActivityResult and onAuthSucceeded.
     */
    @Override
    protected void onPause() {
        super.onPause();
        TeamsIDApplication.clearReady();
    }


    @Override
    public void onAuthSucceeded() {

        TeamsIDApplication.setReady();
    }

    @Override
    public void onAuthFailed() {

    }

    /**
     * Not cancelable, so only OK closes it.
     */
    void showNoOrgDialog(){

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                HomeScreenActivity.this);
        alertDialogBuilder.setCancelable(false);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog
                .setMessage(getString(R.string.no_org_error));
        // The single button sits in the negative slot and only dismisses the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which) {

                        alertDialog.dismiss();

                    }

                });

        alertDialog.show();


    }

    /**
     * Below API 24, the record and search maps, the user and the organization are written, the
     * bundle size is reported through AppUtils.notifyUser, and super is called. On API 24 and
     * above nothing is written.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.N){

            AppUtils.notifyUser(this,this.getClass().getSimpleName() +" Adding Bundle");
            outState.putSerializable("all_records", allRecords);
            outState.putSerializable("all_records_search", allRecordsSearch);
            outState.putSerializable("user",user);
            outState.putSerializable("organization",organization);
            AppUtils.notifyUser(this,this.getClass().getSimpleName() + " onSaveInstanceState Bundle Size : " + AppUtils.bundleLength(outState));
            super.onSaveInstanceState(outState);
        }



    }

    /**
     * With stored credentials that have no Google token, it unwraps the stored key, AES-decrypts
     * the password and signs in. With no stored credentials, or with a Google token, it requests a
     * Google code using the intent's auth code, email, display name and id. onDataReceived handles
     * these as SIGN_IN and GET_GOOGLE_CODE.
     */
    void autoLogin(){

        if(!TeamsIDApplication.sessionActive) {

            Credentials auth = new TeamsDatabase(this).loadUser();
            if (auth != null&& auth.getGoogleToken()==null) {

                // Any failure while unwrapping, decrypting or starting the sign-in is caught and
                // printed, and the sign-in call is then skipped.
                try {
                    KeyWrapper keyWrapper = new KeyWrapper(this, "teamsid");
                    // The stored username and the decrypted password go into the fields that are
                    // forwarded to the two-factor screen.
                    email = auth.getUsername();
                    SecretKey secretKey = keyWrapper.unwrapKey(auth.getKey());
                    password = keyWrapper.decryptAes(auth.getEncryptedPassword(), secretKey);// decrypt
                    // password

                    // auto
                    // login
                    new TeamsApi().signIn(auth.getUsername(),
                            password, this, this);

                } catch (Exception e) {

                    e.printStackTrace();
                }

            } else if (auth == null || (auth != null && auth.getGoogleToken() != null) ) {

                // The else-if condition covers every case the first branch leaves out, so exactly
                // one of the two sign-in calls is attempted.
                new TeamsApi().getGoogleCode(null,
                        serverAuthCode, email, displayName, userId, this, this);


            }
        }


    }
}
