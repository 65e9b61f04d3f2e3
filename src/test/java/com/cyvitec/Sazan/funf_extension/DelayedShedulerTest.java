package com.cyvitec.Sazan.funf_extension;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.math.BigDecimal;
import java.util.Calendar;

import edu.mit.media.funf.FunfManager;
import edu.mit.media.funf.pipeline.Pipeline;

/** Where a DelayedSheduler's runs start, as FunfManager schedules them. */
@RunWith(RobolectricTestRunner.class)
public class DelayedShedulerTest {
    private static final long DAY = 24 * 3600L;

    private long firstRun(long startSeconds) {
        FunfManager manager = Robolectric.buildService(FunfManager.class).create().get();
        Pipeline pipeline = manager.getRegisteredPipeline("default");
        manager.registerPipelineAction(pipeline, "upload", new DelayedSheduler(BigDecimal.valueOf(DAY),
                BigDecimal.valueOf(600), true, true, BigDecimal.valueOf(startSeconds)));
        return shadowOf((AlarmManager) manager.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs() / 1000;
    }

    @Test
    public void aStartStillToComeIsTheFirstRunAndAPastOneIsFollowedByTheNextOfItsSeries() {
        long now = Calendar.getInstance().getTimeInMillis() / 1000;

        assertEquals(now + 3600, firstRun(now + 3600));
        assertEquals(now - DAY - DAY / 2 + 2 * DAY, firstRun(now - DAY - DAY / 2));
    }
}
