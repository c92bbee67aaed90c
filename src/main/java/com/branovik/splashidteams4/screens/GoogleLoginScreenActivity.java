/*
 * Shows a password form that completes a Google sign-in or sign-up with the token from the intent,
 * sends the request through TeamsApi and acts on the GOOGLE_USERNAME reply. If the local database
 * already holds a saved user, onCreate unwraps the stored AES key, decrypts the saved password
 * into the field and clicks the button, so login starts with no input. A reply that needs
 * two-factor goes to the two-factor screen. Otherwise the credentials are encrypted and saved when
 * no key was stored, and the home screen opens. An error deletes the wrapped key, resets the
 * database and clears the shared session fields on a background thread. The isKeyStored flag is
 * shared state that picks between these paths.
 */
package com.branovik.splashidteams4.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.exceptions.RequestException;
import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.Credentials;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.session.ApiConfig.ApiOperation;
import com.branovik.splashidteams4.session.KeyWrapper;
import com.branovik.splashidteams4.session.SessionPrefs;
import com.branovik.teamsid.R;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class GoogleLoginScreenActivity extends BaseActivity {

	/**
	 * Read from the "is_login" extra; false puts the form in sign-up mode, which changes the hint
	 * and button text and shows the confirm field.
	 */
	boolean isLogin = false;
	Button signUpButton = null;
	EditText passwordField = null;
	EditText confirmPasswordField = null;
	CheckBox rememberEmailCheckBox = null;
	String token = null;
	String emailAddress = null;
	String userId = null;
	/**
	 * Set true only in onCreate when a saved user exists and cleared by clearLocalSession; after a
	 * reply it decides between saving new credentials and reusing the stored ones, and it is
	 * passed on to the two-factor screen.
	 */
	boolean isKeyStored = false;
	public final String googleClientId = LoginScreenActivity.googleClientId;

	public int attempts = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_google_login_screen);

		// getExtras() returns null for an intent with no extras, which would throw here, so
		// callers must supply is_login, token, email_address and user_id.
		isLogin = getIntent().getExtras().getBoolean("is_login");
		token = getIntent().getExtras().getString("token");
		emailAddress = getIntent().getExtras().getString("email_address");
		userId = getIntent().getExtras().getString("user_id");
		passwordField = (EditText) findViewById(R.id.et_password);
		confirmPasswordField = (EditText) findViewById(R.id.et_confirm_password);
		signUpButton = (Button) findViewById(R.id.btn_signup);
		rememberEmailCheckBox = (CheckBox) findViewById(R.id.cb_remember_email);
		rememberEmailCheckBox.setChecked(SessionPrefs.isRememberMe(this));
		// Tapping the label toggles the checkbox, as if the box itself were tapped.
		findViewById(R.id.tv_remember_email).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						rememberEmailCheckBox.performClick();
					}
				});

		if (!isLogin) {
			passwordField.setHint("Set Password");
			signUpButton.setText("SIGN UP NOW");
			confirmPasswordField.setVisibility(View.VISIBLE);
		}

		signUpButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Posts a message with what 0 and the progress text to messageHandler before the
				// request is sent.
				Message message = new Message();
				Bundle bundle = new Bundle();

				bundle.putString("message", isLogin ? "Signing in..."
						: "Signing up...");
				message.setData(bundle);
				message.what = 0;
				messageHandler.sendMessage(message);

				TeamsApi teamsApi = new TeamsApi();
				// The activity is passed twice, and the reply is handled by the callback overrides
				// below.
				teamsApi.googleLogin(token, passwordField.getText().toString(),
						isLogin, GoogleLoginScreenActivity.this,
						GoogleLoginScreenActivity.this);

			}
		});

		TeamsDatabase teamsDatabase = new TeamsDatabase(this);
		Credentials credentials = teamsDatabase.loadUser();

		// Auto-login is skipped when loadUser gives null or a record with no username.
		if (credentials != null && credentials.getUsername() != null) {

			TeamsIDApplication.storedCredentials = credentials;
			new TeamsIDApplication().loadSecretKey(this);

			// a stored key exists: sign in automatically with the saved password
			try {
				// Set before the try, so it stays true even when unwrapping or decryption throws;
				// the click is then skipped and the user types the password.
				isKeyStored = true;
				KeyWrapper keyWrapper = new KeyWrapper(
						GoogleLoginScreenActivity.this, "teamsid");
				// Uses the same "teamsid" alias that storeEncryptedCredentials wraps with and
				// clearLocalSession deletes.
				SecretKey secretKey = keyWrapper.unwrapKey(credentials.getKey());
				String originalPassword = keyWrapper.decryptAes(
						credentials.getEncryptedPassword(), secretKey);
				passwordField.setText(originalPassword);
				// performClick runs the same handler as a tap, so the request starts from
				// onCreate.
				signUpButton.performClick();
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onDataReceived(ApiOperation operation, int statusCode,
			String message, Object result) {

		super.onDataReceived(operation, statusCode, message, result);

		// Only GOOGLE_USERNAME results are acted on here. A two-factor detail sends the login on to
		// the two-factor screen.
		if (operation == ApiOperation.GOOGLE_USERNAME) {

			Detail detail = null;
			if (result instanceof Detail) {

				detail = (Detail) result;
				TeamsIDApplication.sessionActive = true;
			}
			if (detail.isTwoFactorRequired()) {

				// The trimmed password and email are kept in TeamsIDApplication and also sent as
				// extras; is_google_code tells the two-factor screen that this login used Google.
				TeamsIDApplication.password = passwordField.getText().toString().trim();
				TeamsIDApplication.username = emailAddress;

				Intent intent = new Intent();
				intent.setClass(this, TwoFactorScreenActivity.class);
				intent.putExtra("token", detail.getTwoFactorToken());
				intent.putExtra("2fa_type", detail.getTwoFactorType());
				intent.putExtra("cell_phone", detail.getCellPhone());
				intent.putExtra("username", emailAddress);
				intent.putExtra("password", passwordField.getText()
						.toString().trim());
				intent.putExtra("is_key_stored", isKeyStored);
				intent.putExtra("is_google_code", true);
				startActivity(intent);
				setResult(RESULT_OK);
				finish();
			} else {

				// No stored key: handleLoginSuccess also encrypts and saves these credentials.
				if (!isKeyStored) {

					// store the encrypted password in a database..
					handleLoginSuccess(detail);

				} else {

					if (rememberEmailCheckBox.isChecked()) {

						TeamsIDApplication.password = passwordField.getText().toString().trim();
						TeamsIDApplication.username = emailAddress;
						TeamsIDApplication.currentUser = detail;
						TeamsIDApplication.googleCode = token;
					}

					SessionPrefs.setRememberMe(GoogleLoginScreenActivity.this,
							rememberEmailCheckBox.isChecked());
					SessionPrefs.setOauthType(this, 0);

					// finish() only schedules closing, so this activity can still start the home
					// screen below.
					setResult(RESULT_OK);
					finish();

					registerIntercomUser(emailAddress, detail.getUserId());

					Intent intent = new Intent();
					intent.setClass(this, HomeScreenActivity.class);
					intent.putExtra("username", emailAddress);
					intent.putExtra("password", passwordField.getText()
							.toString().trim());
					intent.putExtra("user", detail);
					startActivity(intent);
				}
			}
		}
	}

	@Override
	public void onFailure(ApiOperation operation, int statusCode,
			String message) {
		super.onFailure(operation, statusCode, message);
	}

	/**
	 * Each call makes a new AES key, wraps it under "teamsid", encrypts the trimmed password and
	 * the Google token with it, and saves both with the email and the wrapped key. It runs on its
	 * own thread that nobody waits for, so the home screen may open before saving ends. Errors are
	 * only printed.
	 */
	void storeEncryptedCredentials() {

		Thread storeToDatabase = new Thread() {

			@Override
			public void run() {

				super.run();

				try {

					KeyWrapper keyWrapper = new KeyWrapper(
							GoogleLoginScreenActivity.this, "teamsid");
					SecretKey secretKey = KeyWrapper.generateAesKey();
					byte[] wrappedSecretKey = keyWrapper.wrapKey(secretKey);

					byte[] encryptedPassword = keyWrapper.encryptAes(
							passwordField.getText().toString().trim(),
							secretKey);
					byte[] encryptedToken = keyWrapper.encryptAes(token,
							secretKey);

					TeamsDatabase teamsDatabase = new TeamsDatabase(
							GoogleLoginScreenActivity.this);
					teamsDatabase.saveUser(emailAddress, encryptedPassword,
							encryptedToken, wrappedSecretKey);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		};
		storeToDatabase.start();
	}
	
	/**
	 * Runs only when no self-hosted server is set. It logs out the previous Intercom user,
	 * registers one under the userId field taken from the intent, and stores the email and
	 * owner_id as custom attributes.
	 */
	private void registerIntercomUser(String email, String owner_id) {

		if (SessionPrefs.getSelfHostedServer(this) == null) {

			Intercom.client().logout();
			Intercom.client().registerIdentifiedUser(
					new Registration().withUserId(userId));
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("email", email);
			data.put("user_id", owner_id);
			UserAttributes.Builder builder = new UserAttributes.Builder();
			builder.withCustomAttributes(data);

			Intercom.client().updateUser(builder.build());
		}
	}
	
	@Override
	public void onError(ApiOperation operation,
			RequestException exception) {
		super.onError(operation, exception);
		// Any request error wipes the local session after the base class handles it.
		clearLocalSession(this);
	}


	/**
	 * On a background thread: logs out of Intercom when no self-hosted server is set, deletes the
	 * "teamsid" key and resets the database. Errors there are printed. The token and current user
	 * are then cleared even if those steps failed. Clearing isKeyStored means a later successful
	 * login saves fresh credentials.
	 */
	void clearLocalSession(final Context context) {

		
		Thread clearThread = new Thread() {
			@Override
			public void run() {
				super.run();
				if (SessionPrefs.getSelfHostedServer(context) == null) {
					Intercom.client().logout();
				}

				isKeyStored = false;
				try {
					KeyWrapper kw = new KeyWrapper();
					kw.deleteKey("teamsid");
					TeamsDatabase database = new TeamsDatabase(context);
					database.resetDatabase();
				} catch(Exception exp) { exp.printStackTrace(); }

				TeamsIDApplication.token = null;
				TeamsIDApplication.currentUser = null;
			}
		};
		clearThread.start();
	}
	
	/**
	 * First-login path: sets offline mode and the Google login flag, starts saving the
	 * credentials, then takes the same remember-me and home-screen steps as the stored-key branch.
	 */
	void handleLoginSuccess(Detail detail) {
		
		SessionPrefs.setOfflineMode(this, true);
		SessionPrefs.setGoogleLoginFlag(this, true);
		SessionPrefs.setOauthType(this, 0);
		storeEncryptedCredentials();

		// The password, email, user detail and Google token are kept in TeamsIDApplication only
		// when remember-me is ticked.
		if (rememberEmailCheckBox.isChecked()) {

			TeamsIDApplication.password = passwordField.getText().toString().trim();
			TeamsIDApplication.username = emailAddress;
			TeamsIDApplication.currentUser = detail;
			TeamsIDApplication.googleCode = token;
			
		}

		SessionPrefs.setRememberMe(this, rememberEmailCheckBox.isChecked());

		setResult(RESULT_OK);
		finish();

		registerIntercomUser(emailAddress, detail.getUserId());

		Intent intent = new Intent();
		intent.setClass(this, HomeScreenActivity.class);
		intent.putExtra("username", emailAddress);
		intent.putExtra("password", passwordField.getText()
				.toString().trim());
		intent.putExtra("user", detail);
		startActivity(intent);
	}

}
