/*
 * Runs the profile and settings screen: it fills in the user's details from the "user" and "org"
 * intent extras and shows a profile photo fetched from its URL or the user's initials. It lets the
 * user replace, capture or remove that photo. One click listener dispatches every tappable row,
 * and picked or captured pictures come back through onActivityResult into the shared photo,
 * photoSource and photoChanged fields. The edit button's own label serves as the edit-mode flag.
 * Server calls pass this activity as their callback, and onSuccess finishes the screen, while the
 * offline, fingerprint and timeout toggles write straight to SessionPrefs.
 */
package com.branovik.splashidteams4.screens;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.database.SyncTask;
import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.Credentials;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.model.Organization;
import com.branovik.splashidteams4.session.ApiConfig.ApiOperation;
import com.branovik.splashidteams4.session.AppUtils;
import com.branovik.splashidteams4.session.IdleLockTask;
import com.branovik.splashidteams4.session.SessionPrefs;
import com.branovik.teamsid.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

/**
 * The activity is handed to FingerprintDialogFragment and to each TeamsApi call as their callback.
 * Its three Google API connection callbacks are empty, so only the auth callbacks and the
 * inherited reply hooks act.
 */
public class UserProfileScreenActivity extends BaseActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, AuthCallback {

    /**
     * Read from the "user" intent extra in onCreate. The photo chooser and the save path
     * dereference it, so they need that extra to have been present.
     */
    Detail user;
    /**
     * Read from the "org" intent extra and only handed on to the change-password screen.
     */
    Organization organization;

    DisplayImageOptions displayOptions;

    // Used for fingerprint.
    KeyguardManager keyguardManager;
    /**
     * Both are looked up in isFingerprintAvailable on Android M and above, and they stay null on
     * older releases.
     */
    FingerprintManager fingerprintManager;
    /**
     * Created by initFingerprint. onResume dismisses it when its dismissed flag is set.
     */
    FingerprintDialogFragment fingerprintDialog;

    /**
     * keyStore, keyGenerator and cipher are created in that order in initFingerprint. A lookup
     * that throws is printed and leaves that field, and the ones after it, null.
     */
    KeyStore keyStore;
    KeyGenerator keyGenerator;
    Cipher cipher;
    SharedPreferences preferences;

    /**
     * Request codes for startActivityForResult. onActivityResult acts only on the pick, capture
     * and manage-types codes, so results for the guide, feedback and password screens are ignored.
     */
    final int requestPickImage = 4096;
    final int requestCaptureImage = 4097;
    final int requestGuide = 4098;
    final int requestFeedback = 4099;
    final int requestChangePassword = 4100;
    final int requestManageTypes = 4101;

    /**
     * Set once a gallery or camera picture arrives. The save branch uploads only when it is true,
     * unless photoSource is 2, and loadPhotoFromUrl will not overwrite the picture once it is set.
     */
    boolean photoChanged = false;
    /**
     * Content URI of the last gallery pick, resolved to a file path only when the user saves.
     */
    Uri photoUri = null;

    /**
     * Fades an image in over 500 ms the first time its URL loads with a bitmap, and does nothing
     * on later loads of the same URL.
     */
    public static class FadeInImageListener extends com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener {

        public static final List<String> displayedUrls = Collections.synchronizedList(new LinkedList<String>());

        @Override
        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            if (loadedImage != null) {
                ImageView imageView = (ImageView) view;
                // displayedUrls is static, so the fade-in happens only on the first
                // successful load of each URL across all instances. Failed loads (null bitmap) are
                // not recorded.
                boolean firstDisplay = !displayedUrls.contains(imageUri);
                if (firstDisplay) {
                    com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer.animate(imageView, 500);
                    displayedUrls.add(imageUri);
                }
            }
        }

    }

    private com.nostra13.universalimageloader.core.listener.ImageLoadingListener imageLoadingListener = new FadeInImageListener();

    boolean pendingChange = false;
    int photoSource = 0; // 0 = gallery, 1 = camera, 2 = reset.
    /**
     * The position chosen in the timeout dialog indexes this array, and timeoutClickListener
     * parses the minutes from the text. Every entry after the first must therefore be a number
     * followed by "minute" or "minutes".
     */
    String[] timeoutOptions = { "Never timeout", "1 minute", "2 minutes", "3 minutes", "5 minutes", "10 minutes",
            "15 minutes", "30 minutes" };

    /**
     * Routes every click by view id. Rows that need the network check for it first; when offline
     * they show a toast and do nothing else.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            switch (v.getId()) {

            case R.id.tv_logout:

                confirmLogout();
                break;

            case R.id.tv_import_splashid:

                showMigrateDialog();
                break;

            case R.id.ll_timeout:

                showTimeoutOptions();
                break;

            // Opens the custom types screen with the user. A result of 0x1201 from it is passed up
            // in onActivityResult and closes this screen too.
            case R.id.tv_manage_types:
                Intent manageCustomTypesIntent = new Intent();
                manageCustomTypesIntent.setClass(UserProfileScreenActivity.this, CustomTypesActivity.class);
                manageCustomTypesIntent.putExtra("user", user);
                startActivityForResult(manageCustomTypesIntent, requestManageTypes);
                break;

            case R.id.btn_edit_profile:

                // "Edit Profile" means view mode, so the first tap reveals the camera overlay and
                // relabels the button, and the next tap saves. onBackPressed turns the label back.
                if (((Button) findViewById(R.id.btn_edit_profile)).getText().toString()
                        .equalsIgnoreCase("Edit Profile")) {
                    findViewById(R.id.ll_camera).setVisibility(View.VISIBLE);
                    findViewById(R.id.iv_user_profile_pic_gradient).setVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.btn_edit_profile)).setText("Save Changes");
                } else {

                    // Saving needs the network. Without it the tap ends after the toast, and the
                    // screen stays in edit mode with the picture still pending.
                    if (!AppUtils.isNetworkAvailable(UserProfileScreenActivity.this)) {
                        Toast.makeText(UserProfileScreenActivity.this,
                                getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The test comes down to a new gallery or camera picture, or a pending
                    // removal. With none of these the tap does nothing, and the button keeps its
                    // save label.
                    if ((photoSource == 0 && photoChanged) || (photoSource == 1 && photoChanged) || photoSource == 2) {
                        // Save the image to the server here.
                        Message msg = new Message();
                        Bundle b = new Bundle();
                        b.putString("message", "Saving...");
                        msg.setData(b);
                        msg.what = 0;
                        // Posted to the inherited messageHandler with what 0 and the text under
                        // "message", before the server call starts.
                        messageHandler.sendMessage(msg);

                        if (photoSource == 0) {
                            // Photo was chosen from gallery.
                            if (photoUri != null) {
                                String[] filePathColumn = { MediaStore.Images.Media.DATA };

                                // The server call takes a file path for gallery picks, so the
                                // content URI is resolved through the MediaStore DATA column. The
                                // camera path instead passes the in-memory bitmap.
                                // Without a path, the picked picture goes up as the bitmap
                                // decoded from it.
                                Cursor cursor = getContentResolver().query(photoUri, filePathColumn, null, null, null);
                                String picturePath = null;
                                if (cursor != null) {
                                    try {
                                        if (cursor.moveToFirst()) {
                                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                                            picturePath = cursor.getString(columnIndex);
                                        }
                                    } finally {
                                        cursor.close();
                                    }
                                }

                                // The reply arrives in onSuccess, which shows the message and
                                // finishes this screen.
                                new TeamsApi().setProfilePic(user.getUserId(), picturePath, photo, UserProfileScreenActivity.this, UserProfileScreenActivity.this);
                            }
                        } else if (photoSource == 1) {
                            // Photo was captured from camera.
                            new TeamsApi().setProfilePic(user.getUserId(), null, photo, UserProfileScreenActivity.this, UserProfileScreenActivity.this);
                        } else {
                            // Removal needs no picture, so the clear request goes out whatever
                            // photoChanged holds.
                            new TeamsApi().clearProfilePic(UserProfileScreenActivity.this, UserProfileScreenActivity.this);
                        }

                    }

                }

                break;

            case R.id.ll_camera:
                // The photo chooser is reached only through the storage permission check.
                checkStoragePermission();
                break;

            case R.id.tv_guide:

                Intent guideIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://help.product.example/hc/en-us/articles/221525028-Android-app"));
                // Opens the help page in a viewer. onActivityResult takes no action for this
                // request code.
                startActivityForResult(guideIntent, requestGuide);

                break;

            case R.id.tv_send_feedback:

                // Builds a plain-text send intent with a fixed recipient and subject, wrapped in a
                // chooser. An ActivityNotFoundException from the launch is caught and turned into
                // a toast.
                Intent sendFeedbackIntent = new Intent(Intent.ACTION_SEND);
                sendFeedbackIntent.setType("text/plain");
                sendFeedbackIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "feedback@product.example" });
                sendFeedbackIntent.putExtra(Intent.EXTRA_SUBJECT, "TeamsID Android feedback");
                try {
                    startActivityForResult(Intent.createChooser(sendFeedbackIntent, "Send TeamsID feedback..."),
                            requestFeedback);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(UserProfileScreenActivity.this, "There are no email clients installed.",
                            Toast.LENGTH_SHORT).show();
                }

                break;

            case R.id.tv_change_pwd:

                // This row is shown and wired to the listener only when onCreate finds a password
                // held on the application object.
                if (!AppUtils.isNetworkAvailable(UserProfileScreenActivity.this)) {
                    Toast.makeText(UserProfileScreenActivity.this,
                            getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
                    break;
                }

                Intent changePwdIntent = new Intent();
                changePwdIntent.setClass(UserProfileScreenActivity.this, ChangePasswordActivity.class);
                changePwdIntent.putExtra("org", organization);
                startActivityForResult(changePwdIntent, requestChangePassword);

                break;

            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if(!AppUtils.isTablet(this)) {
            // Phones are locked to portrait, while tablets follow the sensor.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        setContentView(R.layout.activity_user_profile);

        ((TextView) findViewById(R.id.tv_username)).setTypeface(boldTypeface);
        ((TextView) findViewById(R.id.tv_username_1)).setTypeface(regularTypeface);

        ((TextView) findViewById(R.id.tv_import_splashid)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_import_splashid)).setOnClickListener(clickListener);

        ((TextView) findViewById(R.id.tv_manage_types)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_manage_types)).setOnClickListener(clickListener);

        ((TextView) findViewById(R.id.tv_logout)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_logout)).setOnClickListener(clickListener);

        ((TextView) findViewById(R.id.tv_email)).setTypeface(boldTypeface);
        ((TextView) findViewById(R.id.tv_email_1)).setTypeface(regularTypeface);

        ((TextView) findViewById(R.id.tv_organization)).setTypeface(boldTypeface);
        ((TextView) findViewById(R.id.tv_organization_1)).setTypeface(regularTypeface);

        ((TextView) findViewById(R.id.tv_teams)).setTypeface(boldTypeface);
        ((TextView) findViewById(R.id.tv_teams_1)).setTypeface(regularTypeface);

        ((TextView) findViewById(R.id.btn_edit_profile)).setTypeface(boldTypeface);
        ((TextView) findViewById(R.id.tv_change_profile_pic)).setTypeface(regularTypeface);

        findViewById(R.id.ll_camera).setOnClickListener(clickListener);
        findViewById(R.id.btn_edit_profile).setOnClickListener(clickListener);

        ((CheckBox) findViewById(R.id.cb_offline_access)).setChecked(SessionPrefs.isOfflineMode(this));
        ((CheckBox) findViewById(R.id.cb_offline_access))
                .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The preference is saved first. Turning on then starts a SyncTask with
                        // the application context, and turning off clears the stored offline data
                        // on a background thread.
                        SessionPrefs.setOfflineMode(UserProfileScreenActivity.this, isChecked);
                        if (isChecked) {
                            // Start the sync process with the server.
                            new SyncTask(getApplicationContext()).execute();
                        } else {
                            disableOfflineAccess();
                        }
                    }

                });

        ((TextView) findViewById(R.id.tv_offline_access)).setTypeface(regularTypeface);

        ((TextView) findViewById(R.id.tv_guide)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_guide)).setOnClickListener(clickListener);

        ((TextView) findViewById(R.id.tv_send_feedback)).setTypeface(regularTypeface);
        ((TextView) findViewById(R.id.tv_send_feedback)).setOnClickListener(clickListener);

        ((TextView) findViewById(R.id.tv_app_version)).setTypeface(regularTypeface);

        // Grab the build version.
        try {
            // The label reads "App version <name> (<code>)", for example "App version 4.2 (57)".
            // Any failure is printed and leaves the label as laid out.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version  = "App version " + pInfo.versionName;
            version += " (" + pInfo.versionCode + ")";
            ((TextView) findViewById(R.id.tv_app_version)).setText(version);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        // Show the Change Password option if TeamsID password is set.
        if (TeamsIDApplication.password != null) {
            ((TextView) findViewById(R.id.tv_change_pwd)).setTypeface(regularTypeface);
            ((TextView) findViewById(R.id.tv_change_pwd)).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.tv_change_pwd)).setOnClickListener(clickListener);
        } else {
            ((TextView) findViewById(R.id.tv_change_pwd)).setVisibility(View.GONE);
        }

        // Initialize fingerprint for devices that support the feature (Android M and above)
        if (isFingerprintAvailable()) {
            // isFingerprintAvailable also sets up the key material as a side effect, so by the
            // time the switch is shown that set-up has been attempted.
            findViewById(R.id.rl_fingerprint).setVisibility(View.VISIBLE);
            ((Switch) findViewById(R.id.sw_fingerprint)).setChecked(SessionPrefs.isFingerprintEnabled(this));
            ((Switch) findViewById(R.id.sw_fingerprint))
                    .setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            // The preference is stored before anything else. For Google-login
                            // users, offline mode follows the switch: on starts a sync and off
                            // clears offline data. Other users only get the preference change.
                            SessionPrefs.setFingerprintEnabled(UserProfileScreenActivity.this, isChecked);
                            boolean loggedInWithGoogle = SessionPrefs.isGoogleLoginFlag(UserProfileScreenActivity.this);
                            if (isChecked) {
                                if (loggedInWithGoogle) {
                                    // Automatically set offline access for Google-logged in users.
                                    SessionPrefs.setOfflineMode(UserProfileScreenActivity.this, isChecked);
                                    // Start the sync process with the server.
                                    new SyncTask(getApplicationContext()).execute();
                                }
                            } else if(loggedInWithGoogle){
                                // Automatically remove offline access for Google-logged in users.
                                SessionPrefs.setOfflineMode(UserProfileScreenActivity.this, isChecked);
                                disableOfflineAccess();
                            }

                        }

                    });
        } else {
            findViewById(R.id.rl_fingerprint).setVisibility(View.GONE);
        }

        // The round default icon stands in while loading, for an empty URI and on failure. Images
        // are cached in memory and on disk, and EXIF orientation is applied.
        displayOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.ic_circular_default_icon)
                .showImageForEmptyUri(R.drawable.ic_circular_default_icon)
                .showImageOnFail(R.drawable.ic_circular_default_icon)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .displayer(new com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer())
                .build();

        // Both extras are Serializable. A missing "user" leaves the name, email, organization and
        // team labels as laid out and skips both photo paths below.
        user = (Detail) getIntent().getSerializableExtra("user");
        organization = (Organization) getIntent().getSerializableExtra("org");

        if (user != null) {
            ((TextView) findViewById(R.id.tv_username_1)).setText(user.getName());
            ((TextView) findViewById(R.id.tv_email_1)).setText(user.getEmail());
            ((TextView) findViewById(R.id.tv_organization_1)).setText(user.getOrganization().getName());
            ((TextView) findViewById(R.id.tv_teams_1)).setText("Has access to " + user.getTeams().size() + " teams");
        }

        // Both null and the literal text "null" count as having no photo.
        if (user != null && user.getProfilePicUrl() != null && !user.getProfilePicUrl().equals("null")) {
            // The download runs on a plain thread because loadPhotoFromUrl opens a network stream.
            // It hands the bitmap back to the UI thread itself.
            new Thread() {

                @Override
                public void run() {
                    super.run();
                    loadPhotoFromUrl(user.getProfilePicUrl());
                }

            }.start();

        } else if (user != null) {
            ((TextView) findViewById(R.id.tv_rec_name)).setVisibility(View.VISIBLE);
            // Initials come from the first letter of at most the first two space-separated words.
            // For example, "Ann Lee Smith" gives "AL", a single word gives one letter, and an
            // empty part, from a leading or doubled space, adds nothing.
            String[] parts = user.getName().split(" ");
            int numInitials = parts.length;
            if (numInitials > 2) {
                numInitials = 2;
            }
            String initials = "";
            for (int ndx = 0; ndx < numInitials; ndx++) {
                if (!parts[ndx].isEmpty()) initials += parts[ndx].charAt(0);
            }
            ((TextView) findViewById(R.id.tv_rec_name)).setText(initials);
        }

        // shouldShowTimeout decides whether the idle-timeout row appears. When the row is hidden,
        // the stored timeout is forced to -1, which formatTimeout shows as never.
        if (shouldShowTimeout()) {
            findViewById(R.id.ll_timeout).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_timeout).setOnClickListener(clickListener);
            ((TextView) findViewById(R.id.tv_timeout_count)).setText(formatTimeout());
        } else {
            findViewById(R.id.ll_timeout).setVisibility(View.GONE);
            SessionPrefs.setTimeout(this, -1);
        }

        // The options ask for email and for a server auth code tied to the login screen's client
        // id. The client built next is stored on the application object, where onSuccess reads it
        // for revoke and sign-out. enableAutoManage ties its connection to this activity's
        // lifecycle.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestServerAuthCode(LoginScreenActivity.googleClientId)
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to GoogleSignIn.API and the options above.
        ((TeamsIDApplication)getApplication()).googleApiClient = new GoogleApiClient.Builder(getApplicationContext())
                .enableAutoManage(this /* FragmentActivity */,
                        this /* OnConnectionFailedListener */)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addConnectionCallbacks(this)
                .build();

        // Called last, after the views and the sign-in client are set up.
        TeamsIDApplication.setReady();

    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the fingerprint dialog's dismissed flag is set when the screen resumes, the dialog is
        // dismissed.
        if(fingerprintDialog != null) {
            if(fingerprintDialog.dismissed) {
                fingerprintDialog.dismiss();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Set for every result before the request code is examined, so returning from any launched
        // screen restores the flag.
        TeamsIDApplication.setReady();

        switch (requestCode) {
        case requestPickImage:

            if (resultCode == RESULT_OK) {
                try {
                    // The content URI is kept for the save path, and the decoded bitmap shows at
                    // once. A URI that cannot be opened is printed and leaves photoChanged unset,
                    // but the button still switches to save mode.
                    photoUri = data.getData();
                    InputStream inputStream = getContentResolver().openInputStream(photoUri);
                    photo = BitmapFactory.decodeStream(inputStream);

                    displayPhoto();

                    photoChanged = true;

                } catch (FileNotFoundException fnfe) {
                    fnfe.printStackTrace();
                }

                ((Button) findViewById(R.id.btn_edit_profile)).setText("Save Changes");
            }
            break;

        case requestCaptureImage:

            // The camera result is read without checking resultCode. Only a bitmap under the
            // "data" extra, the thumbnail the capture intent returns, counts, and unlike the
            // gallery result the button label is not changed here.
            Bundle extras = data != null ? data.getExtras() : null;
            if(extras != null) {
                if(extras.get("data") != null) {
                    photo = (Bitmap) extras.get("data");

                    displayPhoto();

                    photoChanged = true;
                }
            }

            break;

        case requestManageTypes:
            // 0x1201 from the types screen is passed on to this screen's caller, and this screen
            // closes.
            if (resultCode == 0x1201) {
                setResult(0x1201);
                finish();
            }
            break;
        }

    }

    /**
     * Profile-picture and import replies only show a message and finish. Every other operation,
     * such as the logout started from confirmLogout, falls through to the Google sign-out and
     * finishes with RESULT_OK.
     */
    @Override
    public void onSuccess(ApiOperation operation, final int statusCode, final String message) {
        // The inherited handling runs first for every operation, before this screen decides
        // whether to finish.
        super.onSuccess(operation, statusCode, message);

        // Both branches post the toast and finish to the UI thread and then return, so these
        // replies never reach the Google sign-out below.
        if(operation == ApiOperation.SET_PROFILE_PIC || operation == ApiOperation.CLEAR_PROFILE_PIC) {
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Toast.makeText(UserProfileScreenActivity.this, message, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });

            return;
        } else if (operation == ApiOperation.IMPORT_SPLASHID_REC) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(UserProfileScreenActivity.this, message, Toast.LENGTH_SHORT).show();
                    finish();
                }
            });

            return;
        }

        // The Google revoke and sign-out run only when the shared client is connected.
        if (((TeamsIDApplication)getApplication()).googleApiClient.isConnected()) {
            revokeGoogleAccess();
            signOutGoogle();
        }

        // Any other operation, the logout included, ends with RESULT_OK to the caller.
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Revokes the app's Google access on the shared client. The result callback is empty, so the
     * outcome is not checked.
     */
    private void revokeGoogleAccess() {
        Auth.GoogleSignInApi.revokeAccess(((TeamsIDApplication) getApplication()).googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {

            }
        });
    }

    /**
     * Signs out on the same shared client without checking the result. onSuccess calls it straight
     * after revokeGoogleAccess without waiting for the revoke to finish.
     */
    private void signOutGoogle() {
        Auth.GoogleSignInApi.signOut(((TeamsIDApplication) getApplication()).googleApiClient).setResultCallback(new ResultCallback<Status>() {
            @Override
            public void onResult(Status status) {

            }
        });
    }

    /**
     * The three onDataReceived overloads only forward to the base class. This screen adds nothing
     * for list, map or object replies.
     */
    @Override
    public void onDataReceived(ApiOperation operation, final int statusCode, final String message, ArrayList<?> list) {
        super.onDataReceived(operation, statusCode, message, list);
    }

    @Override
    public void onDataReceived(ApiOperation operation, final int statusCode, final String message, TreeMap<?, ?> map) {
        super.onDataReceived(operation, statusCode, message, map);
    }

    @Override
    public void onDataReceived(ApiOperation operation, final int statusCode, final String message, Object object) {
        super.onDataReceived(operation, statusCode, message, object);
    }

    /**
     * Scales the photo to the full screen width at its own aspect ratio. If the result is taller
     * than 230dp, only the middle 230dp band is shown.
     */
    void displayPhoto() {
        // Data that could not be decoded gives no bitmap, and the shown picture stays.
        if (photo == null)
            return;
        DisplayMetrics myMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(myMetrics);

        // Screen width and photo sizes are compared in dp. toDp uses this activity's density,
        // while dpToPx below uses the system density.
        float dpWidth = toDp(myMetrics.widthPixels);

        float screenHeight;
        // Both branches give photoHeightDp × dpWidth / photoWidthDp, the height in dp once the
        // width matches the screen. For example, at density 2 on a 720px screen (360dp), a
        // 360×480px photo is 180×240dp. It is narrower, so factor is 2 and screenHeight is 480dp.
        if (toDp(photo.getWidth()) < dpWidth) {
            float factor = dpWidth / toDp(photo.getWidth());
            screenHeight = factor * toDp(photo.getHeight());
        } else {
            float factor = toDp(photo.getWidth()) / dpWidth;
            screenHeight = toDp(photo.getHeight()) / factor;
        }

        // Continuing the example, the photo is scaled to 720×960px and shown at once, before any
        // crop.
        Bitmap resized = Bitmap.createScaledBitmap(photo, myMetrics.widthPixels,
                dpToPx((int) screenHeight), true);

        ((ImageView) findViewById(R.id.iv_user_profile_pic)).setImageBitmap(resized);

        // Crop the scaled photo to a 230dp high band around its middle.
        int diff = (int) screenHeight - 230;

        // With screenHeight 480 the excess is 250dp, so the crop starts 125dp (250px) down and
        // keeps 230dp (460px). A photo 230dp tall or less stays uncropped.
        if (diff > 0) {
            Bitmap cropped = Bitmap.createBitmap(resized, 0, dpToPx(diff / 2), myMetrics.widthPixels,
                    dpToPx(230));
            ((ImageView) findViewById(R.id.iv_user_profile_pic)).setImageBitmap(cropped);
        }
    }

    /**
     * Written on the UI thread by the download, the gallery result and the camera result; the
     * download leaves a picked picture in place. displayPhoto and the uploads read the last one.
     */
    Bitmap photo = null;

    /**
     * Runs off the UI thread: it opens the URL, decodes the stream and hands the bitmap to the UI
     * thread. Any exception, from a bad URL or a failed read, is printed, and the screen keeps its
     * current picture.
     */
    void loadPhotoFromUrl(String url) {

        try {
            URL newurl = new URL(url);
            final Bitmap downloaded = BitmapFactory.decodeStream(newurl.openStream());

            // photo is written only on the UI thread, which also delivers the gallery and camera
            // results. The photoChanged check and the assignment therefore cannot interleave with
            // them.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // A picture the user picked or took meanwhile is kept.
                    if (photoChanged) return;
                    photo = downloaded;
                    displayPhoto();
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Converts pixels to dp by dividing by this activity's screen density. At density 2, 720
     * becomes 360.
     */
    public float toDp(float number) {
        return number / getResources().getDisplayMetrics().density;
    }

    /**
     * Connection events are ignored. onSuccess checks isConnected itself before revoking and
     * signing out.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onBackPressed() {
        // In edit mode, back leaves edit mode instead of closing the screen, hiding the camera
        // overlay and restoring the label. A picked picture stays shown, and photoChanged stays
        // set.
        if (!((Button) findViewById(R.id.btn_edit_profile)).getText().toString().equalsIgnoreCase("Edit Profile")) {
            findViewById(R.id.ll_camera).setVisibility(View.GONE);
            findViewById(R.id.iv_user_profile_pic_gradient).setVisibility(View.GONE);
            ((Button) findViewById(R.id.btn_edit_profile)).setText("Edit Profile");
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Asks before logging out. Yes checks the network, posts the progress message and calls the
     * sign-out API, whose reply reaches onSuccess and finishes with RESULT_OK. Either button
     * closes the dialog.
     */
    void confirmLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.setMessage("Are you sure you want to log out?");
        alert.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (AppUtils.isNetworkAvailable(UserProfileScreenActivity.this)) {

                    Message msg = new Message();
                    Bundle b = new Bundle();
                    b.putString("message", "Logging out...");
                    msg.setData(b);
                    msg.what = 0;
                    UserProfileScreenActivity.this.messageHandler.sendMessage(msg);

                    new TeamsApi().signOut(UserProfileScreenActivity.this, UserProfileScreenActivity.this);

                } else {
                    Toast.makeText(UserProfileScreenActivity.this,
                            getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }

        });
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        alert.show();
    }

    /**
     * Builds the chooser dialog by hand with a gallery entry, a camera entry and, when the user
     * has a picture URL, a remove entry. Each entry sets photoSource before acting, so the save
     * path knows which kind of change to send.
     */
    void showPhotoChooser() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        final AlertDialog alert = builder.create();
        LinearLayout rootLayout = new LinearLayout(UserProfileScreenActivity.this);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        TextView choosePicTv = new TextView(UserProfileScreenActivity.this);
        choosePicTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                photoSource = 0;
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, requestPickImage);
                alert.dismiss();
            }
        });
        choosePicTv.setTextSize(UserProfileScreenActivity.dpToPx(6));
        choosePicTv.setTypeface(regularTypeface);
        choosePicTv.setPadding(20, 20, 20, 20);
        choosePicTv.setText("Choose from gallery");
        rootLayout.addView(choosePicTv);

        TextView captureTv = new TextView(UserProfileScreenActivity.this);
        captureTv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // launchCamera may do nothing if no camera app resolves. photoSource is still set
                // to 1, but nothing is uploaded until a captured bitmap sets photoChanged.
                photoSource = 1;
                launchCamera();
                alert.dismiss();
            }
        });
        captureTv.setTypeface(regularTypeface);
        captureTv.setTextSize(UserProfileScreenActivity.dpToPx(6));
        captureTv.setPadding(20, 20, 20, 20);
        captureTv.setText("Use camera");
        rootLayout.addView(captureTv);

        // The remove option appears whenever the picture URL is non-null, including the text "null".
        if(user.getProfilePicUrl() != null) {
            TextView resetTv = new TextView(UserProfileScreenActivity.this);
            resetTv.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Removal only updates the screen, showing the default icon and the initials
                    // computed as in onCreate. The clear request is sent on Save Changes, which
                    // checks for photoSource 2.
                    photoSource = 2;
                    ((ImageView)findViewById(R.id.iv_user_profile_pic)).setImageResource(R.drawable.ic_circular_default_icon);

                    ((TextView) findViewById(R.id.tv_rec_name)).setVisibility(View.VISIBLE);
                    String[] parts = user.getName().split(" ");
                    int numInitials = parts.length;
                    if(numInitials > 2) {
                        numInitials = 2;
                    }
                    String initials = "";
                    for (int ndx = 0; ndx < numInitials; ndx ++) {
                        if (!parts[ndx].isEmpty()) initials += parts[ndx].charAt(0);
                    }
                    ((TextView) findViewById(R.id.tv_rec_name)).setText(initials);

                    alert.dismiss();
                }
            });
            resetTv.setTypeface(regularTypeface);
            resetTv.setTextSize(UserProfileScreenActivity.dpToPx(6));
            resetTv.setPadding(20, 20, 20, 20);
            resetTv.setText("Remove profile picture");
            rootLayout.addView(resetTv);
        }

        alert.setView(rootLayout);

        alert.show();
    }

    /**
     * Converts dp to whole pixels with the system density, truncating. At density 1.5, 25dp gives
     * 37. It is static, so callers need no instance.
     */
    public static int dpToPx(int dp) {
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        int px = (int) (dp * (displayMetrics.density));
        return px;
    }

    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // The capture starts only when some activity resolves the intent; otherwise the tap
            // does nothing.
            startActivityForResult(takePictureIntent, requestCaptureImage);
        }
    }

    /**
     * Clears the stored offline data on a new thread with its own TeamsDatabase, keeping the
     * database work off the UI thread.
     */
    void disableOfflineAccess() {
        new Thread() {

            @Override
            public void run() {
                super.run();
                TeamsDatabase database = new TeamsDatabase(UserProfileScreenActivity.this);
                database.clearOfflineData();
            }

        }.start();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Cleared on every pause, and set again in onCreate, in onActivityResult and after a
        // successful fingerprint auth.
        TeamsIDApplication.clearReady();
    }

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with a fingerprint.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void createFingerprintKey() {
        // load(null) initialises the Android key store before the generator writes into it.
        // keyStore must already come from initFingerprint, or this throws a NullPointerException
        // that isFingerprintAvailable catches.
        try {
            keyStore.load(null);

            // Set the alias of the entry in Android KeyStore where the key will appear
            // and the constrains (purposes) in the constructor of the Builder
            keyGenerator.init(new
                    KeyGenParameterSpec.Builder("teamsid_fingerprint",
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    // Require the user to authenticate with a fingerprint to authorize every use
                    // of the key
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(
                            KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());

            // Each call generates a new AES key under the same alias. Both onCreate and
            // shouldShowTimeout reach here through isFingerprintAvailable.
            keyGenerator.generateKey();

        } catch (NoSuchAlgorithmException | InvalidAlgorithmParameterException
                | CertificateException | IOException exc) {
            // Checked exceptions are rethrown unchecked. The call chain ends in
            // isFingerprintAvailable, which prints them.
            throw new RuntimeException(exc);
        }
    }

    @Override
    public void onAuthSucceeded() {

        // A fingerprint success only restores the ready flag. onAuthFailed is empty.
        TeamsIDApplication.setReady();

    }

    @Override
    public void onAuthFailed() {

    }

    /**
     * Returns true only on Android M or later with a secure lock screen and at least one enrolled
     * fingerprint. available is set before initFingerprint runs, so an exception during key set-up
     * is printed and true is still returned.
     */
    boolean isFingerprintAvailable() {
        boolean available = false;

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                fingerprintManager = (android.hardware.fingerprint.FingerprintManager) getSystemService(Context.FINGERPRINT_SERVICE);

                if (keyguardManager != null && fingerprintManager != null && keyguardManager.isKeyguardSecure()
                        && fingerprintManager.hasEnrolledFingerprints()) {

                    available = true;

                    initFingerprint();

                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return available;
    }

    /**
     * Looks up the key store, the AES generator and the AES/CBC/PKCS7 cipher, then creates the
     * dialog and the key. A failed lookup is printed and set-up continues, so the dialog is always
     * created here.
     */
    void initFingerprint() {

        try {
            // Get an instance of KeyStore containing the stored credential.
            keyStore = KeyStore.getInstance("AndroidKeyStore");

            // Get an instance of KeyGenerator.
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");

            // Get an instance of Cipher.
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        fingerprintDialog = new FingerprintDialogFragment(fingerprintManager, this);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Key creation comes last because it needs keyStore and keyGenerator from the lookups
        // above.
        createFingerprintKey();
    }

    /**
     * On M and above with read-storage denied, it asks for the permission, first through an
     * explanation dialog when the system says a rationale should be shown. Otherwise, older
     * releases included, it opens the chooser directly.
     */
    void checkStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setMessage("TeamsID need to access your external storage for this feature.")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @TargetApi(Build.VERSION_CODES.M)
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                                        requestPermission);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
            } else {
                requestPermissions(new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, requestPermission);
                permissionRequestTime = System.currentTimeMillis();
            }
        } else {
            showPhotoChooser();
        }
    }

    /**
     * Request code for the storage permission, matched in onRequestPermissionsResult rather than
     * in onActivityResult.
     */
    final int requestPermission = 4098;
    private long permissionRequestTime = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == requestPermission) {
            // A grant goes straight to the chooser. An empty result array, which a cancelled
            // request can produce, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // We have the permission, do what we need to do.
                showPhotoChooser();
            } else {
                // Permission denied.
                // First check if the user hit Do not ask again. We will get the same result here as
                // when we requested permission for the first time so we need to find another way to
                // try:
                // The request was denied immediately without showing anything to the user. Time
                // will help here because the request for permission was almost instant:
                long currTime = System.currentTimeMillis();
                // A denial that comes back within 500 ms of the request is taken to mean no system
                // dialog was shown. That happens when "Do not ask again" is already set. Only the
                // direct request path records permissionRequestTime; the rationale path
                // leaves it unchanged.
                if(currTime - permissionRequestTime < 500) {
                    // Our request got denied pronto. We either have the "Do not ask again" option
                    // the first time or it was denied previously.
                    boolean rationale = shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE);

                    if (!rationale) {
                        // The user ticked "Do not ask again." Ask them to open app's settings instead:
                        new AlertDialog.Builder(this)
                                .setMessage("TeamsID need to access your external storage for this feature.")
                                .setPositiveButton("Open App Settings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        AppUtils.openAppSettings(UserProfileScreenActivity.this);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                    }
                }
            }
        }
    }

    /**
     * Collects credentials for the record import in a non-cancelable dialog, so it closes only
     * through its buttons. Cancel's listener is empty, but the dialog still closes as AlertDialog
     * buttons do.
     */
    void showMigrateDialog() {
        // Grab the inflated view.
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.migrate_records_view, null);

        // Grab the EditText objects.
        final EditText usernameField = (EditText) dialogLayout.findViewById(R.id.et_splash_username);
        final EditText passwordField = (EditText) dialogLayout.findViewById(R.id.et_splash_pwd);

        // Make the dialog and set its properties.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Migrate records from SplashID");
        builder.setView(dialogLayout);
        builder.setCancelable(false);

        builder.setPositiveButton("Migrate", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both fields are trimmed before sending. The reply is handled in the import
                // branch of onSuccess, which finishes this screen.
                new TeamsApi().importSplashIdRecords(usernameField.getText().toString().trim(),
                        passwordField.getText().toString().trim(), UserProfileScreenActivity.this, UserProfileScreenActivity.this);
                // Hide the keyboard.
                InputMethodManager imm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden with the username field's window token once the import
                // request has been started.
                imm.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }


    /**
     * Timeout handling.
     */
    private void showTimeoutDialog(final CharSequence[] items) {
        // Preselects the first option whose text contains the stored minutes. A stored 5 matches
        // "5 minutes" at index 4, while -1 matches nothing, so index 0, "Never timeout", is
        // checked.
        int checkedItem = 0;
        for (int ndx = 0; ndx < items.length; ndx++) {
            if (items[ndx].toString().contains(getTimeoutMinutes() + "")) {
                checkedItem = ndx;
                break;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Timeout");
        // The listener indexes timeoutOptions with the chosen position, so items must be that same
        // array. Tapping an item applies it at once, with no confirm button.
        builder.setSingleChoiceItems(items, checkedItem < items.length ? checkedItem : 0, timeoutClickListener);
        builder.create().show();
    }

    /**
     * Turns the stored minutes into the row's label: 1 gives "1 minute", 15 gives "15 minutes",
     * and zero or a negative value gives "Never Timeout".
     */
    private String formatTimeout() {
        String timeout;
        long timeoutMinutes = getTimeoutMinutes();

        if (timeoutMinutes > 0) {
            timeout = timeoutMinutes + "";
            timeout += (timeoutMinutes == 1) ? " minute" : " minutes";
        } else {
            timeout = "Never Timeout";
        }

        return timeout;
    }

    /**
     * The stored value is the minute count that timeoutClickListener parsed from the option text,
     * or -1 for never.
     */
    private long getTimeoutMinutes() {
        return SessionPrefs.getTimeout(this);
    }

    /**
     * Stores the timeout, then starts the idle lock with the stored value when it is positive.
     * Otherwise it resets an existing lock task.
     */
    private void saveTimeout(long timeout) {
        // Set the lock app timeout.
        SessionPrefs.setTimeout(this, timeout);

        if (timeout > 0) {
            IdleLockTask idleLockTask = IdleLockTask.getInstance();
            idleLockTask.start(this, SessionPrefs.getTimeout(this));
        } else {
            if (IdleLockTask.getInstance() != null) {
                IdleLockTask.getInstance().reset();
            }
        }
    }

    DialogInterface.OnClickListener timeoutClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // List taps pass a position of 0 or more, so they never equal BUTTON_POSITIVE and
            // always reach the parsing below.
            if (which != AlertDialog.BUTTON_POSITIVE) {
                String timeoutString = timeoutOptions[which];
                long timeout = -1;
                // "1 minute" ends in "minute" and parses to 1, while "5 minutes" ends in "minutes"
                // instead and parses to 5. "Never timeout" matches neither and stays -1.
                if (timeoutString.endsWith("minute")) {
                    timeout = Integer.parseInt(timeoutString.substring(0, timeoutString.indexOf("minute")).trim());
                    timeoutString = timeout + "";
                } else if (timeoutString.endsWith("minutes")) {
                    timeout = Integer.parseInt(timeoutString.substring(0, timeoutString.indexOf("minutes")).trim());
                    timeoutString = timeout + "";
                }

                // The new value is saved and the row relabelled before the dialog closes.
                saveTimeout(timeout);
                ((TextView) findViewById(R.id.tv_timeout_count)).setText(formatTimeout());
                dialog.dismiss();
            }

        }

    };

    void showTimeoutOptions() {
        showTimeoutDialog(timeoutOptions);
    }

    /**
     * Shows the timeout row when fingerprint unlock is possible, or when a stored user exists
     * without a Google token. Because && binds tighter than ||, fingerprint availability alone is
     * enough even with no stored user. The call runs isFingerprintAvailable a second time,
     * repeating its key set-up.
     */
    boolean shouldShowTimeout() {
        TeamsDatabase teamsDb = new TeamsDatabase(this);
        Credentials credentials = teamsDb.loadUser();
        return (isFingerprintAvailable() || credentials != null && credentials.getGoogleToken() == null);
    }

}
