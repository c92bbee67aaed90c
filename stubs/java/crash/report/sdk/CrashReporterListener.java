// Stand-in for the crash reporting SDK's listener (crash.report.sdk.CrashReporterListener): a class
// whose methods the app overrides and calls through super.
package crash.report.sdk;

public class CrashReporterListener {
    public boolean shouldAutoUpload() {
        return true;
    }

    public boolean includeDeviceData() {
        return true;
    }

    public void onUploadFinished() {
    }

    public void onUploadFailed() {
    }
}
