/*
 * Shows a team's details and lets the user choose which organization members belong to the team
 * and which of them are admins, then submits the whole selection in one request. onCreate reads
 * the team and organization from the intent extras and wires up the views. Each onResume asks the
 * API for fresh team details, and onDataReceived passes them to populateTeamDetails on the UI
 * thread, which rebuilds the selection from the team's current members. Row taps and admin-icon
 * taps edit two parallel lists, selectedMemberIds and selectedAdminFlags, and set hasChanges,
 * while UsersAdapter renders the filtered visibleMembers against those lists. The rename and
 * invite dialogs send their own requests, and a successful result shows a toast and fetches the
 * team details again.
 */
package com.branovik.splashidteams4.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.model.Item;
import com.branovik.splashidteams4.model.Member;
import com.branovik.splashidteams4.model.Organization;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.splashidteams4.session.AppUtils;
import com.branovik.teamsid.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * Receives API results through onSuccess and onDataReceived, both of which pass this activity as
 * the callback, and receives authentication results through AuthCallback.
 */
public class TeamSettingsActivity extends BaseActivity implements AuthCallback {

    Toolbar toolbar = null;
    /**
     * Replaced by the fetched Item in onDataReceived, so after the first response it holds server
     * data rather than the intent extra.
     */
    Item team = null;
    Organization organization = null;
    /**
     * Holds whichever dialog was shown last, either rename or invite. The invite dialog's buttons
     * dismiss through this field, so it must be assigned before that dialog can be clicked.
     */
    AlertDialog dialog;
    ImageView creatorProfilePic = null;
    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadListener = new ProfileImageLoadListener();
    DisplayImageOptions userImageOptions;
    DisplayImageOptions creatorImageOptions;
    /**
     * Ids of selected members. selectedAdminFlags is kept parallel to it: entry i holds 1 if
     * member i is an admin and 0 if not. Every add and remove below changes both lists at the same
     * index.
     */
    ArrayList<Integer> selectedMemberIds = null;
    ArrayList<Integer> selectedAdminFlags = null;
    /**
     * The organization's member list itself, not a copy. sortMembers clears it and refills it in
     * place, which also reorders the list the Organization object holds.
     */
    ArrayList<Member> allMembers = null;
    /**
     * The list the adapter draws. It is the search-filtered subset of allMembers and is replaced,
     * not mutated, whenever the filter or sort changes.
     */
    ArrayList<Member> visibleMembers = null;
    ArrayList<Member> teamMembers = null;
    UsersAdapter usersAdapter = null;
    ListView usersList = null;
    private final Object lock = new Object();
    /**
     * Only the ADD_USER_TO_TEAM branch of onSuccess reads this list. It removes an entry there and
     * finishes the screen once the list is empty.
     */
    ArrayList<ApiConfig.ApiOperation> pendingRequests = new ArrayList<ApiConfig.ApiOperation>();
    boolean hasChanges = false;
    SearchView searchView = null;
    FingerprintDialogFragment fingerprintDialog;
    FingerprintManager fingerprintManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait, while tablets follow the sensor.
        if (!AppUtils.isTablet(this))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        setContentView(R.layout.activity_team_settings);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) findViewById(R.id.tv_screen_title)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_invite)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_invite)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInviteDialog();
            }
        });
        final Drawable upArrow;
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tints the appcompat back arrow white. If the drawable lookup fails, the error is only
        // logged and the default indicator stays.
        try {
            upArrow = this.getResources().getDrawable(android.support.v7.appcompat.R.drawable.abc_ic_ab_back_material);
            upArrow.setColorFilter(this.getResources().getColor(android.R.color.white), PorterDuff.Mode.SRC_ATOP);
            getSupportActionBar().setHomeAsUpIndicator(upArrow);
        } catch (Exception e) {
            e.printStackTrace();
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Assumes the launching intent carries extras. The "team" entry may be absent, which only
        // skips the title here, but later code calls team.getId() without a null check.
        team = (Item) getIntent().getExtras().getSerializable("team");

        if (team != null) {
            ((TextView) findViewById(R.id.tv_screen_title)).setText(team.getName() + " Settings");
        }


        organization = (Organization) getIntent().getExtras().getSerializable("organization");
        // Requires a non-null "organization" extra with a member list. Every row in the picker
        // comes from this list.
        allMembers = organization.getMembers();
        visibleMembers = new ArrayList<>(allMembers);

        findViewById(R.id.iv_edit_team_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEditTeamNameDialog(team.getId(), team.getName());
            }
        });

        ((Button) findViewById(R.id.btn_add_member)).setTypeface(boldTypeface);
        ((Button) findViewById(R.id.btn_add_member)).setOnClickListener(new View.OnClickListener() {
            // Submits only when something was toggled. Otherwise the confirm button behaves like
            // cancel.
            @Override
            public void onClick(View v) {
                if (hasChanges) {
                    saveChanges();
                } else {
                    finish();
                }
            }
        });

        ((Button) findViewById(R.id.btn_cancel)).setTypeface(boldTypeface);
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        searchView = (SearchView) findViewById(R.id.search_users);
        searchView.setQueryHint("Search for members...");
        try {
            // Makes the search field's underline plate fully transparent. A missing view id is
            // only logged.
            searchView.findViewById(android.support.v7.appcompat.R.id.search_plate).setBackgroundColor(Color.parseColor("#00FFFFFF"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String s) {
                searchView.clearFocus();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Filtering runs on every keystroke, with the query lowercased here and lowercased
                // again inside filterMembers.
                filterMembers(s.toLowerCase());
                return false;
            }
        });
        usersList = (ListView) findViewById(R.id.lv_shared_with_users);

        usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Toggles membership for the tapped row. Positions refer to visibleMembers, so
                // taps still map to the correct member while a search filter is active.
                int memberId = Integer.parseInt(visibleMembers.get(position).getId());
                if (selectedMemberIds.contains(memberId)) {
                    int index = selectedMemberIds.indexOf(memberId);
                    // Boxing the id makes this call remove by value. Passing the raw int would
                    // remove by index instead. The index was read first so that the matching admin
                    // flag can be dropped at the same position.
                    selectedMemberIds.remove(new Integer(memberId));
                    selectedAdminFlags.remove(index);
                    usersAdapter.notifyDataSetChanged();
                } else {
                    selectedMemberIds.add(memberId);
                    // A member added by tapping the row starts as a non-admin. A member added
                    // through the admin icon starts as an admin instead.
                    selectedAdminFlags.add(0);
                    usersAdapter.notifyDataSetChanged();
                }
                hasChanges = true;
            }
        });
        creatorProfilePic = (ImageView) findViewById(R.id.iv_creator_profile_pic);

        // The two option sets are built the same way. Each shows the circular default icon while
        // loading, on failure, and for a null or empty URI, and caches images in memory and on
        // disk.
        creatorImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_circular_default_icon)
                .showImageForEmptyUri(R.drawable.ic_circular_default_icon)
                .showImageOnFail(R.drawable.ic_circular_default_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .build();
        userImageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_circular_default_icon)
                .showImageForEmptyUri(R.drawable.ic_circular_default_icon)
                .showImageOnFail(R.drawable.ic_circular_default_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .build();


        // The selection starts empty, so the list shows everyone unselected until
        // populateTeamDetails runs with the fetched team.
        teamMembers = new ArrayList<>();
        selectedMemberIds = new ArrayList<>();
        selectedAdminFlags = new ArrayList<>();
        usersAdapter = new UsersAdapter();

        usersList.setAdapter(usersAdapter);
        usersList.setDivider(null);

        TeamsIDApplication.setReady();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Closes the fingerprint dialog when it has already been flagged as dismissed.
        if (fingerprintDialog != null && fingerprintDialog.dismissed) {
            fingerprintDialog.dismiss();
        }
        (new TeamsApi()).getTeamDetails(team.getId(), this, this);
        tintOverflowIcon(this);
        searchView.clearFocus();
    }

    /**
     * Refreshes every team field from the latest team, resets the selection to the team's current
     * members, and reorders the picker so that team members come first. It must run on the UI
     * thread.
     */
    void populateTeamDetails() {

        searchView.setIconifiedByDefault(false);
        searchView.clearFocus();

        ((TextView) findViewById(R.id.tv_team_name)).setText(team.getName());
        ((TextView) findViewById(R.id.tv_screen_title)).setText(team.getName() + " Settings");
        ((TextView) findViewById(R.id.tv_team_name)).setTypeface(boldTypeface);
        try {
            String imageUrl = team.getOwner().getImageUrl();

            // An owner without a picture, whether the URL is null or the literal string "null",
            // gets text initials and the empty-URI placeholder image instead.
            if (imageUrl == null || imageUrl.equals("null")) {
                ((TextView) findViewById(R.id.tv_comment_abb)).setVisibility(View.VISIBLE);
                String words[] = team.getOwner().getName().split(" ");
                String text = "";

                // Takes the first letter of at most the first two space-separated words and skips
                // empty words. For example, "Jane Doe Smith" gives "JD". "Ada  King", with two
                // spaces, splits into "Ada", "" and "King", and gives just "A" because the empty
                // second word is skipped.
                for (int index = 0; index < (words.length > 2 ? 2 : words.length); index++) {
                    if (!words[index].isEmpty())
                        text += words[index].charAt(0);
                }

                ((TextView) findViewById(R.id.tv_comment_abb)).setText(text);
                ImageLoader.getInstance().displayImage(null, creatorProfilePic, creatorImageOptions, imageLoadListener);
            } else {
                // The URL is stored as the view's tag alongside the request.
                creatorProfilePic.setTag(imageUrl);
                ImageLoader.getInstance().displayImage(imageUrl, creatorProfilePic, creatorImageOptions, imageLoadListener);
                ((TextView) findViewById(R.id.tv_comment_abb)).setVisibility(View.GONE);
            }
            ((TextView) findViewById(R.id.tv_team_creator)).setText(team.getOwner().getName());

            // Reads the owner's creation time as UTC in "yyyy-MM-dd HH:mm:ss" form and shows it in
            // the device's default time zone, for example " on Mar 05, 2020 02:30 PM". If parsing
            // fails, the raw string is shown without the " on " prefix.
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date value = formatter.parse(team.getOwner().getCreatedAt());

                SimpleDateFormat dateFormatter = new SimpleDateFormat("MMM dd, yyyy hh:mm aa");
                String dt = dateFormatter.format(value);

                ((TextView) findViewById(R.id.tv_team_created_on)).setText(" on " + dt);
            } catch (Exception e) {
                ((TextView) findViewById(R.id.tv_team_created_on)).setText(team.getOwner().getCreatedAt());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        ((TextView) findViewById(R.id.tv_created_text)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_team_creator)).setTypeface(boldTypeface);
        ((TextView) findViewById(R.id.tv_team_created_on)).setTypeface(regularTypeface);

        ((TextView) findViewById(R.id.tv_team_mem_count)).setTypeface(boldTypeface);
        ((TextView) findViewById(R.id.tv_team_mem_count)).setText("" + team.getMembers().size());
        ((TextView) findViewById(R.id.tv_team_text_1)).setTypeface(regularTypeface);

        ((TextView) findViewById(R.id.tv_team_org_count)).setTypeface(boldTypeface);
        ((TextView) findViewById(R.id.tv_team_org_count)).setText("" + organization.getMembers().size());
        ((TextView) findViewById(R.id.tv_team_text_2)).setTypeface(regularTypeface);

        // Sorts the team's own member list in place using Member's natural ordering.
        teamMembers = team.getMembers();
        Collections.sort(teamMembers);

        // Fresh lists discard any unsaved toggles, so every resume reverts the picker to the
        // server's state.
        selectedMemberIds = new ArrayList<>();
        selectedAdminFlags = new ArrayList<>();

        for (int i = 0; i < teamMembers.size(); i++) {
            // Selection ids come from each team member's getUserId, while rows and sortMembers
            // compare against each organization member's getId. Both values must parse as
            // integers.
            selectedMemberIds.add(Integer.parseInt(teamMembers.get(i).getUserId()));
            selectedAdminFlags.add(teamMembers.get(i).isAdmin() ? 1 : 0);

        }


        // sortMembers does not notify the adapter itself, so the notify call that follows is what
        // redraws the reordered list.
        sortMembers();

        usersAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSuccess(ApiConfig.ApiOperation operation, final int result, final String message) {
        super.onSuccess(operation, result, message);

        // After a rename or an invite, the member count and names may have changed, so the team
        // details are fetched again. That fetch also resets any unsaved selection.
        if (operation == ApiConfig.ApiOperation.UPDATE_TEAM_NAME || operation == ApiConfig.ApiOperation.SEND_INVITE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(TeamSettingsActivity.this, message, Toast.LENGTH_SHORT).show();
                }
            });
            (new TeamsApi()).getTeamDetails(team.getId(), this, this);
        } else if (operation == ApiConfig.ApiOperation.ADD_USER_TO_TEAM) {
            // Removes one matching entry if one exists. When nothing remains, including when
            // nothing was recorded, the screen toasts and closes on the UI thread.
            pendingRequests.remove(ApiConfig.ApiOperation.ADD_USER_TO_TEAM);
            if (pendingRequests.size() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(TeamSettingsActivity.this, message, Toast.LENGTH_SHORT).show();
                        // Clearing hasChanges before finish records that the selection has been
                        // saved.
                        hasChanges = false;
                        finish();
                    }
                });
            }
        }
    }

    @Override
    public void onDataReceived(ApiConfig.ApiOperation operation, final int result, final String message, final Object data) {
        super.onDataReceived(operation, result, message, data);

        // Only an Item payload is handled. A team whose member list is null leaves the screen
        // unchanged.
        if (data instanceof Item) {
            team = (Item) data;
            if (team.getMembers() != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        populateTeamDetails();
                    }
                });
            }
        }
    }

    /**
     * Keeps every member of allMembers whose name contains the filter, ignoring case, and
     * preserves the selected-first order set by sortMembers. An empty filter keeps everyone.
     */
    void filterMembers(String filter) {
        visibleMembers = new ArrayList<>();
        for (int i = 0; i < allMembers.size(); i++) {
            if (allMembers.get(i).getName().toLowerCase().contains(filter.toLowerCase())) {
                visibleMembers.add(allMembers.get(i));
            }
        }
        usersAdapter.notifyDataSetChanged();
    }


    /**
     * Sends the full selection, both ids and admin flags, in one request, but only when at least
     * one flag is 1. For example, flags [0, 0] are refused with a toast, while [0, 1] are sent.
     */
    void saveChanges() {
        boolean hasAdmin = false;
        for (int i = 0; i < selectedAdminFlags.size(); i++) {
            if (selectedAdminFlags.get(i) == 1) {
                hasAdmin = true;
                break;
            }
        }
        // The network check runs before the admin check, so when offline the user sees the
        // connectivity message even if the selection has no admin.
        if (AppUtils.isNetworkAvailable(this)) {
            if (hasAdmin) {
                (new TeamsApi()).addUsersToTeam(Integer.parseInt(team.getId()), selectedMemberIds, selectedAdminFlags, this, this);
            } else {
                Toast.makeText(this, "A team should have at-least one team admin", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws visibleMembers. Selection state is looked up by member id in the parallel lists, not
     * by row position.
     */
    class UsersAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return visibleMembers.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are not exposed through getItem or getItemId. Click handling reads
            // visibleMembers directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views keep the previous row's colours, icons, divider and listener, so each
            // branch below resets all of them.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.team_users_list_item, null);
            }
            (convertView.findViewById(R.id.ic_admin_check)).setVisibility(View.VISIBLE);
            final int memberId = Integer.parseInt(visibleMembers.get(position).getId());
            if (selectedMemberIds.contains(memberId)) {
                ((TextView)convertView.findViewById(R.id.tv_shared_user_name)).setTextColor(
                        getResources().getColor(R.color.list_selected_text_color)
                );
                ((ImageView)convertView.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_checked);
                int index = selectedMemberIds.indexOf(memberId);

                ((ImageView)convertView.findViewById(R.id.ic_admin_check)).setImageResource(
                        selectedAdminFlags.get(index) == 1 ? R.drawable.ic_team_admin_selected : R.drawable.ic_team_admin_unselected
                );

                // The divider shows only under the member stored last in selectedMemberIds. A
                // newly selected member is appended there, so the divider moves to that member's
                // row.
                if (index == selectedMemberIds.size() - 1) {
                    convertView.findViewById(R.id.view_divider).setVisibility(View.VISIBLE);
                } else {
                    convertView.findViewById(R.id.view_divider).setVisibility(View.GONE);
                }
            } else {
                ((TextView)convertView.findViewById(R.id.tv_shared_user_name)).setTextColor(
                        getResources().getColor(R.color.list_unselected_text_color)
                );
                ((ImageView)convertView.findViewById(R.id.ic_check)).setImageResource(R.drawable.ic_list_unchecked);
                ((ImageView)convertView.findViewById(R.id.ic_admin_check)).setImageResource(R.drawable.ic_team_admin_unselected
                );
                convertView.findViewById(R.id.view_divider).setVisibility(View.GONE);
            }
            (convertView.findViewById(R.id.ic_admin_check)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectedMemberIds.contains(memberId)) {
                        int index = selectedMemberIds.indexOf(memberId);


                        // Flips the flag by removing it and reinserting the opposite value at the
                        // same index, which keeps it aligned with selectedMemberIds.
                        if (selectedAdminFlags.get(index) == 1) {
                            selectedAdminFlags.remove(index);
                            selectedAdminFlags.add(index, 0);
                        } else {
                            selectedAdminFlags.remove(index);
                            selectedAdminFlags.add(index, 1);
                        }
                    } else {
                        // Tapping the admin icon of an unselected member selects that member and
                        // makes them an admin in one step, for example adding id 42 with flag 1.
                        selectedMemberIds.add(memberId);
                        selectedAdminFlags.add(1);
                    }
                    usersAdapter.notifyDataSetChanged();
                    hasChanges = true;
                }
            });
            ((TextView)convertView.findViewById(R.id.tv_shared_user_name)).setText(visibleMembers.get(position).getName());
            ((TextView)convertView.findViewById(R.id.tv_shared_user_name)).setTypeface(regularTypeface);

            // Uses the same avatar rule as the owner: a null or "null" URL gets up to two initials
            // and the placeholder, and anything else loads the image.
            String imageUrl = visibleMembers.get(position).getImageUrl();

            if (imageUrl == null || imageUrl.equals("null")) {
                ((TextView)convertView.findViewById(R.id.tv_comment_abb)).setVisibility(View.VISIBLE);
                String words[] = visibleMembers.get(position).getName().split(" ");
                String text = "";

                for (int index = 0; index < (words.length > 2 ? 2 : words.length); index++) {
                    if (!words[index].isEmpty())
                        text += words[index].charAt(0);
                }

                ((TextView)convertView.findViewById(R.id.tv_comment_abb)).setText(text);
                ImageLoader.getInstance().displayImage(null, ((ImageView)convertView.findViewById(R.id.iv_comment_user_pic)), userImageOptions, imageLoadListener);
            } else {
                ((ImageView)convertView.findViewById(R.id.iv_comment_user_pic)).setTag(imageUrl);
                ImageLoader.getInstance().displayImage(imageUrl, ((ImageView)convertView.findViewById(R.id.iv_comment_user_pic)), userImageOptions, imageLoadListener);
                ((TextView)convertView.findViewById(R.id.tv_comment_abb)).setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    /**
     * Fades an image in only the first time its URI is displayed. displayedUris is static, so
     * it is shared by every instance and keeps growing for as long as the process lives.
     */
    public static class ProfileImageLoadListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

        /**
         * Shared by every listener instance. A URI is added only after a load that produced a
         * bitmap.
         */
        public static final List<String> displayedUris = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // A bitmap for a URI not seen before fades in over 500 ms. Later loads of the same
                // URI show at once through the options' simple displayer.
                boolean firstDisplay = !displayedUris.contains(imageUri);
                if (firstDisplay) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedUris.add(imageUri);
                }
            }
        }
    }


    /**
     * The field is prefilled with the current name and the cursor placed at the end. UPDATE sends
     * the text exactly as typed, without trimming, and the result comes back through onSuccess as
     * UPDATE_TEAM_NAME.
     */
    void showEditTeamNameDialog(final String teamId, String teamName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        final EditText nameInput = new EditText(this);
        nameInput.setHint("Enter New Team Name");
        nameInput.setText(teamName);
        nameInput.setSelection(nameInput.getText().length());
        builder.setView(nameInput);

        dialog = builder.create();
        dialog.setTitle("Update Team Name");

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "UPDATE",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        if (AppUtils.isNetworkAvailable(TeamSettingsActivity.this)) {
                            (new TeamsApi()).updateTeamName(nameInput.getText().toString(), teamId, TeamSettingsActivity.this, TeamSettingsActivity.this);
                        } else {
                            Toast.makeText(TeamSettingsActivity.this, getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "CANCEL",
                new DialogInterface.OnClickListener() {
                    // The empty handler still adds a CANCEL button, and the dialog dismisses
                    // itself when the button is pressed.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        dialog.show();

        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        // Forces the keyboard open so the name can be edited straight away.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

    }


    /**
     * Uses a custom layout whose own buttons close the dialog through the dialog field. On submit,
     * the keyboard is hidden before the dialog closes, and the email is trimmed before being
     * passed to inviteMember.
     */
    void showInviteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        View layout = getLayoutInflater().inflate(R.layout.invite_member_dialog, null);

        ((TextView) layout.findViewById(R.id.tv_invite_member_text)).setTypeface(boldTypeface);
        final EditText emailInput = (EditText) layout.findViewById(R.id.et_invite_email_id);
        emailInput.setTypeface(regularTypeface);

        ((Button) layout.findViewById(R.id.btn_cancel)).setTypeface(boldTypeface);
        ((Button) layout.findViewById(R.id.btn_add_member)).setTypeface(boldTypeface);

        final CheckBox adminCheckBox = ((CheckBox) layout.findViewById(R.id.cb_is_admin));
        adminCheckBox.setTypeface(regularTypeface);

        ((Button) layout.findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ((Button) layout.findViewById(R.id.btn_add_member)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(
                        INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                dialog.dismiss();
                // Passes the checkbox state as the admin flag for the single team in the invite.
                inviteMember(emailInput.getText().toString().trim(), adminCheckBox.isChecked());
            }
        });
        builder.setView(layout);

        dialog = builder.create();
        dialog.show();

        InputMethodManager imm = (InputMethodManager) getSystemService(
                INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Waits for a layout pass, finds the overflow button by its appcompat content description, and
     * tints it white. The listener removes itself only after a match is found, so it keeps running
     * on each layout pass until the button exists. The first match is cast to AppCompatImageView.
     */
    public static void tintOverflowIcon(final Activity activity) {
        final String overflowDescription = activity
                .getString(android.support.v7.appcompat.R.string.abc_action_menu_overflow_description);
        final ViewGroup rootView = (ViewGroup) activity
                .getWindow().getDecorView();

        ViewTreeObserver vto = rootView.getViewTreeObserver();
        final ViewTreeObserver.OnGlobalLayoutListener listener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    public void onGlobalLayout() {
                        final ArrayList<View> outViews = new ArrayList<View>();
                        rootView.findViewsWithText(outViews, overflowDescription,
                                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                        if (outViews.isEmpty()) {
                            return;
                        }
                        ((android.support.v7.widget.AppCompatImageView) outViews.get(0))
                                .setColorFilter(Color.WHITE);
                        removeLayoutListener(rootView, this);
                    }
                };
        vto.addOnGlobalLayoutListener(listener);
    }

    public static void removeLayoutListener(View v, ViewTreeObserver.OnGlobalLayoutListener listener) {
        // removeGlobalOnLayoutListener is deprecated since API 16; pick the call by API level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.getViewTreeObserver().removeGlobalOnLayoutListener(listener);
        } else {
            v.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
        }
    }

    /**
     * Builds one-element lists, this team's id and the chosen admin flag, for example [12] and
     * [1], because the invite call accepts several teams at once. Success arrives in onSuccess as
     * SEND_INVITE.
     */
    void inviteMember(String email, boolean is_admin) {
        ArrayList<Integer> teamIds = new ArrayList<>();
        ArrayList<Integer> adminFlags = new ArrayList<>();

        teamIds.add(Integer.parseInt(team.getId()));
        adminFlags.add(is_admin ? 1 : 0);


        if (AppUtils.isNetworkAvailable(this)) {
            (new TeamsApi()).sendInviteWithTeamIds(false, email, teamIds, adminFlags, this, this);
        } else {
            Toast.makeText(this, getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Splits allMembers into selected and unselected members, sorts each group by Member's natural
     * order, and writes them back with the selected group first. It then resets visibleMembers to
     * the full list, which drops any active search filter.
     */
    void sortMembers() {
        ArrayList<Member> selected = new ArrayList<>();
        ArrayList<Member> unselected = new ArrayList<>();

        for (int i = 0; i < allMembers.size(); i++) {

            // Selection ids are matched against each member's parsed getId; a non-numeric id
            // throws NumberFormatException.
            if (selectedMemberIds.contains(Integer.parseInt(allMembers.get(i).getId()))) {
                selected.add(allMembers.get(i));
            } else {
                unselected.add(allMembers.get(i));
            }
        }

        Collections.sort(selected);
        Collections.sort(unselected);

        // Clearing and refilling in place keeps allMembers the same list object shared with the
        // organization.
        allMembers.clear();
        allMembers.addAll(selected);
        allMembers.addAll(unselected);


        visibleMembers = new ArrayList<>(allMembers);
    }


    @Override
    public void onAuthSucceeded() {
        // The ready flag is set on create and on authentication success, and cleared on pause.
        TeamsIDApplication.setReady();
    }

    @Override
    public void onAuthFailed() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        TeamsIDApplication.clearReady();
    }

}
