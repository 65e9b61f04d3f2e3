package com.cyvitec.Sazan.psychology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.cyvitec.Sazan.Host;
import com.cyvitec.Sazan.MainActivity;
import com.cyvitec.Sazan.R;
import com.cyvitec.Sazan.UserProfile;
import com.cyvitec.Sazan.db_provider.RWContentProvider;
import com.cyvitec.Sazan.psychology.Scales.ScalesUtils.ScalesType;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.widget.ShareDialog;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.photo.VKUploadImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Native graphics make Robolectric really paint bitmaps, so the tests can read the diagram's
 * colours back with getPixel.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PsychologyStatusTest {
    /** The stored result's extraversion and the browsing's (sport 2/3, music 1/3 of the kept range). */
    static final double RESULT_EXTRAVERSION = 0.25;
    /**
     * 0.8 * 2 / 3 + 0.6 / 3 = 0.533 + 0.2, about 0.733; 0.8 is also what the last step of the
     * drawing test expects of sport alone.
     */
    static final double BROWSING_EXTRAVERSION = 0.8 * 2 / 3 + 0.6 / 3;
    /**
     * Opaque ARGB values, compared with getPixel results exactly, alpha included.
     */
    static final int GREEN = 0xFF00FF00;
    static final int RED = 0xFFFF0000;

    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // The field is static and outlives a test, so it is cleared before and after each one.
        PsychologyStatus.fragment = null;
        // The screenshots below are written here, relative to the working directory; mkdirs does
        // nothing if the folder exists.
        new File("target/screens").mkdirs();
        // the diagram is drawn at once, on the thread that asks for it
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Both are static records that fill up across tests; they are cleared so the size checks
        // count this test's calls only.
        ShareDialog.shown.clear();
        VKRequest.sent.clear();
    }

    @After
    public void tearDown() {
        // A token left set would let the VK share go out in the other tests.
        VKAccessToken.setCurrentToken(null);
        PsychologyStatus.fragment = null;
    }

    /** An Eysenck result stored as the Eysenck test stores it: a scale row and a result row per scale. */
    static void storeEysenckResult(ContentResolver resolver, long timestamp) {
        // Order matters: weights[i] belongs to types[i].
        ScalesType[] types = {ScalesType.EXTRAVERSIN, ScalesType.NEUROTICISM, ScalesType.PSYCHOLOTISM, ScalesType.LIE};
        double[] weights = {RESULT_EXTRAVERSION, 0.75, 0.4, 0.25};
        for (int i = 0; i != types.length; ++i) {
            ContentValues scale = new ContentValues();
            scale.put("name", types[i].toString());
            scale.put("type", types[i].ordinal());
            // The new scale row's id is the last segment of the returned URI, and the result row
            // refers to its scale by that id.
            String id = resolver.insert(RWContentProvider.makeUri("scales"), scale).getLastPathSegment();
            ContentValues result = new ContentValues();
            result.put("weight", weights[i]);
            result.put("fk_scale_id", id);
            // In milliseconds; callers pass BrowsingRuns.FIRST, in seconds, times 1000.
            result.put("timestamp", timestamp);
            resolver.insert(RWContentProvider.makeUri("eysenck_test_results"), result);
        }
    }

    /**
     * The licence is agreed, one result is stored at the first visit's time, and then the browsing
     * history is processed, so the screen has both sources.
     */
    private void agreeWithDataStored() throws InterruptedException {
        UserProfile.getGcmPreferences(mApp).edit()
                .putBoolean(UserProfile.prefAgree, true).putInt("EULA_VERSION", 2).commit();
        storeEysenckResult(mApp.getContentResolver(), BrowsingRuns.FIRST * 1000);
        BrowsingRuns.registerHistory();
        BrowsingRuns.process(BrowsingRuns.startIntent());
    }

    private MainActivity open() {
        return Host.open(1, 0);
    }

    private static Bitmap diagram(Activity activity) {
        ImageView image = activity.findViewById(R.id.eysenck_scales);
        // Throws ClassCastException if the diagram is not shown as a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    /** The pixel where a weight of EXTRAVERSIN lies on the diagram of all scales (2048 wide, the axis at y 1024). */
    private static int extraversionPixel(Bitmap diagram, double weight) {
        // With integer division 2048 / 10 = 204, the axis is 1844 long and starts at x 1024 - 922
        // = 102; a weight of 0.25 lands at 102 + 461 = 563.
        float end = 1024 - (2048 - 2048 / 10) / 2f;
        return diagram.getPixel((int) (end + weight * (2048 - 2048 / 10)), 1024);
    }

    @Test
    public void withoutTheLicenceItAsksForItAndATapOpensTheProfile() {
        Activity activity = open();
        TextView text = activity.findViewById(R.id.analyse_interval_size);
        assertEquals(activity.getString(R.string.ask_eula), text.getText().toString());
        // the description needs the data that only the licence brings, so it is not offered
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.startDescription).getVisibility());

        text.performClick();
        // Clicks post their fragment changes to the paused main looper, and idling runs them.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.uploadModeSpinner));
    }

    @Test
    public void withTheLicenceItDrawsTheStoredResultAndTheBrowsingPoints() throws Exception {
        agreeWithDataStored();
        MainActivity activity = open();
        Bitmap diagram = diagram(activity);
        assertEquals(RED, extraversionPixel(diagram, RESULT_EXTRAVERSION));
        assertEquals(GREEN, extraversionPixel(diagram, BROWSING_EXTRAVERSION));
        TextView points = activity.findViewById(R.id.test_aggregate_size);
        // 1 day 10 hours is 34 hours, which the next step splits into two points.
        assertEquals("One point: 1 days 10 hours", points.getText().toString());
        Host.screenshot(activity.getWindow().getDecorView(), "target/screens/psychology_status.png");

        // two points of 17 hours: the first drawn is the last 17 hours, sport alone
        SeekBar count = activity.findViewById(R.id.scale_aggregate_size);
        count.setProgress(count.getMax() - 1);
        // setProgress does not end a drag, so onStopTrackingTouch is called on the listener by
        // hand.
        shadowOf(count).getOnSeekBarChangeListener().onStopTrackingTouch(count);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("One point: 0 days 17 hours", points.getText().toString());
        diagram = diagram(activity);
        assertEquals(GREEN, extraversionPixel(diagram, 0.8));
    }

    @Test
    public void theDataSetDialogListsAllCheckedAndOkRedrawsWithTheChecked() throws Exception {
        agreeWithDataStored();
        MainActivity activity = open();
        activity.findViewById(R.id.data_set).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) Host.shownDialog();
        ListView list = dialog.findViewById(R.id.eysenk_results);
        // One row for the stored result and one for the browsing data.
        assertEquals(2, list.getAdapter().getCount());
        List<Boolean> checked = new ArrayList<>();
        for (int i = 0; i != 2; ++i) {
            checked.add(((CheckBox) list.getAdapter().getView(i, null, list).findViewById(R.id.eysenk_result_checkBox)).isChecked());
        }
        assertEquals(Arrays.asList(true, true), checked);
        Host.screenshot(dialog.getWindow().getDecorView(), "target/screens/psychology_data_set.png");

        // the browsing row (the last, dated now) unchecked: the diagram keeps the result alone
        ((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.eysenk_result_checkBox)).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The choice is checked on a new instance, so it must be kept beyond the fragment on
        // screen.
        PsychologyStatus status = PsychologyStatus.newInstance();
        // This is the kept result alone: its four rows, one per scale. The filter doubles as the
        // failure message.
        assertTrue(status.filter, status.filter.matches("eysenck_test_results\\._id IN \\(\\d+, \\d+, \\d+, \\d+\\)"));
        assertFalse(status.autoData);
        Bitmap diagram = diagram(activity);
        assertEquals(RED, extraversionPixel(diagram, RESULT_EXTRAVERSION));
        assertNotEquals(GREEN, extraversionPixel(diagram, BROWSING_EXTRAVERSION));
    }

    @Test
    public void theDescriptionGroupsTheDataAndARowOpensItsDescription() throws Exception {
        agreeWithDataStored();
        MainActivity activity = open();
        activity.findViewById(R.id.startDescription).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        ExpandableListView groups = activity.findViewById(R.id.exListView);
        List<String> names = new ArrayList<>();
        for (int i = 0; i != groups.getExpandableListAdapter().getGroupCount(); ++i) {
            names.add((String) groups.getExpandableListAdapter().getGroup(i));
        }
        // The group titles come in the order of the descriptions array.
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.descriptions)), names);
        // the result, the browsing data and both together
        assertEquals(3, groups.getExpandableListAdapter().getChildrenCount(0));
        groups.expandGroup(0);
        Host.screenshot(activity.getWindow().getDecorView(), "target/screens/psychology_description.png");

        TextView row = (TextView) groups.getExpandableListAdapter().getChildView(0, 0, false, null, groups)
                .findViewById(R.id.textView1);
        row.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.description));
    }

    @Test
    public void theDescriptionOpensOnceTheDiagramsDataIsRead() throws Exception {
        agreeWithDataStored();
        // Tasks are held back here, so the screen opens before the diagram's data is read, and the
        // description does not open yet.
        List<Runnable> updates = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(updates::add);
        MainActivity activity = open();
        activity.findViewById(R.id.startDescription).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.findViewById(R.id.exListView));

        // Run from a copy: a task may queue another into updates, and changing a list while
        // forEach walks it throws.
        new ArrayList<>(updates).forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.startDescription).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.exListView));
    }

    @Test
    public void vkSharesTheDiagramWithItsDescriptionOnlyWithAToken() throws Exception {
        agreeWithDataStored();
        MainActivity activity = open();
        activity.findViewById(R.id.result_extroversion_scale).performClick();
        assertTrue(VKRequest.sent.isEmpty());

        VKAccessToken token = new VKAccessToken();
        // This id reappears as the owner in the photo5_1 attachment below.
        token.userId = "5";
        VKAccessToken.setCurrentToken(token);
        activity.findViewById(R.id.result_extroversion_scale).performClick();
        // With a token there is one upload of the photo, then one wall post.
        assertEquals(2, VKRequest.sent.size());
        VKRequest upload = VKRequest.sent.get(0);
        assertEquals(VKRequest.UPLOAD_WALL_PHOTO, upload.methodName);
        // It is the very Bitmap shown on screen, not an equal one.
        assertSame(diagram(activity), ((VKUploadImage) upload.parameters.get("photo")).image);
        VKRequest post = VKRequest.sent.get(1);
        assertEquals("wall.post", post.methodName);
        assertEquals(PsychologyStatus.newInstance().makeDescription(), post.parameters.get("message"));
        assertEquals("photo5_1", post.parameters.get("attachments"));
    }

    @Test
    public void facebookHandsOnTheOpenGraphContentOfTheDiagram() throws Exception {
        agreeWithDataStored();
        MainActivity activity = open();
        activity.findViewById(R.id.fb_share_extroversion_button).performClick();

        assertEquals(1, ShareDialog.shown.size());
        ShareOpenGraphAction action = ((ShareOpenGraphContent) ShareDialog.shown.get(0)).getAction();
        // The shared photo is the same Bitmap object that is shown on screen.
        assertSame(diagram(activity), action.getPhoto("image").getBitmap());
        assertEquals(PsychologyStatus.newInstance().makeDescription(),
                action.getObject("object").getString("og:description"));
    }
}
