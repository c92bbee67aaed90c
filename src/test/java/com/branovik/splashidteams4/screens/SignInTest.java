/*
 * Covers the plain sign-in path from the launcher: the screen shown with no stored user, a right
 * and a wrong password against the test server, and a server that cuts every connection. The last
 * test runs its own socket on a background thread and expects the sign-in screen to stay, showing
 * the app's secure-connection error.
 */
package com.branovik.splashidteams4.screens;

import com.branovik.splashidteams4.AppDriver;
import com.branovik.teamsid.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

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

    @Test
    public void serverThatDropsTheHandshakeShowsSecureConnectionError() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below; the socket binds to
        // loopback only, with a backlog of 50.
        ServerSocket dropping = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        new Thread(() -> {
            try {
                while (true) dropping.accept().close();
            } catch (IOException e) {
                // closed at the end of the test
            }
        }, "handshake-dropping server").start();
        app.step("type:et_server=https://127.0.0.1:" + dropping.getLocalPort() + "/")
                .step("type:et_email=mia.member@example.com").step("type:et_password=Member-123").step("click:btn_sign_in");
        // Closing the socket makes accept() throw, which ends the loop and the thread.
        dropping.close();
        assertEquals(LoginScreenActivity.class, app.top().getClass());
        // The expected text comes from the app's own ssl_error resource, so the test follows that
        // resource rather than a fixed string.
        assertEquals(app.top().getString(R.string.ssl_error), ShadowToast.getTextOfLatestToast());
    }
}
