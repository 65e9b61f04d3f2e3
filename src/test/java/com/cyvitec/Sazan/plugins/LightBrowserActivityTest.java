package com.cyvitec.Sazan.plugins;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.cyvitec.Sazan.Host;
import com.cyvitec.Sazan.MainActivity;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.db_provider.RWContentProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LightBrowserActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();

    /** Stores a plugin, opens its drawer row and starts the activity that the row asks for. */
    private LightBrowserActivity openPlugin(String name, String url, LoadPlugins.PluginSourceType type) throws Exception {
        ContentValues plugin = new ContentValues();
        plugin.put("name", name);
        plugin.put("url", url);
        plugin.put("type", type.ordinal());
        application.getContentResolver().insert(RWContentProvider.makeUri("plugins"), plugin);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.getmNavigationDrawerFragment().select(2, 1);
        Intent asked = shadowOf(main).getNextStartedActivity();
        assertEquals(LightBrowserActivity.class.getName(), asked.getComponent().getClassName());
        LightBrowserActivity browser = Robolectric.buildActivity(LightBrowserActivity.class, asked).setup().get();
        Host.settle();
        return browser;
    }

    @Test
    public void localPluginIsReadFromDiskAndItsButtonReturnsToTheApp() throws Exception {
        File notes = tmp.newFile("notes.html");
        Files.writeString(notes.toPath(), "<html><head><title>Notes</title></head><body>n</body></html>");
        LightBrowserActivity browser = openPlugin("Notes", notes.getPath(), LoadPlugins.PluginSourceType.LOCAL);

        // The drawer hands the stored path on as a file: URL, which the activity reads from disk.
        assertEquals(Uri.fromFile(notes).toString(), browser.getIntent().getStringExtra(LightBrowserActivity.URL));
        assertEquals("Notes", ((TextView) browser.findViewById(R.id.plaginName)).getText().toString());
        ShadowWebView.LoadDataWithBaseURL shown = shadowOf((WebView) browser.findViewById(R.id.webView)).getLastLoadDataWithBaseURL();
        assertTrue(shown.data, shown.data.contains("<title>Notes</title>"));
        assertEquals(notes.getPath(), shown.baseUrl);

        browser.findViewById(R.id.back2sazan).performClick();
        Intent back = shadowOf(browser).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra(MainActivity.POSITION, -1));
        assertEquals(0, back.getIntExtra(MainActivity.CHILD_POSITION, -1));
        assertTrue(browser.isFinishing());
    }

    @Test
    public void onlinePluginIsLoadedByItsAddress() throws Exception {
        String url = "https://127.0.0.1:8081/plugins/weather.html";
        LightBrowserActivity browser = openPlugin("Weather", url, LoadPlugins.PluginSourceType.ONLINE);
        ShadowWebView webView = shadowOf((WebView) browser.findViewById(R.id.webView));
        assertEquals(url, webView.getLastLoadedUrl());
        assertNull(webView.getLastLoadDataWithBaseURL());
    }

    @Test
    public void videoGoesFullscreenAndBackLeavesItThenGoesBackThenCloses() throws Exception {
        File notes = tmp.newFile("notes.html");
        LightBrowserActivity browser = openPlugin("Notes", notes.getPath(), LoadPlugins.PluginSourceType.LOCAL);
        View nonVideo = browser.findViewById(R.id.nonVideoLayout);
        ViewGroup videoLayout = browser.findViewById(R.id.videoLayout);
        ShadowWebView webView = shadowOf((WebView) browser.findViewById(R.id.webView));
        View video = new View(browser);
        boolean[] hidden = {false};

        webView.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, videoLayout.getVisibility());
        assertEquals(video, videoLayout.getChildAt(0));
        assertEquals(View.INVISIBLE, nonVideo.getVisibility());
        assertTrue((browser.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        webView.pushEntryToHistory("file:///a.html");
        webView.pushEntryToHistory("file:///b.html");
        browser.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(0, videoLayout.getChildCount());
        assertEquals(View.VISIBLE, nonVideo.getVisibility());
        assertEquals(0, browser.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(0, webView.getGoBackInvocations());

        browser.onBackPressed();
        assertEquals(1, webView.getGoBackInvocations());
        assertFalse(browser.isFinishing());
        browser.onBackPressed();
        assertTrue(browser.isFinishing());
    }
}
