package com.cyvitec.Sazan.plugins;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadPluginsTest {
    private static final String LIST_URL = "https://127.0.0.1:8081/plugins/api/list";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();

    private MainActivity open(int child) {
        application.getSharedPreferences("Sazan", 0).edit().putString("URLPlugins", LIST_URL).commit();
        return Host.open(2, child);
    }

    private File page(String html) throws Exception {
        File file = tmp.newFile();
        Files.writeString(file.toPath(), html);
        return file;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the button that picks a plugin and answers with the result, as the framework would. */
    private static void pick(Activity activity, int resultCode, Intent result) {
        activity.findViewById(R.id.local_load).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(asked.intent, resultCode, result);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> stored() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = application.getContentResolver().query(RWContentProvider.makeUri("plugins"),
                new String[]{"name", "url", "type"}, null, null, "_id")) {
            while (c.moveToNext())
                rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getInt(2));
        }
        return rows;
    }

    private static List<String> listed(Activity activity) {
        ListView list = activity.findViewById(R.id.plugins);
        shadowOf(list).populateItems();
        return Host.texts(list);
    }

    /** The rows of the drawer's plugins group. */
    private static List<String> drawer(Activity activity) {
        ExpandableListAdapter adapter = ((ExpandableListView) ((ViewGroup) activity.findViewById(R.id.navigation_drawer))
                .getChildAt(0)).getExpandableListAdapter();
        List<String> rows = new ArrayList<>();
        for (int child = 0; child < adapter.getChildrenCount(2); child++)
            rows.add(adapter.getChild(2, child).toString());
        return rows;
    }

    @Test
    public void localFileIsNamedByItsTitleRegisteredAndListed() throws Exception {
        File notes = page("<html><head><title>Notes</title></head><body>n</body></html>");
        MainActivity activity = open(0);
        activity.findViewById(R.id.localeRadioButton).performClick();
        pick(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals("Notes", text(activity, R.id.plugin_name));
        assertEquals(notes.getPath(), text(activity, R.id.plugin_url));

        activity.findViewById(R.id.registration).performClick();
        assertEquals(List.of("Notes|" + notes.getPath() + "|" + LoadPlugins.PluginSourceType.LOCAL.ordinal()), stored());
        assertEquals(List.of("Notes", notes.getPath()), listed(activity));
        assertTrue(drawer(activity).contains("Notes"));
        // The fields are cleared for the next plugin.
        assertEquals(activity.getString(R.string.default_plugin_name), text(activity, R.id.plugin_name));
        assertEquals("", text(activity, R.id.plugin_url));
    }

    @Test
    public void withoutTheVendorsFileManagerAChooserPicksTheFile() throws Exception {
        File notes = page("<html><head><title>Notes</title></head></html>");
        MainActivity activity = open(0);
        // Only the system's chooser answers an intent here.
        shadowOf(application).checkActivities(true);
        ComponentName chooser = new ComponentName("android", "com.android.internal.app.ChooserActivity");
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(chooser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_CHOOSER);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(chooser, filter);

        activity.findViewById(R.id.local_load).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) asked.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertEquals("Notes", text(activity, R.id.plugin_name));
    }

    @Test
    public void onlinePluginChosenInWebSearchActivityIsRegistered() {
        MainActivity activity = open(0);
        activity.findViewById(R.id.onlineRadioButton).performClick();
        activity.findViewById(R.id.local_load).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WebSearchActivity.class.getName(), asked.intent.getComponent().getClassName());

        // WebSearchActivity shows the list; following a link there returns that page.
        Activity search = Robolectric.buildActivity(WebSearchActivity.class, asked.intent).setup().get();
        WebView webView = (WebView) ((ViewGroup) search.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(LIST_URL, shadowOf(webView).getLastLoadedUrl());
        assertFalse(search.isFinishing());
        String link = "https://127.0.0.1:8081/plugins/weather.html";
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks();
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(search.isFinishing());
        Intent chosen = shadowOf(search).getResultIntent();
        assertEquals(link, chosen.getStringExtra(WebSearchActivity.URL));
        assertEquals(webView.getTitle(), chosen.getStringExtra(WebSearchActivity.TITLE));

        shadowOf(activity).receiveResult(asked.intent, shadowOf(search).getResultCode(), chosen);
        assertEquals(webView.getTitle(), text(activity, R.id.plugin_name));
        activity.findViewById(R.id.registration).performClick();
        assertEquals(List.of(webView.getTitle() + "|" + link + "|" + LoadPlugins.PluginSourceType.ONLINE.ordinal()), stored());
        assertTrue(drawer(activity).contains(webView.getTitle()));
    }

    @Test
    public void nameAndAddressAreEditedBeforeRegistering() throws Exception {
        File notes = page("<html><head><title>Notes</title></head></html>");
        MainActivity activity = open(0);
        pick(activity, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        EditText comment = activity.findViewById(R.id.comment);

        activity.findViewById(R.id.plugin_name).performClick();
        assertEquals(View.VISIBLE, comment.getVisibility());
        assertEquals("Notes", comment.getText().toString());
        comment.setText("My notes");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(View.INVISIBLE, comment.getVisibility());

        activity.findViewById(R.id.plugin_url).performClick();
        comment.setText("/sdcard/my.html");
        comment.onEditorAction(EditorInfo.IME_ACTION_DONE);

        activity.findViewById(R.id.registration).performClick();
        assertEquals(List.of("My notes|/sdcard/my.html|0"), stored());
    }

    @Test
    public void checkedPluginsAreDeletedFromTableListAndDrawer() {
        for (String name : new String[]{"One", "Two", "Three"}) {
            ContentValues plugin = new ContentValues();
            plugin.put("name", name);
            plugin.put("url", "/sdcard/" + name + ".html");
            plugin.put("type", 0);
            application.getContentResolver().insert(RWContentProvider.makeUri("plugins"), plugin);
        }
        MainActivity activity = open(0);
        ListView list = activity.findViewById(R.id.plugins);
        shadowOf(list).populateItems();
        // Rows One and Three stay checked, Two is checked and unchecked again.
        for (int row : new int[]{0, 1, 2, 1})
            list.getChildAt(row).findViewById(R.id.plugin_checkBox).performClick();

        activity.findViewById(R.id.unregistration).performClick();
        assertEquals(List.of("Two|/sdcard/Two.html|0"), stored());
        assertEquals(List.of("Two", "/sdcard/Two.html"), listed(activity));
        List<String> drawer = drawer(activity);
        assertTrue(drawer.toString(), drawer.contains("Two") && !drawer.contains("One") && !drawer.contains("Three"));
    }

    @Test
    public void nameIsTheStoredOneElseThePageTitleElseTheDefault() throws Exception {
        File notes = page("<html><head><title>Notes</title></head></html>");
        MainActivity activity = open(0);
        LoadPlugins fragment = (LoadPlugins) activity.getSupportFragmentManager().findFragmentByTag("LoadPlugins");
        String defaultName = activity.getString(R.string.default_plugin_name);

        assertEquals("Notes", fragment.pluginName(notes.getPath()));
        assertEquals(defaultName, fragment.pluginName(null));
        // A name chosen online stays until the source is switched.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("LoadPlugins_NAME", "Weather").commit();
        assertEquals("Weather", fragment.pluginName(notes.getPath()));
        activity.findViewById(R.id.localeRadioButton).performClick();
        assertEquals("Notes", fragment.pluginName(notes.getPath()));
    }
}
