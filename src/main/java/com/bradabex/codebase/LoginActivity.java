/*
 * Shows the login layout as a whole activity and wires its LoginView, found as the first child of
 * the content frame. On success the activity finishes, errors are ignored, and account creation
 * opens CreateAccountActivity.
 */
package com.bradabex.codebase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(android.R.anim.bounce_interpolator);

        setContentView(R.layout.view_login_right);
        ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
        // The cast requires the root of the inflated layout to be a LoginView; any other root
        // throws ClassCastException.
        LoginView loginView = (LoginView)vg.getChildAt(0);
        loginView.setLoginListener(new LoginListener() {
            @Override
            public void onSuccess() {
                LoginActivity.this.finish();
            }

            @Override
            public void onError() {

            }

            @Override
            public void createAccount() {
                Intent refresh = new Intent(LoginActivity.this.getBaseContext(), CreateAccountActivity.class);
                // With NO_HISTORY, CreateAccountActivity is dropped from the back stack once the
                // user leaves it.
                refresh.setFlags(refresh.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
                LoginActivity.this.startActivity(refresh);
            }
        });
    }
}
