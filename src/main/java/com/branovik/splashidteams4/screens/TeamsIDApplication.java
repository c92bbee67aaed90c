/*
 * Sets up process-wide services when the app starts and keeps the login session in static fields
 * that every screen reads and writes. onCreate configures the shared image loader, points
 * ApiConfig at the saved self-hosted server and starts Intercom before any activity runs.
 * Analytics trackers are created lazily, at most one per TrackerId. loadSecretKey only works after
 * storedCredentials is set, for example by the two-factor screen's save thread; it unwraps that
 * key into secretKey.
 */
package com.branovik.splashidteams4.screens;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.multidex.MultiDexApplication;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.branovik.splashidteams4.model.Credentials;
import com.branovik.splashidteams4.model.Detail;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.splashidteams4.session.KeyWrapper;
import com.branovik.splashidteams4.session.SessionPrefs;

import io.intercom.android.sdk.Intercom;

import java.util.HashMap;

import javax.crypto.SecretKey;

public class TeamsIDApplication extends MultiDexApplication {
	private static boolean ready = false;

	public static Credentials storedCredentials;
	public static String googleCode;
	public static String username;
	public static String password;
	public static String token;
	public static Detail currentUser;
	public static boolean sessionActive;
	public static KeyWrapper cryptoHelper;
	public static SecretKey secretKey;
	
	public static boolean isReady() {
		return ready;
	}

	public static void setReady() {
		ready = true;
	}

	public static void clearReady() {
		ready = false;
	}

	public GoogleApiClient googleApiClient;

    public enum TrackerId {
    	APP_TRACKER,
	}

    HashMap<TrackerId, Tracker> trackers = new HashMap<TrackerId, Tracker>();

	@Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public void onCreate() {
		super.onCreate();

		initImageLoader(getApplicationContext());
		// The server is set here so that it is in place before any activity makes an API call.
		ApiConfig.setServer(SessionPrefs.getSelfHostedServer(this));

		Intercom.initialize(this, "YOUR_INTERCOM_API_KEY", "YOUR_INTERCOM_APP_ID");
	}

	public void onEvent(Object event) {
		// Intentionally empty.
	}

	public static void initImageLoader(Context context) {
		ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(
				context);
		// NORM_PRIORITY is 5, so loader threads run at priority 3, below the UI thread.
		config.threadPriority(Thread.NORM_PRIORITY - 2);
		config.denyCacheImageMultipleSizesInMemory();
		config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
		config.diskCacheSize(50 * 1024 * 1024); // 50 MiB
		// LIFO means the most recently requested image loads first, so images just scrolled into
		// view win over older requests.
		config.tasksProcessingOrder(QueueProcessingType.LIFO);
		config.writeDebugLogs();

		// Initialize ImageLoader with configuration.
		ImageLoader.getInstance().init(config.build());
	}
    /**
     * Synchronized so that two threads asking for the same id at once cannot both create a
     * tracker; later calls return the cached one.
     */
    synchronized public Tracker getTracker(TrackerId trackerId) {
        if (!trackers.containsKey(trackerId)) {

            Tracker t = GoogleAnalytics.getInstance(this).newTracker("UA-XXXXXXXX-X");
            trackers.put(trackerId, t);
        }
        return trackers.get(trackerId);
    }
	/**
	 * When storedCredentials is null, cryptoHelper and secretKey keep their old values. Any
	 * failure is only printed, so secretKey can stay null after this returns.
	 */
	public void loadSecretKey(Context context){
		try {
			if(storedCredentials != null) {
				cryptoHelper = new KeyWrapper(context, "teamsid");
				byte[] wrappedKey = storedCredentials.getKey();
				secretKey = cryptoHelper.unwrapKey(wrappedKey);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
