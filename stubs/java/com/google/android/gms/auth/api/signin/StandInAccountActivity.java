// Stand-in for Google Sign-In's account picker screen (the activity behind
// Auth.GoogleSignInApi.getSignInIntent): the user types an account email and signs in or cancels.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class StandInAccountActivity extends Activity implements View.OnClickListener {
    /** The account signed in last; offered again until signOut or revokeAccess. */
    static String signedInAccount;

    private EditText account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Choose an account");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        account = new EditText(this);
        account.setId(android.R.id.edit);
        account.setHint("Account email");
        account.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        if (savedInstanceState == null && signedInAccount != null) account.setText(signedInAccount);
        layout.addView(account);
        layout.addView(button(android.R.id.button1, "Sign in"));
        layout.addView(button(android.R.id.button2, "Cancel"));
        setContentView(layout);
    }

    private Button button(int id, String text) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(this);
        return button;
    }

    @Override
    public void onClick(View view) {
        Intent data = new Intent().putExtras(getIntent());
        if (view.getId() == android.R.id.button1) {
            String email = account.getText().toString().trim();
            // Only an empty entry is refused: any other text becomes the signed-in account, with
            // no password and no check that the account exists, unlike Google Sign-In, which
            // returns only a Google account the user has actually signed in to.
            if (email.isEmpty()) {
                account.setError("Enter an account email");
                return;
            }
            signedInAccount = email;
            setResult(RESULT_OK, data.putExtra(GoogleSignInApi.EXTRA_ACCOUNT, email).putExtra(GoogleSignInApi.EXTRA_STATUS, 0));
        } else {
            setResult(RESULT_CANCELED, data.putExtra(GoogleSignInApi.EXTRA_STATUS, GoogleSignInApi.SIGN_IN_CANCELLED));
        }
        finish();
    }
}
