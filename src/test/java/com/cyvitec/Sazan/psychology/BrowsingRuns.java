package com.cyvitec.Sazan.psychology;

import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.cyvitec.Sazan.history.BrowserHistoryProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for the browsing tests: the browser's history provider, and BrowserProcessing
 * run on a start as Android would.
 */
class BrowsingRuns {
    static final long FIRST = 1740823200L;
    static final long LAST = 1740945600L;

    static void registerHistory() {
        // Registers the history provider under its authority, so content resolver queries made by
        // BrowserProcessing reach it.
        Robolectric.buildContentProvider(BrowserHistoryProvider.class).create(BrowserHistoryProvider.AUTHORITY);
    }

    static Intent startIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), BrowserProcessing.class)
                .putExtra(BrowserProcessing.ACTION, BrowserProcessing.START_ACTION);
    }

    /** Creates the service, hands it the start and waits until its run is over. */
    static void process(Intent start) throws InterruptedException {
        // Flags 0 and start id 1. The run itself goes on in the service's mProcessing thread, not
        // in this call.
        BrowserProcessing service = Robolectric.buildService(BrowserProcessing.class, start).create().startCommand(0, 1).get();
        // Waits at most 20 seconds, so a run that hangs fails the assert below instead of blocking
        // the suite.
        service.mProcessing.join(20000);
        assertFalse(service.mProcessing.isAlive());
    }
}
