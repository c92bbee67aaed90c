/*
 * Exercises creating teams, editing team settings and inviting members as the organization admin,
 * with a phone or tablet configuration chosen before launch. List work goes through helpers. row()
 * steps through a list position by position and forces a layout each time so the row view exists,
 * then returns the row whose label matches; tick() clicks that row or its admin mark. Results are
 * checked through toasts, the top screen, the initials a team row shows and maps captured from the
 * server log.
 */
package com.branovik.splashidteams4.screens;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.branovik.splashidteams4.AppDriver;
import com.branovik.splashidteams4.model.Item;
import com.branovik.teamsid.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The team jobs: create a team, team settings, invite a member, on a phone and on a tablet. */
@RunWith(RobolectricTestRunner.class)
public class TeamJobsTest {

    AppDriver app;

    /** Launches from the launcher on a phone or a tablet and signs in as the organization admin. */
    void signIn(boolean tablet) throws Exception {
        // a 640dp-tall phone: on the default 470dp one the drawer leaves the teams list no room
        RuntimeEnvironment.setQualifiers(tablet ? "+large" : "h640dp");
        // The qualifiers are set before the server and app start, so the launched screens take the
        // phone or tablet layout.
        String server = AppDriver.startServer();
        app = new AppDriver().launch();
        app.step("type:et_server=" + server).step("type:et_email=adam.admin@example.com")
                .step("type:et_password=Admin-123").step("click:btn_sign_in");
        if (!tablet) {
            app.step("click:iv_white");
        }
    }

    /** The row of a list (ListView or RecyclerView) that shows the name, laid out on the screen; null if none. */
    View row(String list, String name) {
        View v = app.view(list);
        // A RecyclerView counts through its adapter; any other view is treated as an AdapterView,
        // and other view types fail the cast.
        int count = v instanceof RecyclerView ? ((RecyclerView) v).getAdapter().getItemCount() : ((AdapterView<?>) v).getCount();
        for (int n = 0; n < count; n++) {
            View row;
            if (v instanceof RecyclerView) {
                ((RecyclerView) v).scrollToPosition(n);
                // Scrolling alone creates no row without a layout pass, so one is forced at the
                // current size before the holder is looked up.
                layout(v);
                row = ((RecyclerView) v).findViewHolderForAdapterPosition(n).itemView;
            } else {
                ((ListView) v).setSelection(n);
                layout(v);
                // A ListView keeps only its visible children, so the index is relative: position 7
                // with position 5 first visible is child 2.
                row = ((ListView) v).getChildAt(n - ((ListView) v).getFirstVisiblePosition());
            }
            app.settle();
            // The label id depends on the list kind, so the helper suits only team rows in a
            // RecyclerView and user-name rows in a ListView.
            TextView label = row.findViewById(v instanceof RecyclerView ? R.id.tv_team_1 : R.id.tv_shared_user_name);
            if (label.getText().toString().equals(name)) {
                // The first matching row is returned, so a duplicate name further down is never
                // reached.
                return row;
            }
        }
        return null;
    }

    static void layout(View v) {
        // Measures with the view's current width and height as exact specs and lays it out at its
        // current bounds, so the view keeps its size and place while a pending scroll or selection
        // is applied.
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    /** Ticks the named row of a list, or taps its admin mark. */
    void tick(String list, String name, boolean admin) {
        View row = row(list, name);
        if (admin) {
            // The admin mark is clicked on the row's own view, with no item click on the list.
            row.findViewById(R.id.ic_admin_check).performClick();
        } else {
            // The item-click path needs an AdapterView, so a plain tick only works on lists of
            // that kind.
            AdapterView<?> av = (AdapterView<?>) app.view(list);
            // Position and id come from the list itself, so the item-click listener gets the
            // values a real tap would pass.
            int n = av.getPositionForView(row);
            av.performItemClick(row, n, av.getAdapter().getItemId(n));
        }
        app.settle();
    }

    /** The member initials a team row shows. */
    static String initials(View row) {
        StringBuilder sb = new StringBuilder();
        // Reads up to four labels in order, adding each shown one followed by a space and skipping
        // hidden ones; a shown empty label still adds a space, so '', AA, MM, +1 give ' AA MM +1
        // '.
        for (int id : new int[]{R.id.tv_member_name_1, R.id.tv_member_name_2, R.id.tv_member_name_3, R.id.tv_member_name_4}) {
            TextView t = row.findViewById(id);
            if (t.isShown()) {
                sb.append(t.getText()).append(' ');
            }
        }
        return sb.toString();
    }

    void createTeam(String name) {
        app.step("click:iv_add_new").step("click:rl_add_new_team").step("type:et_team_name=" + name);
        // One member is ticked plainly and another through the admin mark, so the new team holds
        // both kinds.
        tick("lv_shared_with_users", "Mia Member", false);
        tick("lv_shared_with_users", "Gina Google", true);
        app.step("click:btn_add_member");
    }

    @Test
    public void createTeamOnPhone() throws Exception {
        signIn(false);
        createTeam("Phone Crew");
        assertEquals("Team created successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeScreenActivity.class, app.top().getClass());
        // The logged member map is compared as text, so the order of its entries matters as well
        // as their flags.
        assertEquals("{3=false, 5=true, 2=true}", AppDriver.serverLog("TEAM CREATED Phone Crew by \\S+ (\\{.*\\})"));
        app.step("click:iv_white");
        View row = row("teams_recycler_view", "Phone Crew");
        assertNotNull(row);
        // The initials are the assertion message, so a failure shows what the row held.
        assertTrue(initials(row), initials(row).contains("GG") && initials(row).contains("MM"));
    }

    @Test
    public void createTeamOnTablet() throws Exception {
        signIn(true);
        app.step("click:iv_add_new").step("click:rl_add_new_team");
        assertEquals(AddNewTeamActivity.class, app.top().getClass());
        app.step("type:et_team_name=Tablet Crew");
        tick("lv_shared_with_users", "Tom Twofactor", true);
        app.step("click:btn_add_member");
        assertEquals("Team created successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeScreenActivity.class, app.top().getClass());
        assertEquals("{4=true, 2=true}", AppDriver.serverLog("TEAM CREATED Tablet Crew by \\S+ (\\{.*\\})"));
        View row = row("teams_recycler_view", "Tablet Crew");
        assertNotNull(row);
        assertTrue(initials(row), initials(row).contains("TT"));
    }

    @Test
    public void teamSettingsRenameInviteAndMembers() throws Exception {
        signIn(true);
        createTeam("Settings Crew");
        // The settings button sits inside the team row, so the row is found first and clicked
        // directly, and the app is then left to settle.
        row("teams_recycler_view", "Settings Crew").findViewById(R.id.iv_team_settings).performClick();
        app.settle();
        assertEquals(TeamSettingsActivity.class, app.top().getClass());
        assertEquals("3", app.text("tv_team_mem_count"));
        app.step("click:iv_edit_team_name");
        Dialog d = app.openDialog();
        // The rename dialog's field is found by searching its decor view rather than by id.
        EditText name = findEditText(d.getWindow().getDecorView());
        name.setText("Renamed Crew");
        app.step("button:positive");
        assertEquals("Team updated successfully", ShadowToast.getTextOfLatestToast());
        assertEquals("Renamed Crew", app.text("tv_team_name"));
        // The screen title must follow the new name, with Settings appended.
        assertEquals("Renamed Crew Settings", app.text("tv_screen_title"));

        app.step("click:tv_invite").step("type:et_invite_email_id=new.crew@example.com").step("click:cb_is_admin")
                .step("click:btn_add_member");
        assertEquals("Invitation successfully sent", ShadowToast.getTextOfLatestToast());
        // The regex matches only a log line whose teams map has exactly one entry, marked true.
        assertNotNull(AppDriver.serverLog("INVITE mailed to new.crew@example.com .*teams \\{(\\d+=true)\\}"));

        // Ticking again the member picked at creation removes that member, and the new one is
        // added as admin; the final initials therefore no longer show MM.
        tick("lv_shared_with_users", "Mia Member", false);
        tick("lv_shared_with_users", "Tom Twofactor", true);
        app.step("click:btn_add_member");
        assertEquals("Team settings updated", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeScreenActivity.class, app.top().getClass());
        View row = row("teams_recycler_view", "Renamed Crew");
        assertEquals("AA GG TT ", initials(row));
    }

    /**
     * Depth-first search that returns the first EditText met in child order, or null when the tree
     * holds none.
     */
    static EditText findEditText(View v) {
        if (v instanceof EditText) {
            return (EditText) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = findEditText(((ViewGroup) v).getChildAt(i));
                if (e != null) {
                    return e;
                }
            }
        }
        return null;
    }

    @Test
    public void teamRowsTakeBlankMemberNamesAndTeamsWithoutMembers() throws Exception {
        signIn(false);
        RecyclerView list = (RecyclerView) app.view("teams_recycler_view");
        // Edits the home screen's own team model in place through its organization field and then
        // rebinds the adapter, with no server round trip.
        Item team = ((HomeScreenActivity) app.top()).organization.getTeams().get(0);
        // members without a picture whose name is empty or begins with a space
        team.getMembers().get(0).setName("");
        team.getMembers().get(1).setName(" Adam Admin");
        list.getAdapter().notifyDataSetChanged();
        app.settle();
        // The empty name still shows its label with empty text, the name with a leading space
        // still gives AA, and the fourth label shows +1.
        assertEquals(" AA MM +1 ", initials(row("teams_recycler_view", team.getName())));
        // the row, bound again to the team without its members, keeps no avatars of before
        team.setMembers(null);
        list.getAdapter().notifyDataSetChanged();
        app.settle();
        // With no members, every label must be hidden.
        assertEquals("", initials(row("teams_recycler_view", team.getName())));
    }

    @Test
    public void teamWithoutAdminIsRefused() throws Exception {
        signIn(false);
        row("teams_recycler_view", "Sales").findViewById(R.id.iv_team_settings).performClick();
        app.settle();
        // Tapping the admin mark of the team's admin clears it; with no admin left, saving must be
        // refused and the settings screen must stay open.
        tick("lv_shared_with_users", "Adam Admin", true);
        app.step("click:btn_add_member");
        assertEquals("A team should have at-least one team admin", ShadowToast.getTextOfLatestToast());
        assertEquals(TeamSettingsActivity.class, app.top().getClass());
    }

    @Test
    public void inviteMemberOnPhone() throws Exception {
        signIn(false);
        app.step("click:iv_add_new").step("click:rl_add_new_member").step("type:et_invite_email_id=phone.invite@example.com");
        // One team is picked plainly and one through the admin mark; the logged map must show a
        // false and then a true entry.
        tick("lv_shared_with_teams", "Engineering", false);
        tick("lv_shared_with_teams", "Finance", true);
        app.step("click:btn_add_member");
        assertEquals("Invitation successfully sent", ShadowToast.getTextOfLatestToast());
        assertEquals("{1=false, 3=true}", AppDriver.serverLog("INVITE mailed to phone.invite@example.com .*teams (\\{.*\\})"));
    }

    @Test
    public void inviteMemberOnTablet() throws Exception {
        signIn(true);
        app.step("click:iv_add_new").step("click:rl_add_new_member");
        assertEquals(AddNewMemberActivity.class, app.top().getClass());
        // The address has a space on each side, and the log regex expects single spaces around it,
        // so the app must send it trimmed.
        app.step("type:et_invite_email_id= tablet.invite@example.com ");
        tick("lv_shared_with_teams", "Sales", true);
        app.step("click:btn_add_member");
        assertEquals("Invitation successfully sent", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeScreenActivity.class, app.top().getClass());
        assertEquals("{2=true}", AppDriver.serverLog("INVITE mailed to tablet.invite@example.com .*teams (\\{.*\\})"));
    }

    @Test
    public void inviteOfAMemberIsRefused() throws Exception {
        signIn(false);
        app.step("click:iv_add_new").step("click:rl_add_new_member").step("type:et_invite_email_id=mia.member@example.com");
        tick("lv_shared_with_teams", "Engineering", false);
        app.step("click:btn_add_member");
        assertEquals("This user is already a member of the organization", ShadowToast.getTextOfLatestToast());
        // The title shows that the invite screen is still open after the refusal.
        assertEquals("Invite New Member", app.text("tv_screen_title"));
    }
}
