/*
 * Shows the server's registration page in a WebView and watches its navigation for a completion
 * URL that carries a JSON result after "#". On completion it stores the decoded user token in the
 * "login" preferences and marks the server account prompt as answered. It then notifies the
 * LoginListener, which CreateAccountActivity uses to close itself.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.net.URLDecoder;

import org.json.JSONObject;

public class CreateAccountView extends RelativeLayout {

	
	protected Context context;
	protected LoginListener listener;
	
	public CreateAccountView(Context context) {
		super(context);
		this.context = context;
	}
	
	public CreateAccountView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void setLoginListener(LoginListener listener) {
		this.listener = listener;
	}	
	
	@Override
    public void onFinishInflate() {
        
        WebView webView = (WebView) findViewById(R.id.webView);
        
		String url = AppConfig.getInstance().getString("app.baseUrl") + "/app-api/register";        
		
		WebSettings s = webView.getSettings();
		s.setBuiltInZoomControls(false);
		s.setSaveFormData(false);
		// JavaScript is enabled for the page, and form data saving is off, so the WebView does not
		// keep fields entered on the page.
		s.setJavaScriptEnabled(true);
		
		webView.setWebViewClient(new CreateAccountWebClient());

		webView.loadUrl(url);    	
        
    }	
	
	/**
	 * Requires the view to be attached to a ViewGroup parent; its only effect is to detach this
	 * view.
	 */
	public void closeDialog() {
		
		ViewGroup vg = (ViewGroup) getParent();
		vg.removeView(this);
		
	}
	
	protected class CreateAccountWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

        	// Completion is recognised by prefix alone, so anything between the prefix and the "#"
        	// is accepted.
        	if (url.startsWith("twr://registration_complete")) {
        		
        		// Registration complete
        		
        		// This url should contain a hash key, and in the hash should be a JSON-formatted response.
        		
        		int loc = url.indexOf("#");
        		
        		// Without a "#" nothing is stored and the listener is not called, although the URL
        		// is still consumed by the return below.
        		if (loc > -1) {
        			
        			loc = loc + 1;
        			
        			try {
        				
        				// The whole fragment is URL-decoded before parsing, and the token value is
        				// decoded a second time after that.
        				String jsonString = URLDecoder.decode(url.substring(loc, url.length()), "utf-8");
        				
        				JSONObject json = new JSONObject(jsonString);
        				
        				String user_token = URLDecoder.decode(json.getString("user_token"), "utf-8");
        				
        		    	// Store the session details in persistent storage
        		    	SharedPreferences pref = CreateAccountView.this.context.getSharedPreferences("login", Context.MODE_PRIVATE);
        		    	SharedPreferences.Editor editor = pref.edit();
        		    	editor.putString("user_token", user_token);									    	
        		    	
        		    	// Mark the server account prompt as answered
        		    	editor.putInt("answeredServerAccountPromptCount", 2);
        		    	
        		    	// commit writes synchronously, so usingServerBookmarks already sees the
        		    	// token when onSuccess runs.
        		    	editor.commit();
        		    	
        		    	// Notify listener if available
        		    	if (listener != null) listener.onSuccess();
        		    	
        			} catch (Exception e) {
        				e.printStackTrace();

        				// Malformed JSON or a missing user_token ends here, and the listener gets
        				// onError instead.
        				if (listener != null) listener.onError();
        			}
        			
        		}
        		
        	}

            // Other links and redirects load in the page as usual.
            return url.startsWith("twr://registration_complete");

        }
        
	}	
	
}
