package com.cyvitec.Sazan;

import android.app.Application;
import android.content.ContentValues;
import android.os.Looper;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import org.robolectric.RuntimeEnvironment;

import com.cyvitec.Sazan.db_provider.RWContentProvider;
import com.cyvitec.Sazan.psychology.EysenckTest;
import com.cyvitec.Sazan.psychology.PsychologyStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void drawerListsTheScreensAndThePluginsAndOpensTheRowItIsAskedFor() {
        ContentValues plugin = new ContentValues();
        plugin.put("name", "Notes");
        plugin.put("url", "/sdcard/notes.html");
        plugin.put("type", 0);
        // Inserted before the activity opens, so the drawer's plugin group lists it as its last
        // row.
        application.getContentResolver().insert(RWContentProvider.makeUri("plugins"), plugin);

        // The extras that LightBrowserActivity's button sends open the psychology status.
        MainActivity activity = Host.open(1, 0);
        ExpandableListAdapter rows = ((ExpandableListView) activity.findViewById(R.id.navigation_drawer)
                .findViewById(android.R.id.list)).getExpandableListAdapter();
        // Flattened as each group followed by its children, so "Profile" appears both as a group
        // and as its child.
        List<Object> drawer = new ArrayList<>();
        for (int group = 0; group < rows.getGroupCount(); group++) {
            drawer.add(rows.getGroup(group));
            for (int child = 0; child < rows.getChildrenCount(group); child++)
                drawer.add(rows.getChild(group, child));
        }
        assertEquals(List.of("Profile", "Profile", "Psychology", "Psychology status",
                "User interests", "Test results", "Manage results", "Eysenck test", "MBTI test", "Keirsey test",
                "Plugins", "Manage plugins", "Notes"), drawer);
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("PsychologyStatus") instanceof PsychologyStatus);

        // Group 1, child 4: after Psychology status, User interests, Test results and Manage
        // results comes Eysenck test.
        activity.getmNavigationDrawerFragment().select(1, 4);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("EysenckTest") instanceof EysenckTest);
        // The new screen replaces the old one rather than being added over it.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("PsychologyStatus"));
    }
}
