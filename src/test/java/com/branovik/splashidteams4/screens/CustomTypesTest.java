/*
 * Signs in as a member against the local test server and drives custom record types end to end.
 * Types are created from the home screen's floating menu, offered in the record editor, and then
 * listed, edited and deleted from the types screen reached through the profile drawer. Helpers
 * reach into the add-type form's field rows by position and into the two pages of
 * CustomTypesActivity to read the listed type names.
 */
package com.branovik.splashidteams4.screens;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.branovik.splashidteams4.AppDriver;
import com.branovik.splashidteams4.model.Settings;
import com.branovik.teamsid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue 10: custom record types, added from the home screen and managed from the profile. */
@RunWith(RobolectricTestRunner.class)
public class CustomTypesTest {

    AppDriver app;

    @Before
    public void setUp() throws Exception {
        // The server starts first so its URL can be typed into the sign-in form's server field.
        String server = AppDriver.startServer();
        app = new AppDriver().launch();
        app.step("type:et_server=" + server).step("type:et_email=mia.member@example.com")
                .step("type:et_password=Member-123").step("click:btn_sign_in");
    }

    View row(int n) {
        // Rows are the children of ll_parent_layout in order, so n is the form's nth field.
        return ((LinearLayout) app.view("ll_parent_layout")).getChildAt(n);
    }

    /**
     * The label is set on the text view directly; a non-null mask opens that row's dropdown and
     * clicks the option view named by mask.
     */
    void field(int n, String label, String mask) {
        ((TextView) row(n).findViewById(R.id.et_val)).setText(label);
        if (mask != null) {
            row(n).findViewById(R.id.iv_dropdown).performClick();
            app.step("click:" + mask);
        }
    }

    int mask(int n) {
        // The mask icon's tag holds the chosen mask as an Integer, and unboxing fails if the tag
        // was never set.
        return (Integer) row(n).findViewById(R.id.iv_mask).getTag();
    }

    /** A page of the custom types screen: 0 my types, 1 shared with me. */
    CustomTypesFragment page(int type) {
        for (Fragment f : ((CustomTypesActivity) app.top()).getSupportFragmentManager().getFragments()) {
            // Every attached fragment is cast to CustomTypesFragment, so any other fragment here
            // would throw; no matching page gives null, and names() then throws.
            if (((CustomTypesFragment) f).type == type) {
                return (CustomTypesFragment) f;
            }
        }
        return null;
    }

    /** The type names the page lists. */
    List<String> names(int type) {
        List<String> names = new ArrayList<>();
        for (Settings s : page(type).types) {
            names.add(s.name);
        }
        return names;
    }

    void openTypes() {
        app.step("click:iv_white").step("click:iv_toggle_drawer").step("click:tv_manage_types");
    }

    @Test
    public void addEditAndDeleteAType() {
        app.step("click:fab_expand_menu_button").step("click:action_add_type");
        assertEquals(AddTypeScreenActivity.class, app.top().getClass());
        app.step("type:et_template_name=Bike Lock");
        field(0, "Serial", null);
        // The three rows get no mask, ll_secret and ll_eye_invisible, which read back below as 0,
        // 2 and 1.
        field(1, "Combination", "ll_secret");
        field(2, "Key", "ll_eye_invisible");
        app.step("click:cb_share_type").step("click:tv_create_option");
        assertEquals("Type created successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeScreenActivity.class, app.top().getClass());

        // the record editor offers it
        app.step("click:fab_expand_menu_button").step("click:action_add_record");
        Spinner types = (Spinner) app.view("sp_record_type");
        List<Object> offered = new ArrayList<>();
        // All spinner items are collected so a failed check prints the whole list.
        for (int i = 0; i < types.getCount(); i++) {
            offered.add(types.getItemAtPosition(i));
        }
        assertTrue(offered.toString(), offered.contains("Bike Lock"));
        app.step("back");

        openTypes();
        assertTrue(names(0).contains("Bike Lock"));
        // Page 1 holds types other users share, such as the server's "Server" type.
        assertTrue(names(1).contains("Server"));
        // The click position is the type's index in page 0's types list, with a null view.
        page(0).listView.performItemClick(null, names(0).indexOf("Bike Lock"), 0);
        app.settle();
        assertEquals("Bike Lock", app.text("et_template_name"));
        assertTrue(((CheckBox) app.view("cb_share_type")).isChecked());
        assertEquals(0, mask(0));
        assertEquals(2, mask(1));
        assertEquals(1, mask(2));
        app.step("type:et_template_name=Bike Locks").step("click:tv_edit_option");
        assertEquals("Type updated successfully", ShadowToast.getTextOfLatestToast());
        assertTrue(names(0).contains("Bike Locks"));

        page(0).listView.performItemClick(null, names(0).indexOf("Bike Locks"), 0);
        app.settle();
        // the screen's menu item "Delete" (id 2), then "Yes"
        org.robolectric.Shadows.shadowOf(app.top()).clickMenuItem(2);
        app.settle();
        // The positive button confirms the deletion prompt.
        app.step("button:positive");
        assertEquals("Type deleted successfully", ShadowToast.getTextOfLatestToast());
        assertFalse(names(0).contains("Bike Locks"));
    }

    @Test
    public void aTypeWithoutNameIsRefused() {
        app.step("click:fab_expand_menu_button").step("click:action_add_type");
        field(0, "Frame number", null);
        // A name of only spaces is refused like an empty one, and the form stays open.
        app.step("type:et_template_name=  ").step("click:tv_create_option");
        assertEquals("Please enter a type name", ShadowToast.getTextOfLatestToast());
        assertEquals(AddTypeScreenActivity.class, app.top().getClass());
    }
}
