/*
 * Screen fragment that shows a configured URL in a WebView, optionally adding the saved language
 * as a query parameter. PDF links are opened through the Google Docs viewer. When offline it shows
 * the network alert instead of loading. The back key steps back through the WebView history before
 * falling back to the fragment's own handling.
 */
package com.bradabex.codebase;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bradabex.codebase.util.NetworkHelper;

public class EmbeddedPageFragmentController extends BaseScreenFragment {

    protected WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.embeddedpage_view, container, false);
        setupHeader(view);
        addSettingsButton();

        String url = (String) extraConfig.get("url");

        if (extraConfig.containsKey("languageParameter")) {
            // The separator depends on whether the URL already has a query: one containing ?x=1
            // gets "&", one without gets "?". The saved lang value defaults to "1".
            if (url.contains("?")) {
                url += "&" + extraConfig.get("languageParameter") + "=" + getActivity().getSharedPreferences("translations", Context.MODE_PRIVATE).getString("lang", "1");
            } else {
                url += "?" + extraConfig.get("languageParameter") + "=" + getActivity().getSharedPreferences("translations", Context.MODE_PRIVATE).getString("lang", "1");
            }
        }

        webView = (WebView) view.findViewById(R.id.webView);

        WebViewClient webClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String embeddedUrl) {
                boolean override = false;

                // Links already on docs.google.com are left alone, so the viewer's own links are
                // not wrapped again.
                if (!embeddedUrl.startsWith("https://docs.google.com")) {
                    if (embeddedUrl.endsWith(".pdf")) {
                        override = true;
                        webView.loadUrl("https://docs.google.com/gview?embedded=true&url=" + embeddedUrl);
                        return true;
                    }
                }

                return override;
            }

        };

        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(webClient);

        if (!NetworkHelper.isOnline(getActivity())) {

            Handler mainHandler = new Handler(Looper.getMainLooper());
            // The alert is posted to the main looper rather than shown directly during view
            // creation.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    NetworkHelper.showNetworkRequiredAlert(getActivity());
                }
            });
        } else {
            webView.loadUrl(url);
        }
        return view;
    }

    @Override
    public boolean shouldOnBackPressed() {
        boolean result;

        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            // Returns false after moving back in web history; otherwise the base class decides.
            result = false;
        } else {
            result = super.shouldOnBackPressed();
        }
        return result;
    }

}
