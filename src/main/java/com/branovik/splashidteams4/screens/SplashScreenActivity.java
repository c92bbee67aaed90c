/*
 * Shows a full-screen splash for two seconds, then replaces itself with the loading screen if a
 * stored user counts as signed in, or with the login screen otherwise. onCreate decides that flag
 * once, from the local database, network state and, when offline, fingerprint readiness; the timer
 * only reads it. The fingerprint check sets up the Android keystore, an AES/CBC/PKCS7 cipher, a
 * fingerprint dialog and an authentication-bound key along the way. A crash reporter with
 * automatic upload is registered on every resume.
 */
package com.branovik.splashidteams4.screens;

import crash.report.sdk.CrashReporter;
import crash.report.sdk.CrashReporterListener;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.WindowManager;

import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.Credentials;
import com.branovik.splashidteams4.session.AppUtils;
import com.branovik.splashidteams4.session.SessionPrefs;
import com.branovik.teamsid.R;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

public class SplashScreenActivity extends Activity implements AuthCallback {

    Credentials session = null;
    boolean initialized = false;

    boolean loggedIn = false;


    KeyguardManager keyguardManager;
    FingerprintManager fingerprintManager;
    FingerprintDialogFragment fingerprintDialog;
    KeyStore keyStore;
    KeyGenerator keyGenerator;
    Cipher cipher;
    SharedPreferences preferences;

    /**
     * The timer fires on a background thread, so navigation is posted to the UI thread. By the
     * time it reads loggedIn, onCreate has already set it, because the posted runnable cannot run
     * until onCreate returns on that same thread.
     */
    TimerTask splashTask = new TimerTask() {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent();

                    i.setClass(SplashScreenActivity.this, loggedIn ? LoadingScreenActivity.class : LoginScreenActivity.class);
                    startActivity(i);
                    // Zero for both animations makes the next screen replace the splash with no
                    // transition.
                    overridePendingTransition(0, 0);
                    finish();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash_screen);

        Timer timer = new Timer();
        timer.schedule(splashTask, 2000);
        Credentials sess = new TeamsDatabase(this).loadUser();
        // The first two clauses together mean that any stored user with a network connection is
        // signed in, whatever the password state. Offline, the user also needs a stored encrypted
        // password and a true result from canUseFingerprint, which short-circuit evaluation calls
        // only in that case. With no stored user, the login screen always follows.
        if( (AppUtils.isNetworkAvailable(this) && sess!=null && sess.getEncryptedPassword() == null) ||
            (AppUtils.isNetworkAvailable(this) && sess!=null && sess.getEncryptedPassword() != null) ||
                (!AppUtils.isNetworkAvailable(this) && sess!=null && sess.getEncryptedPassword() != null && canUseFingerprint())){
            loggedIn = true;
        }


    }

    @Override
    protected void onResume() {
        super.onResume();
        startTracking();
    }

    private void startTracking() {

        CrashReporter.register(SplashScreenActivity.this, "YOUR_APP_ID", new CrashReporterListener() {
            @Override
            public boolean shouldAutoUpload() {
                return true;
            }

            @Override
            public void onUploadFinished() {
                super.onUploadFinished();
            }

            @Override
            public boolean includeDeviceData() {
                return super.includeDeviceData();
            }

            @Override
            public void onUploadFailed() {
                super.onUploadFailed();
            }
        });
    }

    @Override
    public void onAuthSucceeded(){
    }

    @Override
    public void onAuthFailed(){
    }


    /**
     * Returns true only on API 23 or later, with fingerprint enabled in session prefs, a secure
     * keyguard and at least one enrolled fingerprint, and then only after running initKeyStore.
     * Any exception along the way, including the RuntimeException from key generation, is printed
     * and yields false.
     */
    boolean canUseFingerprint(){
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || !SessionPrefs.isFingerprintEnabled(this)) {
                return false;
            }
            keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);

            //Check that both services are available//
            if (keyguardManager != null && fingerprintManager!=null) {
                boolean keyguardSecure = keyguardManager.isKeyguardSecure();
                boolean fingerprintsEnrolled = fingerprintManager.hasEnrolledFingerprints();
                if (keyguardSecure && fingerprintsEnrolled) {
                    initKeyStore();
                    return true;
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * If getting the keystore, generator or cipher throws, the error is only printed and the field
     * stays null. generateFingerprintKey then throws on it, and canUseFingerprint catches that.
     */
    void initKeyStore(){
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception e){
            e.printStackTrace();
        }
        fingerprintDialog = new FingerprintDialogFragment(fingerprintManager, this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        generateFingerprintKey();

    }

    @TargetApi(Build.VERSION_CODES.M)
    public void generateFingerprintKey() {

        try {
            keyStore.load(null);
            // The key under alias teamsid_fingerprint is AES for both encryption and decryption,
            // uses CBC with PKCS7 padding to match the cipher above, and can be used only after
            // the user authenticates.
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder("teamsid_fingerprint",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
                InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            //Throw runtime exception//
            throw new RuntimeException(exc);
        }
    }

}
