/*
 * Runs the sync activity over Dropbox against a local DropboxServer, with a token saved and the
 * to-do app installed before each test. One test syncs a seeded first device up, then a second
 * device down, and checks that the items and their parent link arrive and that the sync.locked
 * lock is removed after each sync. The other test leaves a lock in place and checks that the
 * download step fails with the locked message and that the lock is kept.
 */
package com.dg.gtd.vp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dg.gtd.vp.R;
import com.dg.gtd.vp.ToDoApp;
import com.dg.gtd.vp.dropbox.DropboxProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dropboxserver.DropboxServer;
import dropboxserver.ShadowDbxRequestConfig;

/** The sync over Dropbox between two devices, against the Dropbox server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DropboxSyncTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DropboxServer server;

    @Before
    public void setUp() throws Exception {
        server = new DropboxServer(folder.newFolder("dropbox"), "ann@example.org", "Ann Example");
        ShadowDbxRequestConfig.route(server);
        DropboxProvider.saveAccessToken(SyncTests.app(), server.issueToken());
        ToDoApp.install(326);
        ToDoApp.grantStoragePermissions();
    }

    @After
    public void tearDown() {
        // Clearing the route keeps later tests' Dropbox requests off this test's server.
        ShadowDbxRequestConfig.route(null);
    }

    @Test
    public void theSecondDeviceGetsTheItemsOfTheFirst() throws Exception {
        SyncTests.Device first = new SyncTests.Device();
        first.use(null);
        FtpSyncTest.seedFirstDevice();
        SyncActivity activity = SyncTests.sync("Dropbox", "sync");
        SyncTests.assertAllStepsTicked(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The uploaded sync zip sits under /sync and holds the seeded item text.
        assertTrue(SyncTests.firstEntry(server.file("/sync/GTD_SYNC.zip")).contains("Write report"));
        // The lock taken for the sync is removed once it ends.
        assertFalse(server.file("/sync/sync.locked").exists());

        // The second device is built from the first and filled from /sync/GTD_SYNC.zip by its own
        // sync.
        new SyncTests.Device().use(first);
        SyncTests.assertAllStepsTicked(SyncTests.sync("Dropbox", "sync"));
        assertNotNull(SyncTests.row("task", "Draft outline"));
        // The parent link survives the trip: Draft outline's parent_id equals the id of this
        // device's Write report row.
        assertEquals(SyncTests.id("task", "Write report"), (long) SyncTests.row("task", "Draft outline").getAsLong("parent_id"));
        assertFalse(server.file("/sync/sync.locked").exists());
    }

    @Test
    public void aLockLeftByAnotherDeviceFailsTheDownload() throws Exception {
        new SyncTests.Device().use(null);
        server.file("/sync").mkdirs();
        // createNewFile returns false if the file already exists, so the assert also proves the
        // lock is newly made.
        assertTrue(server.file("/sync/sync.locked").createNewFile());
        SyncActivity activity = SyncTests.sync("Dropbox", "sync");
        // The download is the first row in the steps list.
        View download = ((LinearLayout) activity.findViewById(R.id.steps)).getChildAt(0);
        assertEquals(R.drawable.indicator_input_error, SyncTests.iconOf(download));
        assertEquals(activity.getString(R.string.sync_locked), ((TextView) download.findViewById(R.id.error_msg)).getText().toString());
        // A lock this sync did not make is left in place.
        assertTrue(server.file("/sync/sync.locked").exists());
    }
}
