/*
 * Signs in, sets the idle timeout to one minute from the drawer's settings, and then uses the
 * driver's away steps to spend time outside the app. Thirty seconds away keeps the home screen,
 * and a further 31 seconds (61 in all) brings the password prompt. The right password returns to
 * the home screen; after another 61 seconds, a wrong one ends on the login screen.
 */
package com.branovik.splashidteams4.screens;

import com.branovik.splashidteams4.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

/**
 * The idle lock. IdleLockTask reads the wall clock (System.currentTimeMillis); instrumenting it
 * lets Robolectric's clock stand for the phone's, so time away from the app passes without waiting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.branovik.splashidteams4.session.IdleLockTask")
public class IdleLockTest {

    @Test
    public void lockAsksThePasswordAfterTheTimeout() throws Exception {
        AppDriver app = new AppDriver().launch();
        app.step("type:et_server=" + AppDriver.startServer()).step("type:et_email=mia.member@example.com")
                .step("type:et_password=Member-123").step("click:btn_sign_in");
        app.step("click:iv_white").step("click:iv_toggle_drawer").step("click:ll_timeout")
                .step("item:android:select_dialog_listview=1");
        assertEquals("1 minute", app.text("tv_timeout_count"));
        app.step("back").step("away:30000");
        assertEquals(HomeScreenActivity.class, app.top().getClass());
        // 30000 plus 31000 ms passes the 60000 ms timeout.
        app.step("away:31000");
        assertEquals(LoadingScreenActivity.class, app.top().getClass());
        app.step("type:user_pwd=Member-123").step("click:ok_button");
        assertEquals(HomeScreenActivity.class, app.top().getClass());
        // a wrong password ends the session
        app.step("away:61000").step("type:user_pwd=Member-12").step("click:ok_button");
        assertEquals("Password incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginScreenActivity.class, app.top().getClass());
    }
}
