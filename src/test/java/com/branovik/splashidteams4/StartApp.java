/*
 * Drives the app through a scripted session under Robolectric and records the screen after every
 * step. The JUnit test reads its settings from system properties and starts a local web service
 * through AppDriver. It can point ApiConfig.baseUrl at that service, then launches the app and
 * snapshots it as step 0. Each nonblank line of the steps file goes to AppDriver.step, followed by
 * a snapshot and a printed description. The main method lets the same test run as a plain program
 * and exits with 1 on any failure.
 */
package com.branovik.splashidteams4;

import com.branovik.splashidteams4.session.ApiConfig;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * The start runner: launches the app under Robolectric as a phone would, then runs the steps in
 * the file named by -Dapp.steps (one a line), writing target/app-run/step-N.png and step-N.txt
 * after each. -Dapp.qualifiers sets the screen (e.g. "large" for a tablet); -Dapp.defaultServer=true
 * makes the stand-in the app's default root (as with an empty server field). Pages load in the
 * WebView. Run it with
 * tools/start-app.sh. The idle lock (IdleLockTask) reads the wall clock; instrumented, it reads
 * Robolectric's, so "away:MS" moves it on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(instrumentedPackages = "com.branovik.splashidteams4.session.IdleLockTask")
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        // Failure traces go to stderr so a calling script can see why the exit code is nonzero.
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String qualifiers = System.getProperty("app.qualifiers", "");
        if (!qualifiers.isEmpty()) {
            // The leading "+" adds these qualifiers to Robolectric's current ones instead of
            // replacing them. This must happen before launch so the activity is created with that
            // configuration.
            RuntimeEnvironment.setQualifiers("+" + qualifiers);
        }
        String server = AppDriver.startServer();
        System.out.println("stand-in web service: " + server);
        if (Boolean.getBoolean("app.defaultServer")) {
            // Boolean.getBoolean is true only when the property equals "true", ignoring case.
            ApiConfig.baseUrl = server;
        }
        File out = new File(System.getProperty("app.out", "target/app-run"));
        String stepsFile = System.getProperty("app.steps", "");
        // Without app.steps the list is empty, so only the launch snapshot is written.
        List<String> steps = stepsFile.isEmpty() ? List.of() : Files.readAllLines(new File(stepsFile).toPath());
        AppDriver driver = new AppDriver();
        driver.loadsPages = true;
        driver.launch();
        driver.snapshot(out, "step-0");
        System.out.println("step 0: launch\n" + driver.describe());
        // Numbering starts at 1 because step-0 is the launch. Blank lines are skipped before n
        // increments, so the lines "a", "", "b" produce step-1 and step-2.
        int n = 1;
        for (String step : steps) {
            if (step.trim().isEmpty()) {
                continue;
            }
            // $SERVER stands for the stand-in web service's root, e.g. in "type:et_server=$SERVER"
            driver.step(step.trim().replace("$SERVER", server));
            driver.snapshot(out, "step-" + n);
            // The untrimmed original line is printed, not the one with the server root
            // substituted.
            System.out.println("step " + n + ": " + step + "\n" + driver.describe());
            n++;
        }
    }
}
