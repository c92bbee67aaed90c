/*
 * Locks the app after a period of inactivity, using one shared instance that a Timer checks every
 * 30 seconds. start configures and schedules that instance, and recordActivity moves its
 * last-activity time forward. When the idle limit is passed, checkTimeout opens the loading screen
 * in lock mode, but only if the app is ready and either a fingerprint is enrolled and enabled or
 * the stored user has no Google token. It then calls reset, which cancels the timer and swaps in a
 * fresh, unscheduled instance, so checks stop until start runs again.
 */
package com.branovik.splashidteams4.session;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.branovik.splashidteams4.database.TeamsDatabase;
import com.branovik.splashidteams4.model.Credentials;
import com.branovik.splashidteams4.screens.LoadingScreenActivity;
import com.branovik.splashidteams4.screens.TeamsIDApplication;

import java.util.Timer;
import java.util.TimerTask;

public class IdleLockTask  extends  TimerTask {

	private static IdleLockTask instance = null;
    private long lastActivityTime = 0;
    private long timeoutMillis = 0;
    private Timer timer = null;
    private Context context = null;
    private Intent lockIntent;

	public static IdleLockTask getInstance() {
		if ( instance == null ) {
			instance = new IdleLockTask();
		}
		return instance;
	}

	/**
	 * Starts the idle check, which runs every 30 seconds.
	 *
	 * @param context
	 * @param timeoutMinutes idle time in minutes without any activity
     */
	public void start(Context context, long timeoutMinutes) {
		// A TimerTask can be scheduled only once, so a task that already has a timer is replaced
		// by a new instance before scheduling. start sets up the static instance, not this, so
		// getInstance must have been called first.
		if ( timer != null ) {
			timer.cancel();
			instance = null;
			instance = new IdleLockTask();
		}
		instance.context = context ;
		instance.lastActivityTime = System.currentTimeMillis();
		// Converts minutes to milliseconds; for example, 5 becomes 300000.
		instance.timeoutMillis = timeoutMinutes * 60 * 1000;
		instance.timer = new Timer();
		// The first check runs at once, and later ones run every 30000 ms on the Timer's
		// background thread. The lock can therefore appear up to 30 seconds after the limit
		// passes.
		instance.timer.schedule( instance, 0, 30000L );
	}

	/**
	 * Call this through getInstance: after start or reset, an older reference points to a task
	 * that is no longer scheduled.
	 */
	public void recordActivity() {
		this.lastActivityTime = System.currentTimeMillis();
	}

	/**
	 * Does nothing if no timer was ever set. Otherwise idle checking stays off until start is
	 * called again.
	 */
	public void reset() {
		if ( timer != null  ) {
			timer.cancel();
			instance = null;
			instance = new IdleLockTask();
		}
	}

	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void run() {
		checkTimeout();
	}

	/**
	 * Opens the lock screen once the idle time has passed.
	 */
	public void checkTimeout() {
		// With a limit of 300000 ms, an elapsed time of 310000 ms passes the check, while 290000
		// ms waits for a later run.
		long timeSinceLastActivity = System.currentTimeMillis() - lastActivityTime;
		long timeoutMillis = this.timeoutMillis;
		if (  timeSinceLastActivity > timeoutMillis ) {
			// The stored user is reloaded on every expired check and may be null.
			Credentials snap = new TeamsDatabase( context ).loadUser();
			// Because && binds tighter than ||, this reads: ready AND ((fingerprint enrolled AND
			// enabled) OR (user exists with no Google token)).
			if ( TeamsIDApplication.isReady()  &&
					( AppUtils.hasFingerprintEnrolled( context ) && SessionPrefs.isFingerprintEnabled( context )
							|| ( snap != null && snap.getGoogleToken() == null )) ) {

                // The timer restarts before the lock screen launches, so a failed launch waits a
                // full idle period before the next attempt.
                lastActivityTime = System.currentTimeMillis();
				try {
                    lockIntent = new Intent(context, LoadingScreenActivity.class);
                    lockIntent.putExtra("lockFlag", true);
                    lockIntent.putExtra( "is_lock", true );

                    ( (Activity) context ).startActivityForResult( lockIntent, 99 );

                    // Cancels this task's timer, so the check that triggered the lock is the last
                    // one.
                    reset();
				}
				catch ( Exception e ) {
					e.printStackTrace();
				}
			}

		}
	}
}
