/*
 * The sign-in screen. Email and password sign-in goes through TeamsApi.signIn, and onDataReceived
 * routes the returned user either to the two-factor screen or to the home screen after storing
 * credentials. The forgotten-password link sends the email and shows the service's reply. Google
 * sign-in sets a preference and hands over to the loading screen; another button opens
 * OneLoginEntryActivity. Every server call first saves the optional self-hosted server and points
 * ApiConfig at it.
 */
package com.branovik.splashidteams4.screens;

import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.branovik.splashidteams4.api.TeamsApi;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.splashidteams4.session.ApiConfig.ApiOperation;
import com.branovik.splashidteams4.session.KeyWrapper;
import com.branovik.splashidteams4.session.SessionPrefs;
import com.branovik.teamsid.R;

import javax.crypto.SecretKey;

/**
 * The sign-in screen: email and password (optionally against a self-hosted server), forgotten
 * password, Google sign-in and OneLogin.
 */
public class LoginScreenActivity extends BaseActivity {

	/** The Google server client id that the app's sign-in asks a server auth code for. */
	public static String googleClientId = "YOUR_GOOGLE_PROJECT_NUMBER";

	FingerprintManager fingerprintManager;
	EditText etEmail, etPassword, etServer;
	/**
	 * Kept in fields because onDataReceived needs the values after the asynchronous answer.
	 */
	String email, password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		etEmail = (EditText) findViewById(R.id.et_email);
		etPassword = (EditText) findViewById(R.id.et_password);
		etServer = (EditText) findViewById(R.id.et_server);
		// Fills in the last saved email and server.
		etEmail.setText(SessionPrefs.getEmailId(this));
		etServer.setText(SessionPrefs.getSelfHostedServer(this));
		// The sign-out paths disconnect this client.
		GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestServerAuthCode(googleClientId).requestEmail().build();
		((TeamsIDApplication) getApplication()).googleApiClient = new GoogleApiClient.Builder(getApplicationContext()).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();

		findViewById(R.id.btn_sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				email = etEmail.getText().toString().trim();
				// The password is trimmed too, so leading and trailing spaces are not sent.
				password = etPassword.getText().toString().trim();
				if (email.length() == 0 || password.length() == 0) {
					Toast.makeText(LoginScreenActivity.this, "Enter your email and password", Toast.LENGTH_SHORT).show();
					return;
				}
				// Saved before the request, so the call goes to the server now typed in.
				saveServer();
				showProgress("Signing in...");
				new TeamsApi().signIn(email, password, LoginScreenActivity.this, LoginScreenActivity.this);
			}
		});
		findViewById(R.id.tv_forgot_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String address = etEmail.getText().toString().trim();
				if (address.length() == 0) {
					Toast.makeText(LoginScreenActivity.this, "Enter your email", Toast.LENGTH_SHORT).show();
					return;
				}
				saveServer();
				showProgress("Please wait...");
				new TeamsApi().forgotPassword(address, LoginScreenActivity.this, LoginScreenActivity.this);
			}
		});
		findViewById(R.id.btn_google_sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The loading screen builds the Google client and signs in when the Google login
				// preference is on and no password user is stored.
				saveServer();
				SessionPrefs.setGoogleLogin(LoginScreenActivity.this, true);
				startActivity(new Intent(LoginScreenActivity.this, LoadingScreenActivity.class));
				finish();
			}
		});
		findViewById(R.id.btn_onelogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This screen does not finish here, so Back returns to it.
				startActivity(new Intent(LoginScreenActivity.this, OneLoginEntryActivity.class));
			}
		});
	}

	void saveServer() {
		String server = etServer.getText().toString().trim();
		// An empty field clears the saved server, and ApiConfig.setServer still receives the empty
		// string.
		if (server.length() == 0) {
			SessionPrefs.clearSelfHostedServer(this);
		} else {
			SessionPrefs.saveSelfHostedServer(this, server);
		}
		ApiConfig.setServer(server);
	}

	void showProgress(String text) {
		// Message 0 with the text under "message" goes to the inherited messageHandler.
		Message msg = messageHandler.obtainMessage(0);
		Bundle data = new Bundle();
		data.putString("message", text);
		msg.setData(data);
		messageHandler.sendMessage(msg);
	}

	@Override
	public void onSuccess(ApiOperation op, int code, final String message) {
		super.onSuccess(op, code, message);
		// Only the forgotten-password answer shows the service's message here; other operations
		// get no toast from this method.
		if (op == ApiOperation.FORGOT_PWD) {
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(LoginScreenActivity.this, message, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	@Override
	public void onDataReceived(ApiOperation op, int code, String message, Object obj) {
		super.onDataReceived(op, code, message, obj);
		// Only a sign-in answer carrying a Detail goes on; every other answer is ignored here.
		if (op != ApiOperation.SIGN_IN || !(obj instanceof Detail)) {
			return;
		}
		final Detail user = (Detail) obj;
		// Stored before the two-factor branch, so both paths carry them.
		TeamsIDApplication.username = email;
		TeamsIDApplication.password = password;
		SessionPrefs.saveEmailId(this, email);
		if (user.isTwoFactorRequired()) {
			// A second step is asked for: the two-factor screen finishes the sign-in.
			Intent intent = new Intent(this, TwoFactorScreenActivity.class);
			intent.putExtra("token", user.getTwoFactorToken());
			intent.putExtra("2fa_type", user.getTwoFactorType());
			intent.putExtra("cell_phone", user.getCellPhone());
			intent.putExtra("username", email);
			intent.putExtra("password", password);
			// Both flags are false for an email and password sign-in.
			intent.putExtra("is_key_stored", false);
			intent.putExtra("is_google_code", false);
			startActivity(intent);
			finish();
			return;
		}
		// Sets the app-wide user and session state only on the path without two-factor.
		TeamsIDApplication.currentUser = user;
		TeamsIDApplication.sessionActive = true;
		// Resets the oauth type to -1 and turns Google login off, the reverse of what the Google
		// button sets, and turns offline mode on.
		SessionPrefs.setOauthType(this, -1);
		SessionPrefs.setGoogleLogin(this, false);
		SessionPrefs.setOfflineMode(this, true);
		// Runs before the home screen starts, so storedCredentials is filled by then when storing
		// works.
		storeCredentials();
		Intent intent = new Intent(this, HomeScreenActivity.class);
		intent.putExtra("username", email);
		intent.putExtra("password", password);
		intent.putExtra("user", user);
		startActivity(intent);
		finish();
	}

	// Keeps the email, the encrypted password and the wrapped key for offline use and unlocking.
	void storeCredentials() {
		try {
			KeyWrapper keyWrapper = new KeyWrapper(this, "teamsid");
			// A fresh AES key is made on each sign-in. The password is encrypted with it and the
			// key is stored wrapped; the Google token is saved as null.
			SecretKey key = KeyWrapper.generateAesKey();
			TeamsDatabase database = new TeamsDatabase(this);
			database.saveUser(email, keyWrapper.encryptAes(password, key), null, keyWrapper.wrapKey(key));
			// Read back from the database instead of built from the values above.
			TeamsIDApplication.storedCredentials = database.loadUser();
		} catch (Exception e) {
			// On any exception the trace is printed and the sign-in still goes on to the home
			// screen; storedCredentials keeps its earlier value.
			e.printStackTrace();
		}
	}
}
