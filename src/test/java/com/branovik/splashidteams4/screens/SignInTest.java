package com.branovik.splashidteams4.screens;

import com.branovik.splashidteams4.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    AppDriver app;
    String server;

    @Before
    public void setUp() throws Exception {
        server = AppDriver.startServer();
        app = new AppDriver().launch();
    }

    @Test
    public void launchWithoutStoredUserOpensSignIn() {
        assertEquals(LoginScreenActivity.class, app.top().getClass());
    }

    @Test
    public void signInReachesHomeScreen() {
        app.step("type:et_server=" + server).step("type:et_email=mia.member@example.com")
                .step("type:et_password=Member-123").step("click:btn_sign_in");
        assertEquals(HomeScreenActivity.class, app.top().getClass());
        assertTrue(app.text("tv_rec_count").startsWith("Showing"));
    }

    @Test
    public void wrongPasswordShowsServiceMessage() {
        app.step("type:et_server=" + server).step("type:et_email=mia.member@example.com")
                .step("type:et_password=wrong").step("click:btn_sign_in");
        assertEquals(LoginScreenActivity.class, app.top().getClass());
        assertEquals("Invalid email or password", ShadowToast.getTextOfLatestToast());
    }
}
