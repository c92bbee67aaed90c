/*
 * Resumes a session at launch, or checks the user again when the app is locked. At launch it goes
 * straight to the home screen if the application already holds a user and password. Otherwise it
 * loads the saved credentials from TeamsDatabase and picks a path from the network state, the
 * offline-mode preference and whether those credentials carry a Google token: a fingerprint
 * dialog, a typed-password dialog, or Google sign-in. Results come back asynchronously through
 * onActivityResult for Google sign-in, through onDataReceived, onSuccess, onFailure and onError
 * for server calls, and through onAuthSucceeded for the fingerprint dialog. The fields carry state
 * between these steps: the Google account fields, the decrypted username and password, isKeyStored
 * and loginFlow. When started with the "is_lock" extra, it returns RESULT_OK with a "result"
 * extra, or the code 4609 after clearing the session.
 */
package com.branovik.splashidteams4.screens;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.exceptions.RequestException;
import com.branovik.splashidteams4.model.Credentials;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.session.ApiConfig.ApiOperation;
import com.branovik.splashidteams4.session.AppUtils;
import com.branovik.splashidteams4.session.IdleLockTask;
import com.branovik.splashidteams4.session.KeyWrapper;
import com.branovik.splashidteams4.session.SessionPrefs;
import com.branovik.teamsid.R;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * The empty GoogleApiClient callbacks exist only to satisfy enableAutoManage and
 * addConnectionCallbacks. AuthCallback receives the outcome of the fingerprint dialog.
 */
public class LoadingScreenActivity extends BaseActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, AuthCallback {

	/**
	 * Holds the last result parsed from the Google sign-in activity; it is read in both the
	 * success and the cancel branch of onActivityResult.
	 */
	GoogleSignInResult signInResult = null;

	/**
	 * These four fields are filled from the Google account only on a successful sign-in and are
	 * nulled by loginWithCredentials. goToHomeScreen saves Google login data only when all four
	 * are non-null.
	 */
	String serverAuthCode = null;
	String displayName = null;
	String userId = null;
	String email = null;
	
	/**
	 * Holds the decrypted saved credentials and is forwarded to the two-factor and home screens;
	 * both stay null on the Google paths unless a dialog or onAuthSucceeded sets them.
	 */
	String password = null;
	String username = null;
	
	boolean isKeyStored = false;
	
	/**
	 * storedUser is null when loadUser finds no saved user. Whether its Google token is null
	 * decides between the password path and the Google path.
	 */
	Credentials storedUser = null;
	Detail user = null;
	
	/**
	 * These fingerprint and keystore objects are set only by isFingerprintAvailable and
	 * initKeyStore, so they stay null below Android M or when the fingerprint preference is off;
	 * showFingerprintDialog relies on them being set.
	 */
	KeyguardManager keyguardManager;
    FingerprintManager fingerprintManager;
    FingerprintDialogFragment fingerprintDialog;
    KeyStore keyStore;
    KeyGenerator keyGenerator;
    Cipher cipher;
    SharedPreferences preferences;
    
    final int defaultFlow = 1;
    /**
     * This request code belongs to GoogleLoginScreenActivity; a RESULT_OK coming back with it
     * finishes this activity.
     */
    final int googleLoginRequestCode = 3;
    
    boolean isLockScreen = false;
    
    /**
     * Stays -1 until a fingerprint dialog is shown. onAuthSucceeded compares it with defaultFlow -
     * 1 (0, offline stored credentials), defaultFlow (1, stored password) and defaultFlow + 1 (2,
     * Google sign-in). With -1 outside the lock screen, onAuthSucceeded does nothing.
     */
    int loginFlow = -1;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_loading_screen);
		// A missing extra defaults to false, which gives the normal launch flow.
		isLockScreen = getIntent().getBooleanExtra("is_lock", false);
		
		// The lock screen shows only a verification dialog and never starts the loading animation.
		// Without a fingerprint, the password dialog is shown only for a saved user that has no
		// Google token.
		if (isLockScreen) {
			if(isFingerprintAvailable()){
				showFingerprintDialog();
			}else{
				storedUser = new TeamsDatabase(this).loadUser();
				if(storedUser != null && storedUser.getGoogleToken() == null){
					showPasswordDialog();
				}
			}
		} else {
			
			storedUser = new TeamsDatabase(this).loadUser();
			
			// Both the current user and the password must already be held in memory to skip every
			// check and open the home screen directly.
			if(TeamsIDApplication.currentUser != null && TeamsIDApplication.password != null){
				registerIntercomUser(TeamsIDApplication.username, TeamsIDApplication.currentUser.getUserId());
				Intent login= new Intent();
				login.setClass(this, HomeScreenActivity.class);
				login.putExtra("username", TeamsIDApplication.username);
				login.putExtra("password", TeamsIDApplication.password);
				login.putExtra("user", TeamsIDApplication.currentUser);
				startActivity(login);
				finish();
			}else if(storedUser != null && !AppUtils.isNetworkAvailable(this) 
					&& SessionPrefs.isOfflineMode(this)){
				// This branch needs a saved user, no network and offline mode turned on. loginFlow
				// 0 makes onAuthSucceeded decrypt the saved secret locally, without any server
				// call.
				TeamsIDApplication.storedCredentials = storedUser;
				new TeamsIDApplication().loadSecretKey(this);
				if(isFingerprintAvailable()){
					loginFlow = defaultFlow - 1;
					showFingerprintDialog();
				}
			}else if(storedUser != null && storedUser.getGoogleToken() == null){
				// A saved user without a Google token falls back to the typed-password dialog when
				// fingerprint authentication is not available.
				TeamsIDApplication.storedCredentials = storedUser;
				new TeamsIDApplication().loadSecretKey(this);
				if(isFingerprintAvailable()){
					loginFlow = defaultFlow;
					showFingerprintDialog();
				}else{
					showPasswordDialog();
				}
			}else if(storedUser == null || (storedUser != null && storedUser.getGoogleToken() != null)){
				
				// Requests a server auth code so the server can exchange it. enableAutoManage ties
				// the client's connection to this activity, and the client is kept on the
				// application so that startGoogleSignIn and goToHomeScreen can reach it.
				GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestServerAuthCode(LoginScreenActivity.googleClientId).requestEmail().build();
				((TeamsIDApplication)getApplication()).googleApiClient = new GoogleApiClient.Builder(getApplicationContext()).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).addConnectionCallbacks(this).build();
				
				// Because && binds tighter than ||, this reads as (a saved user with a Google
				// token) or (the Google-login preference is set). With no saved user and the
				// preference unset, only the client is built and the animation runs.
				if(storedUser != null && storedUser.getGoogleToken() != null || SessionPrefs.isGoogleLogin(this)){
					TeamsIDApplication.storedCredentials = storedUser;
					new TeamsIDApplication().loadSecretKey(this);
					if(isFingerprintAvailable()){
						loginFlow = defaultFlow + 1;
						showFingerprintDialog();
					}else{
						// isKeyStored is passed to the two-factor screen and picks the path in the
						// non-Google branch of onDataReceived.
						isKeyStored = true;
						startGoogleSignIn();
					}
				}
			}

			// setFillAfter keeps the rotated state when the animation ends.
			Animation rotateAnim = AnimationUtils.loadAnimation(this, R.anim.load_anim);
			rotateAnim.setFillAfter(true);
			findViewById(R.id.rl_rotate).startAnimation(rotateAnim);
			((TextView)findViewById(R.id.tv_loading)).setTypeface(regularTypeface);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	/**
	 * Request code 9001 is the value onActivityResult checks to route the sign-in result; the
	 * transition animation is turned off.
	 */
	private void startGoogleSignIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(((TeamsIDApplication)getApplication()).googleApiClient);
        startActivityForResult(signInIntent, 9001);
        overridePendingTransition(0,0);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with codes 1001 and 1002 are accepted and ignored.
		if ((requestCode == 1002 || requestCode == 1001) && resultCode == RESULT_OK) {
			// nothing to do for these results
		}else if(requestCode == 9001){
			// On a successful result the account fields are copied before submitGoogleLogin runs,
			// which does nothing while serverAuthCode is still null. A non-OK result whose sign-in
			// failed reopens the sign-in intent.
			if(resultCode == RESULT_OK){
				signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				if(signInResult.isSuccess()){
					GoogleSignInAccount account = signInResult.getSignInAccount();
					serverAuthCode = account.getServerAuthCode();
					displayName = account.getDisplayName();
					userId = account.getId();
					email = account.getEmail();
				}
				submitGoogleLogin();
			}else{
				signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
				if(signInResult != null && !signInResult.isSuccess()){
					startGoogleSignIn();
				}
			}
		}else if(requestCode == googleLoginRequestCode && resultCode == RESULT_OK){
			// GoogleLoginScreenActivity finished the login itself, so this screen closes.
			finish();
		}
	}

	/**
	 * With a saved user, this skips the server exchange and passes the Google fields to the home
	 * screen. Otherwise getGoogleCode sends the code to the server, and the answer arrives in the
	 * Object overload of onDataReceived with operation GET_GOOGLE_CODE.
	 */
	private void submitGoogleLogin() {
		if(serverAuthCode != null){
			if(storedUser != null){
				openHomeScreen();
			}else{
				TeamsApi getGoogleTokenApi = new TeamsApi();
				getGoogleTokenApi.getGoogleCode(null, serverAuthCode, email, displayName, userId, this, LoadingScreenActivity.this);
			}
		}
	}

	@Override
	public void onSuccess(ApiOperation operation, int responseCode, String responseMessage) {
		super.onSuccess(operation, responseCode, responseMessage);
		
		if(operation == ApiOperation.GET_CSRF_TOKEN){
			// The CSRF token is kept on the application for later requests.
			TeamsIDApplication.token = responseMessage;
		}
	}

	@Override
	public void onDataReceived(ApiOperation operation, int responseCode, String responseMessage, ArrayList<?> response) {
		super.onDataReceived(operation, responseCode, responseMessage, response);
	}
	
	@Override
	public void onDataReceived(ApiOperation operation, int responseCode, String responseMessage, TreeMap<?, ?> response) {
		super.onDataReceived(operation, responseCode, responseMessage, response);
		// Any map response leads to openHomeScreen, which does nothing when there is no saved
		// user.
		openHomeScreen();
	}

	@Override
	public void onDataReceived(ApiOperation operation, int responseCode, String responseMessage, Object response) {
		// Handles the responses to both signIn and getGoogleCode; the operation value separates
		// the Google path from the password path below.
		super.onDataReceived(operation, responseCode, responseMessage, response);
		
		user = null;
		if(response instanceof Detail){
			user = (Detail)response;
			TeamsIDApplication.sessionActive = true;
		}
		// The username and password are copied to the application before the two-factor screen
		// opens. The extras tell that screen whether the login came from saved credentials and
		// whether it came from a Google code.
		if(user.isTwoFactorRequired()){
			
			TeamsIDApplication.password = password;
			TeamsIDApplication.username = username;
			
			Intent login= new Intent();
			login.setClass(this, TwoFactorScreenActivity.class);
			login.putExtra("token", user.getTwoFactorToken());
			login.putExtra("2fa_type", user.getTwoFactorType());
			login.putExtra("cell_phone", user.getCellPhone());
			login.putExtra("username", username);
			login.putExtra("password", password);
			login.putExtra("is_key_stored", isKeyStored);
			login.putExtra("is_google_code",operation == ApiOperation.GET_GOOGLE_CODE);
			startActivity(login);	
			finish();
		}else{
			if(operation == ApiOperation.GET_GOOGLE_CODE){
				// A score of "0" hands off to GoogleLoginScreenActivity, passing user.getAvatar()
				// as its "token" extra. That activity's RESULT_OK later finishes this one through
				// googleLoginRequestCode.
				if(user.getScore().equals("0")){
					Intent googleLoginScreen = new Intent();
					googleLoginScreen.setClass(this, GoogleLoginScreenActivity.class);
					googleLoginScreen.putExtra("is_login", true);
					googleLoginScreen.putExtra("token", user.getAvatar());
					googleLoginScreen.putExtra("user_id", user.getUserId());
					googleLoginScreen.putExtra("email_address", email);
					startActivityForResult(googleLoginScreen, googleLoginRequestCode);
				}else{
					TeamsIDApplication.username = user.getEmail();
					username = user.getEmail();
					TeamsIDApplication.currentUser = user;
					// OAuth type 1 marks a Google login and -1 a username/password login.
					// onAuthSucceeded reads it back.
					SessionPrefs.setOauthType(this, 1);
					// If the Google-login preference is not yet set, goToHomeScreen records it
					// when possible. Otherwise the zone and avatar are saved, the user is
					// registered, credentials are stored and the home screen opens directly.
					if(!SessionPrefs.isGoogleLogin(this)){
						goToHomeScreen(user);
					}else{
						SessionPrefs.saveGoogleCode(this, user.getZone());
						SessionPrefs.saveGoogleAuthCode(this, user.getAvatar());
						
						registerIntercomUser(username, user.getUserId());
						
						storeCredentials();
						
						Intent login= new Intent();
						login.setClass(this, HomeScreenActivity.class);
						login.putExtra("username", user.getEmail());
						login.putExtra("password", password);
						login.putExtra("user", user);
						startActivity(login);
						finish();
					}
				}
			}else{
				// Password login: the in-memory session is set from the fields that the dialog or
				// the fingerprint flow filled.
				TeamsIDApplication.password = password;
				TeamsIDApplication.username = username;
				TeamsIDApplication.currentUser = user;
				SessionPrefs.setOauthType(this, -1);
				// isKeyStored is true whenever the login came from saved credentials (the password
				// dialog, fingerprint flow 1, or the no-fingerprint Google branch of onCreate), so
				// that path skips goToHomeScreen.
				if(!isKeyStored){
					goToHomeScreen(user);
				}else{ 
					SessionPrefs.saveGoogleAuthCode(this, user.getAvatar());
					
					registerIntercomUser(username, user.getUserId());
					Intent login= new Intent();
					login.setClass(this, HomeScreenActivity.class);
					login.putExtra("username", username);
					login.putExtra("password", password);
					login.putExtra("user", user);
					startActivity(login);	
					finish();
				}
			}
		}
	}
	
	/**
	 * The oauth type follows the saved Google token: a null token gives -1 and any other value
	 * gives 1. The home screen gets the Google account fields instead of a user object.
	 */
	void openHomeScreen(){
		
		if(storedUser != null){
			TeamsIDApplication.username = storedUser.getUsername();
			SessionPrefs.setOauthType(this, storedUser.getGoogleToken() == null ? -1 : 1);
			Intent login= new Intent();
			login.setClass(this, HomeScreenActivity.class);
			login.putExtra("username", storedUser.getUsername());
			login.putExtra("password", password);
			login.putExtra("id", userId);
			login.putExtra("server_auth_code", serverAuthCode);
			login.putExtra("display_name", displayName);
			login.putExtra("email", email);
			startActivity(login);	
			overridePendingTransition(0, 0);
			finish();
		}
	}
    
	@Override
	public void onError(ApiOperation operation, final RequestException error) {
		
		// Only the "Google code didn't work" message on GET_GOOGLE_CODE clears the token; all
		// other errors are ignored here.
		if(operation == ApiOperation.GET_GOOGLE_CODE && error.getErrorMessage() != null && error.getErrorMessage().equals("Google code didn't work")){
			TeamsIDApplication.token = null;
			SessionPrefs.getGoogleAuthCode(this);
		}
	}
	
	@Override
	public void onFailure(ApiOperation operation, int responseCode, final String responseMessage) {
		super.onFailure(operation, responseCode, responseMessage);
		// runOnUiThread posts the toast to the main thread, so the callback works whichever thread
		// the API calls it from.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(LoadingScreenActivity.this, responseMessage, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Google login data is saved only when the client is connected and all four account
	 * fields are set. loginWithCredentials clears those fields first, so a username/password login
	 * never enters this block.
	 */
	void goToHomeScreen(Detail user){
		if(((TeamsIDApplication)getApplication()).googleApiClient.isConnected()&& userId != null && email != null
				&& displayName != null && serverAuthCode != null){
			
			SessionPrefs.setGoogleLogin(this, true);
			SessionPrefs.saveGoogleCode(this, user.getZone());
			SessionPrefs.saveGoogleAuthCode(this, user.getAvatar());
			SessionPrefs.setOfflineMode(this, true);
			SessionPrefs.setGoogleLoginFlag(this, true);
			
			storeCredentials();
		}
		// The avatar is saved as the Google auth code whether or not the Google block above ran.
		SessionPrefs.saveGoogleAuthCode(this, user.getAvatar());
		Intent login= new Intent();
		login.setClass(this, HomeScreenActivity.class);
		login.putExtra("username", username);
		login.putExtra("password", password);
		login.putExtra("user", user);
		startActivity(login);	
		overridePendingTransition(0, 0);
		finish();
	}
	
	/**
	 * Runs the keystore and AES work on a new thread. It saves only when fingerprint
	 * authentication is available and no user is saved yet. Every exception is printed and
	 * otherwise dropped, so a failed save leaves the database unchanged.
	 */
	void storeCredentials(){
		
		new Thread(){
			@Override
            public void run() {
            	super.run();
            	
            	try {
                	// Besides checking, this call reruns initKeyStore, which replaces the keystore
                	// fields and the dialog and generates the fingerprint key again.
                	if(isFingerprintAvailable()){
                		KeyWrapper kw = new KeyWrapper(LoadingScreenActivity.this, "teamsid");
                		
                		if(storedUser == null){
                        	// A fresh AES key is made for each save, wrapped under the "teamsid"
                        	// KeyWrapper and stored with the ciphertext. onAuthSucceeded and the
                        	// password dialog unwrap it the same way.
                        	SecretKey key = KeyWrapper.generateAesKey();
                            byte[] wrappedKey = kw.wrapKey(key);
                            byte[] serverAuthCodeEnc = kw.encryptAes(serverAuthCode, key);
                            byte[] userIdEnc = kw.encryptAes(userId, key);
                            
    						new TeamsDatabase(LoadingScreenActivity.this).saveUser(username, serverAuthCodeEnc, userIdEnc, wrappedKey);
                		}
                    }
					
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
		}.start();
	}
	
	/**
	 * Returns true only on Android M or later, with the fingerprint preference on, a secure
	 * keyguard and at least one enrolled fingerprint. Each true result first runs initKeyStore;
	 * any exception, including one thrown by key generation, gives false.
	 */
	boolean isFingerprintAvailable(){
		try{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if(!SessionPrefs.isFingerprintEnabled(this)){
					return false;
				}
		        keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		        fingerprintManager = (FingerprintManager) getSystemService(FINGERPRINT_SERVICE);
				// Check whether the device has a fingerprint sensor.
				if (keyguardManager != null && fingerprintManager != null) {
					// Check whether a fingerprint is registered.
					boolean isKeyguardSecure = keyguardManager.isKeyguardSecure();
					boolean hasEnrolledFingerprints = fingerprintManager.hasEnrolledFingerprints();
					if(!isKeyguardSecure || !hasEnrolledFingerprints){
						return false;
					}else{
						initKeyStore();
						return true;
					}
				}
			}
			return false;
		}catch(Exception ex){
			ex.printStackTrace();
			return false;
		}
	}
	
	/**
	 * If getInstance fails, the error is printed and keyStore stays null. createFingerprintKey
	 * then throws a NullPointerException on keyStore.load, which isFingerprintAvailable catches
	 * and turns into false.
	 */
	void initKeyStore(){
		try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (Exception e) {
            e.printStackTrace();
        }
		
		// The dialog receives this activity, so its result comes back through onAuthSucceeded or
		// onAuthFailed.
		fingerprintDialog = new FingerprintDialogFragment(fingerprintManager, this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
		createFingerprintKey();
	}
	
	@TargetApi(Build.VERSION_CODES.M)
    public void createFingerprintKey() {
        // Generates the keystore key used for fingerprint authentication.
        try {
               // load(null) initializes the AndroidKeyStore before keys are generated or read.
               keyStore.load(null);
               // The "teamsid_fingerprint" alias is the one initCipher reads back; CBC mode and
               // PKCS7 padding match the cipher transformation built in initKeyStore.
               keyGenerator.init(new KeyGenParameterSpec.Builder("teamsid_fingerprint",
                               KeyProperties.PURPOSE_ENCRYPT |
                               KeyProperties.PURPOSE_DECRYPT)
                       .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                       // Require the user to authenticate with a fingerprint to authorize every use
                       // of the key
                       .setUserAuthenticationRequired(true)
                       .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                       .build());
               keyGenerator.generateKey();
        } catch (NoSuchAlgorithmException |
               InvalidAlgorithmParameterException
               | CertificateException | IOException exc) {
               // Checked failures are wrapped as a RuntimeException, which the catch in
               // isFingerprintAvailable turns into a false result.
               throw new RuntimeException(exc);
        }
    }
	
	@TargetApi(Build.VERSION_CODES.M)
    private boolean initCipher() {
    	try {
        	keyStore.load(null);
            SecretKey key = (SecretKey) keyStore.getKey("teamsid_fingerprint", null);
            cipher.init(Cipher.ENCRYPT_MODE, key);
            return true;
    	} catch (KeyStoreException | CertificateException
        | UnrecoverableKeyException | IOException
        | NoSuchAlgorithmException | InvalidKeyException e) {
        throw new RuntimeException("Failed to init Cipher", e);
        }catch(Exception ex){
        	return false;
        }
	}
	
	
	@TargetApi(Build.VERSION_CODES.M)
	void showFingerprintDialog() {
        // The CryptoObject wraps the initialized cipher, so a successful fingerprint read unlocks
        // that keystore key. When the preference is missing, it defaults to fingerprint mode.
        if (initCipher()) {
            // Show the fingerprint dialog, in fingerprint or password mode depending on the preference.
        	fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
            boolean useFingerprintPreference = preferences
                    .getBoolean(getString(R.string.use_fingerprint_to_authenticate_key),
                            true);
            	if (useFingerprintPreference) {
                    fingerprintDialog.setMode(
                            FingerprintDialogFragment.FingerprintMode.FINGERPRINT);
                } else {
                    fingerprintDialog.setMode(
                            FingerprintDialogFragment.FingerprintMode.PASSWORD);
                }

            // Not cancelable, so the user must finish the dialog; each path shows it under the
            // same tag.
            fingerprintDialog.setCancelable(false);
            fingerprintDialog.show(getFragmentManager(), "myFragment");
        } else {
            // The key could not be used, e.g. because a new fingerprint got enrolled.
        	fingerprintDialog.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
        	fingerprintDialog.setMode(FingerprintDialogFragment.FingerprintMode.NEW_FINGERPRINT_ENROLLED);
        	fingerprintDialog.setCancelable(false);
            fingerprintDialog.show(getFragmentManager(), "myFragment");
        }
    }
    
    /**
     * Skipped when a self-hosted server is set. Logging out first drops any earlier identity; the
     * "email" attribute takes the username argument.
     */
    private void registerIntercomUser(final String username, final String userId){
    	runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				String serverSelfHosted = SessionPrefs.getSelfHostedServer(LoadingScreenActivity.this);
				if(serverSelfHosted == null){
					Intercom.client().logout();
					Intercom.client().registerIdentifiedUser(new Registration().withUserId(userId));
					
					Map<String, Object> customContactAttributes = new HashMap<String, Object>();
					customContactAttributes.put("email", username);
					customContactAttributes.put("user_id", userId);
					
					UserAttributes.Builder builder = new UserAttributes.Builder();
					builder.withCustomAttributes(customContactAttributes);
					Intercom.client().updateUser(builder.build());
				}
			}
		});
    }

	@Override
	public void onAuthSucceeded() {
			if(isLockScreen){
				IdleLockTask.getInstance().recordActivity();
				Intent intent = new Intent();
				intent.putExtra("result", "true");
				intent.putExtra("password", password);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}else if(loginFlow == defaultFlow - 1){
				
				// In offline flow 0, the local username and password shadow the fields, so only
				// the application statics and the intent carry them. Oauth type 1 sets only the
				// username statically.
				if(SessionPrefs.getOauthType(this) != 1){
		        	try{
							KeyWrapper kw = new KeyWrapper(LoadingScreenActivity.this, "teamsid");
		                	SecretKey key = kw.unwrapKey(storedUser.getKey());
		                	String token = kw.decryptAes(storedUser.getEncryptedPassword(), key);
		                	
		                	String username = storedUser.getUsername();
		                	String password = token;
		    		        
		    		        Intent login= new Intent();
		    				login.setClass(this, HomeScreenActivity.class);
		    				login.putExtra("username", username);			
		    				login.putExtra("password", password);
		    				
		    				TeamsIDApplication.password = password;
		    				TeamsIDApplication.username = username;
		    				
		    				startActivity(login);
		    				finish();
		    		        
				    	
	        	}catch(Exception ex){
	        		ex.printStackTrace();
	        	}
	        }else{
	        	try{
    				KeyWrapper kw = new KeyWrapper(LoadingScreenActivity.this, "teamsid");
                	SecretKey key = kw.unwrapKey(storedUser.getKey());
                	String token = kw.decryptAes(storedUser.getEncryptedPassword(), key);
                	
                	String username = storedUser.getUsername();
                	String password = token;
                	
                	Intent login= new Intent();
    				login.setClass(this, HomeScreenActivity.class);
    				login.putExtra("username", username);			
    				login.putExtra("password", password);
    		        
    		        TeamsIDApplication.username = username;
    		        
    				startActivity(login);
    				finish();
	        	}catch(Exception ex){
	        		ex.printStackTrace();
	        	}
	        }
			}else if(loginFlow == defaultFlow){
				// Builds the Google client, which the password-only branch of onCreate does not
				// build. The fields, not locals, are set here so that onDataReceived can forward
				// them.
				try{
					GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestServerAuthCode(LoginScreenActivity.googleClientId).requestEmail().build();
					((TeamsIDApplication)getApplication()).googleApiClient = new GoogleApiClient.Builder(getApplicationContext()).enableAutoManage(this, this).addApi(Auth.GOOGLE_SIGN_IN_API, gso).addConnectionCallbacks(this).build();
					isKeyStored = true;
					// Signs in with the stored password, as the password dialog does.
					KeyWrapper kw = new KeyWrapper(LoadingScreenActivity.this, "teamsid");
					SecretKey key = kw.unwrapKey(storedUser.getKey());
					username = storedUser.getUsername();
					password = kw.decryptAes(storedUser.getEncryptedPassword(), key);
					loginWithCredentials(username, password);
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}else if(loginFlow == defaultFlow + 1){
				
				// Marks the login as coming from saved data before the Google picker opens; this
				// value reaches the two-factor screen.
				isKeyStored = true;
				startGoogleSignIn();
			}
    }
    
    /**
     * Clearing the Google fields keeps goToHomeScreen from saving Google login data after a
     * password login. With no network it shows a toast and returns without calling the server;
     * otherwise the response arrives in onDataReceived.
     */
    void loginWithCredentials(String username, String password){
    	userId = null;
        email = null;
        serverAuthCode = null;
        displayName = null;
        
    	if (!AppUtils.isNetworkAvailable(this)) {
			Toast.makeText(this, getString(R.string.need_internet_to_use_this_feature), Toast.LENGTH_SHORT).show();
			return;
		}
    	
    	TeamsApi signInApi = new TeamsApi();
		signInApi.signIn(username, password, LoadingScreenActivity.this, LoadingScreenActivity.this);
    }
    
    /**
     * Builds a non-cancelable password prompt. The OK button checks the text, and the Cancel
     * button clears the session and returns 4609.
     */
    void showPasswordDialog(){
    	LayoutInflater inflater = getLayoutInflater();
		final View dialogContainer = inflater.inflate(R.layout.authenticate_dialog_container, null);
    	
    	AlertDialog.Builder g_builder = new AlertDialog.Builder(this);
    	g_builder.setView(dialogContainer);
    	g_builder.setCancelable(false);
    	
    	final AlertDialog dialog = g_builder.create();
    	
    	((EditText)dialogContainer.findViewById(R.id.user_pwd)).setTypeface(boldTypeface);
    	((Button)dialogContainer.findViewById(R.id.ok_button)).setTypeface(regularTypeface);
    	((Button)dialogContainer.findViewById(R.id.cancel_button)).setTypeface(regularTypeface);
    	((EditText)dialogContainer.findViewById(R.id.user_pwd)).setTypeface(regularTypeface);
    	
    	((EditText)dialogContainer.findViewById(R.id.user_pwd)).requestFocus();
    	InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    	// Forces the soft keyboard open because the dialog starts with the password field focused.
    	imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,InputMethodManager.HIDE_IMPLICIT_ONLY);
    	
    	((EditText)dialogContainer.findViewById(R.id.user_pwd)).setOnTouchListener(new View.OnTouchListener() {
    		
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if(v instanceof EditText) {
		                // Index 2 is the right compound drawable. A touch counts as a tap on the
		                // icon when rawX is at least the field's right edge minus the icon width;
		                // for example, right 500 and width 48 accept rawX of 452 or more.
		                if(event.getRawX() >= (((EditText)dialogContainer.findViewById(R.id.user_pwd)).getRight() - (((EditText)dialogContainer.findViewById(R.id.user_pwd)).getCompoundDrawables()[2].getBounds().width()))) {
		                    // a touch on the eye icon toggles the password visibility
		                	EditText pitEdit = (EditText)v;
		                	// A null transformation means the text is shown in plain form, so the
		                	// tap masks it again; otherwise the tap reveals it, and the icon is
		                	// swapped to match.
		                	if(pitEdit.getTransformationMethod() == null){
		                		pitEdit.setTransformationMethod(new PasswordTransformationMethod());
		                		pitEdit.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_eye_visible_small, 0 );
		                	}else{
		                		pitEdit.setTransformationMethod(null);
		                		pitEdit.setCompoundDrawablesWithIntrinsicBounds( 0, 0, R.drawable.ic_invisible_eye_small, 0 );
		                	}
		                	
		                	// Moves the cursor back to the end, because changing the
		                	// transformation method resets the selection.
		                	pitEdit.setSelection(pitEdit.getText().length());
		                }
		            }
				}
				// Returning false lets the EditText handle the touch as usual, for focus and
				// cursor placement.
				return false;
			}
		});
    	
    	dialogContainer.findViewById(R.id.ok_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try{
				
				// The lock screen compares the typed text with the in-memory password. A mismatch
				// clears the token, cookie, user and password, opens the login screen and returns
				// 4609.
				if(isLockScreen){
						String passwordText = ((EditText)dialogContainer.findViewById(R.id.user_pwd)).getText().toString().trim();
						
						if(TeamsIDApplication.password.equals(passwordText)){
							dialog.dismiss();
							IdleLockTask.getInstance().recordActivity();
							
							Intent intent = new Intent();
							intent.putExtra("result", "true");
							intent.putExtra("password", password);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}else{
							
							dialog.dismiss();
							Toast.makeText(LoadingScreenActivity.this, "Password incorrect", Toast.LENGTH_SHORT).show();
							
							try {
								TeamsIDApplication.token = null;
								
								SessionPrefs.saveCookie(LoadingScreenActivity.this, null);
								
								TeamsIDApplication.currentUser = null;
								TeamsIDApplication.password = null;
								TeamsIDApplication.sessionActive = false;
								Log.i("== LoadingA Logout", "==Logout");
								
							} catch (Exception e) {
								e.printStackTrace();
							}
			
							startActivity(new Intent(LoadingScreenActivity.this, LoginScreenActivity.class));
							setResult(4609);
							finish();
						}
				}else{
				
				// Decrypts the saved password, and the fields take it so onDataReceived can
				// forward it. Only a match with the trimmed input starts the server login; a
				// mismatch closes this screen.
				isKeyStored = true;
				try{
					KeyWrapper kw = new KeyWrapper(LoadingScreenActivity.this, "teamsid");
	            	SecretKey key = kw.unwrapKey(storedUser.getKey());
	            	String token = kw.decryptAes(storedUser.getEncryptedPassword(), key);
	            	
	            	username = storedUser.getUsername();
		        	password = token;
		        	
				String passwordText = ((EditText)dialogContainer.findViewById(R.id.user_pwd)).getText().toString().trim();
				
				if(passwordText.equals(password)){
					loginWithCredentials(storedUser.getUsername(), token);
					dialog.dismiss();
				}else{
					dialog.dismiss();
					Toast.makeText(LoadingScreenActivity.this, "Password incorrect", Toast.LENGTH_SHORT).show();
					finish();
				}
				}catch(Exception ex){
					ex.printStackTrace();
				}
				}
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		});
    	
    	// Clears the same session state as a wrong lock-screen password and returns 4609, but does
    	// not open the login screen.
    	dialogContainer.findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					TeamsIDApplication.token = null;
					
					SessionPrefs.saveCookie(LoadingScreenActivity.this, null);
					
					TeamsIDApplication.currentUser = null;
					TeamsIDApplication.password = null;
					TeamsIDApplication.sessionActive = false;
					Log.i("== cancel_button Logout", "==Logout");
					
				} catch (Exception e) {
					e.printStackTrace();
				}

				setResult(4609);
				finish();
			}
    	});
    	
    	dialog.show();
    }

	/**
	 * Connection events need no handling here, because sign-in runs through startGoogleSignIn and
	 * onActivityResult.
	 */
	@Override
	public void onConnectionSuspended(int cause) {
		
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}

	/**
	 * A failed fingerprint attempt changes no state in this activity.
	 */
	@Override
	public void onAuthFailed() {
		
	}
}
