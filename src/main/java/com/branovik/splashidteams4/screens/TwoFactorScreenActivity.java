/*
 * Shows the second sign-in step and sends the entered code to the server. onCreate reads the
 * token, phone number, credentials, flags and 2FA type from the intent. The send button checks the
 * code's length, queues a wait message and calls TeamsApi.verifyTwoFactor with this activity as
 * the callback. The server's result arrives in the Detail overload of onDataReceived. That method
 * either runs completeLogin, which stores an encrypted password on a background thread, or skips
 * storage when a key already exists. Both paths register the user with Intercom and open
 * HomeScreenActivity with username, password and Detail.
 */
package com.branovik.splashidteams4.screens;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.Credentials;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.splashidteams4.session.KeyWrapper;
import com.branovik.splashidteams4.session.SessionPrefs;
import com.branovik.teamsid.R;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class TwoFactorScreenActivity extends BaseActivity {

    String token            = null;
    int twoFactorType       = -1;
    String cellPhone        = null;
    String username         = null;
    String password         = null;
    boolean isKeyStored     = false;
    boolean isGoogleCode    = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_factor);

        token           = getIntent().getStringExtra("token");
        cellPhone       = getIntent().getStringExtra( "cell_phone");
        username        = getIntent().getStringExtra( "username");
        password        = getIntent().getStringExtra( "password");
        isKeyStored     = getIntent().getBooleanExtra( "is_key_stored", false);
        isGoogleCode    = getIntent().getBooleanExtra( "is_google_code", false);
        try {
            // A missing or non-numeric "2fa_type" throws here, before the assignment.
            // twoFactorType then stays -1, the sub-header is left unchanged and the typeface setup
            // below still runs.
            twoFactorType   = Integer.parseInt( getIntent().getStringExtra( "2fa_type"));

            // Types 1 (SMS) and 2 (phone call) append the phone number the code went to; type 3
            // (authenticator) shows no number.
            if( twoFactorType == 1) {
                ((TextView) findViewById(R.id.tv_sub_header_1)).setText(getResources().getString(R.string.two_fa_sms) + " " + cellPhone);
            }else
            if( twoFactorType == 2) {
                ((TextView) findViewById(R.id.tv_sub_header_1)).setText(getResources().getString(R.string.two_fa_phone_call) + " " + cellPhone);
            }else
            if( twoFactorType == 3) {
                ((TextView) findViewById(R.id.tv_sub_header_1)).setText(getResources().getString(R.string.two_fa_authenticator));
            }
        }  catch(Exception e) {
            e.printStackTrace();
        }

        ((TextView) findViewById( R.id.tv_header)).setTypeface(boldTypeface);
        ((TextView) findViewById( R.id.tv_header_1)).setTypeface(boldTypeface);
        ((TextView) findViewById( R.id.tv_sub_header)).setTypeface(regularTypeface);
        ((TextView) findViewById( R.id.tv_sub_header_1)).setTypeface(regularTypeface);
        ((TextView) findViewById( R.id.et_2fa_code)).setTypeface(regularTypeface);
        ((TextView) findViewById( R.id.cb_trust_device)).setTypeface(regularTypeface);
        ((TextView) findViewById( R.id.btn_send_2fa_code)).setTypeface(boldTypeface);
        ((TextView) findViewById( R.id.tv_back_to_signin)).setTypeface(regularTypeface);

        ((TextView) findViewById( R.id.tv_self_hosted_version)).setTypeface(regularTypeface);

        findViewById( R.id.btn_send_2fa_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String codeText = ((EditText) findViewById( R.id.et_2fa_code)).getText().toString().trim();

                // Authenticator codes must be 6 characters and SMS or call codes 7, after
                // trimming. For example, "123456" with type 1 has length 6, not 7, so it is
                // rejected. Any other type, such as -1, skips both checks.
                if( codeText.length() != 6 && twoFactorType == 3) {
                    Toast.makeText(TwoFactorScreenActivity.this, "Entered code is invalid", Toast.LENGTH_SHORT).show();
                    return;
                }else
                if( codeText.length() != 7 && (twoFactorType == 1 || twoFactorType == 2)) {
                    Toast.makeText(TwoFactorScreenActivity.this, "Entered code is invalid", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The wait message is queued on messageHandler with what 0 before the request
                // starts.
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("message", "Please wait...");
                msg.setData(data);
                msg.what = 0;
                messageHandler.sendMessage(msg);
                TeamsApi api = new TeamsApi();
                // The trust-device checkbox is sent as 1 when ticked and 0 otherwise.
                api.verifyTwoFactor( token, codeText, ((CheckBox) findViewById( R.id.cb_trust_device)).isChecked() ? 1 : 0, TwoFactorScreenActivity.this, TwoFactorScreenActivity.this);
            }
        });

        findViewById( R.id.ll_go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing removes this screen from the back stack. Unlike onBackPressed, this
                // path leaves the session statics as they are.
                Intent intent = new Intent();
                intent.setClass( TwoFactorScreenActivity.this, LoginScreenActivity.class);
                startActivity( intent);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @Override
    public void onDataReceived(ApiConfig.ApiOperation operationId, int statusCode, String message, ArrayList<?> list) {
        super.onDataReceived(operationId, statusCode, message, list);
    }

    @Override
    public void onSuccess(ApiConfig.ApiOperation operationId, int result, String response) {
        // This path opens the home screen without the username, password or user extras.
        super.onSuccess(operationId, result, response);
        Intent intent = new Intent();
        intent.setClass( TwoFactorScreenActivity.this, HomeScreenActivity.class);
        startActivity( intent);
        finish();
    }

    @Override
    public void onDataReceived(ApiConfig.ApiOperation operationId, int statusCode, String message, Object object) {
        super.onDataReceived(operationId, statusCode, message, object);
        Detail detail = null;
        // sessionActive is set only when the result is a Detail.
        if( object instanceof Detail) {
            detail = ((Detail) object);
            TeamsIDApplication.sessionActive = true;
        }
        // When no key is stored yet, completeLogin creates and saves one. Otherwise only the
        // preference, Intercom and navigation steps run, and stored credentials are not touched.
        if(!isKeyStored){
            completeLogin(detail);
        }
        else {
            SessionPrefs.setGoogleApp(this, detail.isVerified());
            SessionPrefs.setGoogleLoginFlag(this, isGoogleCode);
            registerIntercomUser( username, detail.getUserId());

            Intent intent = new Intent();
            intent.setClass(TwoFactorScreenActivity.this, HomeScreenActivity.class);
            intent.putExtra("username", username);
            intent.putExtra("password", password);
            intent.putExtra("user", detail);
            startActivity(intent);
            finish();
        }
    }

    private void registerIntercomUser(String username, String userId) {
        // Logging out first keeps an earlier Intercom user from carrying over. The user is then
        // registered by id, and the email and id are attached as custom attributes.
        Intercom.client().logout();
        Intercom.client().registerIdentifiedUser(new Registration().withUserId(userId));
        Map m = new HashMap<String,String>();
        m.put("email", username);
        m.put("user_id", userId);
        UserAttributes.Builder b = new UserAttributes.Builder();
        b.withCustomAttributes(m);
        Intercom.client().updateUser(b.build());
    }
    void completeLogin(Detail detail ){
        // Offline mode is switched on before credentials are saved.
        SessionPrefs.setOfflineMode(TwoFactorScreenActivity.this, true);
        // Credentials are saved when a password was passed in or a Google login is already
        // flagged; otherwise the login is marked as a Google login and nothing is stored.
        if(password != null || SessionPrefs.isGoogleLogin(this)) {
            // Create key and store so passwords can be unwrapped
            saveCredentialsAsync();
        } else {
            SessionPrefs.setGoogleLogin(this, true);
        }
        SessionPrefs.setGoogleApp(this, detail.isVerified());
        SessionPrefs.setGoogleLoginFlag(this, isGoogleCode);
        registerIntercomUser( username,detail.getUserId());

        Intent intent = new Intent();
        intent.setClass( TwoFactorScreenActivity.this, HomeScreenActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.putExtra("user", detail);
        // The save thread may still be running when the home screen starts, so
        // TeamsIDApplication.storedCredentials can be null there for a moment.
        startActivity( intent);
        finish();
    }
    /**
     * Runs on a new thread: it generates an AES key, wraps it under the "teamsid" alias, encrypts
     * the password with the raw key and saves both under the username. The alias is the same one
     * TeamsIDApplication.loadSecretKey uses to unwrap. Exceptions are only printed, so a failed
     * save leaves storedCredentials unchanged.
     */
    void saveCredentialsAsync() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    KeyWrapper mCryptoHelper = new KeyWrapper(TwoFactorScreenActivity.this, "teamsid");
                    SecretKey keyObject = KeyWrapper.generateAesKey();
                    byte[] mWrappedKey = mCryptoHelper.wrapKey(keyObject);
                    // This encrypts the static TeamsIDApplication.password, not this activity's
                    // password field from the intent.
                    byte[] wrappedPssd = mCryptoHelper.encryptAes(TeamsIDApplication.password, keyObject);
                    //save keyObject to database
                    TeamsDatabase database = new TeamsDatabase(TwoFactorScreenActivity.this);
                    database.saveUser(username, wrappedPssd, null, mWrappedKey);

                    //retrieve from database
                    Credentials credentials = new TeamsDatabase(TwoFactorScreenActivity.this).loadUser();
                    TeamsIDApplication.storedCredentials = credentials;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Leaving by Back clears the token, cookie, current user, password and session flag, so
        // nothing from the half-finished login remains.
        TeamsIDApplication.token = null;
        SessionPrefs.saveCookie( TwoFactorScreenActivity.this, null);
        TeamsIDApplication.currentUser = null;
        TeamsIDApplication.password = null;
        TeamsIDApplication.sessionActive = false;
    }
}
