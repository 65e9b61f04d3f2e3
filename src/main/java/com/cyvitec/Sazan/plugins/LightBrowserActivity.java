/*
 * Shows one page in a video-capable web view, taking the address and the header title from the
 * launching intent's extras. Remote addresses go straight to the web view. Addresses containing
 * "file:" are read from disk by a background task and handed to the web view as HTML, with the
 * file path as the base. The chrome client switches the window into and out of fullscreen around
 * video playback. The back key first lets that client handle it, then walks web history, then
 * closes the activity, and a header button returns to the main activity with preset drawer
 * positions.
 */
package com.cyvitec.Sazan.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.cyvitec.Sazan.MainActivity;
import com.cyvitec.Sazan.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class LightBrowserActivity extends ActionBarActivity {
    public static final String TAG = "LightBrowserActivity";

    /**
     * Extra keys a caller puts on the launching intent: the address to open and the text shown in
     * the header.
     */
    public static final String URL = "LightBrowserActivity_URL";
    public static final String TITLE = "LightBrowserActivity_TITLE";

    private VideoEnabledWebChromeClient webChromeClient;
    private VideoEnabledWebView webView;
    static Map<String, String> cookies = new HashMap<String, String>();

    Context mContext;

    /**
     * Parsed local-file address, set just before Task starts and read by Task both in the
     * background and in onPostExecute.
     */
    Uri uri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);

        mContext = this;

        Intent intent = getIntent();

        if (intent != null) {
            // Both extras are read before anything else. A null address ends the activity further
            // down, after the header and web view are already wired.
            String url = intent.getExtras().getString(URL);
            final String title = intent.getExtras().getString(TITLE);

            TextView plaginName = (TextView) findViewById(R.id.plaginName);
            plaginName.setText(title);

            Button back2Sazan = (Button) findViewById(R.id.back2sazan);
            back2Sazan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The extras ask the main activity for navigation drawer position 1 and child
                    // position 0. finish then removes this browser from the back stack, so back
                    // from the main activity does not return here.
                    Intent intent = new Intent(mContext, MainActivity.class);
                    intent.putExtra("selected_navigation_drawer_position", 1);
                    intent.putExtra("selected_navigation_drawer_child_position", 0);
                    mContext.startActivity(intent);

                    finish();
                }
            });

            // Save the web view
            webView = (VideoEnabledWebView) findViewById(R.id.webView);

            // Initialize the VideoEnabledWebChromeClient and set event handlers
            View nonVideoLayout = findViewById(R.id.nonVideoLayout);
            ViewGroup videoLayout = (ViewGroup) findViewById(R.id.videoLayout);

            View loadingView = getLayoutInflater().inflate(R.layout.view_loading_video, null);
            // The anonymous subclass overrides onProgressChanged with an empty body, replacing the
            // base client's handling of progress updates.
            webChromeClient = new VideoEnabledWebChromeClient(nonVideoLayout, videoLayout, loadingView, webView)
            {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                }
            };
            // Entering fullscreen sets the fullscreen and keep-screen-on window flags and, from
            // API 14, low-profile system UI. Leaving clears both flags and restores visible system
            // UI, so each branch undoes the other.
            webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
                @Override
                public void toggledFullscreen(boolean fullscreen) {
                    if (fullscreen) {
                        WindowManager.LayoutParams attrs = getWindow().getAttributes();
                        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        getWindow().setAttributes(attrs);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        }
                    } else {
                        WindowManager.LayoutParams attrs = getWindow().getAttributes();
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        getWindow().setAttributes(attrs);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }

                    }
                }
            });
            webView.setWebChromeClient(webChromeClient);
            // This client keeps link navigation inside this web view instead of handing it to
            // another app.
            webView.setWebViewClient(new InsideWebViewClient());

            // Script, script-opened windows and DOM storage are enabled before any load, so the
            // first page already runs with them.
            webView.getSettings().setJavaScriptEnabled(true);

            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setDomStorageEnabled(true);

            if (url == null)
                finish();
            else {
                Log.d(TAG, "load url: " + url);
                // Local files are read in the background and loaded as HTML data
                if (url.contains("file:")) {
                    uri = Uri.parse(url);
                    task = new Task();
                    task.execute(url);
                } else
                    webView.loadUrl(url);
            }
        }
    }

    /**
     * Reads the whole file at the URI's path line by line and appends a newline after each line,
     * so the result always ends with one even if the file did not. Any read error returns null,
     * which lets the caller tell a failure from an empty file, which gives an empty string.
     */
    public static String localLoadHttp(final Uri uri) {

        File file = new File(uri.getPath());
        StringBuilder text = new StringBuilder();

        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;

            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            return null;
        }

        Log.d(TAG, "readed: " + text.toString());

        return text.toString();
    }

    @Override
    public void onBackPressed() {
        // Notify the VideoEnabledWebChromeClient, and handle it ourselves if it doesn't handle it
        if (!webChromeClient.onBackPressed()) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                // Standard back button implementation
                super.onBackPressed();
            }
        }
    }

    /**
     * Holds the loader. It is created only for local-file addresses.
     */
    Task task;

    /**
     * Runs localLoadHttp off the main thread and delivers the text on the main thread, where the
     * web view may be touched. The file to read comes from the outer uri field.
     */
    class Task extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            Log.d(TAG, "doInBackground: ");
            Log.d(TAG, "starting task...");
            String url = params[0];

            Log.d(TAG, "sending... Path: " + uri.getPath() + " host: " + uri.getHost() + " file: " + uri.getLastPathSegment());
            return localLoadHttp(uri);
        }

        @Override
        protected void onPreExecute() {
            Log.d(TAG, "onPreExecute: ");
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String strFromDoInBg) {
            Log.d(TAG, "onPostExecute: " + strFromDoInBg);
            super.onPostExecute(strFromDoInBg);
            if (strFromDoInBg != null) {
                // The text is loaded as UTF-8 text/html with the file path as the base URL and no
                // history URL. On a null result nothing is loaded, and the failure is only logged.
                webView.loadDataWithBaseURL(uri.getPath(), strFromDoInBg, "text/html", "UTF-8", null);
                Log.d(TAG, "return: title: " + webView.getTitle());
                Log.d(TAG, "captcha was success sending...");
            } else
                Log.d(TAG, "couldn't load page" + uri);
        }
    }

    private class InsideWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Force links to be opened inside WebView and not in Default Browser
            view.loadUrl(url);
            // Returning true tells the web view the navigation is handled, after loadUrl has
            // already started it in this same view.
            return true;
        }
    }
}
