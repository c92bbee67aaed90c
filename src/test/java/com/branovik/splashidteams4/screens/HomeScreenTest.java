/*
 * Signs in through the launcher against the local test server and drives the home screen: drawer
 * contents, the tablet's two panes, filters and teams, online and offline search, sorting,
 * selection actions and the header's initials. Helpers read the record list through the adapter's
 * displayedRecords, so checks compare what the list shows, headers included, rather than view
 * rows. ApiConfig is static and the search tests point its base URL at the test server, so
 * tearDown restores it after every test.
 */
package com.branovik.splashidteams4.screens;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.branovik.splashidteams4.AppDriver;
import com.branovik.splashidteams4.api.ApiCallback;
import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.model.Document;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.teamsid.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The home screen and the record list: the drawer on a phone, two panes on a tablet, the lists per
 * filter and team, search, sort, selection actions and the admin's add menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class HomeScreenTest {

    /**
     * Captured when the class loads, before any test changes it, so tearDown can put it back.
     */
    static final String DEFAULT_ROOT = ApiConfig.baseUrl;
    AppDriver app;
    String server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        ApiConfig.baseUrl = DEFAULT_ROOT;
        ApiConfig.setServer(null);
    }

    /** Signs in from the launcher; a null server leaves the field empty (the default server). */
    void signIn(String email, String password, String server) {
        app = new AppDriver().launch();
        // A null server leaves the field untouched, so sign-in goes to ApiConfig's base URL.
        if (server != null) {
            app.step("type:et_server=" + server);
        }
        app.step("type:et_email=" + email).step("type:et_password=" + password).step("click:btn_sign_in");
    }

    void signIn(String email, String password) {
        signIn(email, password, server);
    }

    void signInMia() {
        signIn("mia.member@example.com", "Member-123");
    }

    RecordListFragment list() {
        Fragment f = in(R.id.fl_recordslist);
        // On a tablet fl_recordslist holds the teams list, so the record list is looked up in
        // fl_recorddetails instead.
        return (RecordListFragment) (f instanceof RecordListFragment ? f : in(R.id.fl_recorddetails));
    }

    /** The list's rows as the user reads them: group headers in brackets, then record titles. */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (Document d : list().recordsAdapter.displayedRecords) {
            // Group headers are Document entries in the same list, marked by isGroupHeader.
            rows.add(d.isGroupHeader() ? "[" + d.getTitle() + "]" : d.getTitle());
        }
        return rows;
    }

    static String group(List<String> rows, String title) {
        String header = null;
        // The last header above the title wins: for ["[Login]", "CRM", "[Credit Card]", "Company
        // Visa"], the title "Company Visa" scans three rows and returns "[Credit Card]"; a missing
        // title gives subList(0, -1), which throws.
        for (String r : rows.subList(0, rows.indexOf(title))) {
            header = r.startsWith("[") ? r : header;
        }
        return header;
    }

    AppDriver tap(String title, boolean longPress) {
        // The position passed is the title's index in rows(), headers included.
        return app.step((longPress ? "longitem:lv_records=" : "item:lv_records=") + rows().indexOf(title));
    }

    /** A personal record of the signed-in user, made at the service, then a pull on the list. */
    void create(String title) {
        // The record is made through the API with the home activity as callback and context;
        // settle lets the reply arrive and pull refreshes the list so the record shows.
        new TeamsApi().createRecord(1, title, null, false, new ArrayList<String>(), new ArrayList<String>(),
                new ArrayList<Integer>(), "", new ArrayList<String>(), null, null, (ApiCallback) app.top(), app.top(), null);
        app.settle();
        pull();
    }

    void pull() {
        // The spinner is turned on as a swipe would, then onRefresh runs; the spinner being off
        // after settle shows the refresh completed.
        list().swipeRefresh.setRefreshing(true);
        list().onRefresh();
        app.settle();
        assertFalse(list().swipeRefresh.isRefreshing());
    }

    String count() {
        return app.text("tv_rec_count");
    }

    Fragment in(int container) {
        return ((HomeScreenActivity) app.top()).getSupportFragmentManager().findFragmentById(container);
    }

    String title(View row) {
        // A team row reads as its team label and member label joined by a space, for example
        // "Engineering" and "OO" give "Engineering OO".
        return ((TextView) row.findViewById(R.id.tv_team_1)).getText() + " " + ((TextView) row.findViewById(R.id.tv_member_name_1)).getText();
    }

    @Test
    public void phoneDrawerShowsUserOrganizationTeamsAndCounts() {
        signInMia();
        app.step("click:iv_white");
        assertEquals("Mia Member", app.text("tv_username"));
        assertEquals("mia.member@example.com", app.text("tv_user_email_address"));
        assertEquals("MM", app.text("tv_user_name_abb"));
        assertEquals("Acme Field Services", app.text("tv_org_name"));
        assertEquals("AF", app.text("tv_org_logo_name"));
        RecyclerView teams = (RecyclerView) app.view("teams_recycler_view");
        assertEquals("Engineering OO", title(teams.getChildAt(0)));
        assertEquals("Sales AA", title(teams.getChildAt(1)));
        // With no filter chosen, the count line matches the drawer's all-records count.
        assertEquals("Showing " + app.text("tv_filter_all_record_count") + " records", app.text("tv_rec_count"));
        // a member gets no add menu
        assertNull(app.top().findViewById(R.id.iv_add_new));
        // a swipe on the teams refreshes them and the spinner stops
        HomeScreenActivity home = (HomeScreenActivity) app.top();
        home.swipeRefreshLayout.setRefreshing(true);
        home.onRefresh();
        app.settle();
        assertFalse(home.swipeRefreshLayout.isRefreshing());
        assertEquals("Engineering OO", title(teams.getChildAt(0)));
    }

    @Test
    public void tabletShowsTeamsListBesideRecords() {
        // The large qualifier is added before launch, so the activity starts in its two-pane
        // layout.
        RuntimeEnvironment.setQualifiers("+large");
        signInMia();
        TeamsListFragment teams = (TeamsListFragment) in(R.id.fl_recordslist);
        assertEquals("All records", app.text("tv_record_title"));
        teams.swipeRefresh.setRefreshing(true);
        teams.onRefresh();
        app.settle();
        assertFalse(teams.swipeRefresh.isRefreshing());
        app.step("click:ll_favorites");
        assertEquals("My favorites", app.text("tv_record_title"));
        assertEquals("Showing " + app.text("tv_filter_favorites_count") + " records", app.text("tv_rec_count"));
        app.step("item:teams_recycler_view=1");
        assertEquals("Sales", app.text("tv_record_title"));
        app.step("click:ll_my_records");
        tap("Personal email", false);
        // Opening a record on a tablet fills the right pane while the teams list stays on the
        // left.
        assertTrue(in(R.id.fl_recorddetails) instanceof RecordDetailsFragment);
        assertTrue(in(R.id.fl_recordslist) instanceof TeamsListFragment);
        assertEquals("Personal email", app.text("tv_record_title"));
    }

    @Test
    public void adminAddMenuOpensInviteTeamAndRecordForms() {
        signIn("adam.admin@example.com", "Admin-123");
        Class<?>[] forms = {InviteMemberFragment.class, AddTeamFragment.class, RecordEditFragment.class};
        String[] options = {"rl_add_new_member", "rl_add_new_team", "rl_add_new_record"};
        for (int i = 0; i < 3; i++) {
            app.step("click:iv_white").step("click:iv_add_new");
            assertEquals(View.VISIBLE, app.view("ll_add_options").getVisibility());
            app.step("click:" + options[i]);
            List<Fragment> shown = ((HomeScreenActivity) app.top()).getSupportFragmentManager().getFragments();
            assertEquals(forms[i], shown.get(shown.size() - 1).getClass());
            app.step("back");
            assertTrue(in(R.id.fl_recordslist) instanceof RecordListFragment);
        }
    }

    @Test
    public void eachFilterAndTeamListsItsRecordsAndOpensOne() throws Exception {
        signInMia();
        // the stored records, loaded after the service's list came in, do not replace it
        List<String> fromService = rows();
        list().loadRecordsAsync();
        // The sleep gives the background load real time to finish before settle runs what it
        // posted.
        Thread.sleep(1000);
        app.settle();
        assertEquals(fromService, rows());
        // Each entry: the drawer view to click, the list title it sets, and the drawer view
        // holding its count.
        String[][] filters = {{"ll_my_records", "My records", "tv_filter_my_records_count"},
                {"ll_shared_with_me", "Shared records", "tv_filter_shared_count"},
                {"ll_favorites", "My favorites", "tv_filter_favorites_count"},
                {"ll_all_records", "All records", "tv_filter_all_record_count"}};
        for (String[] f : filters) {
            app.step("click:iv_white");
            // The count is read while the drawer is open and then matched against the list's count
            // line.
            String n = app.text(f[2]);
            app.step("click:" + f[0]);
            assertEquals(f[1], app.text("tv_record_title"));
            assertEquals("Showing " + n + " records", count());
            // The favourites filter is skipped; the personal record must be under every other
            // filter except the shared one.
            if (!f[1].startsWith("My f")) {
                assertEquals(!f[1].startsWith("Shared"), rows().contains("Personal email"));
            }
        }
        app.step("click:iv_white");
        String teamCount = ((TextView) ((RecyclerView) app.view("teams_recycler_view")).getChildAt(0).findViewById(R.id.tv_team_1_count)).getText().toString();
        app.step("item:teams_recycler_view=0");
        assertEquals("Engineering", app.text("tv_record_title"));
        // The drawer shows a team's count as "N Records"; dropping the suffix leaves the number
        // the count line uses.
        assertEquals("Showing " + teamCount.replace(" Records", "") + " records", count());
        assertTrue(rows().contains("GitHub") && !rows().contains("CRM"));
        pull();
        // A pull keeps the chosen team.
        assertEquals("Engineering", app.text("tv_record_title"));
        app.step("click:iv_white").step("click:ll_my_records");
        tap("Personal email", false);
        // On a phone the details fragment takes the list's container.
        assertTrue(in(R.id.fl_recordslist) instanceof RecordDetailsFragment);
        assertEquals("Personal email", app.text("tv_record_title"));
    }

    @Test
    public void dueDateShowsTheStoredDayWestOfUtc() {
        TimeZone zone = TimeZone.getDefault();
        // New York is behind UTC, where a day shown in local time could fall a day early; both the
        // list row and the badge must show the stored day.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            signIn("adam.admin@example.com", "Admin-123");
            // The row is built through the adapter's getView, so it need not be on screen.
            View row = list().recordsAdapter.getView(rows().indexOf("Company Visa"), null, (ViewGroup) app.view("lv_records"));
            assertEquals("Jun 01, 2099", ((TextView) row.findViewById(R.id.tv_due_date)).getText().toString());
            app.step("item:lv_records=" + rows().indexOf("Company Visa"));
            assertEquals("Record due on Jun 01, 2099", app.text("tv_badge"));
        } finally {
            // The default zone is restored even when an assertion fails, so later tests are
            // unaffected.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void searchAsksTheDefaultServerAndFiltersLocallyOffline() {
        // The default base URL points at the test server, and sign-in with a null server makes the
        // app use that default.
        ApiConfig.baseUrl = server;
        signIn("mia.member@example.com", "Member-123", null);
        String all = count();
        app.step("click:action_search").step("type:action_search=w1");
        // shorter than three letters: nothing asked, nothing filtered
        assertEquals(all, count());
        // the service searches titles, notes, tags and unmasked values, not a masked password
        app.step("type:action_search=w1f1");
        assertEquals("Showing 0 records", count());
        app.step("type:action_search=acme");
        assertTrue(rows().contains("CRM") && !rows().contains("Personal email"));
        // offline the list is filtered here, over every field value
        app.network(false);
        app.step("type:action_search=w1f1-staff");
        // Offline, the local filter matches a field value and leaves one record under its "[O]"
        // header.
        assertEquals(List.of("[O]", "Office Wi-Fi"), rows());
        app.network(true);
        app.step("click:search_close_btn");
        // Closing search brings back the full list and its count.
        assertEquals(all, count());
        assertTrue(rows().contains("Personal email"));
    }

    @Test
    public void teamSearchOfSeveralWordsKeepsToTheTeam() {
        ApiConfig.baseUrl = server;
        signIn("mia.member@example.com", "Member-123", null);
        app.step("click:iv_white").step("item:teams_recycler_view=1");
        // Build server is Engineering's, not Sales'
        app.step("click:action_search").step("type:action_search=build server");
        assertEquals("Showing 0 records", count());
        app.step("type:action_search=guest network");
        // The other query matches a Sales record, so team search still finds records inside the
        // team.
        assertTrue(rows().contains("Office Wi-Fi"));
    }

    @Test
    public void selfHostedSearchFiltersTitlesFieldsNotesAndTags() {
        signInMia();
        app.step("click:action_search").step("type:action_search=dev");
        assertTrue(rows().containsAll(List.of("Build server", "GitHub")) && !rows().contains("CRM"));
        app.step("type:action_search=ACME-STAFF");
        assertTrue(rows().contains("Office Wi-Fi") && !rows().contains("GitHub"));
        // every word must match somewhere: "bot" in the note, "ci" in a tag
        app.step("type:action_search=bot ci");
        assertTrue(rows().contains("GitHub") && !rows().contains("Build server"));
        app.step("type:action_search=bot office");
        assertEquals("Showing 0 records", count());
    }

    @Test
    public void sortSheetReordersOrRegroupsAndMarksTheChoice() {
        signIn("adam.admin@example.com", "Admin-123");
        app.step("menu:action_sort_by");
        assertEquals(View.VISIBLE, app.view("iv_sort_name").getVisibility());
        // Sorting by creation orders records by creation and drops the letter headers.
        app.step("click:rl_sort_created");
        List<String> rows = rows();
        assertTrue(rows.indexOf("GitHub") < rows.indexOf("Office Wi-Fi") && rows.indexOf("Office Wi-Fi") < rows.indexOf("Build server"));
        assertFalse(rows.contains("[G]"));
        // Sorting by type groups records under headers named after their types.
        app.step("menu:action_sort_by").step("click:rl_sort_type");
        rows = rows();
        assertEquals("[Login]", group(rows, "CRM"));
        assertEquals("[Credit Card]", group(rows, "Company Visa"));
        app.step("menu:action_sort_by");
        // Reopening the sheet shows the mark on the chosen option only.
        assertEquals(View.VISIBLE, app.view("iv_sort_type").getVisibility());
        assertEquals(View.GONE, app.view("iv_sort_name").getVisibility());
    }

    @Test
    public void selectionDeletesOnlyEditableRecordsAfterAWarning() {
        signInMia();
        create("Zeta delete");
        // offline a long press does not select
        app.network(false);
        tap("GitHub", true);
        assertEquals(app.top().getString(R.string.need_internet_to_use_this_feature), ShadowToast.getTextOfLatestToast());
        assertFalse(list().recordsAdapter.isSelectionMode());
        app.network(true);
        tap("Zeta delete", true);
        assertEquals(View.VISIBLE, app.view("ll_select_all").getVisibility());
        app.step("click:ll_select_all");
        // Select all counts only record rows, never headers.
        assertEquals(rows().stream().filter(r -> !r.startsWith("[")).count(), list().recordsAdapter.selectedIds.size());
        app.step("click:ll_select_all");
        assertEquals(0, list().recordsAdapter.selectedIds.size());
        // In selection mode a plain tap toggles a row, leaving one editable and one read-only
        // record selected.
        tap("Zeta delete", false);
        tap("GitHub", false);
        app.step("menu:action_delete");
        assertTrue(app.text("android:message").contains("You do not have the permission to delete some"));
        app.step("button:positive");
        assertEquals("Record deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(list().recordsAdapter.isSelectionMode());
        // The read-only record survives; only the editable one is deleted after the warning.
        assertTrue(rows().contains("GitHub"));
        assertFalse(rows().contains("Zeta delete"));
    }

    @Test
    public void selectionMarksFavourites() {
        signInMia();
        create("Zeta favourite");
        app.step("click:iv_white");
        // The drawer is opened to read the favourites count and closed again before the long
        // press.
        int favourites = Integer.parseInt(app.text("tv_filter_favorites_count"));
        app.step("click:iv_white");
        // A long press starts selection on this record; the favourite action then asks for
        // confirmation.
        tap("Zeta favourite", true).step("menu:action_favorite").step("button:positive");
        assertEquals("Added to favorites", ShadowToast.getTextOfLatestToast());
        app.step("click:iv_white");
        assertEquals(favourites + 1, Integer.parseInt(app.text("tv_filter_favorites_count")));
        app.step("click:ll_favorites");
        assertTrue(rows().contains("Zeta favourite"));
    }

    @Test
    public void selectionSharesWithTeamsAndWithUsers() {
        signInMia();
        create("Zeta team share");
        create("Zeta user share");
        app.step("click:iv_white").step("click:ll_my_records");
        tap("Zeta team share", true).step("menu:action_share").step("click:tv_shared_with_teams")
                .step("item:lv_shared_with_teams=1").step("click:btn_share");
        assertEquals("Records shared successfully", ShadowToast.getTextOfLatestToast());
        tap("Zeta user share", true).step("menu:action_share").step("click:tv_shared_with_users")
                .step("item:lv_shared_with_teams=1").step("click:btn_share");
        // both are organization records now, no longer the user's own
        assertFalse(rows().contains("Zeta team share") || rows().contains("Zeta user share"));
        app.step("click:iv_white").step("item:teams_recycler_view=1");
        assertEquals("Sales", app.text("tv_record_title"));
        assertTrue(rows().contains("Zeta team share"));
        app.step("click:iv_white").step("click:ll_shared_with_me");
        assertTrue(rows().contains("Zeta user share"));
    }

    /** A name with a leading or doubled space, or an empty one, and no picture or logo: the header shows initials. */
    @Test
    public void headerInitialsSkipEmptyNameParts() {
        signInMia();
        HomeScreenActivity home = (HomeScreenActivity) app.top();
        // A name with a leading and a doubled space must still give the initial "M", and an empty
        // organization name must leave the logo initials blank.
        home.user.setName(" Mia  Member");
        home.organization.setLogo(null);
        home.organization.setName("");
        // The header update runs with both flag values before the check.
        home.updateHeaderViews(false);
        home.updateHeaderViews(true);
        app.settle();
        assertEquals("M", app.text("tv_user_name_abb"));
        assertEquals("", app.text("tv_org_logo_name"));
    }
}
