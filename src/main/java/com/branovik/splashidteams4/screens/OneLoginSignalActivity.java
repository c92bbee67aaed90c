/*
 * Handles the return leg of the sign-in flow. The Uri in the launching intent's data is passed to
 * the shared client, which parses it into a result. The outcome is shown as a long toast holding
 * either the token or the numeric error code.
 */
package com.branovik.splashidteams4.screens;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.signal.sdk.core.SignalClient;
import com.signal.sdk.core.SignalException;
import com.signal.sdk.core.SignalResult;
import com.branovik.teamsid.R;

public class OneLoginSignalActivity extends BaseActivity {
    SignalClient signalClient;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_invites_screen);
        try {
            this.signalClient = SignalClient.getInstance(this);
        } catch (SignalException e) {
            e.printStackTrace();
        }
        Uri resultUri = getIntent().getData();
        // If getting the client threw above, the field stays null and the Uri is ignored, so
        // nothing is shown.
        if (resultUri != null && this.signalClient != null) {
            try {
                SignalResult signalResult = this.signalClient.parseResult(resultUri);
                if (signalResult.getErrorCode() == 0) {
                    Toast.makeText(this, "Token: " + signalResult.getToken(), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, "Error: " + signalResult.getErrorCode(), Toast.LENGTH_LONG).show();
                }
            } catch (SignalException e2) {
                e2.printStackTrace();
            }
        }
    }
}
