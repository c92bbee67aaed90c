/*
 * Shows a dialog that runs a fingerprint check through FingerprintManager and reports each result
 * to an AuthCallback. A check starts in onResume when the mode is FINGERPRINT and is cancelled in
 * onPause through the shared CancellationSignal. A successful match updates the icon and text and
 * dismisses the dialog one second later. The cancel button clears the static session fields, then
 * finishes the host activity with result code 4609.
 */
package com.branovik.splashidteams4.screens;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.branovik.splashidteams4.session.SessionPrefs;
import com.branovik.teamsid.R;

public class FingerprintDialogFragment extends DialogFragment {
    /**
     * Set to true when onPause cancels a running check and back to false when startAuthentication
     * begins a new one.
     */
    boolean cancelled;
    private Button cancelButton;
    private View fingerprintContainer;
    private FingerprintManager.CryptoObject cryptoObject;
    /**
     * Replaced on each start of a check and cleared in onPause, so a non-null value means a signal
     * exists that onPause can cancel.
     */
    private CancellationSignal cancellationSignal;
    private FingerprintMode mode;
    private ImageView fingerprintIcon;
    private TextView statusText;
    AuthCallback callback;
    boolean dismissed;
    FingerprintManager fingerprintManager;

    /**
     * Leaves fingerprintManager and callback null, so startAuthentication never calls authenticate
     * on an instance built this way.
     */
    public FingerprintDialogFragment() {
        this.mode = FingerprintMode.FINGERPRINT;
        this.fingerprintIcon = null;
        this.statusText = null;
        this.callback = null;
        this.dismissed = false;
    }

    /**
     * Hands in the manager and the receiver of the results; because the instance is retained,
     * these fields survive activity recreation.
     */
    FingerprintDialogFragment(FingerprintManager fingerprintManager, AuthCallback callback) {
        this.mode = FingerprintMode.FINGERPRINT;
        this.fingerprintIcon = null;
        this.statusText = null;
        this.callback = null;
        this.dismissed = false;
        this.fingerprintManager = fingerprintManager;
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeping the instance across configuration changes preserves the manager and callback,
        // which are not stored in arguments.
        this.setRetainInstance(true);
        this.setStyle(STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The feature must be requested before the dialog content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fingerprint_dialog_container, container, false);
        this.cancelButton = (Button) v.findViewById(R.id.cancel_button);
        // Cancelling clears the session and closes the calling screen
        this.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    TeamsIDApplication.token = null;
                    SessionPrefs.saveCookie(FingerprintDialogFragment.this.getActivity(), null);
                    TeamsIDApplication.currentUser = null;
                    TeamsIDApplication.password = null;
                    TeamsIDApplication.sessionActive = false;
                    FingerprintDialogFragment.this.dismissAllowingStateLoss();
                } catch (Exception exception) {
                    exception.printStackTrace();
                }

                FingerprintDialogFragment.this.getActivity().setResult(4609);
                FingerprintDialogFragment.this.getActivity().finish();
            }
        });
        this.fingerprintContainer = v.findViewById(R.id.fingerprint_container);
        this.fingerprintIcon = (ImageView) v.findViewById(R.id.fingerprint_icon);
        this.statusText = (TextView) v.findViewById(R.id.fingerprint_status);
        // Must run after cancelButton and fingerprintContainer are assigned above.
        this.showCancelState();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only FINGERPRINT mode starts a check; with any other mode the dialog shows but nothing
        // is listening for a finger.
        if (this.mode == FingerprintMode.FINGERPRINT) {
            (new FingerprintDialogFragment.FingerprintAuthCallback()).startAuthentication(this.cryptoObject);
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // The check started in onResume stops while the dialog is not in front; the next resume
        // starts a new one.
        if (this.cancellationSignal != null) {
            this.cancelled = true;
            this.cancellationSignal.cancel();
            this.cancellationSignal = null;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Reads the fingerprintManager field of the host activity, not this dialog's own field; both
     * hardware and at least one enrolled fingerprint are required, and a host not listed here
     * gives false.
     */
    public boolean isFingerprintAvailable() {
        boolean isFingerprintAvailable = false;
        if (this.getActivity() instanceof LoginScreenActivity) {
            isFingerprintAvailable = ((LoginScreenActivity) this.getActivity()).fingerprintManager.isHardwareDetected() && ((LoginScreenActivity) this.getActivity()).fingerprintManager.hasEnrolledFingerprints();
        } else {
            if (this.getActivity() instanceof UserProfileScreenActivity)
                isFingerprintAvailable = ((UserProfileScreenActivity) this.getActivity()).fingerprintManager.isHardwareDetected() && ((UserProfileScreenActivity) this.getActivity()).fingerprintManager.hasEnrolledFingerprints();
            else if (this.getActivity() instanceof TeamSettingsActivity) {
                isFingerprintAvailable = ((TeamSettingsActivity) this.getActivity()).fingerprintManager.isHardwareDetected() && ((TeamSettingsActivity) this.getActivity()).fingerprintManager.hasEnrolledFingerprints();
            } else if (this.getActivity() instanceof HomeScreenActivity) {
                isFingerprintAvailable = ((HomeScreenActivity) this.getActivity()).fingerprintManager.isHardwareDetected() && ((HomeScreenActivity) this.getActivity()).fingerprintManager.hasEnrolledFingerprints();
            } else if (this.getActivity() instanceof CustomTypesActivity) {
                isFingerprintAvailable = ((CustomTypesActivity) this.getActivity()).fingerprintManager.isHardwareDetected() && ((CustomTypesActivity) this.getActivity()).fingerprintManager.hasEnrolledFingerprints();
            } else if (this.getActivity() instanceof AddTypeScreenActivity) {
                isFingerprintAvailable = ((AddTypeScreenActivity) this.getActivity()).fingerprintManager.isHardwareDetected() && ((AddTypeScreenActivity) this.getActivity()).fingerprintManager.hasEnrolledFingerprints();
            } else if (this.getActivity() instanceof LoadingScreenActivity) {
                isFingerprintAvailable = ((LoadingScreenActivity) this.getActivity()).fingerprintManager.isHardwareDetected() && ((LoadingScreenActivity) this.getActivity()).fingerprintManager.hasEnrolledFingerprints();
            }
        }

        return isFingerprintAvailable;
    }

    /**
     * Resets the button label and shows the fingerprint area; it is called once the views exist.
     */
    void showCancelState() {
        this.cancelButton.setText(R.string.cancel);
        this.fingerprintContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Stored for the next onResume, so it must be set before the dialog resumes; null is passed to
     * authenticate as is.
     */
    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject) {
        this.cryptoObject = cryptoObject;
    }

    /**
     * Checked only in onResume, so a change takes effect the next time the dialog resumes.
     */
    public void setMode(FingerprintMode mode) {
        this.mode = mode;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        this.dismissed = false;
    }

    class FingerprintAuthCallback extends FingerprintManager.AuthenticationCallback {
        public void startAuthentication(FingerprintManager.CryptoObject cryptoObject) {
            if (isFingerprintAvailable()) {
                // A new signal is made on every start because a signal stays cancelled once
                // onPause cancels it.
                cancellationSignal = new CancellationSignal();
                cancelled = false;
                if (fingerprintManager != null) {
                    // With a null handler the results arrive on the main thread, so the callbacks
                    // below can update views directly.
                    fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
                }

                // The lock icon is set whenever fingerprints are available, even if no manager was
                // given and no check started.
                fingerprintIcon.setImageResource(R.drawable.ic_fp_lock);
            }
        }

        @Override
        public void onAuthenticationError(int errMsgId, CharSequence errString) {
            // The check has ended, e.g. on lockout: the error is shown and passed to callback. A
            // cancel this dialog asked for, e.g. in onPause, is not one.
            super.onAuthenticationError(errMsgId, errString);
            if (errMsgId == FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
                return;
            }
            statusText.setText(errString);
            callback.onAuthFailed();
        }

        @Override
        public void onAuthenticationFailed() {
            super.onAuthenticationFailed();
            // A finger was read but not matched; the check keeps listening, so this can fire
            // several times during one check.
            callback.onAuthFailed();
        }

        @Override
        public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
            super.onAuthenticationHelp(helpMsgId, helpString);
        }

        @Override
        public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
            super.onAuthenticationSucceeded(result);
            // The receiver is told first; the unlock icon and success text are shown afterwards.
            callback.onAuthSucceeded();
            fingerprintIcon.setImageResource(R.drawable.ic_fp_unlock);
            statusText.setText(statusText.getResources().getString(R.string.fingerprint_success));
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The one-second delay keeps the success state visible; any exception from
                        // dismissing is printed and ignored.
                        FingerprintDialogFragment.this.dismissAllowingStateLoss();
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }, 1000L);
        }
    }

    /**
     * Only FINGERPRINT is compared in this class; any other value keeps onResume from starting a
     * check.
     */
    public enum FingerprintMode {
        FINGERPRINT,
        NEW_FINGERPRINT_ENROLLED,
        PASSWORD
    }
}
