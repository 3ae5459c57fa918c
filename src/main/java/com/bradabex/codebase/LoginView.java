/*
 * Login form view. After inflation it sets translated text on its labels and wires three buttons:
 * skip closes the form, create account defers to the listener, and login posts the username and
 * password to /app-api/login under app.baseUrl. A reply with error true shows its msg. Otherwise
 * the URL-decoded user_auth_token is stored in the "login" SharedPreferences and the listener is
 * told of success. Exceptions while handling the reply are logged and reported through onError.
 */
package com.bradabex.codebase;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradabex.codebase.util.JsonUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONObject;

public class LoginView extends RelativeLayout {
    /**
     * Used both as the SharedPreferences file name and as the log tag.
     */
    public static final String LOGIN_GROUP = "login";
    /**
     * Kept for system service lookups and preference access inside the anonymous listeners.
     */
    protected Context context;
    protected LoginListener listener;

    public LoginView(Context context) {
        super(context);
        this.context = context;
    }

    public LoginView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public void onFinishInflate() {
        Button closeBtn = ((Button)findViewById(R.id.closeBtn));
        SpannableString content = new SpannableString(AppConfig.getInstance().getTranslatedText("Skip").toUpperCase());
        // The underline spans the whole text, from index 0 to its length.
        content.setSpan(new UnderlineSpan(), 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        closeBtn.setText(content);
        closeBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginView.this.closeDialog();
            }
        });

        ((TextView)findViewById(R.id.loginLabel)).setText(AppConfig.getInstance().getTranslatedText("Please Log In"));
        ((TextView)findViewById(R.id.instructions)).setText(AppConfig.getInstance().getTranslatedText("Log In Instructions"));
        ((TextView)findViewById(R.id.accountLabel)).setText(AppConfig.getInstance().getTranslatedText("Don't have an account?"));

        Button createBtn = (Button)findViewById(R.id.createBtn);
        createBtn.setText(AppConfig.getInstance().getTranslatedText("Create An Account").toUpperCase());
        createBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null) {
                    listener.createAccount();
                }
            }
        });

        Button loginBtn = (Button)findViewById(R.id.loginBtn);
        loginBtn.setText(AppConfig.getInstance().getTranslatedText("Login").toUpperCase());
        loginBtn.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                EditText emailEditText = ((EditText)findViewById(R.id.emailField));
                EditText pwEditText = ((EditText)findViewById(R.id.passwordField));

                InputMethodManager inputManager = (InputMethodManager) LoginView.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden before the fields are checked, so it closes even when
                // nothing is sent.
                inputManager.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);

                // Both fields must be non-empty; otherwise the click does nothing further and no
                // error is shown.
                if(emailEditText != null && !emailEditText.getText().toString().isEmpty()
                        && pwEditText != null && !pwEditText.getText().toString().isEmpty()) {
                    final ProgressBar pb = (ProgressBar)LoginView.this.findViewById(R.id.progressBar);
                    pb.setVisibility(View.VISIBLE);
                    // Any error from an earlier attempt is hidden before the new request starts.
                    LoginView.this.findViewById(R.id.errorLabel).setVisibility(View.GONE);
                    AsyncHttpClient httpclient = new AsyncHttpClient();
                    // The endpoint path begins with a slash, so a baseUrl ending in a slash yields
                    // a double slash.
                    String loginUrl = AppConfig.getInstance().getString("app.baseUrl") + "/app-api/login";
                    RequestParams params = new RequestParams();
                    params.put("username", emailEditText.getText().toString());
                    params.put("password", pwEditText.getText().toString());
                    httpclient.post(loginUrl, params, new JsonHttpResponseHandler() {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            try {
                                Map<String, Object> json = JsonUtils.toMap(response);
                                // The error flag is unboxed from the reply. If it is missing or
                                // not a Boolean, an exception is thrown inside the try, caught
                                // below and passed to onError.
                                if ((Boolean) json.get("error")) {
                                    TextView errorLabel = ((TextView) LoginView.this.findViewById(R.id.errorLabel));

                                    // Without a msg key, the error label stays hidden, as set
                                    // before the request.
                                    if(json.containsKey("msg")) {
                                        errorLabel.setText(json.get("msg").toString());
                                        errorLabel.setVisibility(View.VISIBLE);
                                    }
                                } else {
                                    Map<String, String> data = (Map<String, String>) json.get("data");
                                    if(data != null) {
                                        // The token is URL-decoded as UTF-8 before it is stored:
                                        // "a%2Bb" becomes "a+b", and a bare "+" becomes a space.
                                        String user_token = URLDecoder.decode(data.get("user_auth_token"), "utf-8");
                                        SharedPreferences pref =
                                                context.getSharedPreferences(LoginView.LOGIN_GROUP,
                                                        Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putString("user_token", user_token);
                                        editor.putInt("answeredServerAccountPromptCount", 2);
                                        // commit writes synchronously on this thread, unlike
                                        // apply.
                                        editor.commit();
                                    }
                                    // Success is reported even when the reply has no data map and
                                    // no token was stored.
                                    if(listener != null) {
                                        listener.onSuccess();
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(LoginView.LOGIN_GROUP, "error logging in", e);
                                if(listener != null) {
                                    listener.onError();
                                }
                            }
                        }

                        @Override
                        public void onFinish() {
                            pb.setVisibility(View.INVISIBLE);
                        }
                    });

                }
            }
        });

    }

    public void setLoginListener(LoginListener listener) {
        this.listener = listener;
    }

    /**
     * As LoginActivity's own content it closes the activity; inside another screen it leaves that
     * screen.
     */
    public void closeDialog() {
        // The view's context must be an Activity, or this cast throws.
        Activity host = (Activity) getContext();
        if (host instanceof LoginActivity) {
            host.finish();
        } else {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
