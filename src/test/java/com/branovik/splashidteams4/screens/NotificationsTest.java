/*
 * Signs in against the local test server, opens the notifications list from the menu and taps rows
 * by their action text. A share notification opens the record with comments hidden, and a comment
 * notification opens the record with comments shown.
 */
package com.branovik.splashidteams4.screens;

import android.support.v4.app.Fragment;
import android.view.View;

import com.branovik.splashidteams4.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Issue 10: the notifications list and what a tap on a row opens. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    AppDriver app;
    String server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        app = new AppDriver().launch();
    }

    NotificationsFragment openNotifications(String email, String password) {
        app.step("type:et_server=" + server).step("type:et_email=" + email)
                .step("type:et_password=" + password).step("click:btn_sign_in").step("menu:action_notify");
        // The notifications fragment is found among the attached fragments; null means it never
        // opened.
        for (Fragment f : ((HomeScreenActivity) app.top()).getSupportFragmentManager().getFragments()) {
            if (f instanceof NotificationsFragment) {
                return (NotificationsFragment) f;
            }
        }
        return null;
    }

    /** Taps the row whose message reads so, then lets the record load until the screen shows the text. */
    void tap(NotificationsFragment list, String message, String shown) {
        for (int i = 0; i < list.notifications.size(); i++) {
            // The action is matched exactly, so callers pass the text without the actor's name.
            if (list.notifications.get(i).getAction().equals(message)) {
                list.listView.performItemClick(null, i, 0);
                // Up to 100 waits of 100 ms each, 10 seconds in all, until the screen shows the
                // text; a timeout is left to the caller's assertions.
                for (int n = 0; n < 100 && !app.describe().contains(shown); n++) {
                    app.step("wait:100");
                }
                return;
            }
        }
        // A message with no matching row fails the test.
        throw new AssertionError(message + " not listed");
    }

    @Test
    public void recordNotificationOpensTheRecord() {
        NotificationsFragment list = openNotifications("mia.member@example.com", "Member-123");
        assertEquals("Adam Admin shared Office Wi-Fi with you", app.text("tv_notification_user"));
        // Only the year of the notification time is checked.
        assertTrue(app.text("tv_notification_time").contains("2024"));
        tap(list, "shared Office Wi-Fi with you", "ACME-STAFF");
        assertEquals("Office Wi-Fi", app.text("tv_record_title"));
        assertTrue(app.describe().contains("ACME-STAFF"));
        assertEquals(View.GONE, app.view("rl_record_comments").getVisibility());
    }

    @Test
    public void commentNotificationOpensTheComments() {
        NotificationsFragment list = openNotifications("olivia.owner@example.com", "Owner-123");
        tap(list, "commented on GitHub", "Rotated the password last week.");
        assertEquals("GitHub", app.text("tv_record_title"));
        assertEquals(View.VISIBLE, app.view("rl_record_comments").getVisibility());
        assertTrue(app.text("tv_comments_count").startsWith("COMMENTS ("));
        assertTrue(app.describe().contains("Rotated the password last week."));
    }
}
