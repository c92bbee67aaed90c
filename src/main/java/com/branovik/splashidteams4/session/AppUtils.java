/*
 * Static helpers used across the app: a network check, a centered toast, tablet detection, the
 * installation id, analytics screen tracking, SHA-1 hex hashing, a bundle size estimate, a
 * fingerprint readiness check and a shortcut to the app's system settings page.
 */
package com.branovik.splashidteams4.session;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.fingerprint.FingerprintManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.Toast;

import com.branovik.splashidteams4.screens.TeamsIDApplication;

import java.math.BigInteger;
import java.security.MessageDigest;

/**
 * AppUtils contain the methods that are repetitively used
 */
public class AppUtils {

    static Toast toast = null;
    public static AlertDialog.Builder dialogBuilder = null;
    public static AlertDialog            dialog        = null;
    public static AlertDialog.Builder confirmBuilder = null;
    public static AlertDialog            confirmDialog        = null;
    static int sizeLimit = 20;
    static int minLength = 2;

    static String[] unsafeTags = new String[]{"applet", "meta", "xml", "blink", "link", "div", "p", "style", "script",
            "embed", "img", "object", "iframe", "frame", "frameset", "ilayer", "layer", "bgsound", "title", "base"};
    static String[] htmlEntities = new String[]{"&lt;", "<"};

    /**
     * Method to check the connectivity of the device to internet
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null)
            return false;
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True whenever the system reports an active network, whatever its connection state. A
        // missing connectivity service counts as offline.
        return activeNetworkInfo != null;
    }

    /**
     * With a null context nothing is shown and null is returned, so callers must check the result
     * before using it.
     */
    public static Toast showToast(String message, int duration, Context context) {
        Toast toast = null;
        if(context != null) {
            toast = Toast.makeText(context, message, duration);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        return toast;
    }

    public static boolean isTablet(Context context) {
        // Keeps only the screen-size bits, so large and xlarge screens count as tablets, and small
        // and normal screens do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
    
    public static String getDeviceInfo(Context context)
    {
    	return InstallationId.getInstallationId(context);

    }
    
    /**
     * Method to track the user activity in the application
     */
    public static void trackScreen(String title, Context context )
    {

    	// Nothing is tracked when a self-hosted server is configured.
    	if (SessionPrefs.getSelfHostedServer(context) != null)
			return;

        try {
        	// The context must be an Activity whose application is TeamsIDApplication; otherwise
        	// the cast fails and the exception is only logged.
        	Activity activity = (Activity)context;
        	
        	// Get tracker.
    		com.google.android.gms.analytics.Tracker t = ((TeamsIDApplication) activity.getApplication())
    				.getTracker(TeamsIDApplication.TrackerId.APP_TRACKER);

    		// Set screen name.
    		t.setScreenName(title);

    		// Send a screen view.
    		t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
    	} catch (Exception e) {
    		e.printStackTrace();
    	}     
    }
      
    public static String sha1Hex(String stringToEncode) {
        MessageDigest digester = null;
        
        try
        {
        	digester = MessageDigest.getInstance("SHA-1");
        	digester.reset();
        	digester.update(stringToEncode.getBytes("UTF-8"));
        	// A signum of 1 keeps the digest positive. toString(16) drops leading zeros, so a
        	// digest starting with byte 0x0a yields text starting with "a" and shorter than 40
        	// characters. Any exception, such as one from a null input, ends in null.
        	BigInteger hash = new BigInteger(1, digester.digest());
        	return hash.toString(16);	
        }
        catch (Exception e) {
        	e.printStackTrace();
		}
        
        return null;
        
    }
    
    public static void notifyUser(Context ctx, String message)
    {

    }
    
    public static int bundleLength(Bundle bundle)
    {
    	// Counts the characters of the bundle's text form, not its serialized size.
    	return bundle.toString().length();

    }
    
    public static boolean hasFingerprintEnrolled(Context ctx)
    {
    	try
    	{
    		// Below API 23 the method returns false. From API 23 on, it needs both a secure lock
    		// screen and at least one enrolled fingerprint.
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    		{
    			KeyguardManager keyguardManager = (KeyguardManager)ctx.getSystemService(Context.KEYGUARD_SERVICE);
    	 		FingerprintManager fingerprintManager = (FingerprintManager)ctx.getSystemService(Context.FINGERPRINT_SERVICE);
    	 		
    	 		if(keyguardManager == null || fingerprintManager == null)
    				return false;
    	 		
    			boolean isKeyguardSecure = keyguardManager.isKeyguardSecure();
    			boolean hasEnrolledFingerprint = fingerprintManager.hasEnrolledFingerprints();
    			
    			return isKeyguardSecure && hasEnrolledFingerprint;
    		}
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace();
    	}
    	
    	return false;
    }
    public static void openAppSettings(Context ctx)
    {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Opens the system details page for this app's own package.
        intent.setData(Uri.fromParts("package", ctx.getPackageName(), null));
        ctx.startActivity(intent);
    }
}
