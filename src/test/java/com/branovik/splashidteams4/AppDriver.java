/*
 * Drives the app inside Robolectric as a user and phone would: launch() starts the launcher
 * activity, step() parses one "verb:key=value" command and acts on views found under the open
 * dialog, popup and top activity, and settle() then runs the main looper until the app goes quiet.
 * The stack of Entry records mirrors the activity back stack; handleStarts pushes what the top
 * activity started and handleFinishes pops finished activities, handing results to their
 * requesters. Intents no app activity resolves go to outside, where answer() replies to the
 * newest. Both a new driver and restart() wipe static process state through clearProcess.
 */
package com.branovik.splashidteams4;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.fingerprint.FingerprintManager;
import android.app.KeyguardManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.branovik.splashidteams4.database.DatabaseHelper;
import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.SortOrderSettings;
import com.branovik.splashidteams4.screens.TeamsIDApplication;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.splashidteams4.session.IdleLockTask;
import com.branovik.splashidteams4.session.InstallationId;
import com.standin.keystore.AndroidKeyStoreProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the phone's part for the start runner and the job tests: launches the manifest's launcher
 * activity, keeps an activity stack (starts what an activity starts, hands results back when an
 * activity finishes) and runs steps such as "type:et_email=ann@example.com" or "click:btn_sign_in".
 * It also starts the stand-in web service once per JVM and points the app at it.
 */
public class AppDriver {

    /**
     * The application id, used to resolve view ids by name and to tell the app's activities from
     * other apps'; it differs from the Java package of the classes.
     */
    static final String PACKAGE = "com.branovik.teamsid";

    /** One started activity and who asked for it. */
    static class Entry {
        /**
         * requester is null for the launcher, and requestCode is -1 when no result is wanted;
         * handleFinishes only hands a result back when the code is 0 or more.
         */
        ActivityController<? extends Activity> controller;
        Activity requester;
        int requestCode;
        Entry(ActivityController<? extends Activity> controller, Activity requester, int requestCode) {
            this.controller = controller;
            this.requester = requester;
            this.requestCode = requestCode;
        }
        Activity activity() {
            return controller.get();
        }
    }

    /**
     * Bottom to top; the last entry is the activity that top() returns.
     */
    final List<Entry> stack = new ArrayList<>();
    /** Intents that no app activity takes (gallery, camera, viewer, browser, mail), with their requester. */
    final List<Object[]> outside = new ArrayList<>();
    /**
     * Each entry of outside is {intent, requester, requestCode}.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /** The latest intent that left the app, kept after another app answered it. */
    Intent lastOut;
    /** Whether a WebView's pages load (the start runner's phone); the job tests play the page's part themselves. */
    boolean loadsPages;
    /** The URL each WebView has loaded as a page so far. */
    final Map<WebView, String> pages = new WeakHashMap<>();

    // ---------------------------------------------------------------- stand-in web service

    static String serverUrl;

    /** Starts the stand-in web service once per JVM and returns its root, e.g. https://127.0.0.1:40123/ . */
    public static synchronized String startServer() throws Exception {
        // The root is kept in a system property, so later calls in the same JVM return it without
        // starting a second process; a value set before the run is used as is.
        if (System.getProperty("stub.server.url") != null) {
            return System.getProperty("stub.server.url");
        }
        File dir = new File(System.getProperty("stub.server.dir", "target/stub-server"));
        // The server runs as a child JVM from the compiled classes under dir; the shutdown hook
        // ends it when the test JVM exits.
        ProcessBuilder pb = new ProcessBuilder("java", "-cp", new File(dir, "classes").getPath(),
                "stubserver.StubServer", "0", dir.getPath());
        // Merging stderr into stdout means one reader sees all output, so neither pipe fills
        // unread.
        pb.redirectErrorStream(true);
        Process process = pb.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        File log = new File(dir, "server.log");
        PrintWriter logWriter = new PrintWriter(new FileOutputStream(log), true);
        String line;
        String url = null;
        // Lines are copied into server.log until the ready line appears; the first run of
        // non-space characters after "STUB SERVER READY " is taken as the root.
        while ((line = out.readLine()) != null) {
            logWriter.println(line);
            Matcher m = Pattern.compile("STUB SERVER READY (\\S+)").matcher(line);
            if (m.find()) {
                url = m.group(1);
                break;
            }
        }
        // The output ended without a ready line, which means the child exited.
        if (url == null) {
            throw new IllegalStateException("stand-in web service did not start, see " + log);
        }
        // The pump keeps draining output into the log, so the child never blocks on a full pipe
        // and serverLog sees later lines; as a daemon it does not keep the JVM alive.
        Thread pump = new Thread(() -> {
            try {
                String l;
                while ((l = out.readLine()) != null) {
                    logWriter.println(l);
                }
            } catch (Exception ignored) {
            }
        });
        pump.setName("stub-server-log");
        pump.setDaemon(true);
        pump.start();
        System.setProperty("stub.server.url", url);
        return url;
    }

    /** The latest line of the stand-in's log that matches the pattern's first group, e.g. a two-factor code. */
    public static String serverLog(String regex) throws Exception {
        // The whole log is read on every call and the last matching line wins; for example the
        // pattern "code (\d+)" over lines "code 111" then "code 222" gives "222", and no match
        // gives null. The pattern needs a first group.
        File log = new File(System.getProperty("stub.server.dir", "target/stub-server"), "server.log");
        String found = null;
        for (String line : java.nio.file.Files.readAllLines(log.toPath())) {
            Matcher m = Pattern.compile(regex).matcher(line);
            if (m.find()) {
                found = m.group(1);
            }
        }
        return found;
    }

    // ---------------------------------------------------------------- launching

    public AppDriver() {
        // An app thread an earlier test left running would reach this test's fresh state (the
        // database helper) with that test's context: let it end first.
        long end = System.currentTimeMillis() + 20000;
        // Polls every 50 ms for up to 20 s while any thread with a default name of the form
        // Thread-N is alive, then goes on regardless.
        while (System.currentTimeMillis() < end && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.isAlive() && t.getName().matches("Thread-\\d+"))) {
            sleep(50);
        }
        AndroidKeyStoreProvider.install();
        // the phone's external storage is mounted and it has a camera app
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With this entry, image capture resolves to a package that is not the app's, so start()
        // sends it to outside, where answer() can reply with a picture.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Each test is a fresh phone: the app's process-wide state from an earlier test goes.
        clearProcess();
    }

    /** Drops what the app's process holds in memory (its stored data stays). */
    static void clearProcess() {
        // The reset runs first, while the instance is still reachable through getInstance, because
        // the loop below sets the static fields to their defaults.
        IdleLockTask.getInstance().reset();
        for (Class<?> c : new Class<?>[]{TeamsIDApplication.class, TeamsDatabase.class, DatabaseHelper.class, IdleLockTask.class, SortOrderSettings.class, InstallationId.class}) {
            for (Field f : c.getDeclaredFields()) {
                // Only static fields that are neither final nor enums are reset: booleans to
                // false, ints to 0, everything else to null. A static of another primitive type
                // such as long rejects null, so its set throws, the error is ignored and the value
                // stays.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getType().isEnum()) {
                    f.setAccessible(true);
                    try {
                        f.set(null, f.getType() == boolean.class ? (Object) false : f.getType() == int.class ? (Object) 0 : null);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // The API server setting is cleared along with the rest of the static state.
        ApiConfig.setServer(null);
    }

    public AppDriver launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        // The launcher has no requester and no request code.
        start(intent, null, -1);
        settle();
        // the splash screen moves on after a timer of its own
        Activity splash = top();
        // Polls every 100 ms for up to 5 s until another activity is on top; if the splash stays,
        // launch returns with it still on top.
        long end = System.currentTimeMillis() + 5000;
        while (top() == splash && System.currentTimeMillis() < end) {
            sleep(100);
            settle();
        }
        return this;
    }

    void start(Intent intent, Activity requester, int requestCode) {
        // A permission request starts no activity; the driver's permission method later delivers
        // the reply.
        if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
            return; // the phone's permission dialog, answered by permission(grant)
        }
        Class<? extends Activity> cls = appActivity(intent);
        // An intent the app can't handle is queued for answer() and remembered as the latest
        // outgoing one.
        if (cls == null) {
            outside.add(new Object[]{intent, requester, requestCode});
            lastOut = intent;
            return;
        }
        if (!stack.isEmpty()) {
            Entry top = stack.get(stack.size() - 1);
            // A finishing top is left alone here; handleFinishes pauses, stops and destroys it.
            if (!top.activity().isFinishing()) {
                top.controller.pause();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        // The entry is pushed before setup, so top() already names the new activity while its
        // create, start and resume run.
        stack.add(new Entry(controller, requester, requestCode));
        controller.setup();
    }

    @SuppressWarnings("unchecked")
    Class<? extends Activity> appActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        // An explicit component is used directly; an implicit intent is resolved, and only a match
        // inside the app's package counts.
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null || !info.activityInfo.packageName.equals(PACKAGE)) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            // A component whose class can't be loaded is treated like another app's activity, so
            // the intent goes to outside.
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).activity();
    }

    /** Runs the looper and the app's background threads until nothing more happens. */
    public void settle() {
        // Runs for up to 20 s and stops after three quiet rounds in a row; every round advances
        // the main looper's clock by 10 ms first.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (System.currentTimeMillis() < end && quiet < 3) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // The single | makes all three handlers run every round; with || a round that handled
            // a start would skip finished activities and page loads.
            boolean changed = handleStarts() | handleFinishes() | (loadsPages && loadPages());
            if (changed || appThreadsBusy()) {
                quiet = 0;
                sleep(30);
            } else {
                // an app thread may wait a moment (a lock, preferences loading) between busy spells
                quiet++;
                sleep(20);
            }
        }
        // Drawing at the end lets pending layout and animation frames run before the next step
        // looks at the screen.
        drawFrames();
    }

    static boolean appThreadsBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            // Only threads with the default names Thread-N or AsyncTask #N count as app threads.
            if (!t.isAlive() || !t.getName().matches("Thread-\\d+|AsyncTask #\\d+")) {
                continue;
            }
            // A running or blocked thread is busy; a waiting one is busy unless its stack shows a
            // sleep or an idle pool thread.
            if (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED) {
                return true;
            }
            // a wait on a lock or the database's connection pool ends soon; a sleep or an idle pool thread does not count
            String stack = Arrays.toString(e.getValue());
            if (!stack.contains("java.lang.Thread.sleep") && !stack.contains("ThreadPoolExecutor.getTask")) {
                return true;
            }
        }
        return false;
    }

    boolean handleStarts() {
        boolean changed = false;
        ShadowActivity.IntentForResult next;
        ShadowApplication shadowApp = shadowOf(app);
        // Each start for a result is also recorded on the application, so it is taken off there as
        // well; otherwise the second loop would start it again. top() is read again each time, so
        // an activity started here that starts another one is handled in the same pass.
        while (top() != null && (next = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            shadowApp.getNextStartedActivity();
            start(next.intent, top(), next.requestCode);
            changed = true;
        }
        Intent plain;
        // The remaining plain starts take the current top as requester and need no result.
        while ((plain = shadowApp.getNextStartedActivity()) != null) {
            start(plain, top(), -1);
            changed = true;
        }
        return changed;
    }

    boolean handleFinishes() {
        boolean changed = false;
        // Walking from the top down means removing an entry never shifts the ones still to visit.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            if (!e.activity().isFinishing()) {
                continue;
            }
            stack.remove(i);
            // After the removal, i equals the size exactly when the removed entry was the last
            // one, that is, the top.
            boolean wasTop = i == stack.size();
            ShadowActivity shadow = shadowOf(e.activity());
            e.controller.pause().stop().destroy();
            // A result is handed back only when one was requested and its requester is still
            // alive.
            if (e.requester != null && e.requestCode >= 0 && !e.requester.isFinishing()) {
                shadowOf(e.requester).callOnActivityResult(e.requestCode, shadow.getResultCode(), shadow.getResultIntent());
            }
            // The activity below is resumed only when the finished one was on top and it is not
            // finishing itself.
            if (wasTop && !stack.isEmpty() && !top().isFinishing()) {
                stack.get(stack.size() - 1).controller.resume();
            }
            changed = true;
        }
        return changed;
    }

    /** A URL the app loaded in a WebView of the top activity loads as a page: its client hears it start and finish. */
    boolean loadPages() {
        boolean loaded = false;
        // With no top activity the list of views is empty.
        for (View v : all(top() == null ? null : top().getWindow().getDecorView(), View.NO_ID, new ArrayList<>())) {
            if (!(v instanceof WebView)) {
                continue;
            }
            WebView web = (WebView) v;
            String url = shadowOf(web).getLastLoadedUrl();
            // a "javascript:" URL runs in the page that is there and loads none
            if (url == null || url.startsWith("javascript:") || url.equals(pages.get(web)) || shadowOf(web).getWebViewClient() == null) {
                continue;
            }
            // The URL is recorded before the callbacks, so it loads only once; a new URL that a
            // callback loads is taken up on settle's next round, since this returns true.
            pages.put(web, url);
            shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
            loaded = true;
        }
        return loaded;
    }

    void drawFrames() {
        // Without a window, or before layout has given the decor a size, there is nothing to draw.
        if (top() == null || top().getWindow() == null) {
            return;
        }
        View decor = top().getWindow().getDecorView();
        if (decor.getWidth() <= 0 || decor.getHeight() <= 0) {
            return;
        }
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // Twenty frames, each after 16 ms on the looper's clock, advance it 320 ms in all, so
        // short animations and posted draw callbacks finish.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
        }
    }

    // ---------------------------------------------------------------- finding views

    int id(String name) {
        // The prefix "android:" is 8 characters; for example "android:list" looks up "list" among
        // the framework's ids, and a missing framework id returns 0 without an error.
        if (name.startsWith("android:")) {
            return app.getResources().getIdentifier(name.substring(8), "id", "android");
        }
        int id = app.getResources().getIdentifier(name, "id", PACKAGE);
        // An app id that does not exist fails the step at once with its name.
        if (id == 0) {
            throw new IllegalArgumentException("no view id " + name);
        }
        return id;
    }

    /** The roots to look in: the open dialog and popup first, then the top activity. */
    List<View> roots() {
        // The order matters: view() and viewWithText() take the first match, so a dialog hides
        // matches in the activity beneath it.
        List<View> roots = new ArrayList<>();
        Dialog dialog = openDialog();
        if (dialog != null && dialog.getWindow() != null) {
            roots.add(dialog.getWindow().getDecorView());
        }
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing() && popup.getContentView() != null) {
            roots.add(popup.getContentView().getRootView());
        }
        if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    public Dialog openDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The newest dialog that is still showing; dismissed ones stay in the shown list.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    public View view(String name) {
        if (name.contains("#")) {
            // the Nth visible view with that id in screen order, N from 1
            int id = id(name.substring(0, name.indexOf('#')));
            // For example "tv_name#2" is the second visible tv_name, counting matches by screen
            // position, top to bottom then left to right, across the roots in their order, so a
            // dialog's matches come first.
            int n = Integer.parseInt(name.substring(name.indexOf('#') + 1));
            List<View> found = new ArrayList<>();
            for (View root : roots()) {
                List<View> inRoot = all(root, id, new ArrayList<>());
                inRoot.sort(Comparator.comparingInt((View v) -> onScreen(v)[1]).thenComparingInt(v -> onScreen(v)[0]));
                found.addAll(inRoot);
            }
            // N outside 1 to the number of matches fails with the count found.
            if (n < 1 || n > found.size()) {
                throw new IllegalArgumentException("view " + name + ": " + found.size() + " on the screen of " + top());
            }
            return found.get(n - 1);
        }
        int id = id(name);
        // The first visible match wins; findVisible checks children from last to first.
        for (View root : roots()) {
            View v = findVisible(root, id);
            if (v != null) {
                return v;
            }
        }
        // If nothing visible matches, a hidden view with that id is returned instead.
        for (View root : roots()) {
            View v = root.findViewById(id);
            if (v != null) {
                return v;
            }
        }
        throw new IllegalArgumentException("view " + name + " is not on the screen of " + top());
    }

    /** The visible views under v with the id (every one for NO_ID), in the order of the view tree. */
    static List<View> all(View v, int id, List<View> out) {
        // A view that is not shown hides its whole subtree.
        if (v == null || !v.isShown()) {
            return out;
        }
        if (id == View.NO_ID || v.getId() == id) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                all(g.getChildAt(i), id, out);
            }
        }
        return out;
    }

    static int[] onScreen(View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        return location;
    }

    /** The visible view showing exactly that text, the open dialog and popup first. */
    public View viewWithText(String text) {
        for (View root : roots()) {
            for (View v : all(root, View.NO_ID, new ArrayList<>())) {
                if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) {
                    return v;
                }
            }
        }
        throw new IllegalArgumentException("no view shows \"" + text + "\" on the screen of " + top());
    }

    /** A finger on the view: the row of a list it is in, or the nearest view that listens for clicks. */
    static void tap(View v) {
        // Walks from the view up through its parents: the first one whose parent is an AdapterView
        // gets an item click at its position, otherwise the first one with a click listener is
        // clicked, and with neither the view itself is clicked.
        for (View at = v; at != null; at = at.getParent() instanceof View ? (View) at.getParent() : null) {
            if (at.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) at.getParent();
                int position = list.getPositionForView(at);
                list.performItemClick(at, position, list.getItemIdAtPosition(position));
                return;
            }
            if (at.hasOnClickListeners()) {
                at.performClick();
                return;
            }
        }
        v.performClick();
    }

    static View findVisible(View v, int id) {
        if (!v.isShown()) {
            return null;
        }
        if (v.getId() == id) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            // Children are searched from last to first, so the child drawn last, on top, wins
            // among siblings.
            for (int i = g.getChildCount() - 1; i >= 0; i--) {
                View found = findVisible(g.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public String text(String name) {
        View v = view(name);
        // Null when the view is not a TextView.
        return v instanceof TextView ? ((TextView) v).getText().toString() : null;
    }

    // ---------------------------------------------------------------- steps

    /** Runs one step of the start runner's language. */
    public AppDriver step(String step) {
        // For example "type:et_name=Bo" gives verb "type", key "et_name" and value "Bo"; a step
        // without ':' is all verb with an empty arg, and without '=' the value is null.
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        String key = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
        String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : null;
        switch (verb) {
            case "type": {
                // A SearchView gets the text as its query without submitting; any other view must
                // be a TextView.
                View v = view(key);
                if (v instanceof SearchView) {
                    ((SearchView) v).setQuery(value, false);
                } else {
                    ((TextView) v).setText(value);
                }
                break;
            }
            case "submit":
                ((SearchView) view(key)).setQuery(((SearchView) view(key)).getQuery(), true);
                break;
            case "click":
                // Unlike tap, click acts on the named view itself and does not look for a
                // listening parent.
                view(key).performClick();
                break;
            case "tap":
                // tap takes the whole arg as the text to find, '=' included.
                tap(viewWithText(arg));
                break;
            case "pull": {
                // a swipe down: the spinner shows and the layout's listener runs; the app stops the spinner
                SwipeRefreshLayout swipe = (SwipeRefreshLayout) view(key);
                swipe.setRefreshing(true);
                try {
                    // mListener is SwipeRefreshLayout's private field holding the listener the app
                    // set; reflection is how the driver reaches it.
                    Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
                    listener.setAccessible(true);
                    ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
                break;
            }
            case "permission":
                permission(key.equals("grant"));
                break;
            case "longclick":
                view(key).performLongClick();
                break;
            case "item":
            case "longitem":
                item(view(key), Integer.parseInt(value), verb.equals("longitem"));
                break;
            case "menu":
                // A key made only of digits is the menu item id itself, for example "menu:42"; any
                // other key is looked up as an id name.
                shadowOf(top()).clickMenuItem(key.matches("\\d+") ? Integer.parseInt(key) : id(key));
                break;
            case "button": {
                Dialog d = openDialog();
                int which = key.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                        : key.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
                // Both the framework and the support AlertDialog are handled; the button key picks
                // positive, negative or, for anything else, neutral.
                if (d instanceof AlertDialog) {
                    ((AlertDialog) d).getButton(which).performClick();
                } else {
                    ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
                }
                break;
            }
            case "back":
                // A dialog that is open takes the back press instead of the activity.
                if (openDialog() != null) {
                    openDialog().onBackPressed();
                } else {
                    top().onBackPressed();
                }
                break;
            case "restart":
                restart();
                break;
            case "away": {
                // the user leaves the app (home button) for MS of the phone's clock, then comes back
                ActivityController<? extends Activity> c = stack.get(stack.size() - 1).controller;
                c.pause().stop();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(key)));
                c.restart().resume();
                break;
            }
            case "network":
                network(key.equals("on"));
                break;
            case "fingerprint":
                fingerprint(key);
                break;
            case "answer":
                answer(key.equals("ok"), value);
                break;
            case "wait":
                // The loop idles the looper in 50 ms steps until KEY milliseconds of real time
                // have passed, then advances its clock once more by KEY milliseconds.
                long end = System.currentTimeMillis() + Long.parseLong(key);
                while (System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    sleep(20);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(key)));
                break;
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        // Every step ends settled, so the next step sees the screen its effects produced.
        settle();
        return this;
    }

    static void item(View list, int n, boolean longPress) {
        if (list instanceof RecyclerView) {
            RecyclerView rv = (RecyclerView) list;
            // After scrolling, a measure and layout at the list's current size bind the row for
            // position n, so its view holder can be found.
            rv.scrollToPosition(n);
            rv.measure(View.MeasureSpec.makeMeasureSpec(rv.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(rv.getHeight(), View.MeasureSpec.EXACTLY));
            rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
            View row = rv.findViewHolderForAdapterPosition(n).itemView;
            if (longPress) row.performLongClick(); else row.performClick();
            return;
        }
        AdapterView<?> av = (AdapterView<?>) list;
        if (av instanceof ListView) {
            ((ListView) av).setSelection(n);
            av.measure(View.MeasureSpec.makeMeasureSpec(av.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(av.getHeight(), View.MeasureSpec.EXACTLY));
            av.layout(av.getLeft(), av.getTop(), av.getRight(), av.getBottom());
        }
        int first = av.getFirstVisiblePosition();
        View row = av.getChildAt(n - first);
        long itemId = av.getAdapter().getItemId(n);
        if (longPress) {
            // A long press goes straight to the list's long-click listener when there is one,
            // otherwise to the row.
            if (av.getOnItemLongClickListener() != null) {
                av.getOnItemLongClickListener().onItemLongClick(av, row, n, itemId);
            } else {
                row.performLongClick();
            }
        } else if (!av.performItemClick(row, n, itemId) && row != null) {
            row.performClick();
        }
    }

    /** Ends every activity and the app's process, and launches the launcher again; the app's stored data stays. */
    public void restart() {
        // Activities are torn down top first; errors during teardown are ignored so the restart
        // still goes ahead.
        for (int i = stack.size() - 1; i >= 0; i--) {
            Entry e = stack.get(i);
            try {
                e.controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
            }
        }
        stack.clear();
        outside.clear();
        // Dialogs shown before the restart no longer count as open.
        ShadowDialog.reset();
        clearProcess();
        ((TeamsIDApplication) app).googleApiClient = null;
        // The application's onCreate runs again, as it would when a new process starts, after its
        // static state and client are cleared.
        app.onCreate();
        launch();
    }

    public void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // On means a connected Wi-Fi network; off leaves no active network at all.
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    public void fingerprint(String what) {
        FingerprintManager fm = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
        // "enrol" makes the device secure with fingerprint hardware and one enrolled finger; "ok"
        // makes the pending authentication succeed, and any other key makes it fail.
        if (what.equals("enrol")) {
            KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
            shadowOf(km).setIsKeyguardSecure(true);
            shadowOf(km).setIsDeviceSecure(true);
            ShadowFingerprintManager shadow = Shadow.extract(fm);
            shadow.setIsHardwareDetected(true);
            shadow.setDefaultFingerprints(1);
            shadow.setHasEnrolledFingerprints(true);
        } else if (what.equals("ok")) {
            ((ShadowFingerprintManager) Shadow.extract(fm)).authenticationSucceeds();
        } else {
            ((ShadowFingerprintManager) Shadow.extract(fm)).authenticationFails();
        }
    }

    /** The phone's permission dialog answers the top activity's latest permission request; a grant is kept. */
    public void permission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer, all granted or all denied.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Recording the answer on the application makes later permission checks agree with it.
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
        }
        // the dialog's reply reaches the activity as the phone delivers it, which also ends the pending request
        Intent reply = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        try {
            java.lang.reflect.Method dispatch = Activity.class.getDeclaredMethod("dispatchRequestPermissionsResult", int.class, Intent.class);
            dispatch.setAccessible(true);
            dispatch.invoke(top(), request.requestCode, reply);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Another app's reply to the latest intent that no app activity takes. A camera hands back a
     * small picture in the "data" extra; a file named as the answer goes into the phone's media
     * store first, and its content URI is handed back.
     */
    public void answer(boolean ok, String uri) {
        // Always the newest pending outside intent, which is taken off the list even when no
        // result can be delivered.
        Object[] last = outside.remove(outside.size() - 1);
        Activity requester = (Activity) last[1];
        int requestCode = (Integer) last[2];
        // A path to an existing file is replaced by the content URI of its new media store entry.
        if (uri != null && new File(uri).isFile()) {
            uri = addToMediaStore(new File(uri)).toString();
        }
        Intent data = uri == null ? new Intent() : new Intent().setData(Uri.parse(uri));
        // A capture answered without a URI gets a 96 by 96 picture in "data".
        if (uri == null && MediaStore.ACTION_IMAGE_CAPTURE.equals(((Intent) last[0]).getAction())) {
            Bitmap picture = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
            picture.eraseColor(0xFF2E7D32);
            data.putExtra("data", picture);
        }
        if (requester != null && requestCode >= 0) {
            // A cancel sends no data; nothing is delivered when the intent had no requester or no
            // request code.
            shadowOf(requester).callOnActivityResult(requestCode, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, ok ? data : null);
        }
    }

    Uri addToMediaStore(File file) {
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase()));
        // The entry is inserted first and its bytes are then written through the returned URI.
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            Files.copy(file.toPath(), out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return uri;
    }

    public Intent lastOutsideIntent() {
        // Unlike lastOut, this is null once answer() has taken the last pending intent.
        return outside.isEmpty() ? null : (Intent) outside.get(outside.size() - 1)[0];
    }

    // ---------------------------------------------------------------- what is shown

    /** The top activity, its visible views, the open dialog's views and the latest toast. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("activity: ").append(top() == null ? "none" : top().getClass().getName()).append('\n');
        if (top() instanceof FragmentActivity) {
            for (Fragment f : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
                // Fragments that are not visible are still listed, marked hidden.
                sb.append("fragment: ").append(f.getClass().getSimpleName()).append(f.isVisible() ? "" : " (hidden)").append('\n');
            }
        }
        if (top() != null) {
            dump(top().getWindow().getDecorView(), sb, "  ");
        }
        Dialog d = openDialog();
        if (d != null) {
            sb.append("dialog: ").append(d.getClass().getName()).append('\n');
            dump(d.getWindow().getDecorView(), sb, "  ");
        }
        sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        if (lastOut != null) {
            sb.append("intent out: ").append(intentText(lastOut));
            // An intent that wraps another one, as a chooser does, shows both.
            Intent inner = lastOut.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null) {
                sb.append(" -> ").append(intentText(inner));
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** An intent's action, data, type and mail extras. */
    static String intentText(Intent intent) {
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            sb.append(" data=").append(intent.getData());
        }
        if (intent.getType() != null) {
            sb.append(" type=").append(intent.getType());
        }
        if (intent.getStringArrayExtra(Intent.EXTRA_EMAIL) != null) {
            sb.append(" EMAIL=").append(String.join(",", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        }
        if (intent.getStringExtra(Intent.EXTRA_SUBJECT) != null) {
            sb.append(" SUBJECT=").append(intent.getStringExtra(Intent.EXTRA_SUBJECT));
        }
        return sb.toString();
    }

    void dump(View v, StringBuilder sb, String indent) {
        // A view that is not visible is skipped with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = v.getId() > 0 ? idName(v.getId()) : null;
        CharSequence text = v instanceof TextView ? ((TextView) v).getText() : null;
        // Only views with an id or some text get a line, but children are always visited; the
        // indent stays the same, so the output is a flat list.
        if (name != null || (text != null && text.length() > 0)) {
            sb.append(indent).append(name == null ? "-" : name).append(' ').append(v.getClass().getSimpleName());
            if (text != null && text.length() > 0) {
                sb.append(" \"").append(text.toString().replace('\n', ' ')).append('"');
            }
            if (v instanceof Checkable) {
                sb.append(((Checkable) v).isChecked() ? " [x]" : " [ ]");
            }
            if (v instanceof SwipeRefreshLayout) {
                sb.append(((SwipeRefreshLayout) v).isRefreshing() ? " (spinner shown)" : " (spinner stopped)");
            }
            String drawable = v instanceof ImageView && ((ImageView) v).getDrawable() != null
                    ? idName(shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId()) : null;
            if (drawable != null) {
                sb.append(" (").append(drawable).append(')');
            }
            if (v instanceof WebView) {
                sb.append(" url=").append(shadowOf((WebView) v).getLastLoadedUrl());
            }
            sb.append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dump(g.getChildAt(i), sb, indent);
            }
        }
    }

    String idName(int id) {
        try {
            // Ids without a resource entry give null, so such views print as "-".
            return app.getResources().getResourceEntryName(id);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Saves a PNG of the top activity (and its dialog) and the text of describe(). */
    public void snapshot(File dir, String name) throws Exception {
        dir.mkdirs();
        try (PrintWriter w = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
            w.print(describe());
        }
        if (top() == null) {
            return;
        }
        View decor = top().getWindow().getDecorView();
        // The bitmap is at least 1 by 1, since a bitmap with a zero width or height can't be
        // created before layout.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        decor.draw(canvas);
        Dialog d = openDialog();
        if (d != null && d.getWindow() != null) {
            View dv = d.getWindow().getDecorView();
            canvas.save();
            // The dialog is drawn centred; for example a 1080 wide screen with an 880 wide dialog
            // puts it 100 pixels in from the left.
            canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        try (OutputStream os = new FileOutputStream(new File(dir, name + ".png"))) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }
}
