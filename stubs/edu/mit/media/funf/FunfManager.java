// Stand-in for Funf's FunfManager (edu.mit.media.funf): the service that holds the data-collection
// pipelines named in its manifest meta-data (name -> config JSON; the config that a pipeline's last update
// stored wins) and runs their actions on schedules (through AlarmManager). The sensing itself is a device and is not rebuilt.
package edu.mit.media.funf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import edu.mit.media.funf.pipeline.BasicPipeline;
import edu.mit.media.funf.pipeline.Pipeline;

public class FunfManager extends Service {
    private static final String TAG = "FunfManager";
    /** Preferences holding each pipeline's config as its last update left it. */
    public static final String PIPELINE_CONFIGS = "edu.mit.media.funf.FunfManager";

    private final Map<String, Pipeline> m_pipelines = new HashMap<>();
    private boolean m_location = true;

    public class LocalBinder extends Binder {
        public FunfManager getManager() {
            return FunfManager.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Bundle metaData = getPackageManager().getServiceInfo(new ComponentName(this, FunfManager.class),
                    PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                SharedPreferences updated = getSharedPreferences(PIPELINE_CONFIGS, 0);
                for (String name : metaData.keySet()) {
                    JSONObject config = getPipelineConfigFromJSONString(updated.getString(name, metaData.getString(name)));
                    m_pipelines.put(name, new BasicPipeline(this, name, config));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "FunfManager is not in the manifest");
        }
    }

    /** Runs the pipeline action that a schedule's alarm names (funf://pipeline/action). */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Uri data = intent == null ? null : intent.getData();
        if (data != null) {
            final Pipeline pipeline = getRegisteredPipeline(data.getHost());
            final String action = data.getLastPathSegment();
            if (pipeline != null) {
                new Thread() {
                    @Override
                    public void run() {
                        pipeline.onRun(action, null);
                    }
                }.start();
            }
        }
        return START_STICKY;
    }

    public Pipeline getRegisteredPipeline(String name) {
        return m_pipelines.get(name);
    }

    /** The parsed config; null when the text is not a JSON object. */
    public JSONObject getPipelineConfigFromJSONString(String config) {
        try {
            return new JSONObject(config);
        } catch (JSONException e) {
            Log.e(TAG, "not a pipeline config: " + e);
            return null;
        }
    }

    public void registerPipelineAction(Pipeline pipeline, String action, Schedule schedule) {
        long first = schedule.getNextTime(BigDecimal.valueOf(Calendar.getInstance().getTimeInMillis()).movePointLeft(3))
                .movePointRight(3).longValue();
        long interval = schedule.getInterval().movePointRight(3).longValue();
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (schedule.isStrict()) {
            alarms.setRepeating(AlarmManager.RTC_WAKEUP, first, interval, actionIntent(pipeline, action));
        } else {
            alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, first, interval, actionIntent(pipeline, action));
        }
    }

    public void unregisterPipelineAction(Pipeline pipeline, String action) {
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(actionIntent(pipeline, action));
    }

    /** Location sensing on or off; the sensing is a device, so only the choice is kept. */
    public void enableLocation(boolean enable) {
        m_location = enable;
    }

    private PendingIntent actionIntent(Pipeline pipeline, String action) {
        String name = null;
        for (Map.Entry<String, Pipeline> entry : m_pipelines.entrySet()) {
            if (entry.getValue() == pipeline) name = entry.getKey();
        }
        Intent intent = new Intent(this, FunfManager.class).setData(Uri.parse("funf://" + name + "/" + action));
        return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
