package com.branovik.splashidteams4.screens;

import android.os.Bundle;
import android.util.Log;

import com.signal.sdk.core.SignalClient;
import com.signal.sdk.core.SignalException;
import com.branovik.teamsid.R;

public class OneLoginEntryActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_invites_screen);
        checkSignalStatus();
    }

    /**
     * Re-checks once a second, while the screen is open, until the client reports available. A
     * SignalException at any point ends the attempt silently, with nothing logged.
     */
    private void checkSignalStatus() {
        try {
            if (SignalClient.getInstance(this).isAvailable()) {
                startSignal();
            } else {
                getWindow().getDecorView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyed())
                            checkSignalStatus();
                    }
                }, 1000);
            }
        } catch (SignalException ignore) {
        }
    }

    private void startSignal() {
        try {
            SignalClient.getInstance(this).requestToken("TeamsID://com.branovik.teamsid://");
        } catch (SignalException e) {
            Log.e("SIGNAL", e.getMessage());
        }
    }
}
