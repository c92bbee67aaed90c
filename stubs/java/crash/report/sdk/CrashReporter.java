// Stand-in for the crash reporting SDK (crash.report.sdk.CrashReporter): catches uncaught exceptions,
// builds a report, logs it and, when the listener allows auto upload, "uploads" it by appending it to
// files/crash-reports.txt; the previous handler runs afterwards.
package crash.report.sdk;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class CrashReporter {
    private static Context context;
    private static String appId;
    private static CrashReporterListener listener;
    private static boolean installed;

    public static synchronized void register(Context context, String appId, CrashReporterListener listener) {
        CrashReporter.context = context.getApplicationContext();
        CrashReporter.appId = appId;
        CrashReporter.listener = listener;
        if (installed) return;
        installed = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                report(thread, error);
                if (previous != null) previous.uncaughtException(thread, error);
            }
        });
    }

    private static synchronized void report(Thread thread, Throwable error) {
        StringBuilder report = new StringBuilder("app ").append(appId).append(", thread ").append(thread.getName());
        if (listener.includeDeviceData()) {
            report.append(", device ").append(Build.MANUFACTURER).append(' ').append(Build.MODEL)
                    .append(", Android ").append(Build.VERSION.RELEASE);
        }
        report.append('\n').append(Log.getStackTraceString(error)).append('\n');
        Log.e("CrashReporter", report.toString());
        if (!listener.shouldAutoUpload()) return;
        try (Writer out = new FileWriter(new File(context.getFilesDir(), "crash-reports.txt"), true)) {
            out.write(report.toString());
        } catch (IOException e) {
            listener.onUploadFailed();
            return;
        }
        listener.onUploadFinished();
    }
}
