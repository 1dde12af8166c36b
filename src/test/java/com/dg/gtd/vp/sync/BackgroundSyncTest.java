/*
 * Sends the to-do app's sync broadcast and checks that it starts SyncService for FTP, then runs
 * the service's handler directly. The handler asks the to-do app for a backup first, syncs the
 * seeded items to the local FTP server and records the last sync time in preferences. The test
 * then checks that clear_timestamps and unregister_service each remove that time. Last, it checks
 * that an unknown or missing service, sync_background and backup make no call to the to-do app.
 */
package com.dg.gtd.vp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;


import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The to-do app's broadcast starts a sync in the background, or clears the sync times. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    /**
     * Preference key holding the time of the last local sync.
     */
    private static final String LAST_SYNC = "PREFS_KEY_PREV_LOCAL_SYNC_TIME";

    @Rule
    public LocalFtpServer server = new LocalFtpServer();

    @Before
    public void setUp() throws Exception {
        SyncTests.readyFtp(server);
    }

    @Test
    public void theBroadcastBacksUpThenSyncsAndClearsTimesOnRequest() throws Exception {
        SyncTests.Device device = new SyncTests.Device();
        device.use(null);
        FtpSyncTest.seedFirstDevice();
        SyncTests.app().sendBroadcast(new Intent("com.dg.gtd.vp.sync.SERVICE").putExtra("operation", "sync").putExtra("service", "FTP"));
        // The receiver runs on the main looper, so the looper is idled before looking for the
        // service it started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(SyncTests.app()).getNextStartedService();
        assertEquals(SyncService.class.getName(), started.getComponent().getClassName());
        assertEquals("FTP", started.getStringExtra("service"));

        SyncService service = Robolectric.buildService(SyncService.class, started).create().get();
        // onHandleIntent is called directly on the test thread, not through the service's own
        // worker.
        service.onHandleIntent(started);
        // The backup request is the very first call the service makes to the to-do app, ahead of
        // SET_UUID.
        assertEquals("BACKUP_BEFORE_SYNC", device.toDoApp.calls.get(0));
        // The sync finishes in the background; the test polls until the to-do app records
        // onPostExecute.
        SyncTests.waitUntil(() -> device.toDoApp.calls.contains("onPostExecute"));
        assertTrue(device.toDoApp.calls.indexOf("SET_UUID") > 0);
        assertTrue(server.file("GTD_SYNC.zip").exists());
        assertTrue(SyncTests.firstEntry(server.file("GTD_SYNC.zip")).contains("Write report"));
        assertTrue(SyncTests.prefs().contains(LAST_SYNC));

        service.onHandleIntent(new Intent().putExtra("operation", "clear_timestamps"));
        assertFalse(SyncTests.prefs().contains(LAST_SYNC));
        // The time is put back so that unregister_service is shown to clear it too.
        SyncTests.prefs().edit().putLong(LAST_SYNC, 1L).commit();
        service.onHandleIntent(new Intent().putExtra("operation", "unregister_service"));
        assertFalse(SyncTests.prefs().contains(LAST_SYNC));

        // Baseline call count that each of the four requests below must leave unchanged.
        int calls = device.toDoApp.calls.size();
        service.onHandleIntent(new Intent().putExtra("operation", "sync").putExtra("service", "Box"));
        service.onHandleIntent(new Intent().putExtra("operation", "sync"));
        service.onHandleIntent(new Intent().putExtra("operation", "sync_background").putExtra("service", "FTP"));
        service.onHandleIntent(new Intent().putExtra("operation", "backup").putExtra("service", "FTP"));
        assertEquals(calls, device.toDoApp.calls.size());
    }
}
