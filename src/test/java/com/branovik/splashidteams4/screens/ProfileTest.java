/*
 * Drives the profile screen end to end through AppDriver: setUp starts a server and launches the
 * app, and each test then chains step commands such as type, click, answer, wait and fingerprint
 * on views named by their id. The tests check the top activity, view texts, toasts and the intents
 * the app hands to other apps. The helpers build on each other: signIn fills the login form,
 * openProfile adds the two clicks from home to the profile, and choosePhoto walks from home to the
 * photo chooser and taps a row by its text. Robolectric shadows supply the media store, package
 * manager, looper clock and toasts. Tests that change shared server state, such as a password,
 * restore it or only make loose checks.
 */
package com.branovik.splashidteams4.screens;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.branovik.splashidteams4.AppDriver;
import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.Document;
import com.branovik.splashidteams4.session.IdleLockTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10: the profile screen's jobs, from the launcher against the stand-in web service. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * The offline test replaces this driver to model a restart, and every helper reads this field,
     * so later steps go to the new driver.
     */
    AppDriver app;
    /**
     * The address from startServer, typed into et_server on every sign-in.
     */
    String server;

    @Before
    public void setUp() throws Exception {
        // The server starts before launch so its address is ready for the first sign-in.
        server = AppDriver.startServer();
        app = new AppDriver().launch();
    }

    /**
     * The driver comes back so callers can chain more steps. It asserts nothing itself, so a
     * failed sign-in only shows in the caller's later checks.
     */
    AppDriver signIn(String email, String password) {
        return app.step("type:et_server=" + server).step("type:et_email=" + email)
                .step("type:et_password=" + password).step("click:btn_sign_in");
    }

    AppDriver openProfile(String email, String password) {
        // On a phone-sized screen, iv_white and then iv_toggle_drawer lead from home to the
        // profile. The tablet test shows the toggle alone does it on a large screen.
        return signIn(email, password).step("click:iv_white").step("click:iv_toggle_drawer");
    }

    /** Taps the open dialog's row that shows the text (the photo chooser's rows have no ids). */
    void tapText(View v, String text) {
        // Every TextView whose whole text matches is clicked, not only the first. With one row per
        // option text, that is exactly one click.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            v.performClick();
        }
        // A depth-first walk: for a view that is no ViewGroup the loop condition fails at once, so
        // leaves end the recursion.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            tapText(((ViewGroup) v).getChildAt(i), text);
        }
    }

    void choosePhoto(String option) {
        // The path starts at the home screen, so callers must be there, either after sign-in or
        // after a save that returns home.
        app.step("click:iv_white").step("click:iv_toggle_drawer").step("click:btn_edit_profile").step("click:ll_camera");
        // openDialog must return the chooser that ll_camera opened; the decor view is searched
        // because its rows have no ids.
        tapText(app.openDialog().getWindow().getDecorView(), option);
        // Lets the work started by the tap run before the caller checks the result.
        app.settle();
    }

    /** Lets the app's background work (sync threads, delayed screens) go on until the condition holds. */
    void waitFor(BooleanSupplier done) {
        // Gives up after 100 wait steps without failing, so each caller asserts its condition
        // again afterwards.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            app.step("wait:100");
        }
    }

    /** The phone's clock moves on and the idle lock's timer looks at it. */
    void idle(long seconds) {
        // idleFor moves the main looper's clock and runs what falls due. checkTimeout is then
        // called directly, so the lock judges the moved clock without waiting on its own schedule.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        IdleLockTask.getInstance().checkTimeout();
        app.settle();
    }

    @Test
    public void profileFromDrawerShowsTheUser() {
        openProfile("mia.member@example.com", "Member-123");
        assertEquals(UserProfileScreenActivity.class, app.top().getClass());
        assertEquals("Mia Member", app.text("tv_username_1"));
        assertEquals("mia.member@example.com", app.text("tv_email_1"));
        assertEquals("Acme Field Services", app.text("tv_organization_1"));
        // other tests may add Mia to teams of their own
        assertTrue(app.text("tv_teams_1").matches("Has access to [1-9]\\d* teams"));
        // The initials come from the first letters of the two name words.
        assertEquals("MM", app.text("tv_rec_name"));
        assertTrue(app.text("tv_app_version").startsWith("App version "));
    }

    @Test
    @Config(qualifiers = "large")
    public void profileFromTeamsListOnTablet() {
        // Under the large qualifier, the drawer toggle on the teams list opens the profile
        // directly, with no iv_white click first.
        signIn("adam.admin@example.com", "Admin-123").step("click:iv_toggle_drawer");
        assertEquals(UserProfileScreenActivity.class, app.top().getClass());
        assertEquals("Adam Admin", app.text("tv_username_1"));
        app.step("click:tv_change_pwd");
        // Change password, started from this profile, must get the "org" extra.
        assertNotNull(app.top().getIntent().getSerializableExtra("org"));
    }

    @Test
    public void pictureFromGalleryAndCameraThenRemoved() throws Exception {
        // The read permission is granted up front, so the gallery path is not held up by a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // a photo in the phone's media store, which the gallery hands back by its content URI
        ContentResolver media = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "me.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // insert returns the content URI that the answer step later hands back as the gallery's
        // result.
        Uri uri = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = media.openOutputStream(uri)) {
            // A real 40 by 30 PNG is written so the app's decode yields a bitmap.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        signIn("adam.admin@example.com", "Admin-123");
        choosePhoto("Choose from gallery");
        // lastOutsideIntent is the intent the app sent to another app. Here it is the gallery
        // pick, which the next step answers with the URI.
        assertEquals(Intent.ACTION_PICK, app.lastOutsideIntent().getAction());
        app.step("answer:ok=" + uri).step("click:btn_edit_profile");
        assertEquals("User profile has been updated", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeScreenActivity.class, app.top().getClass());
        // The tag on the photo view holds the URL of the uploaded image, and the check looks for
        // the profile upload path.
        String galleryUrl = (String) app.view("iv_user_profile_pic").getTag();
        assertTrue(galleryUrl, galleryUrl.contains("/upload/images/profile/profile-2-"));

        // a camera app, which replies with a thumbnail in the "data" extra
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers an app for the capture intent so the package manager can resolve it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        choosePhoto("Use camera");
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, app.lastOutsideIntent().getAction());
        UserProfileScreenActivity profile = (UserProfileScreenActivity) app.top();
        // The result is delivered straight to the activity under its own request code, the way a
        // camera app replies, with a 20 by 20 thumbnail in "data".
        shadowOf(profile).callOnActivityResult(profile.requestCaptureImage, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        app.step("click:btn_edit_profile");
        String cameraUrl = (String) app.view("iv_user_profile_pic").getTag();
        // Both uploads land on the same path but with different URLs, which shows the camera
        // picture replaced the gallery one.
        assertTrue(cameraUrl, cameraUrl.contains("/upload/images/profile/profile-2-") && !cameraUrl.equals(galleryUrl));

        choosePhoto("Remove profile picture");
        // Once the picture is removed, the initials show on the edit screen before saving, and on
        // the home screen's abbreviation view after it.
        assertEquals("AA", app.text("tv_rec_name"));
        app.step("click:btn_edit_profile");
        assertEquals(View.VISIBLE, app.view("tv_user_name_abb").getVisibility());
        assertEquals("AA", app.text("tv_user_name_abb"));
    }

    /** The phone's own decoder, which gives no bitmap for data that is no picture. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void galleryPickThatIsNoPictureKeepsTheScreen() throws Exception {
        // No MIME type is given and the bytes are plain text. The NATIVE graphics mode makes the
        // real decoder run, and it returns no bitmap here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ContentResolver media = RuntimeEnvironment.getApplication().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "notes.png");
        Uri uri = media.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = media.openOutputStream(uri)) {
            out.write("no picture here".getBytes());
        }
        signIn("mia.member@example.com", "Member-123");
        choosePhoto("Choose from gallery");
        // No save follows the bad pick. The app must stay on the edit screen with its save button
        // showing.
        app.step("answer:ok=" + uri);
        assertEquals(UserProfileScreenActivity.class, app.top().getClass());
        assertEquals("Save Changes", app.text("btn_edit_profile"));
    }

    @Test
    public void profileOpenedWithoutAUserShowsTheScreen() {
        signIn("mia.member@example.com", "Member-123");
        // The intent carries no extras, so the screen is built without a user handed in and must
        // still set up and show the version.
        Intent open = new Intent(app.top(), UserProfileScreenActivity.class);
        UserProfileScreenActivity profile = Robolectric.buildActivity(UserProfileScreenActivity.class, open).setup().get();
        assertEquals(View.VISIBLE, profile.findViewById(com.branovik.teamsid.R.id.tv_app_version).getVisibility());
    }

    @Test
    public void pictureFromAGalleryThatGivesAFileUri() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // a file URI, which the media store knows no row for
        File picture = File.createTempFile("picture", ".png");
        try (OutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        signIn("adam.admin@example.com", "Admin-123");
        choosePhoto("Choose from gallery");
        app.step("answer:ok=" + Uri.fromFile(picture)).step("click:btn_edit_profile");
        assertEquals("User profile has been updated", ShadowToast.getTextOfLatestToast());
        // The removal is saved without a check of its own, so this part passes as long as no step
        // throws.
        choosePhoto("Remove profile picture");
        app.step("click:btn_edit_profile");
    }

    @Test
    public void changePasswordThenSignInWithTheNewOne() {
        openProfile("mia.member@example.com", "Member-123").step("click:tv_change_pwd");
        // The first attempt types a wrong current password along with the new one. It must be
        // refused with the app still on the change screen.
        app.step("type:et_current_password=wrong").step("type:et_new_password=Member-456").step("click:btn_change_password");
        assertEquals("Current password is incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals(ChangePasswordActivity.class, app.top().getClass());
        // Only the current password is typed again. The new-password field keeps "Member-456" from
        // the step before.
        app.step("type:et_current_password=Member-123").step("click:btn_change_password");
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        app.step("click:tv_logout").step("button:positive");
        assertEquals(LoginScreenActivity.class, app.top().getClass());
        // The old password is now refused, with a message about the recent change.
        signIn("mia.member@example.com", "Member-123");
        assertTrue(ShadowToast.getTextOfLatestToast().contains("password was recently changed"));
        signIn("mia.member@example.com", "Member-456");
        assertEquals(HomeScreenActivity.class, app.top().getClass());
        // the seed password again, for the other tests that share the stand-in
        app.step("click:iv_white").step("click:iv_toggle_drawer").step("click:tv_change_pwd")
                .step("type:et_current_password=Member-456").step("type:et_new_password=Member-123").step("click:btn_change_password");
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importFromOldVaultListsTheRecords() {
        signIn("gina.google@example.com", "Google-123");
        // The count label is read before the import, for example "Showing 12 records".
        String before = app.text("tv_rec_count");
        app.step("click:iv_white").step("click:iv_toggle_drawer").step("click:tv_import_splashid")
                .step("type:et_splash_username=mia@old-vault.example").step("type:et_splash_pwd=wrong").step("button:positive");
        assertEquals("The old vault email or password is incorrect", ShadowToast.getTextOfLatestToast());
        app.step("click:tv_import_splashid").step("type:et_splash_username=mia@old-vault.example")
                .step("type:et_splash_pwd=OldVault-2").step("button:positive");
        assertEquals("Records imported successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(HomeScreenActivity.class, app.top().getClass());
        // Non-digits are stripped, so "Showing 12 records" gives 12, and after one imported record
        // the label must read "Showing 13 records".
        int count = Integer.parseInt(before.replaceAll("\\D", ""));
        assertEquals("Showing " + (count + 1) + " records", app.text("tv_rec_count"));
        // allRecords maps a group key to its documents, and titles flattens it to search every
        // group.
        assertTrue(titles(((HomeScreenActivity) app.top()).allRecords).contains("Streaming"));
    }

    /**
     * Collects titles group by group in the TreeMap's key order, keeping duplicates.
     */
    static ArrayList<String> titles(TreeMap<String, ArrayList<Document>> records) {
        ArrayList<String> titles = new ArrayList<>();
        for (ArrayList<Document> group : records.values()) {
            for (Document d : group) {
                titles.add(d.getTitle());
            }
        }
        return titles;
    }

    @Test
    public void offlineAccessKeepsListsAndDetailsWithoutNetwork() {
        // A fingerprint is enrolled before sign-in, and the later relaunch unlocks with a
        // fingerprint step.
        app.fingerprint("enrol");
        // After this first click on cb_offline_access, the local database holds no records for
        // "org"; the second click fills it.
        openProfile("olivia.owner@example.com", "Owner-123").step("click:cb_offline_access");
        // The app's database is opened directly with the key from the stored credentials, to see
        // what offline access keeps.
        TeamsDatabase db = new TeamsDatabase(app.top());
        byte[] key = TeamsIDApplication.storedCredentials.getKey();
        assertTrue(db.loadRecordsGrouped("org", key).isEmpty());
        app.step("click:cb_offline_access");
        // The sync runs in the background, so the test waits until the record shows up in the
        // database.
        waitFor(() -> titles(db.loadRecordsGrouped("org", key)).contains("Build server"));
        assertTrue(titles(db.loadRecordsGrouped("org", key)).contains("Build server"));
        app.step("back");
        // The count shown while online, which the offline start must match.
        String online = app.text("tv_rec_count");
        // the app's process ends; the phone is offline when it starts again
        app = new AppDriver();
        app.network(false);
        app.launch().step("fingerprint:ok");
        assertEquals(HomeScreenActivity.class, app.top().getClass());
        assertEquals(online, app.text("tv_rec_count"));
        // Opens the list's second row, index 1, offline.
        app.step("item:lv_records=1");
        // The details may load after the tap, so the test waits until the record's host text
        // appears in the view dump.
        waitFor(() -> app.describe().contains("build.acme.example"));
        assertEquals("Build server", app.text("tv_record_title"));
        assertTrue(app.describe().contains("build.acme.example"));
    }

    /**
     * IdleLockTask is listed for Robolectric instrumentation, and the test calls its checkTimeout
     * through idle.
     */
    @Test
    @Config(instrumentedPackages = "com.branovik.splashidteams4.session.IdleLockTask")
    public void fingerprintSwitchAndTimeoutReachTheIdleLock() {
        app.fingerprint("enrol");
        // Item 1 of the timeout list is the one-minute choice.
        openProfile("adam.admin@example.com", "Admin-123").step("click:ll_timeout").step("item:android:select_dialog_listview=1");
        assertEquals("1 minute", app.text("tv_timeout_count"));
        // After 30 seconds the screen stays. Another 31 brings the total to 61, past the 60-second
        // limit, so the lock screen asks for a fingerprint.
        idle(30);
        assertEquals(UserProfileScreenActivity.class, app.top().getClass());
        idle(31);
        assertEquals(LoadingScreenActivity.class, app.top().getClass());
        assertEquals("Touch the sensor", app.text("fingerprint_status"));
        app.step("fingerprint:ok");
        assertEquals(UserProfileScreenActivity.class, app.top().getClass());
        // with the switch off the lock asks for the password
        app.step("click:sw_fingerprint");
        idle(61);
        assertEquals(LoadingScreenActivity.class, app.top().getClass());
        assertFalse(app.describe().contains("fingerprint_status"));
        app.step("type:user_pwd=Admin-123").step("click:ok_button");
        assertEquals(UserProfileScreenActivity.class, app.top().getClass());
    }

    @Test
    public void fingerprintSwitchOfGoogleUserTakesOfflineAccessAlong() {
        app.fingerprint("enrol");
        // Google sign-in takes the server, a fingerprint, the account email typed into the system
        // dialog and its confirm button.
        app.step("type:et_server=" + server).step("click:btn_google_sign_in").step("fingerprint:ok")
                .step("type:android:edit=gina.google@example.com").step("click:android:button1");
        // The Google login screen comes up after background work, so the test waits for it before
        // typing the password.
        waitFor(() -> app.top() instanceof GoogleLoginScreenActivity);
        app.step("type:et_password=Google-123").step("click:btn_signup");
        // Turning the fingerprint switch off for this Google user also clears offline access, and
        // turning it on again below sets it.
        app.step("click:iv_white").step("click:iv_toggle_drawer").step("click:sw_fingerprint").step("back");
        app.step("click:iv_white").step("click:iv_toggle_drawer");
        assertFalse(((CheckBox) app.view("cb_offline_access")).isChecked());
        app.step("click:sw_fingerprint").step("back").step("click:iv_white").step("click:iv_toggle_drawer");
        assertTrue(((CheckBox) app.view("cb_offline_access")).isChecked());
    }

    @Test
    public void guideAndFeedbackOpenTheirIntents() {
        openProfile("adam.admin@example.com", "Admin-123").step("click:tv_guide");
        assertEquals(Intent.ACTION_VIEW, app.lastOutsideIntent().getAction());
        // Only the scheme is checked, so any http or https guide address passes.
        assertTrue(app.lastOutsideIntent().getData().toString().startsWith("http"));
        app.step("click:tv_send_feedback");
        // Feedback goes out wrapped in a chooser, so the mail intent is read from its
        // EXTRA_INTENT.
        Intent mail = app.lastOutsideIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@product.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }
}
