/*
 * Syncs a first device with encryption on and a key set, and checks that the uploaded GTD_SYNC.zip
 * has GTD_SYNC.zip.enc as its first entry and no readable item text. A second device with the same
 * settings decrypts it and gets the items. A third device with encryption on but no key fails at
 * the decryption step, and the sync file is kept and no lock is left behind.
 */
package com.dg.gtd.vp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dg.gtd.vp.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The sync file encrypted with the key the to-do app holds. */
@RunWith(RobolectricTestRunner.class)
public class EncryptedSyncTest {

    @Rule
    public LocalFtpServer server = new LocalFtpServer();

    @Before
    public void setUp() throws Exception {
        SyncTests.readyFtp(server);
    }

    @Test
    public void onlyADeviceWithTheKeyReadsTheSyncFile() throws Exception {
        SyncTests.Device first = new SyncTests.Device();
        first.use(null);
        // These settings are what the to-do app hands the sync; "1" turns encryption on.
        first.toDoApp.settings.put("pref_sync_encryption", "1");
        first.toDoApp.settings.put("pref_sync_encryption_key", "k3y");
        FtpSyncTest.seedFirstDevice();
        SyncTests.assertAllStepsTicked(SyncTests.sync("FTP", "sync"));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(server.file("GTD_SYNC.zip")))) {
            ZipEntry entry = zip.getNextEntry();
            assertEquals("GTD_SYNC.zip.enc", entry.getName());
        }
        // firstEntry reads the encrypted entry as text, so the item name must not appear in it.
        assertFalse(SyncTests.firstEntry(server.file("GTD_SYNC.zip")).contains("Write report"));

        SyncTests.Device second = new SyncTests.Device();
        second.use(first);
        // Copying all of the first device's settings gives the second device the same key.
        second.toDoApp.settings.putAll(first.toDoApp.settings);
        SyncTests.assertAllStepsTicked(SyncTests.sync("FTP", "sync"));
        assertNotNull(SyncTests.row("task", "Write report"));

        SyncTests.Device third = new SyncTests.Device();
        third.use(second);
        // Only the switch is set here, with no key.
        third.toDoApp.settings.put("pref_sync_encryption", "1");
        SyncActivity activity = SyncTests.sync("FTP", "sync");
        LinearLayout steps = activity.findViewById(R.id.steps);
        // Decryption is the third row of the steps list.
        View decryption = steps.getChildAt(2);
        assertEquals(activity.getString(R.string.dencryption), ((TextView) decryption.findViewById(R.id.step_title)).getText().toString());
        assertEquals(R.drawable.indicator_input_error, SyncTests.iconOf(decryption));
        assertEquals("Encryption/Decryption error", ((TextView) decryption.findViewById(R.id.error_msg)).getText().toString());
        assertTrue(server.file("GTD_SYNC.zip").exists());
        // The failed sync still releases the lock.
        assertFalse(server.file("sync.locked").exists());
    }
}
