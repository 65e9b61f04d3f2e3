package com.cyvitec.Sazan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.cyvitec.Sazan.Host.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Button;
import android.widget.Spinner;

import com.cyvitec.Sazan.server.DataServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import edu.mit.media.funf.FunfManager;
import edu.mit.media.funf.pipeline.BasicPipeline;
import edu.mit.media.funf.util.FileUtil;

/** FunfKeeper with FunfManager's pipeline "default" and the data server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FunfKeeperTest {
    private static final String REGID = "device-1";
    private static final long HOUR = 3600 * 1000L;

    private Application app;
    private SharedPreferences prefs;
    private DataServer server;
    private FunfManager manager;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = DataServer.start();
        prefs = app.getSharedPreferences("Sazan", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(UserProfile.prefAgree, true).putInt("EULA_VERSION", 2)
                .putString("registration_id", REGID)
                .putString(UserProfile.prefUrl, server.baseUrl() + "/forms/api/form")
                .putString(UserProfile.prefUrlUpload, server.baseUrl() + "/userdata/api/dataCollected")
                .putString("URLEchelon", server.baseUrl()).commit();
        manager = Robolectric.buildService(FunfManager.class).create().get();
        bind(FunfManager.class, manager);
    }

    @After
    public void tearDown() {
        server.stop();
        UserProfile.funfKeeper = null;
    }

    private void bind(Class<? extends Service> serviceClass, Service service) {
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
    }

    /** FunfKeeper created and bound, once it has set up the pipeline's upload. */
    private ServiceController<FunfKeeper> startKeeper() throws InterruptedException {
        ServiceController<FunfKeeper> keeper = Robolectric.buildService(FunfKeeper.class,
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).create();
        bind(FunfKeeper.class, keeper.get());
        await(() -> pipeline().getUpload() != null && !keeper.get().isSetUploadModeProcessing);
        return keeper;
    }

    private BasicPipeline pipeline() {
        return (BasicPipeline) manager.getRegisteredPipeline("default");
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private File archive(String name, int size) throws Exception {
        File dir = new File(FileUtil.getPaths(app).get(0) + "default/archive");
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    private List<Intent> uploadBroadcasts() {
        List<Intent> broadcasts = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (BasicPipeline.ACTION_CHANGING_DATA_SIZE.equals(intent.getAction()))
                broadcasts.add(intent);
        return broadcasts;
    }

    private MainActivity openProfile() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> UserProfile.funfKeeper != null && pipeline().getUpload() != null
                && !UserProfile.funfKeeper.isSetUploadModeProcessing);
        return activity;
    }

    private void chooseMode(Spinner spinner, FunfKeeper.DataTransferMode mode) throws InterruptedException {
        spinner.setSelection(mode.value);
        await(() -> prefs.getInt(UserProfile.prefUpload, -1) == mode.value
                && !UserProfile.funfKeeper.isSetUploadModeProcessing);
    }

    @Test
    public void tasksWaitingForTheRegistrationIdRunWithTheLastModeOnceItIsStored() throws Exception {
        prefs.edit().remove("registration_id").commit();
        FunfKeeper keeper = Robolectric.buildService(FunfKeeper.class).create().get();
        await(() -> keeper.ready);
        keeper.setUploadMode(FunfKeeper.DataTransferMode.AT_NIGHT);

        prefs.edit().putString("registration_id", REGID).commit();
        keeper.update();
        await(() -> alarms().size() == 1 && server.received("/configs/api/config").size() == 1);
        assertEquals(24 * HOUR, alarms().get(0).getIntervalMs());
        assertEquals(REGID, server.received("/configs/api/config").get(0).params.get("uid"));
    }

    @Test
    public void tasksThatFoundNoPipelineLetLaterOnesRun() throws Exception {
        ServiceController<FunfManager> late = Robolectric.buildService(FunfManager.class);
        bind(FunfManager.class, late.get());
        FunfKeeper keeper = Robolectric.buildService(FunfKeeper.class).create().get();
        keeper.sendData();
        keeper.update();
        await(() -> ShadowLog.getLogsForTag("FunfKeeper").stream().filter(log -> log.msg.contains("was not created")).count() == 3);

        late.create();
        keeper.sendData();
        keeper.update();
        keeper.setUploadMode(FunfKeeper.DataTransferMode.EACH_2_HOURS);
        await(() -> uploadBroadcasts().size() == 2 && server.received("/configs/api/config").size() == 1 && alarms().size() == 1);
    }

    @Test
    public void choosingAnUploadModeInTheProfileReRegistersTheUpload() throws Exception {
        prefs.edit().putInt(UserProfile.prefUpload, FunfKeeper.DataTransferMode.MANUALLY.value).commit();
        startKeeper();
        Spinner spinner = openProfile().findViewById(R.id.uploadModeSpinner);
        assertTrue(alarms().isEmpty());

        chooseMode(spinner, FunfKeeper.DataTransferMode.EACH_2_HOURS);
        assertEquals(1, alarms().size());
        assertEquals(2 * HOUR, alarms().get(0).getIntervalMs());

        chooseMode(spinner, FunfKeeper.DataTransferMode.AT_NIGHT);
        assertEquals(1, alarms().size());
        assertEquals(24 * HOUR, alarms().get(0).getIntervalMs());
        Calendar first = Calendar.getInstance();
        first.setTimeInMillis(alarms().get(0).getTriggerAtMs());
        assertEquals(0, first.get(Calendar.HOUR_OF_DAY));
        assertTrue(first.getTimeInMillis() - Calendar.getInstance().getTimeInMillis() <= 24 * HOUR);

        chooseMode(spinner, FunfKeeper.DataTransferMode.VIA_WIFI);
        assertTrue(alarms().isEmpty());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> alarms().size() == 1 && uploadBroadcasts().size() == 2);
        assertEquals(2 * HOUR, alarms().get(0).getIntervalMs());

        chooseMode(spinner, FunfKeeper.DataTransferMode.MANUALLY);
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void uploadInTheProfileSendsTheArchivesRemovesThemAndPostsTheCount() throws Exception {
        File first = archive("1.db", 300);
        File second = archive("2.db", 200);
        startKeeper();
        MainActivity activity = openProfile();
        Button upload = activity.findViewById(R.id.uploadButton);

        upload.performClick();
        assertFalse(upload.isEnabled());
        await(() -> server.received("/userdata/api/dataCollected").size() == 1 && upload.isEnabled()
                && upload.getText().toString().equals(app.getString(R.string.btn_upload, 0f)));

        List<DataServer.Request> archives = server.received("/userdata/api/archive");
        assertEquals(2, archives.size());
        assertEquals(Arrays.asList(REGID, REGID), Arrays.asList(archives.get(0).params.get("uid"), archives.get(1).params.get("uid")));
        assertEquals(500, archives.get(0).body.length + archives.get(1).body.length);
        assertFalse(first.exists() || second.exists());
        List<Intent> broadcasts = uploadBroadcasts();
        assertEquals("start", broadcasts.get(0).getStringExtra("status"));
        assertEquals("end", broadcasts.get(1).getStringExtra("status"));
        assertEquals(2, broadcasts.get(1).getIntExtra("Count", -1));
        DataServer.Request notice = server.received("/userdata/api/dataCollected").get(0);
        assertEquals(REGID, notice.params.get("uid"));
        assertEquals("2", notice.params.get("data_collected"));
        assertEquals(Integer.toString(UserProfile.getAppVersion(app)), notice.params.get("sazan_ver"));
    }

    @Test
    public void aConnectivityChangeFetchesTheConfigAndTakesOverItsData() throws Exception {
        server.setConfig("{\"data\": [{\"@type\": \"Probe\"}], \"archive\": {\"@schedule\": {\"interval\": 1}}}");
        archive("1.db", 10);
        ServiceController<FunfKeeper> keeper = startKeeper();

        keeper.startCommand(0, 1);
        await(() -> manager.getSharedPreferences(FunfManager.PIPELINE_CONFIGS, 0).contains("default"));

        DataServer.Request request = server.received("/configs/api/config").get(0);
        assertEquals(REGID, request.params.get("uid"));
        assertEquals(Integer.toString(UserProfile.getAppVersion(app)), request.params.get("sazan_ver"));
        assertEquals("1", request.params.get("files_to_send"));
        JSONObject config = new JSONObject(manager.getSharedPreferences(FunfManager.PIPELINE_CONFIGS, 0).getString("default", null));
        JSONObject defaults = new JSONObject(app.getString(R.string.default_pipeline));
        assertEquals("[{\"@type\":\"Probe\"}]", config.getJSONArray("data").toString());
        assertEquals(defaults.getJSONObject("archive").toString(), config.getJSONObject("archive").toString());
    }

    @Test
    public void aFailedConfigFetchLeavesThePipelineAsItWas() throws Exception {
        ServiceController<FunfKeeper> keeper = startKeeper();

        keeper.startCommand(0, 1);
        await(() -> !ShadowLog.getLogsForTag("BasicPipeline").isEmpty());

        assertEquals(1, server.received("/configs/api/config").size());
        assertFalse(manager.getSharedPreferences(FunfManager.PIPELINE_CONFIGS, 0).contains("default"));
    }

    @Test
    public void archivesStayWhenTheServerRefusesThem() throws Exception {
        File file = archive("1.db", 100);
        FunfKeeper keeper = startKeeper().get();
        prefs.edit().putString("URLEchelon", server.baseUrl() + "/retired").commit();

        keeper.sendData();
        await(() -> uploadBroadcasts().size() == 2);

        assertEquals(1, server.received("/retired/userdata/api/archive").size());
        assertTrue(file.exists());
        assertEquals(0, uploadBroadcasts().get(1).getIntExtra("Count", -1));
    }

    @Test
    public void aStartAfterAWeekWithoutUploadsRemindsAtMostOnceIn11Hours() throws Exception {
        long now = Calendar.getInstance().getTimeInMillis();
        prefs.edit().putLong(UserProfile.prefLastUploadTime, now - 8 * 24 * HOUR).commit();
        ServiceController<FunfKeeper> keeper = startKeeper();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        keeper.startCommand(0, 1);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(app.getString(R.string.txt_uploadreminder), shown.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(shown.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

        notifications.cancelAll();
        keeper.startCommand(0, 2);
        assertEquals(0, shadowOf(notifications).size());

        prefs.edit().putLong(UserProfile.prefLastUploadReminderTime, now - 12 * HOUR).commit();
        keeper.startCommand(0, 3);
        assertEquals(1, shadowOf(notifications).size());
    }

    @Test
    @Config(shadows = Host.Services.class)
    public void aNetworkChangeReachesFunfKeeperThroughTheAppsReceiver() throws Exception {
        long now = Calendar.getInstance().getTimeInMillis();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        prefs.edit().putLong(UserProfile.prefLastUploadTime, now - 2 * 24 * HOUR).commit();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> server.received("/configs/api/config").size() == 1);
        assertEquals(0, shadowOf(notifications).size());

        prefs.edit().putLong(UserProfile.prefLastUploadTime, now - 8 * 24 * HOUR).commit();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> shadowOf(notifications).size() == 1);
        assertEquals(app.getString(R.string.txt_uploadreminder),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void theKeepAliveTimerStartsFunfManager() throws Exception {
        Robolectric.buildService(FunfKeeper.class).create();

        await(() -> shadowOf(app).peekNextStartedService() != null);
        assertEquals(FunfManager.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
    }
}
