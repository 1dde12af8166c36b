/*
 * Robolectric tests of the app's entry path. They cover the Welcome screen's permission steps and
 * provider buttons, and EntryPoint's version gate on the to-do app. They also cover how EntryPoint
 * routes each service and operation to a screen with a request code, authenticates first when
 * needed, and answers or cancels at once. The last tests check GtdProvider's row operations and
 * MIME types, and the notification channel made at start. Requests are intents naming a service in
 * CLOUDING_SERVICE and an operation in operation.
 */
package com.dg.gtd.vp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.dg.gtd.vp.dropbox.DropboxProvider;
import com.dg.gtd.vp.sync.SyncActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Welcome, EntryPoint's version gate and routing, GtdProvider and the app's start. */
@RunWith(RobolectricTestRunner.class)
public class EntryJobsTest {

    /**
     * The Robolectric application used for permissions, preferences, the content resolver and the
     * notification manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void welcomeAsksWriteThenReadAndOpensTheProviderScreens() {
        Welcome welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        ShadowActivity shadow = shadowOf(welcome);
        // Before any grant the grant button shows and neither provider button can be pressed.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.btn_grant_permission).getVisibility());
        assertFalse(welcome.findViewById(R.id.btn_dropbox).isEnabled());
        assertFalse(welcome.findViewById(R.id.btn_ftp).isEnabled());

        // Each grant tap first shows a dialog, and the permission request only goes out after its
        // positive button is clicked; write storage is asked for first.
        welcome.findViewById(R.id.btn_grant_permission).performClick();
        clickLatestDialog();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        // denied for good: the next tap opens the app's settings instead of asking in vain
        welcome.findViewById(R.id.btn_grant_permission).performClick();
        clickLatestDialog();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadow.getNextStartedActivity().getAction());
        // Once write storage is granted, the same button moves on to asking for read storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        welcome.findViewById(R.id.btn_grant_permission).performClick();
        clickLatestDialog();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadow.getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        // A newly built screen is checked after both grants: it hides the grant button and enables
        // the provider buttons.
        welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals(View.GONE, welcome.findViewById(R.id.btn_grant_permission).getVisibility());
        assertTrue(welcome.findViewById(R.id.btn_dropbox).isEnabled());
        // Dropbox starts by authenticating while FTP starts at its sync settings, both as internal
        // requests to EntryPoint.
        welcome.findViewById(R.id.btn_dropbox).performClick();
        assertRequest(shadowOf(welcome).getNextStartedActivity(), "Dropbox", "authenticate");
        welcome.findViewById(R.id.btn_ftp).performClick();
        assertRequest(shadowOf(welcome).getNextStartedActivity(), "FTP", "sync_settings");
    }

    /**
     * The flag is read with default false, so a request without the internal-invocation extra
     * fails this check just like one with false.
     */
    private static void assertRequest(Intent intent, String service, String operation) {
        assertEquals(EntryPoint.class.getName(), intent.getComponent().getClassName());
        assertEquals(service, intent.getStringExtra("CLOUDING_SERVICE"));
        assertEquals(operation, intent.getStringExtra("operation"));
        assertTrue(intent.getBooleanExtra(EntryPoint.INERNAL_INVOKATION, false));
    }

    /**
     * The cast requires the support-library AlertDialog. Idling the main looper lets posted work,
     * such as the permission request, run before the next assertion.
     */
    private static void clickLatestDialog() {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void entryPointAsksForAnUpdateWhenTheToDoAppIsMissingOrOld() {
        ToDoApp.grantStoragePermissions();
        // Both rounds show the update dialog: version 0 leaves the to-do app uninstalled, and 325
        // installs one that is still too old.
        for (int version : new int[] { 0, 325 }) {
            if (version > 0) {
                ToDoApp.install(version);
            }
            EntryPoint entry = Robolectric.buildActivity(EntryPoint.class, request("FTP", "sync")).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertNull(shadowOf(entry).getNextStartedActivity());
            // Back neither dismisses the dialog nor starts anything, so the user has to pick a
            // button.
            dialog.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(dialog.isShowing());
            assertNull(shadowOf(entry).getNextStartedActivity());

            // The positive button opens the to-do app's page through a market URI and finishes
            // EntryPoint.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent market = shadowOf(entry).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://details?id=com.dg.gtd.android.lite", market.getDataString());
            assertTrue(entry.isFinishing());
        }

        // With 325 still installed from the loop, the negative button only finishes and starts
        // nothing.
        EntryPoint entry = Robolectric.buildActivity(EntryPoint.class, request("FTP", "sync")).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(entry.isFinishing());
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    @Test
    public void entryPointStartsTheScreenOfEachServiceAndOperation() {
        readyToRoute();
        // A stored token and the ftp_enabled flag make both services count as signed in. Without
        // them a request is sent to authenticate first, as the next test shows.
        DropboxProvider.saveAccessToken(app, "token");
        app.getSharedPreferences("ftp.preferences", 0).edit().putBoolean("ftp_enabled", true).commit();
        String[] operations = { "backup", "restore", "get_restore_files", "sync_settings", "sync", "reset_sync" };
        // Request codes are the operations' ids in DgtIntent.Operation, e.g. backup 2 and
        // reset_sync 7.
        int[] ids = { 2, 3, 4, 5, 6, 7 };
        for (String service : new String[] { "Dropbox", "FTP" }) {
            for (int i = 0; i < operations.length; i++) {
                Intent request = request(service, operations[i]).putExtra("file_name", "/sdcard/GTD_1.zip")
                        .putExtra("zip_required", true);
                EntryPoint entry = Robolectric.buildActivity(EntryPoint.class, request).setup().get();
                ShadowActivity.IntentForResult started = shadowOf(entry).getNextStartedActivityForResult();
                assertEquals(ids[i], started.requestCode);
                Intent target = started.intent;
                assertEquals(operations[i], target.getStringExtra("operation"));
                assertEquals(service, target.getStringExtra("CLOUDING_SERVICE"));
                // sync and reset_sync go to SyncActivity. The others, sync_settings included, go
                // to the service's MAIN action with the internal flag present and set to false.
                if (operations[i].contains("sync") && !operations[i].equals("sync_settings")) {
                    assertEquals(SyncActivity.class.getName(), target.getComponent().getClassName());
                } else {
                    assertEquals(service.equals("FTP") ? "com.dg.gtd.vp.ftp.MAIN" : "com.dg.gtd.vp.dropbox.MAIN", target.getAction());
                    assertFalse(target.getBooleanExtra(EntryPoint.INERNAL_INVOKATION, true));
                }
                // Every request carries both extras, but only backup and restore pass file_name
                // on, and only backup passes zip_required.
                boolean takesFile = operations[i].equals("backup") || operations[i].equals("restore");
                assertEquals(takesFile ? "/sdcard/GTD_1.zip" : null, target.getStringExtra("file_name"));
                assertEquals(operations[i].equals("backup"), target.getBooleanExtra("zip_required", false));
            }
        }
    }

    @Test
    public void entryPointAuthenticatesFirstThenRunsTheRequest() {
        readyToRoute();
        // Dropbox has no token yet, so the backup request is first turned into an authenticate
        // request with code 1.
        ActivityController<EntryPoint> controller = Robolectric.buildActivity(EntryPoint.class, request("Dropbox", "backup")).setup();
        EntryPoint entry = controller.get();
        ShadowActivity.IntentForResult auth = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals(1, auth.requestCode);
        assertEquals("authenticate", auth.intent.getStringExtra("operation"));

        // Android's return path: stopped while the sign-in screen shows, the result, then restarted
        DropboxProvider.saveAccessToken(app, "token");
        controller.pause().stop();
        shadowOf(entry).receiveResult(auth.intent, Activity.RESULT_OK, new Intent().putExtra("operation", "authenticate"));
        // After the restart the pending backup starts exactly once: a second look finds nothing,
        // and EntryPoint stays open to wait for its result.
        controller.restart().resume();
        ShadowActivity.IntentForResult backup = shadowOf(entry).getNextStartedActivityForResult();
        assertEquals("backup", backup.intent.getStringExtra("operation"));
        assertNull(shadowOf(entry).getNextStartedActivityForResult());
        assertFalse(entry.isFinishing());

        Intent answer = new Intent().putExtra("operation", "backup");
        // The backup's result becomes EntryPoint's own result unchanged, with the same code and
        // the same intent, and EntryPoint finishes.
        shadowOf(entry).receiveResult(backup.intent, Activity.RESULT_OK, answer);
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        assertEquals(answer, shadowOf(entry).getResultIntent());

        // FTP has no ftp_enabled flag here, so it still authenticates first even though Dropbox
        // now has a token.
        EntryPoint ftp = Robolectric.buildActivity(EntryPoint.class, request("FTP", "backup")).setup().get();
        assertEquals("authenticate", shadowOf(ftp).getNextStartedActivityForResult().intent.getStringExtra("operation"));
    }

    @Test
    public void entryPointAnswersAtOnceOrCancelsWithoutAScreen() {
        readyToRoute();
        DropboxProvider.saveAccessToken(app, "token");
        Intent authenticate = request("Dropbox", "authenticate");
        // Authenticating a service that is already signed in answers RESULT_OK at once and opens
        // no screen.
        EntryPoint entry = Robolectric.buildActivity(EntryPoint.class, authenticate).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(entry).getResultCode());
        assertEquals("authenticate", shadowOf(entry).getResultIntent().getStringExtra("operation"));
        assertNull(shadowOf(entry).getNextStartedActivity());

        // An unknown service shows the invalid-operation toast and cancels.
        entry = Robolectric.buildActivity(EntryPoint.class, request("Box", "backup")).setup().get();
        assertEquals("Value Pack: Invalid operation", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());

        // An unknown operation for a known service also cancels, without starting any screen.
        entry = Robolectric.buildActivity(EntryPoint.class, request("Dropbox", "format")).setup().get();
        assertTrue(entry.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(entry).getResultCode());
        assertNull(shadowOf(entry).getNextStartedActivity());
    }

    private void readyToRoute() {
        // Version 326 passes the gate that stops 325 in the version test; storage permissions are
        // granted as well.
        ToDoApp.install(326);
        ToDoApp.grantStoragePermissions();
    }

    /**
     * Builds an outside request: the package's MAIN action with the service and operation extras,
     * and no internal flag.
     */
    private static Intent request(String service, String operation) {
        return new Intent("com.dg.gtd.vp.MAIN").putExtra("CLOUDING_SERVICE", service).putExtra("operation", operation);
    }

    @Test
    public void gtdProviderKeepsRowsOfTheLocalTables() {
        ContentResolver resolver = app.getContentResolver();
        Uri tasks = Uri.parse("content://com.dg.gtd.vp/task");
        ContentValues values = new ContentValues();
        values.put("uuid", "u-1");
        values.put("title", "Write report");
        // Insert answers with the table URI followed by the new row's id.
        Uri row = resolver.insert(tasks, values);
        assertEquals("content://com.dg.gtd.vp/task/" + row.getLastPathSegment(), row.toString());

        values.put("title", "Send report");
        // Update and delete by uuid each touch exactly the one inserted row, after which a query
        // over the table finds no rows.
        assertEquals(1, resolver.update(tasks, values, "uuid = ?", new String[] { "u-1" }));
        try (Cursor cursor = resolver.query(tasks, new String[] { "title" }, "uuid = ?", new String[] { "u-1" }, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Send report", cursor.getString(0));
        }
        assertEquals(1, resolver.delete(tasks, "uuid = ?", new String[] { "u-1" }));
        try (Cursor cursor = resolver.query(tasks, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }

        // getType answers a dir type for a bare table path and an item type for a path ending in
        // an id, e.g. folder/3.
        assertEquals("vnd.android.cursor.dir/vnd.dg.gtd.task", resolver.getType(tasks));
        assertEquals("vnd.android.cursor.item/vnd.dg.gtd.folder", resolver.getType(Uri.parse("content://com.dg.gtd.vp/folder/3")));
        // A path outside the known tables must throw IllegalArgumentException; reaching the
        // AssertionError means the query returned instead.
        try {
            resolver.query(Uri.parse("content://com.dg.gtd.vp/unknown"), null, null, null, null);
            throw new AssertionError("an unknown path must throw");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void appStartCreatesTheBackgroundChannel() {
        // No code in this test creates the channel, so it has to exist from the application's
        // start, with minimum importance and its name and description taken from string resources.
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("my_channel_bg_activities");
        assertNotNull(channel);
        assertEquals(app.getString(R.string.channel_name_background_services), channel.getName().toString());
        assertEquals(app.getString(R.string.channel_name_background_services_desc), channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_MIN, channel.getImportance());
    }
}
