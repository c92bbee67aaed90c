/*
 * Offers static get and set helpers for two SharedPreferences files. The session file holds the
 * cookie and activation flag, and clearSession wipes it. The settings file holds the email, view
 * options, login flags, self-hosted server, Google codes, fingerprint switch and idle timeout.
 * Every write uses commit, which blocks the caller until the change is written to disk. Each
 * getter returns a fixed default when its key is absent, so those defaults decide how a fresh
 * install behaves.
 */
package com.branovik.splashidteams4.session;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionPrefs {

	/* *************************************************************
	 *
	 *                      Sessions
	 *
	 * *************************************************************/

	public static String sessionPrefsName = "executionstate" ;

	public static void saveCookie(Context context, String cookie) {
		SharedPreferences pref = context.getSharedPreferences(sessionPrefsName, 0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();
		editor.putString( "cookie", cookie );
		editor.commit(); // commit changes
	}

	public static String getCookie(Context context) {
		SharedPreferences pref = context.getSharedPreferences( sessionPrefsName, 0); // 0 - for private mode
		// Returns an empty string rather than null when no cookie is saved.
		return pref.getString( "cookie", "");
	}

	public static void setUserActivated(Context context, boolean isActivated) {
		SharedPreferences pref = context.getSharedPreferences(sessionPrefsName, 0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean( "user_Activated", isActivated);
		editor.commit(); // commit changes
	}

	public static void clearSession(Context context ) {
		SharedPreferences pref = context.getSharedPreferences( sessionPrefsName, 0);
		// Clears only the session file; email, remember-me, server and other settings survive.
		pref.edit().clear().commit();
	}


	/**
	 * Also not final, and shared by every helper below.
	 */
	public static String preferencesName = "per_executionstate" ;

	public static void saveEmailId(Context context, String emailId) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("email_id", emailId);
		editor.commit(); // commit changes
	}

	public static String getEmailId(Context context) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		// Returns null if no email was ever saved.
		return pref.getString( "email_id", null);
	}

	public static void setMyRecords(Context context, boolean isMyRecords) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean( "my_records", isMyRecords);
		editor.commit(); // commit changes
	}

	public static boolean isMyRecords(Context context) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		return  pref.getBoolean("my_records", false );
	}

	public static void setRememberMe(Context context, boolean isRememberMe) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean( "remember_me", isRememberMe);
		editor.commit(); // commit changes
	}

	public static boolean isRememberMe(Context context) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		// Defaults to true, so remember-me is on for a fresh install.
		return  pref.getBoolean("remember_me", true );
	}

	public static void setGoogleApp(Context context, boolean isGoogleApp) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean( "google_app", isGoogleApp);
		editor.commit(); // commit changes
	}

	public static boolean isGoogleApp(Context context) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		return  pref.getBoolean("google_app", false );
	}

	public static void setOfflineMode(Context context, boolean offlineMode) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean( "offline_mode", offlineMode);
		editor.commit(); // commit changes
	}

	public static boolean isOfflineMode(Context context) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		// Offline mode also defaults to true when never set.
		return  pref.getBoolean("offline_mode", true );
	}

	public static void saveSelfHostedServer(Context context, String server) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("self_hosted_server", server);
		editor.commit(); // commit changes
	}

	public static String getSelfHostedServer(Context context) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		// Returns null when the server was never saved or has been cleared. ApiConfig.setServer
		// treats null, like a blank string, as the default root.
		return pref.getString( "self_hosted_server", null);
	}

	public static void clearSelfHostedServer(Context context) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		// Putting a null string acts like removing the key, so getSelfHostedServer returns its
		// null default afterwards.
		pref.edit().putString("self_hosted_server", null ).commit() ;
	}

	public static String getGoogleCode(Context context) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		return pref.getString( "google_code", null);
	}

	public static void saveGoogleCode(Context context, String code) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		pref.edit().putString("google_code", code ).commit() ;
	}

	public static String getGoogleAuthCode(Context context) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		return pref.getString( "google_auth_code", null);
	}

	public static void saveGoogleAuthCode(Context context, String code) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		pref.edit().putString("google_auth_code", code ).commit() ;
	}

	public static void saveInt(Context context, int val) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt( "", val);
		editor.commit(); // commit changes
	}

	public static void setGoogleLogin(Context context, boolean isGoogleLogin) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean( "google_login", isGoogleLogin);
		editor.commit(); // commit changes
	}

	public static boolean isGoogleLogin(Context context) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		return  pref.getBoolean("google_login", false );
	}

	/**
	 * Uses the key "is_google_login", which is separate from the "google_login" key used by
	 * setGoogleLogin; setting one does not change the other.
	 */
	public static void setGoogleLoginFlag(Context context, boolean isGoogleLogin) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean( "is_google_login", isGoogleLogin);
		editor.commit(); // commit changes
	}

	public static boolean isGoogleLoginFlag(Context context) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		return  pref.getBoolean("is_google_login", false );
	}

	public static void setOauthType(Context context, int oauth ) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt( "oauth_type", oauth);
		editor.commit(); // commit changes
	}

	public static int getOauthType(Context context) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		// Returns -1 when no OAuth type has been stored.
		return pref.getInt( "oauth_type", -1);
	}

	public static void setFingerprintEnabled(Context context, boolean isEnabled) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean( "finger_print", isEnabled);
		editor.commit(); // commit changes
	}

	public static boolean isFingerprintEnabled(Context context) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		// Defaults to true. Together with IdleLockTask, this means a device with an enrolled
		// fingerprint locks when idle unless this setting is turned off.
		return  pref.getBoolean("finger_print", true );
	}

	/**
	 * @param context
	 * @param timeOutMins idle timeout in minutes
     */
	public static void setTimeout(Context context, long timeOutMins) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();
		// Stored in minutes; IdleLockTask.start multiplies the value by 60000 to get milliseconds.
		editor.putLong( "time_out", timeOutMins);
		editor.commit(); // commit changes
	}

	public static long getTimeout(Context context) {
		SharedPreferences pref = context.getSharedPreferences(preferencesName, 0); // 0 - for private mode
		// Returns -1 when unset. Passed unchanged to IdleLockTask.start, that gives a limit of
		// -60000 ms, which any elapsed time exceeds.
		return pref.getLong( "time_out", -1L);
	}


}
