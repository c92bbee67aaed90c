/*
 * Base activity for the app's screens: it sets the OpenSans fonts and creates a loading dialog
 * that subclasses share. It marks the window secure when sessions are enabled and drives the
 * idle-lock timer for every screen except loading, login and two-factor. The API callbacks each
 * post message 1 to messageHandler, which dismisses the dialog from that handler's thread.
 * Failures and errors also show a toast, but a "Not Authenticated" failure instead clears the
 * user-activated flag. Message 0, carrying a "message" string, shows the dialog. onUserInteraction
 * feeds the idle timer, and onActivityResult restarts it or passes result 4609 back to the caller.
 */
package com.branovik.splashidteams4.screens;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.Toast;

import com.branovik.splashidteams4.api.ApiCallback;
import com.branovik.splashidteams4.exceptions.RequestException;
import com.branovik.splashidteams4.session.ApiConfig;
import com.branovik.splashidteams4.session.ApiConfig.ApiOperation;
import com.branovik.splashidteams4.session.FontUtils;
import com.branovik.splashidteams4.session.IdleLockTask;
import com.branovik.splashidteams4.session.SessionPrefs;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * <h1>BaseActivity</h1> is a base class for the app's activities. This class hides
 * the loading dialog when an api call finishes and shows a toast if the api call fails. 
 * <p> 
 *      
 */
public class BaseActivity extends AppCompatActivity implements ApiCallback {

	ProgressDialog progressDialog = null;
	Typeface lightTypeface = null;
	Typeface regularTypeface = null;
	Typeface boldTypeface = null;
	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the activity. what
	 * 0 shows the dialog as non-cancelable with the bundle's "message" text; any other value
	 * dismisses it.
	 */
	Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				String message = msg.getData().getString("message");
				// This relies on onCreate having already created progressDialog.
				progressDialog.setMessage(message);
				progressDialog.setCancelable(false);
				progressDialog.show();
			} else {
				progressDialog.dismiss();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set one custom font for the application.
		FontUtils.setDefaultFont(this, "DEFAULT", "OpenSans-Regular.ttf");
		FontUtils.setDefaultFont(this, "MONOSPACE", "OpenSans-Regular.ttf");
		FontUtils.setDefaultFont(this, "SANS_SERIF", "OpenSans-Regular.ttf");

		// These typefaces are loaded from assets once per activity instance for subclasses to
		// apply to their own views.
		lightTypeface = Typeface.createFromAsset(getAssets(), "OpenSans-Light.ttf");
		regularTypeface = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");
		boldTypeface = Typeface.createFromAsset(getAssets(), "OpenSans-Bold.ttf");
		progressDialog = new ProgressDialog(this);

		// FLAG_SECURE keeps the window's contents out of screenshots and off non-secure displays.
		if(ApiConfig.sessionEnabled)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		
		// Session expiry timeout.
		long timeoutMilliSeconds = SessionPrefs.getTimeout(BaseActivity.this);
		// A stored timeout of zero or less turns idle monitoring off entirely.
		if(timeoutMilliSeconds > 0 && !(BaseActivity.this instanceof LoadingScreenActivity) 
				&& !(BaseActivity.this instanceof LoginScreenActivity)
				&& !(BaseActivity.this instanceof TwoFactorScreenActivity)) {
			// Start the task to monitor session inactivity.
			IdleLockTask.getInstance().start(BaseActivity.this, timeoutMilliSeconds);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		TeamsIDApplication.setReady();
		
		if(!(BaseActivity.this instanceof LoadingScreenActivity)
				&& !(BaseActivity.this instanceof LoginScreenActivity)
				&& !(BaseActivity.this instanceof TwoFactorScreenActivity)) {
			long timeoutMilliSeconds = SessionPrefs.getTimeout(BaseActivity.this);
			if(timeoutMilliSeconds > 0) {
				// The shared singleton is re-pointed at this activity first, so it holds the
				// resumed activity when checkTimeout runs.
				IdleLockTask.getInstance().setContext(BaseActivity.this);
				IdleLockTask.getInstance().checkTimeout();
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();	 
		// A loading dialog still showing goes with the activity's window.
		if (progressDialog != null)
			progressDialog.dismiss();
	}
	
	@Override
	public void onSuccess(ApiOperation op, int code, String message) {
		// Any non-zero message dismisses the loading dialog, and posting it means the dismissal
		// runs on the handler's thread whichever thread delivered the callback.
		messageHandler.sendEmptyMessage(1);
	}

	@Override
	public void onDataReceived(ApiOperation op, int code, String message,
			ArrayList<?> list) {
		messageHandler.sendEmptyMessage(1);
	}

	@Override
	public void onDataReceived(ApiOperation op, int code, String message,
			TreeMap<?, ?> map) {
		messageHandler.sendEmptyMessage(1);
	}

	@Override
	public void onDataReceived(ApiOperation op, int code, String message, Object obj) {
		messageHandler.sendEmptyMessage(1);
	}

	@Override
	public void onFailure(ApiOperation op, int code, String message) {
		messageHandler.sendEmptyMessage(1);
		// This is an exact string match: "Not Authenticated" flips the activated flag and shows no
		// toast. Any other message, including null, goes to the toast.
		if(message != null && message.equals("Not Authenticated")) {
			SessionPrefs.setUserActivated(this, false);
		} else {
			// runOnUiThread runs the toast at once when already on the UI thread and otherwise
			// posts it there.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(BaseActivity.this, message, Toast.LENGTH_SHORT)
							.show();
				}
			});
		}
	}

	@Override
	public void onError(ApiOperation op, RequestException error) {
		messageHandler.sendEmptyMessage(1);
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(BaseActivity.this, error.getErrorMessage(),
						Toast.LENGTH_SHORT).show();
			} 
		});
	} 
	  
	@Override  
    public boolean onOptionsItemSelected(MenuItem item) { 
        int itemId = item.getItemId();
        // The toolbar's up arrow closes the activity; super is still called so other menu handling
        // stays intact.
        if (itemId == android.R.id.home) {
            finish();
        }   
        return super.onOptionsItemSelected(item);
    } 
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		// Android calls onUserInteraction for each key, touch or trackball event dispatched to the
		// activity, so every interaction refreshes the idle record.
		IdleLockTask.getInstance().recordActivity();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 99 is handled. RESULT_OK re-reads the timeout and restarts monitoring
		// on this activity, while 4609 is passed unchanged with its data to this activity's caller
		// before finishing, so it unwinds further down the back stack.
		if(requestCode == 99) {
			if(resultCode == RESULT_OK) {
				// Session expiry timeout.
				long timeoutMilliSeconds = SessionPrefs.getTimeout(BaseActivity.this);
				if(timeoutMilliSeconds > 0) {
					// Start the task to monitor session inactivity.
					IdleLockTask.getInstance().start(BaseActivity.this, SessionPrefs.getTimeout(BaseActivity.this));
				}
			} else if(resultCode == 4609) {
				setResult(4609, data);
				this.finish();
			}
		}
	}
}
