/*
 * Checks the sync screen's controls while a sync is running. SlowToDoApp stands in for the to-do
 * provider and blocks the calling thread at the first query or update on a chosen path, counting
 * down a latch so the test knows the sync reached it; an interrupt ends the block early. With the
 * sync held, the tests cycle the activity's lifecycle, press Back and Cancel, and inspect the step
 * rows, the buttons and the lock file. A third test removes the active network before the screen
 * starts and checks the no-connection dialog.
 */
package com.dg.gtd.vp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.LinearLayout;

import com.dg.gtd.vp.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import todoapp.ToDoAppProvider;

/** The sync screen while a sync runs: Back, Cancel, Close, and no network. */
@RunWith(RobolectricTestRunner.class)
public class SyncScreenTest {

    @Rule
    public LocalFtpServer server = new LocalFtpServer();

    /** A to-do app that holds the sync at a path (SET_UUID unless told) until it is interrupted. */
    public static class SlowToDoApp extends ToDoAppProvider {
        /**
         * One count, so only the first matching call blocks; later calls on the path pass straight
         * through because getCount is then 0.
         */
        final CountDownLatch reached = new CountDownLatch(1);
        /**
         * Compared with the last path segment of each query or update uri.
         */
        String holdAt = "SET_UUID";

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            hold(uri);
            return super.update(uri, values, selection, selectionArgs);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            hold(uri);
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        private void hold(Uri uri) {
            if (uri.getLastPathSegment().equals(holdAt) && reached.getCount() > 0) {
                reached.countDown();
                try {
                    // As long as waitUntil's limit, so a sync that is never interrupted stays held
                    // past any wait for it.
                    Thread.sleep(60_000);
                } catch (InterruptedException cancelled) {
                    // the sync was cancelled
                }
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        SyncTests.readyFtp(server);
    }

    @Test
    public void backWaitsForTheSyncAndCancelMarksTheStepCancelled() throws Exception {
        // Registers the slow provider under the to-do authority, so the sync's calls reach it.
        SlowToDoApp toDoApp = Robolectric.setupContentProvider(SlowToDoApp.class, ToDoAppProvider.AUTHORITY);
        Intent request = new Intent(SyncTests.app(), SyncActivity.class).putExtra("operation", "sync").putExtra("CLOUDING_SERVICE", "FTP");
        ActivityController<SyncActivity> controller = Robolectric.buildActivity(SyncActivity.class, request).setup();
        SyncActivity activity = controller.get();
        // await gives false after 30 seconds if the sync never reached the held path.
        assertTrue(toDoApp.reached.await(30, TimeUnit.SECONDS));
        SyncTests.waitUntil(() -> ((LinearLayout) activity.findViewById(R.id.steps)).getChildCount() == 2);
        // leaving the screen and coming back goes on with the same sync
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(activity, "mSyncManager");
        // A full stop and restart of the same activity; assertSame shows the running task was
        // kept, not replaced.
        controller.pause().stop().restart().resume();
        assertSame(task, ReflectionHelpers.getField(activity, "mSyncManager"));

        // Back while the sync runs leaves the screen open, and Close stays disabled.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertFalse(activity.findViewById(R.id.btn_close).isEnabled());

        activity.findViewById(R.id.btn_cancel).performClick();
        // After Cancel, waiting for FINISHED lets the screen show its final state.
        SyncTests.waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        LinearLayout steps = activity.findViewById(R.id.steps);
        // The last step row, the one the sync was held in, gets the delete icon.
        assertEquals(android.R.drawable.ic_delete, SyncTests.iconOf(steps.getChildAt(steps.getChildCount() - 1)));
        assertFalse(activity.findViewById(R.id.btn_cancel).isEnabled());
        assertTrue(activity.findViewById(R.id.btn_close).isEnabled());
        // The cancelled sync leaves no lock on the server.
        assertFalse(server.file("sync.locked").exists());

        // Once the sync has ended, Back closes the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aCancelBeforeTheFirstStepEndsTheSync() throws Exception {
        SlowToDoApp toDoApp = Robolectric.setupContentProvider(SlowToDoApp.class, ToDoAppProvider.AUTHORITY);
        // The hold is on the PREFERENCES path here, and no step row exists after the cancel.
        toDoApp.holdAt = "PREFERENCES";
        Intent request = new Intent(SyncTests.app(), SyncActivity.class).putExtra("operation", "sync").putExtra("CLOUDING_SERVICE", "FTP");
        SyncActivity activity = Robolectric.buildActivity(SyncActivity.class, request).setup().get();
        assertTrue(toDoApp.reached.await(30, TimeUnit.SECONDS));

        activity.findViewById(R.id.btn_cancel).performClick();
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(activity, "mSyncManager");
        SyncTests.waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.steps)).getChildCount());
        assertTrue(activity.findViewById(R.id.btn_close).isEnabled());
    }

    @Test
    public void withoutNetworkTheNoConnectionDialogShowsAndCloses() {
        SyncTests.Device device = new SyncTests.Device();
        device.use(null);
        Intent request = new Intent(SyncTests.app(), SyncActivity.class).putExtra("operation", "sync").putExtra("CLOUDING_SERVICE", "FTP");
        ActivityController<SyncActivity> controller = Robolectric.buildActivity(SyncActivity.class, request).create();
        SyncActivity activity = controller.get();
        // The network is cleared after create but before start, so the dialog asserted next comes
        // from the start and resume steps.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        controller.start().resume().visible();
        // Robolectric's showDialog asks only onCreateDialog(int); Android asks onCreateDialog(int, Bundle)
        assertEquals(Integer.valueOf(1), shadowOf(activity).getLastShownDialogId());
        // The dialog is built by calling onCreateDialog(1, null) directly and shown by hand.
        AlertDialog dialog = (AlertDialog) activity.onCreateDialog(1, null);
        dialog.show();
        assertEquals(activity.getString(R.string.common_no_connection), shadowOf(dialog).getTitle().toString());
        // The to-do provider received no call, so no sync work began.
        assertTrue(device.toDoApp.calls.isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the button click queued, after which the activity is
        // finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
