package com.cyvitec.Sazan.plugins;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of extra URL (the plugin list); a link followed there is the chosen plugin: once its
 * page has loaded, its address and title are returned with RESULT_OK.
 */
public class WebSearchActivity extends Activity {
    public static final String URL = "WebSearchActivity_URL";
    public static final String TITLE = "WebSearchActivity_TITLE";

    WebView mWebView;
    boolean mLinkFollowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);
        setContentView(mWebView);

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                mLinkFollowed = true;
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (mLinkFollowed) {
                    Intent result = new Intent();
                    result.putExtra(URL, url);
                    result.putExtra(TITLE, view.getTitle());
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });
        mWebView.loadUrl(getIntent().getStringExtra(URL));
    }
}
