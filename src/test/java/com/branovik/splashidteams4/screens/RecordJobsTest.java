/*
 * Exercises the record jobs through AppDriver from a fresh launch and server: viewing, adding,
 * editing, duplicating, deleting, favourites, comments and mentions, activity, one-time links,
 * sharing, attachments and auto-login. Rows are found by their text rather than their position.
 * hasText searches a view tree, rowOf builds each adapter row and asks hasText, and pick turns the
 * found row into an item step. field and fieldValueView read the label and value rows of an open
 * record. Fragments are fetched from the top FragmentActivity to check state the screen does not
 * show, and toast reads the latest toast.
 */
package com.branovik.splashidteams4.screens;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.branovik.splashidteams4.AppDriver;
import com.branovik.splashidteams4.model.Addon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The record jobs from the launcher against the stand-in web service. Records a test changes are its own. */
@RunWith(RobolectricTestRunner.class)
public class RecordJobsTest {

    /**
     * The driver, read by every helper.
     */
    AppDriver app;
    /**
     * The server address, typed on each sign-in and the prefix the one-time link must start with.
     */
    String server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        app = new AppDriver().launch();
    }

    /**
     * Unlike the profile tests' version it returns nothing, so callers go on with app.step.
     */
    void signIn(String email, String password) {
        app.step("type:et_server=" + server).step("type:et_email=" + email).step("type:et_password=" + password).step("click:btn_sign_in");
    }

    void signOut() {
        // Signs out through the drawer and confirms the dialog, leaving the login form ready for
        // the next signIn.
        app.step("click:iv_white").step("click:iv_toggle_drawer").step("click:tv_logout").step("button:positive");
    }

    static boolean hasText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (hasText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The row of the list that shows the text, or -1. */
    int rowOf(String list, String text) {
        ListView lv = (ListView) app.view(list);
        // Each row is built fresh with getView(i, null, lv), so rows not on screen are searched
        // too. The first match wins, counting from 0.
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (hasText(lv.getAdapter().getView(i, null, lv), text)) return i;
        return -1;
    }

    void pick(String list, String text) {
        int row = rowOf(list, text);
        // A missing text fails here with a message naming the list, instead of sending an item
        // step with -1.
        assertTrue(text + " in " + list, row >= 0);
        app.step("item:" + list + "=" + row);
    }

    /** The value shown for a field of the open record. */
    String field(String label) {
        // Each child of ll_field_layout is a row with a label and a value view. The first exact
        // label match gives its value, and no match gives null.
        ViewGroup fields = (ViewGroup) app.view("ll_field_layout");
        for (int i = 0; i < fields.getChildCount(); i++)
            if (((TextView) fields.getChildAt(i).findViewById(id("tv_rec_label"))).getText().toString().equals(label))
                return ((TextView) fields.getChildAt(i).findViewById(id("tv_rec_value"))).getText().toString();
        return null;
    }

    View fieldValueView(String label) {
        ViewGroup fields = (ViewGroup) app.view("ll_field_layout");
        // The loop has no end bound, so callers must pass a label the open record shows.
        for (int i = 0; ; i++)
            if (((TextView) fields.getChildAt(i).findViewById(id("tv_rec_label"))).getText().toString().equals(label))
                return fields.getChildAt(i).findViewById(id("tv_rec_value"));
    }

    static int id(String name) {
        // Ids are looked up in the app's package, not the test package, and getIdentifier returns
        // 0 for an unknown name.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.branovik.teamsid");
    }

    <T extends Fragment> T fragment(Class<T> c) {
        // Returns the first attached fragment of the class, or null when the top activity has
        // none.
        for (Fragment f : ((FragmentActivity) app.top()).getSupportFragmentManager().getFragments())
            if (c.isInstance(f)) return c.cast(f);
        return null;
    }

    /** Adds a record through the list's button; type, tags and reminder are optional. Its details open. */
    void add(String title, String type, String tags, String remindAt) {
        app.step("click:fab_expand_menu_button").step("click:action_add_record");
        if (type != null) {
            Spinner spinner = (Spinner) app.view("sp_record_type");
            // Every position whose item equals the type is selected, so the last one wins. settle
            // then lets the form rebuild its fields for that type.
            for (int i = 0; i < spinner.getCount(); i++)
                if (spinner.getItemAtPosition(i).equals(type)) spinner.setSelection(i);
            app.settle();
        }
        app.step("type:et_title=" + title);
        // The reminder is typed only together with tags, so remindAt is read only when tags is
        // non-null.
        if (tags != null) app.step("type:et_tags=" + tags).step("type:et_remind_at=" + remindAt);
        app.step("click:tv_done");
        // Done opens the new record's details, and its title is checked before the caller goes on.
        assertEquals(title, app.text("tv_record_title"));
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void viewShowsRecordRevealsAndCopiesValues() {
        signIn("olivia.owner@example.com", "Owner-123");
        pick("lv_records", "Company Visa");
        assertEquals("Company Visa", app.text("tv_record_title"));
        assertEquals("CV", app.text("tv_rec_name"));
        // The reminder date is shown as "Jun 01, 2099" under "Record due on".
        assertEquals("Record due on Jun 01, 2099", app.text("tv_badge"));
        assertEquals("Olivia Owner", app.text("tv_record_creator"));
        assertEquals("Credit Card", app.text("tv_template_text"));
        assertTrue(hasText(app.view("tag_row_layout"), "finance"));
        assertTrue(hasText(app.view("ll_shared_teams"), "Finance"));
        // A secret value shows masked until its value view is clicked.
        assertEquals("****", field("Card Number"));
        fieldValueView("Card Number").performClick();
        assertEquals("4111 1111 1111 1111", field("Card Number"));
        // A long click opens a dialog, and its neutral button copies the value to the clipboard.
        fieldValueView("CVV").performLongClick();
        app.step("button:neutral");
        assertEquals("Copied to Clipboard", toast());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ((SwipeRefreshLayout.OnRefreshListener) fragment(RecordDetailsFragment.class)).onRefresh();
        app.settle();
        assertFalse(((SwipeRefreshLayout) app.view("swipe")).isRefreshing());
        assertEquals("Limit 10k. Ask Olivia before big purchases.", app.text("et_notes"));
    }

    @Test
    public void memberWithoutPermissionCannotRevealSecretOrEdit() {
        signIn("olivia.owner@example.com", "Owner-123");
        // Records can also be added through iv_add_new and rl_add_new_record, not only through the
        // list's button.
        app.step("click:iv_white").step("click:iv_add_new").step("click:rl_add_new_record");
        Spinner spinner = (Spinner) app.view("sp_record_type");
        for (int i = 0; i < spinner.getCount(); i++)
            if (spinner.getItemAtPosition(i).equals("Credit Card")) spinner.setSelection(i);
        app.settle();
        ((TextView) ((ViewGroup) app.view("ll_field_layout")).getChildAt(0).findViewById(id("et_field_value"))).setText("5500 0000 0000 0004");
        app.step("type:et_title=Team card").step("click:tv_shared_teams");
        pick("lv_shared_with_teams", "Engineering");
        app.step("click:tv_done");
        // The first done closes the team picker and shows the count, and the second saves the
        // record.
        assertEquals("Shared with teams (1)", app.text("tv_shared_teams"));
        app.step("click:tv_done");
        assertEquals("Team card", app.text("tv_record_title"));
        app.step("back");
        signOut();
        signIn("mia.member@example.com", "Member-123");
        pick("lv_records", "Team card");
        assertEquals("Team card", app.text("tv_record_title"));
        // For the member the click leaves the value masked, and there is no toolbar or edit
        // action.
        fieldValueView("Card Number").performClick();
        assertEquals("****", field("Card Number"));
        assertFalse(app.view("ll_record_details_toolbar").isShown());
        assertNull(app.top().findViewById(id("action_edit_record")));
    }

    @Test
    public void addRecordFromListButtonReachesListAndService() {
        signIn("olivia.owner@example.com", "Owner-123");
        // Saving an empty form is refused with a toast, and back leaves the form.
        app.step("click:fab_expand_menu_button").step("click:action_add_record").step("click:tv_done");
        assertEquals("Please choose a type and enter a title", toast());
        app.step("back");
        // The date "2099-01-02" must come back as "Jan 02, 2099".
        add("Lab Wi-Fi", "Wi-Fi", "lab", "2099-01-02");
        assertEquals("Record successfully added", toast());
        assertEquals("Wi-Fi", app.text("tv_template_text"));
        assertEquals("Record due on Jan 02, 2099", app.text("tv_badge"));
        assertTrue(hasText(app.view("tag_row_layout"), "lab"));
        app.step("back");
        assertTrue(rowOf("lv_records", "Lab Wi-Fi") >= 0);
    }

    @Test
    public void editAndDuplicateReachServiceAndDetails() {
        signIn("olivia.owner@example.com", "Owner-123");
        add("Edit me", null, null, null);
        app.step("menu:action_edit_record").step("type:et_title=Edited record");
        ((TextView) ((ViewGroup) app.view("ll_field_layout")).getChildAt(0).findViewById(id("et_field_value"))).setText("new-user");
        app.step("click:tv_done");
        assertEquals("Record updated successfully", toast());
        assertEquals("Edited record", app.text("tv_record_title"));
        assertEquals("new-user", field("Username"));
        app.step("click:iv_duplicate");
        // Duplicate opens the form with " copy" appended to the title.
        assertEquals("Edited record copy", app.text("et_title"));
        app.step("click:tv_done");
        assertEquals("Record successfully added", toast());
        assertEquals("new-user", field("Username"));
        app.step("back");
        assertTrue(rowOf("lv_records", "Edited record copy") >= 0);
        // rowOf matches by contains, so this pick may land on "Edited record copy" too. Both hold
        // Username "new-user", so the check holds either way.
        pick("lv_records", "Edited record");
        assertEquals("new-user", field("Username"));
    }

    @Test
    public void deleteAsksThenRemovesRecord() {
        signIn("olivia.owner@example.com", "Owner-123");
        add("Delete me", null, null, null);
        // The negative button must keep the record open.
        app.step("menu:action_delete_record").step("button:negative");
        assertEquals("Delete me", app.text("tv_record_title"));
        app.step("menu:action_delete_record").step("button:positive");
        assertEquals("Record deleted successfully", toast());
        // After deletion the list fragment is back, and the record's row is gone.
        assertNotNull(fragment(RecordListFragment.class));
        assertEquals(-1, rowOf("lv_records", "Delete me"));
    }

    @Test
    public void favouriteFollowsStarAndFilter() {
        signIn("olivia.owner@example.com", "Owner-123");
        add("Fav me", null, null, null);
        // The star's tag reads "favorite" while the record is a favourite.
        app.step("click:iv_favorite_oval");
        assertEquals("Record added to favorites successfully", toast());
        assertEquals("favorite", app.view("iv_favorite_oval").getTag());
        // ll_favorites filters the list to favourites only, so the record is found there until it
        // is unstarred.
        app.step("back").step("click:iv_white").step("click:ll_favorites");
        pick("lv_records", "Fav me");
        assertEquals("favorite", app.view("iv_favorite_oval").getTag());
        app.step("click:iv_favorite_oval");
        assertEquals("Record removed from favorites successfully", toast());
        app.step("back").step("click:iv_white").step("click:ll_favorites");
        assertEquals(-1, rowOf("lv_records", "Fav me"));
    }

    @Test
    public void commentsMentionMemberAndTeamNotifyThem() {
        signIn("olivia.owner@example.com", "Owner-123");
        app.step("click:fab_expand_menu_button").step("click:action_add_record").step("type:et_title=Chat record")
                .step("click:tv_shared_teams");
        pick("lv_shared_with_teams", "Engineering");
        app.step("click:tv_done").step("click:tv_done").step("click:iv_comment");
        assertEquals("NO COMMENTS TO SHOW", app.text("tv_comments_count"));
        // Typing "@" opens the member list, and picking a member inserts "@Name " with a trailing
        // space.
        app.step("type:et_comments=@");
        pick("lv_team_member", "Mia Member");
        assertEquals("@Mia Member ", app.text("et_comments"));
        app.step("click:tv_send_comment");
        assertEquals("Comment added successfully", toast());
        // "#" lists the record's teams instead of members.
        app.step("type:et_comments=#");
        pick("lv_team_member", "Engineering");
        app.step("click:tv_send_comment");
        assertTrue(rowOf("lv_comment", "@Mia Member") >= 0);
        assertTrue(rowOf("lv_comment", "#Engineering") >= 0);
        app.step("back").step("back");
        signOut();
        signIn("mia.member@example.com", "Member-123");
        app.step("menu:action_notify");
        // The mentioned member sees one notification for the mention and one for the team tag.
        assertTrue(rowOf("lv_notifications", "mentioned you in a comment on Chat record") >= 0);
        assertTrue(rowOf("lv_notifications", "tagged team Engineering in a comment on Chat record") >= 0);
    }

    @Test
    public void mentionOnARecordWithNoMembersOrTeams() {
        signIn("olivia.owner@example.com", "Owner-123");
        add("Lone record", null, null, null);
        // With no members or teams shared, typing "#" and then "#a" leaves the text as typed.
        app.step("click:iv_comment").step("type:et_comments=#").step("type:et_comments=#a");
        assertEquals("#a", app.text("et_comments"));
    }

    @Test
    public void emptyCommentIsRefusedByService() {
        signIn("olivia.owner@example.com", "Owner-123");
        pick("lv_records", "GitHub");
        app.step("click:iv_comment");
        // The count taken before sending must be unchanged after the service refuses the empty
        // comment.
        int comments = ((ListView) app.view("lv_comment")).getAdapter().getCount();
        app.step("click:tv_send_comment");
        assertEquals("The comment is empty", toast());
        assertEquals(comments, ((ListView) app.view("lv_comment")).getAdapter().getCount());
    }

    @Test
    public void activityListShowsRecordHistory() {
        signIn("olivia.owner@example.com", "Owner-123");
        pick("lv_records", "Company Visa");
        app.step("click:iv_activity");
        assertEquals("Activity", app.text("tv_record_activity"));
        boolean created = false;
        for (Addon a : fragment(RecordDetailsFragment.class).activities)
            created |= a.getDescription().equals("Created the record") && a.getUserName().equals("Olivia Owner");
        assertTrue(created);
        assertTrue(rowOf("lv_record_activity", "Created the record") >= 0);
    }

    @Test
    public void oneTimeLinkOpensOnceAndIsMailed() throws Exception {
        signIn("mia.member@example.com", "Member-123");
        pick("lv_records", "Personal email");
        app.step("click:iv_one_time_share").step("click:btn_generate");
        String link = app.text("et_one_time_link");
        // The link is built on the server address under "onetime/".
        assertTrue(link, link.startsWith(server + "onetime/"));
        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
        // The first open answers 200 and the second 410, so each link works once.
        assertEquals(410, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
        app.step("click:btn_one_time_share");
        // Sharing with no email is refused, and the link stays in its field.
        assertEquals("Please enter at least one email address.", toast());
        assertEquals(link, app.text("et_one_time_link"));
        app.step("type:et_one_time_email=ann@example.com").step("click:btn_one_time_share");
        assertEquals("Record shared sucessfully", toast());
        // serverLog returns the group the pattern captures from the server's log, here the address
        // the link was mailed to.
        assertEquals("ann@example.com", AppDriver.serverLog("ONE-TIME LINK to Personal email mailed to (\\S+):"));
    }

    @Test
    public void sharesWithUsersAndTeamsKeepReminderAndTags() {
        signIn("olivia.owner@example.com", "Owner-123");
        // The tags and reminder are set at add time, to check that sharing keeps them.
        add("Share me", null, "keep", "2099-03-04");
        app.step("click:rl_shared_users");
        pick("lv_shared_with_users", "Mia Member");
        app.step("click:tv_done").step("click:rl_shared_teams");
        pick("lv_shared_with_teams", "Sales");
        app.step("click:tv_done").step("back");
        pick("lv_records", "Share me");
        assertTrue(hasText(app.view("ll_shared_users"), "MM"));
        assertTrue(hasText(app.view("ll_shared_teams"), "Sales"));
        assertEquals("Record due on Mar 04, 2099", app.text("tv_badge"));
        assertTrue(hasText(app.view("tag_row_layout"), "keep"));
        app.step("click:rl_shared_teams");
        // Reopening each picker must show the saved choice selected.
        assertEquals("[2]", fragment(SharedTeamsFragment.class).selectedTeamIds.toString());
        app.step("click:tv_done").step("click:rl_shared_users");
        assertTrue(fragment(SharedUsersFragment.class).selectedIds.contains(3));
    }

    /** The pickers' answers and the new record go to this app alone, and its receivers hear no other app. */
    @Test
    public void shareAnswersStayInsideTheApp() {
        signIn("olivia.owner@example.com", "Owner-123");
        add("Private share", null, null, null);
        app.step("click:rl_shared_users");
        pick("lv_shared_with_users", "Mia Member");
        app.step("click:tv_done").step("click:rl_shared_teams");
        pick("lv_shared_with_teams", "Sales");
        app.step("click:tv_done");
        assertTrue(hasText(app.view("ll_shared_users"), "MM") && hasText(app.view("ll_shared_teams"), "Sales"));
        ShadowApplication phone = shadowOf(RuntimeEnvironment.getApplication());
        List<String> actions = List.of("ADD_RECORDS", "SHARED_MEMBERS", "SHARED_TEAMS");
        int sent = 0;
        for (Intent intent : phone.getBroadcastIntents())
            if (actions.contains(intent.getAction()) && "com.branovik.teamsid".equals(intent.getPackage())) sent++;
        assertEquals(3, sent);
        for (ShadowApplication.Wrapper receiver : phone.getRegisteredReceivers())
            if (receiver.intentFilter.hasAction("ADD_RECORDS") || receiver.intentFilter.hasAction("SHARED_MEMBERS"))
                assertTrue((receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
    }

    /** A member without a picture whose name starts with a space is listed with the letter it has. */
    @Test
    public void memberNameWithALeadingSpaceGivesItsInitial() {
        signIn("olivia.owner@example.com", "Owner-123");
        add("Spaced names", null, null, null);
        app.step("click:rl_shared_users");
        // The first member's name is changed in the fragment's list before the row is built. "
        // Mia" must give "M", not a blank.
        fragment(SharedUsersFragment.class).filteredMembers.get(0).setName(" Mia");
        ListView users = (ListView) app.view("lv_shared_with_users");
        View row = users.getAdapter().getView(0, null, users);
        assertEquals("M", ((TextView) row.findViewById(id("tv_comment_abb"))).getText().toString());
    }

    @Test
    public void attachmentOpensInViewerAndSavesToPickedFolder() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // Both permissions and mounted storage are set up so that the open path and the save path
        // both get through.
        shadowOf(application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn("olivia.owner@example.com", "Owner-123");
        pick("lv_records", "GitHub");
        // Item 0 of the attachment dialog opens the file in a viewer, and item 1 saves it.
        app.step("click:ll_cross_1").step("item:android:select_dialog_listview=0");
        Intent viewer = app.lastOutsideIntent();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("text/plain", viewer.getType());
        // The viewer gets a file URI of a copy the app wrote, named like the attachment. Its
        // content is kept to compare with the saved file.
        File opened = new File(viewer.getData().getPath());
        assertEquals("recovery-codes.txt", opened.getName());
        String content = new String(Files.readAllBytes(opened.toPath()));
        assertFalse(content.isEmpty());
        // Answers the viewer so the app gets its result back before the next tap.
        app.step("answer:ok");
        app.step("click:ll_cross_1").step("item:android:select_dialog_listview=1");
        assertEquals(FileBrowserActivity.class, app.top().getClass());
        // The folder picked by default is the external storage root, where the saved copy must
        // match the opened one.
        app.step("click:btn_select_folder");
        assertEquals("Attachment saved successfully", toast());
        File saved = new File(Environment.getExternalStorageDirectory(), "recovery-codes.txt");
        assertEquals(content, new String(Files.readAllBytes(saved.toPath())));
    }

    @Test
    public void attachmentAfterADenialExplainsThenAsksAgain() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        signIn("olivia.owner@example.com", "Owner-123");
        pick("lv_records", "GitHub");
        // Whether a dialog follows the denial is not fixed, so one is dismissed only if it is
        // open.
        app.step("click:ll_cross_1").step("permission:deny");
        if (app.openDialog() != null) app.step("button:negative");
        // after a denial the phone wants the reason shown before the next request
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        // The second tap shows the reason first. Its positive button leads to the request, which
        // is granted this time.
        app.step("click:ll_cross_1").step("button:positive").step("permission:grant");
        app.step("item:android:select_dialog_listview=0");
        assertEquals(Intent.ACTION_VIEW, app.lastOutsideIntent().getAction());
    }

    @Test
    public void autoLoginFillsThePageWithRecordCredentials() {
        signIn("olivia.owner@example.com", "Owner-123");
        pick("lv_records", "GitHub");
        app.step("click:ll_autologin");
        // Auto-login opens the web login screen, which loads the record's address first.
        assertEquals(WebLoginActivity.class, app.top().getClass());
        WebView web = (WebView) app.top().findViewById(id("webview"));
        assertEquals("https://github.example/login", shadowOf(web).getLastLoadedUrl());
        // the page loads: the phone's WebView tells the client it started and finished
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://github.example/login", null);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://github.example/login");
        String script = shadowOf(web).getLastLoadedUrl();
        assertTrue(script, script.startsWith("javascript:") && script.contains("\"acme-bot\"") && script.contains("\"gh-Bot!2024-xq\""));
    }
}
