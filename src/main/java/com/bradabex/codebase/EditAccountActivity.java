package com.bradabex.codebase;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EditAccountActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getWindow().setWindowAnimations(android.R.anim.bounce_interpolator);
        setContentView(R.layout.view_editaccount);

        WebView webView = (WebView) findViewById(R.id.webView);

        SharedPreferences pref = this.getSharedPreferences("login", MODE_PRIVATE);
        // Without a saved token the empty default is used, and the request still goes out.
        String user_token = pref.getString("user_token", "");
        try {
            user_token = URLEncoder.encode(user_token, "utf-8");
        } catch (UnsupportedEncodingException e) {
            // On an encoding failure the raw token is kept and sent as is.
            Log.e("edit account", "error encoding user token: " + e.getLocalizedMessage());
        }

        // The token is appended after encoding so characters such as & or = in it do not split the
        // query string.
        String url = AppConfig.getInstance().getString("app.baseUrl") + "/app-api/edit?user_token=" + user_token;

        WebSettings s = webView.getSettings();
        s.setBuiltInZoomControls(false);
        s.setSaveFormData(false);
        s.setJavaScriptEnabled(true);
        webView.setWebViewClient(new AccountWebClient());
        webView.loadUrl(url);

        HeaderView headerView = (HeaderView) findViewById(R.id.headerView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) headerView.getLayoutParams();
        // header_height minus header_max_height gives the bottom margin, which is negative when
        // the max is larger. For example, 44.5 minus 64 is -19.5, which floors to -20.
        float dy = getResources().getDimension(R.dimen.header_height) - getResources().getDimension(R.dimen.header_max_height);
        params.bottomMargin = (int) Math.floor(dy);
        headerView.setLayoutParams(params);
        headerView.bringToFront();
        getLayoutInflater().inflate(R.layout.header_title, headerView);

        TextView titleView = (TextView) headerView.findViewById(R.id.headerTitle);
        titleView.setText(AppConfig.getInstance().getTranslatedText("My Account"));

        final Button rightButton = (Button) headerView.findViewById(R.id.rightButton);

        final Button leftButton = (Button) headerView.findViewById(R.id.leftButton);
        leftButton.setText(AppConfig.getInstance().getTranslatedText("Back"));
        leftButton.setBackgroundResource(R.drawable.navbackbuttonback);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The logout label is an HTML-entity glyph from config, drawn in the FontAwesome typeface
        // at the configured pixel size with no background.
        rightButton.setText(Html.fromHtml(AppConfig.getInstance().getString("app.logoutIcon")));
        rightButton.setTypeface(CustomFont.getFontAwesome(getBaseContext()));
        rightButton.setBackgroundResource(0);
        rightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.fontAwesomeButtonSize));
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SharedPreferences pref = getSharedPreferences("login", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.remove("user_token");
                // commit writes the removal synchronously, so the token is gone before the
                // activity finishes.
                editor.commit();

                finish();

            }
        });

    }

    protected class AccountWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true for the completion link stops the WebView from trying to load the
            // custom scheme itself.
            if (url.startsWith("twr://edit_complete")) {
                finish();
            }

            // Only the completion link is taken over; other navigation loads inside this WebView.
            return url.startsWith("twr://edit_complete");
        }

    }

}
