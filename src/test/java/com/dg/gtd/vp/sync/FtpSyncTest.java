/*
 * Runs full FTP syncs between simulated devices that share one local server. Each SyncTests.Device
 * has its own to-do provider and sync preferences, and use() makes it current before rows are
 * inserted or a sync is started through EntryPoint. seedFirstDevice builds linked rows (tags, goal
 * hierarchy, folder, parent and child tasks, a task note); the main test checks that, after a
 * download, every link on the second device points at the row of the same title there. The
 * uploaded GTD_SYNC.zip is read back to check its JSON, and other tests rewrite that file or leave
 * a sync.locked file on the server.
 */
package com.dg.gtd.vp.sync;

import static com.dg.gtd.vp.sync.SyncTests.firstEntry;
import static com.dg.gtd.vp.sync.SyncTests.id;
import static com.dg.gtd.vp.sync.SyncTests.insert;
import static com.dg.gtd.vp.sync.SyncTests.row;
import static com.dg.gtd.vp.sync.SyncTests.sync;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.net.Uri;

import java.util.Arrays;

import com.dg.gtd.vp.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The sync over FTP between two devices, each with its own to-do app. */
@RunWith(RobolectricTestRunner.class)
public class FtpSyncTest {

    /**
     * Milliseconds in a day; 3 * DAY puts the report's alarm three days after START.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Fixed base in epoch milliseconds; rows take START plus small offsets, so their created and
     * modified times are distinct and in insertion order.
     */
    private static final long START = 1_700_000_000_000L;

    @Rule
    public LocalFtpServer server = new LocalFtpServer();

    @Before
    public void setUp() throws Exception {
        // Points FTP at this server with an empty remote directory, so the sync's files sit
        // directly in the server's home, where server.file finds them.
        SyncTests.readyFtp(server);
    }

    /** Device A's to-do app: a few of each kind, linked. */
    static void seedFirstDevice() {
        // Each insert returns the new row's id, which later rows use as their links.
        long home = insert("context", "title", "Home", "created", START, "modified", START, "deleted", 0, "color", 0xFF336699, "visible", 1);
        long urgent = insert("tag", "title", "urgent", "created", START + 1, "modified", START + 1, "deleted", 0, "color", 0xFFAA0000, "visible", 1);
        long errand = insert("tag", "title", "errand", "created", START + 2, "modified", START + 2, "deleted", 0, "color", 0xFF00AA00, "visible", 1);
        // Career is a top-level goal (parent_id 0); Promotion below names it as parent.
        long career = insert("goal", "title", "Career", "created", START + 3, "modified", START + 3, "deleted", 0, "color", 0xFF0000AA, "visible", 1, "level", 2, "parent_id", 0);
        long promotion = insert("goal", "title", "Promotion", "created", START + 4, "modified", START + 4, "deleted", 0, "color", 0xFF0000AA, "visible", 1, "level", 1, "parent_id", career);
        long work = insert("folder", "title", "Work", "created", START + 5, "modified", START + 5, "deleted", 0, "color", 0xFF999999, "visible", 1, "ordinal", 1);
        insert("notebook", "title", "Ideas", "note", "Start a blog", "created", START + 6, "modified", START + 6, "deleted", 0, "color", 0, "visible", 1, "folder_id", work);
        // The tag column wraps each tag id in "|¬" markers, e.g. tag ids 2 and 3 give
        // "|¬2|¬|¬3|¬"; start_date is one day and five hours after START, with start_time_set 1.
        long report = task("Write report", START + 7, "folder_id", work, "context_id", home, "goal_id", promotion,
                "tag", "|¬" + urgent + "|¬|¬" + errand + "|¬", "alarm", START + 3 * DAY, "reminder", 15,
                "start_date", START + DAY + 5 * 3600_000L, "start_time_set", 1, "parent_id", 0);
        task("Draft outline", START + 8, "parent_id", report);
        insert("tasknote", "title", "Use last year's numbers", "created", START + 9, "modified", START + 9, "task_id", report);
    }

    /**
     * Every column has a default, so callers pass only the columns they care about; more must hold
     * key/value pairs.
     */
    static long task(String title, long created, Object... more) {
        Object[] base = { "title", title, "note", "", "created", created, "modified", created, "completed", 0, "deleted", 0,
                "type", 0, "starred", 0, "status", 1, "priority", 2, "importance", 3, "start_date", 0, "start_time_set", 0,
                "due_date", 0, "due_date_project", 0, "due_time_set", 0, "due_date_modifier", "0", "floating", 0,
                "duration", 30, "repeat_from", 0, "repeat_new", "", "folder_id", 0, "context_id", 0, "goal_id", 0, "tag", "",
                "alarm", 0, "reminder", -1, "hide", 0, "hide_until", 0, "trash_bin", 0, "metainf", "", "parent_id", 0 };
        // the values given after the defaults replace them
        Object[] all = Arrays.copyOf(base, base.length + more.length);
        // more is appended after the defaults; insert puts the pairs in order and ContentValues
        // keeps the last value per key, so e.g. a trailing "parent_id", report replaces the
        // default 0.
        System.arraycopy(more, 0, all, base.length, more.length);
        return insert("task", all);
    }

    @Test
    public void twoDevicesShareTheirItemsChangesAndDeletions() throws Exception {
        // use(null) starts this device with empty sync preferences.
        SyncTests.Device first = new SyncTests.Device();
        first.use(null);
        seedFirstDevice();
        // sync returns only once the sync task has finished.
        SyncActivity activity = sync("FTP", "sync");
        SyncTests.assertAllStepsTicked(activity);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // A finished sync leaves the zip on the server and removes the lock file.
        assertTrue(server.file("GTD_SYNC.zip").exists());
        assertFalse(server.file("sync.locked").exists());
        String json = firstEntry(server.file("GTD_SYNC.zip"));
        for (String title : new String[] { "Home", "urgent", "Promotion", "Work", "Ideas", "Write report", "Draft outline", "Use last year's numbers" }) {
            assertTrue(title, json.contains(title));
        }

        // use(first) stores the first device's current sync preferences in it before clearing
        // them, so it can pick up where it left off later.
        SyncTests.Device second = new SyncTests.Device();
        second.use(first);
        insert("context", "title", "Office", "created", START + 100, "modified", START + 100, "deleted", 0, "color", 0xFF123456, "visible", 1);
        task("Call plumber", START + 101);
        SyncTests.assertAllStepsTicked(sync("FTP", "sync"));

        // These values were written by the download on the second device, and each link is
        // compared with the id looked up by title on this device's provider.
        ContentValues report = row("task", "Write report");
        assertEquals(id("folder", "Work"), (long) report.getAsLong("folder_id"));
        assertEquals(id("context", "Home"), (long) report.getAsLong("context_id"));
        assertEquals(id("goal", "Promotion"), (long) report.getAsLong("goal_id"));
        // The tag string is rebuilt from this device's tag ids, in the same order as seeded.
        assertEquals("|¬" + id("tag", "urgent") + "|¬|¬" + id("tag", "errand") + "|¬", report.getAsString("tag"));
        assertEquals(START + 3 * DAY, (long) report.getAsLong("alarm"));
        assertEquals(15, (long) report.getAsLong("reminder"));
        assertEquals(START + DAY + 5 * 3600_000L, (long) report.getAsLong("start_date"));
        assertEquals(1, (long) report.getAsLong("start_time_set"));
        assertEquals((long) report.getAsLong("_id"), (long) row("task", "Draft outline").getAsLong("parent_id"));
        assertEquals(id("goal", "Career"), (long) row("goal", "Promotion").getAsLong("parent_id"));
        assertEquals(id("folder", "Work"), (long) row("notebook", "Ideas").getAsLong("folder_id"));
        assertEquals((long) report.getAsLong("_id"), (long) row("tasknote", "Use last year's numbers").getAsLong("task_id"));
        assertTrue(row("task", "Call plumber") != null && row("context", "Office") != null);
        json = firstEntry(server.file("GTD_SYNC.zip"));
        assertTrue(json.contains("Call plumber") && json.contains("Write report"));
        // the tags the second device received go back out with its upload
        assertTrue(json.contains("urgent") && json.contains("errand"));

        // the second device deletes a context and renames a task, then syncs
        Uri todo = SyncTests.TODO;
        // Deletes through this device's provider; the first device must later lose Office too.
        SyncTests.app().getContentResolver().delete(Uri.withAppendedPath(todo, "context"), "title = ?", new String[] { "Office" });
        ContentValues rename = new ContentValues();
        rename.put("title", "Write annual report");
        // modified becomes the current time, far later than the START-based times of the seeded
        // rows.
        rename.put("modified", System.currentTimeMillis());
        SyncTests.app().getContentResolver().update(Uri.withAppendedPath(todo, "task"), rename, "title = ?", new String[] { "Write report" });
        SyncTests.assertAllStepsTicked(sync("FTP", "sync"));

        // Restores the first device's saved sync preferences and its provider, after saving the
        // second device's.
        first.use(second);
        // Before syncing, the first device has not seen the task the second device added.
        assertNull(row("task", "Call plumber"));
        SyncTests.assertAllStepsTicked(sync("FTP", "sync"));
        assertTrue(row("task", "Call plumber") != null);
        assertTrue(row("task", "Write annual report") != null);
        // The rename and the deletion both reached the first device.
        assertNull(row("task", "Write report"));
        assertNull(row("context", "Office"));
    }

    @Test
    public void itemsWithoutAColourInTheSyncFileAreRestored() throws Exception {
        new SyncTests.Device().use(null);
        seedFirstDevice();
        SyncTests.assertAllStepsTicked(sync("FTP", "sync"));
        // Every "bg_color" value of word characters becomes null; the assertion then proves the
        // pattern matched at least once.
        String json = firstEntry(server.file("GTD_SYNC.zip")).replaceAll("\"bg_color\": \"\\w*\"", "\"bg_color\": null");
        assertTrue(json.contains("\"bg_color\": null"));
        // Overwrites the server's zip with the edited JSON as its one entry, so the next sync
        // downloads it.
        SyncTests.zip(server.file("GTD_SYNC.zip"), "GTD_SYNC.json", json);

        SyncTests.assertAllStepsTicked(sync("FTP", "sync"));
        // The folder keeps the colour it was seeded with, though the file gave none.
        assertEquals(0xFF999999, (long) row("folder", "Work").getAsLong("color"));
    }

    @Test
    public void aLockLeftByAnotherDeviceFailsTheDownloadAndStays() throws Exception {
        new SyncTests.Device().use(null);
        // A stored previous sync time lets the test see that reset_sync clears it.
        SyncTests.prefs().edit().putLong("PREFS_KEY_PREV_LOCAL_SYNC_TIME", 1234L).commit();
        // An empty lock file in the server's home, left as if another device held the sync.
        assertTrue(server.file("sync.locked").createNewFile());

        SyncActivity activity = sync("FTP", "reset_sync");
        // The first step row is the download step.
        android.view.View download = ((android.widget.LinearLayout) activity.findViewById(R.id.steps)).getChildAt(0);
        assertEquals(R.drawable.indicator_input_error, SyncTests.iconOf(download));
        android.widget.TextView error = download.findViewById(R.id.error_msg);
        assertEquals(android.view.View.VISIBLE, error.getVisibility());
        assertEquals(activity.getString(R.string.sync_locked), error.getText().toString());
        // The other device's lock is left in place and no sync file was uploaded.
        assertTrue(server.file("sync.locked").exists());
        assertFalse(server.file("GTD_SYNC.zip").exists());
        // The previous sync time is gone even though the download failed.
        assertFalse(SyncTests.prefs().contains("PREFS_KEY_PREV_LOCAL_SYNC_TIME"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.findViewById(R.id.btn_close).isEnabled());
    }
}
