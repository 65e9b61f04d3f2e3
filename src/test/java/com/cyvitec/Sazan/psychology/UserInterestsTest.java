package com.cyvitec.Sazan.psychology;

import static com.cyvitec.Sazan.psychology.BrowsingRuns.FIRST;
import static com.cyvitec.Sazan.psychology.BrowsingRuns.LAST;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvitec.Sazan.DateSeekBar;
import com.cyvitec.Sazan.Host;
import com.cyvitec.Sazan.MainActivity;
import com.cyvitec.Sazan.NavigationDrawerFragment;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.UserProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserInterestsTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        BrowsingRuns.registerHistory();
        // the screen's list is built at once, on the thread that asks for it
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private Activity open() {
        return Host.open(1, 1);
    }

    private List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.user_interests);
        List<String> res = new ArrayList<>();
        for (int i = 0; i != list.getAdapter().getCount(); ++i) {
            View row = list.getAdapter().getView(i, null, list);
            res.add(((TextView) row.findViewById(R.id.browser_name)).getText().toString());
        }
        return res;
    }

    private void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // The touches land at half the bar's height, with metaState 0.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }

    private void agreeWithHistoryProcessed() throws InterruptedException {
        UserProfile.getGcmPreferences(mApp).edit()
                .putBoolean(UserProfile.prefAgree, true).putInt("EULA_VERSION", 2).commit();
        BrowsingRuns.process(BrowsingRuns.startIntent());
    }

    @Test
    public void categoriesOfTheSameShareAreBothListed() throws Exception {
        agreeWithHistoryProcessed();
        // the first two visits: one to a sport page, then one to a music page
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putLong("START_ANALYSE_INTERVAL_UserInterests", FIRST * 1000)
                .putLong("FINISH_ANALYSE_INTERVAL_UserInterests", (FIRST + 8 * 3600) * 1000).commit();
        // The range is eight hours from the first visit, in milliseconds. One visit each gives
        // 50.0% apiece, and both rows must be listed.
        assertEquals(Arrays.asList("sport: 50.0%", "music: 50.0%"), rows(open()));
    }

    @Test
    public void leavingTheScreenWhileItsListIsBuiltOpensTheNextOne() throws Exception {
        agreeWithHistoryProcessed();
        List<Runnable> updates = new ArrayList<>();
        // Tasks are held back so the list is still being built when the screen is left.
        ShadowPausedAsyncTask.overrideExecutor(updates::add);
        MainActivity activity = (MainActivity) open();
        // Copied now so that only the list's tasks run later, not those of the screen opened next.
        List<Runnable> building = new ArrayList<>(updates);

        NavigationDrawerFragment.showFragment(activity, new UserProfile(), false);
        shadowOf(Looper.getMainLooper()).idle();
        // These run after the screen was replaced, and the profile must stay on show.
        building.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.uploadModeSpinner));
    }

    @Test
    public void withoutTheLicenceItAsksForItAndATapOpensTheProfile() {
        Activity activity = open();
        TextView text = activity.findViewById(R.id.analyse_interval_size);
        assertEquals(activity.getString(R.string.ask_eula), text.getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.scale_time_range).getVisibility());

        text.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.uploadModeSpinner));
    }

    @Test
    public void withTheLicenceTheListShowsTheSharesOfTheKeptRange() throws Exception {
        UserProfile.getGcmPreferences(mApp).edit()
                .putBoolean(UserProfile.prefAgree, true).putInt("EULA_VERSION", 2).commit();
        assertTrue(UserProfile.EulaIsAgreed(mApp));
        open();
        // Robolectric records started services without running them, so the processing is run here
        // by hand from the recorded intent.
        Intent start = shadowOf(mApp).getNextStartedService();
        assertEquals(BrowserProcessing.START_ACTION, start.getStringExtra(BrowserProcessing.ACTION));
        BrowsingRuns.process(start);

        // the range spans the processed visits, 1 ms inside: the last visit's second is left out
        Activity activity = open();
        DateSeekBar bar = activity.findViewById(R.id.scale_time_range);
        assertEquals(FIRST * 1000 + 1, (long) bar.getSelectedMinValue());
        assertEquals(LAST * 1000 - 1, (long) bar.getSelectedMaxValue());
        // Two sport visits to one music visit in the kept range.
        assertEquals(Arrays.asList("sport: 66.67%", "music: 33.34%"), rows(activity));

        // the right thumb dragged to the end takes the last visit in
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() - 1);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth());
        shadowOf(Looper.getMainLooper()).idle();
        // The last visit is to sport, which makes it three to one.
        assertEquals(Arrays.asList("sport: 75.0%", "music: 25.0%"), rows(activity));

        // Opened again, the chosen end is read back rather than set 1 ms inside again.
        activity = open();
        bar = activity.findViewById(R.id.scale_time_range);
        assertEquals(LAST * 1000, (long) bar.getSelectedMaxValue());
        assertEquals(Arrays.asList("sport: 75.0%", "music: 25.0%"), rows(activity));
    }
}
