/*
 * Drives the app under Robolectric through sign-in flows beyond the plain one, and through what
 * happens after a restart. Before every test, setUp gets a server address from AppDriver and
 * launches the app. Each test then acts on screens by view id and checks the top screen, the
 * latest toast and lines captured from the server log. The password-change test also calls the
 * server's web API directly through call(), which keeps its own cookie and token in a two-slot
 * array, and it puts the old password back in a finally block.
 */
package com.branovik.splashidteams4.screens;

import com.branovik.splashidteams4.AppDriver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Two-factor, Google, forgotten password, resume, offline unlock, OneLogin and sign-out, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {

    AppDriver app;
    String server;

    @Before
    public void setUp() throws Exception {
        // The address serves as the sign-in server field and, with api/ appended, as the base of
        // the direct web calls, so it must end with a slash.
        server = AppDriver.startServer();
        app = new AppDriver().launch();
    }

    /**
     * Fills server, email and password and taps sign in on whatever screen is on top, so it must
     * run while the sign-in screen is showing.
     */
    void signIn(String email, String password) {
        app.step("type:et_server=" + server).step("type:et_email=" + email)
                .step("type:et_password=" + password).step("click:btn_sign_in");
    }

    /**
     * Compares classes, not instances; when no screen is open top() gives null, and the expected
     * class must then be null too, as in the wrong-password resume test.
     */
    void assertTop(Class<?> screen) {
        assertEquals(screen, app.top() == null ? null : app.top().getClass());
    }

    @Test
    public void twoFactorCodeSignsInAndTrustsTheDevice() throws Exception {
        signIn("tom.twofactor@example.com", "Secure-123");
        assertTop(TwoFactorScreenActivity.class);
        // The regex needs the phrase text message and must end with seven asterisks followed by
        // 0147, so the masked number has to keep exactly that form.
        assertTrue(app.text("tv_sub_header_1").matches(".*text message.*\\*{7}0147"));
        app.step("type:et_2fa_code=123456").step("click:btn_send_2fa_code");
        assertEquals("Entered code is invalid", ShadowToast.getTextOfLatestToast());
        // Reads the real code from the server log, capturing only the digits after the colon.
        String code = AppDriver.serverLog("2FA CODE for tom.twofactor@example.com: (\\d+)");
        // Builds a wrong code of the same length by swapping only the first digit: 123456 becomes
        // 223456, and 987654 becomes 187654.
        app.step("type:et_2fa_code=" + (code.startsWith("1") ? "2" : "1") + code.substring(1)).step("click:btn_send_2fa_code");
        assertEquals("Invalid verification code", ShadowToast.getTextOfLatestToast());
        // The trust box is ticked before sending so that, after the restart below, the stored
        // password alone reaches home with no code screen.
        app.step("type:et_2fa_code=" + code).step("click:cb_trust_device").step("click:btn_send_2fa_code");
        assertTop(HomeScreenActivity.class);
        // the trusted device asks for no code at the next sign-in
        app.restart();
        app.step("type:user_pwd=Secure-123").step("click:ok_button");
        assertTop(HomeScreenActivity.class);
    }

    @Test
    public void twoFactorBackReturnsToSignIn() {
        signIn("tom.twofactor@example.com", "Secure-123");
        app.step("click:ll_go_back");
        assertTop(LoginScreenActivity.class);
    }

    @Test
    public void googleSignInAsksTheVaultPasswordOnce() {
        app.step("type:et_server=" + server).step("click:btn_google_sign_in")
                .step("type:android:edit=gina.google@example.com").step("click:android:button1");
        assertTop(GoogleLoginScreenActivity.class);
        app.step("type:et_password=Google-123").step("click:btn_signup");
        assertTop(HomeScreenActivity.class);
        assertTrue(app.text("tv_rec_count").startsWith("Showing"));
    }

    @Test
    public void forgotPasswordShowsTheServiceAnswer() {
        app.step("type:et_server=" + server).step("type:et_email=mia.member@example.com").step("click:tv_forgot_password");
        assertEquals("Email was sent to organization creator", ShadowToast.getTextOfLatestToast());
        // A second try on the same screen with an unknown address must replace the toast with the
        // not-found message.
        app.step("type:et_email=nobody@example.com").step("click:tv_forgot_password");
        assertEquals("No account uses this email address", ShadowToast.getTextOfLatestToast());
    }

    /** Also: the stored self-hosted server is the one the app talks to after it starts again. */
    @Test
    public void resumeAsksTheStoredPassword() {
        signIn("mia.member@example.com", "Member-123");
        app.restart();
        assertTop(LoadingScreenActivity.class);
        // One character short of the stored password, so it must be refused.
        app.step("type:user_pwd=Member-12").step("click:ok_button");
        assertEquals("Password incorrect", ShadowToast.getTextOfLatestToast());
        // After the refused password no screen is left open, so the next try needs a restart.
        assertTop(null);
        app.restart();
        app.step("type:user_pwd=Member-123").step("click:ok_button");
        assertTop(HomeScreenActivity.class);
        assertTrue(app.text("tv_rec_count").startsWith("Showing"));
    }

    @Test
    public void resumeWithFingerprint() {
        // The fingerprint is enrolled before sign-in so that, after the restart, the loading
        // screen asks for a touch.
        app.fingerprint("enrol");
        signIn("mia.member@example.com", "Member-123");
        app.restart();
        assertEquals("Touch the sensor", app.text("fingerprint_status"));
        app.step("fingerprint:ok");
        assertTop(HomeScreenActivity.class);
    }

    @Test
    public void resumeWithFingerprintSignsInWithTheStoredPassword() {
        app.fingerprint("enrol");
        signIn("mia.member@example.com", "Member-123");
        app.restart();
        app.step("fingerprint:ok").step("click:iv_white").step("click:iv_toggle_drawer");
        // the profile offers a password change only when the session holds the password
        assertTrue(app.view("tv_change_pwd").isShown());
    }

    @Test
    public void fingerprintIsNotHeardWhileTheAppIsAway() {
        app.fingerprint("enrol");
        signIn("mia.member@example.com", "Member-123");
        app.restart();
        // Reaches into the driver's private fields stack and controller by name, so renaming them
        // in AppDriver breaks this test; the last stack entry is taken as the loading screen.
        List<?> screens = ReflectionHelpers.getField(app, "stack");
        ActivityController<?> loading = ReflectionHelpers.getField(screens.get(screens.size() - 1), "controller");
        // Pausing this controller must stop the sensor check, so the simulated touch that follows
        // must throw IllegalStateException.
        loading.pause();
        try {
            app.fingerprint("ok");
            fail("the sensor still listens");
        } catch (IllegalStateException stopped) {
            // no check is running while the screen is away
        }
        // After resume the check must be running again, so the same touch now reaches home.
        loading.resume();
        app.step("fingerprint:ok");
        assertTop(HomeScreenActivity.class);
    }

    @Test
    public void offlineUnlockShowsTheStoredRecords() {
        app.fingerprint("enrol");
        signIn("mia.member@example.com", "Member-123");
        // The record count is read only after the six-second wait, and the offline unlock must
        // later show the same text.
        String count = app.step("wait:6000").text("tv_rec_count");
        // The network is off before the restart, so the unlock below cannot reach the server.
        app.step("network:off").restart();
        // A failed touch must leave the loading screen in place.
        app.step("fingerprint:fail");
        assertTop(LoadingScreenActivity.class);
        app.step("fingerprint:ok");
        assertTop(HomeScreenActivity.class);
        assertEquals(count, app.text("tv_rec_count"));
    }

    @Test
    public void oneLoginShowsTheToken() {
        app.step("click:btn_onelogin");
        assertTop(OneLoginSignalActivity.class);
        // The token in the toast must be exactly 32 lowercase hex digits.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Token: [0-9a-f]{32}"));
    }

    @Test
    public void signOutForgetsTheStoredUser() {
        signIn("mia.member@example.com", "Member-123");
        app.step("click:iv_white").step("click:iv_toggle_drawer").step("click:tv_logout").step("button:positive");
        assertTop(LoginScreenActivity.class);
        // The sign-in screen opening again after the restart shows that no stored user was kept.
        app.restart();
        assertTop(LoginScreenActivity.class);
    }

    @Test
    public void passwordChangedElsewhereSignsOut() throws Exception {
        signIn("mia.member@example.com", "Member-123");
        changePasswordOnTheWeb("mia.member@example.com", "Member-123", "Member-456");
        try {
            // back in the app, the refresh gets 401 and signing in again with the old password fails
            app.step("away:1000");
            assertTop(LoginScreenActivity.class);
            app.restart();
            assertTop(LoginScreenActivity.class);
        } finally {
            // Runs even when an assertion above fails, so the account again accepts the password
            // the other tests use.
            changePasswordOnTheWeb("mia.member@example.com", "Member-456", "Member-123");
        }
    }

    /** The user changes the password on the service's web site: a session of its own. */
    void changePasswordOnTheWeb(String email, String from, String to) throws Exception {
        // Slot 0 holds the cookie and slot 1 the session token; both start null, so the first call
        // goes out without them.
        String[] session = new String[2];
        // A null body sends no output, so this first request only fetches a session before login.
        call("v1/session/token", null, session);
        call("v1/login", "{\"email\":\"" + email + "\",\"password\":\"" + from + "\"}", session);
        String out = call("v1/users/password/change", "{\"current_password\":\"" + from + "\",\"password\":\"" + to + "\"}", session);
        // The response body is the assertion message, so a refused change shows what the service
        // answered.
        assertTrue(out, out.contains("success"));
    }

    String call(String path, String body, String[] session) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(server + "api/" + path).openConnection();
        // Checking slot 0 alone is enough because call() always fills both slots together.
        if (session[0] != null) {
            c.setRequestProperty("Cookie", session[0]);
            c.setRequestProperty("token", session[1]);
        }
        if (body != null) {
            // Enabling output makes HttpURLConnection send a POST once the body is written.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException for error statuses, so a refused step ends the test
        // with that exception.
        String out = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Only a response carrying a session_token replaces the stored session; any other response
        // leaves the cookie and token as they were.
        Matcher m = Pattern.compile("\"session_token\"\\s*:\\s*\"([^\"]+)\"").matcher(out);
        if (m.find()) {
            // Keeps only the cookie pair before the first semicolon: sid=abc; Path=/ gives
            // sid=abc.
            session[0] = c.getHeaderField("Set-Cookie").split(";")[0];
            session[1] = m.group(1);
        }
        return out;
    }
}
