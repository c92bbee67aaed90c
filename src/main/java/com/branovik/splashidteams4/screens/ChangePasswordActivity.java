/*
 * Lets the signed-in user change the password. A button tap checks that both fields are filled,
 * posts a wait message to the inherited messageHandler, and sends the current and the new password
 * to TeamsApi.changePassword with this activity as the callback. onSuccess stores the new password
 * for the session, shows a toast and finishes with RESULT_OK.
 */
package com.branovik.splashidteams4.screens;

import android.os.Bundle;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.branovik.splashidteams4.api.TeamsApi;
import com.branovik.splashidteams4.session.ApiConfig.ApiOperation;
import com.branovik.teamsid.R;

/**
 * Changes the signed-in user's password: the current one and the new one go to the service.
 */
public class ChangePasswordActivity extends BaseActivity {

	EditText currentField, newField;
	/**
	 * Kept in a field because the answer arrives later in onSuccess, which needs the new value.
	 */
	String newPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onBackPressed();
			}
		});
		currentField = (EditText) findViewById(R.id.et_current_password);
		newField = (EditText) findViewById(R.id.et_new_password);

		findViewById(R.id.btn_change_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String current = currentField.getText().toString();
				newPassword = newField.getText().toString();
				// Only an empty check; unlike the sign-in screen, the passwords are not trimmed.
				if (current.length() == 0 || newPassword.length() == 0) {
					Toast.makeText(ChangePasswordActivity.this, "Enter the current and the new password", Toast.LENGTH_SHORT).show();
					return;
				}
				// Message 0 with a "message" text, the same shape LoginScreenActivity.showProgress
				// sends.
				Message msg = messageHandler.obtainMessage(0);
				Bundle data = new Bundle();
				data.putString("message", "Please wait...");
				msg.setData(data);
				messageHandler.sendMessage(msg);
				new TeamsApi().changePassword(current, newPassword, ChangePasswordActivity.this, ChangePasswordActivity.this);
			}
		});
	}

	@Override
	public void onSuccess(ApiOperation op, int code, String message) {
		// The base class handles the callback first; the work here follows.
		super.onSuccess(op, code, message);
		// The session signs in again with the stored password when it expires.
		TeamsIDApplication.password = newPassword;
		// The toast and finish run through runOnUiThread, whichever thread delivers the callback.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(ChangePasswordActivity.this, "Password changed", Toast.LENGTH_SHORT).show();
				// RESULT_OK tells a caller that used startActivityForResult that the change went
				// through.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
