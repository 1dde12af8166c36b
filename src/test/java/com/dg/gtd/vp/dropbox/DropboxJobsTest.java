/*
 * Drives each Dropbox operation the to-do app can request: sign-in, folder listing, backup,
 * restore, the restore list and the content provider. Each request goes through EntryPoint, and
 * then through the Dropbox user screen that EntryPoint starts. The screens talk to a local
 * DropboxServer whose files sit in a temporary folder, and ShadowDbxRequestConfig routes the SDK's
 * requests to it. Most tests wait with SyncTests.waitUntil for the screen to finish, then check
 * the result code, the latest toast and the files on both sides.
 */
package com.dg.gtd.vp.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dg.gtd.vp.EntryPoint;
import com.dg.gtd.vp.R;
import com.dg.gtd.vp.ToDoApp;
import com.dg.gtd.vp.dropbox.v2.FilesActivity;
import com.dg.gtd.vp.dropbox.v2.UserActivity;
import com.dg.gtd.vp.sync.SyncTests;
import com.dropbox.core.android.AuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import dropboxserver.DropboxServer;
import dropboxserver.ShadowDbxRequestConfig;

/** The Dropbox screens and provider, against the Dropbox server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DropboxJobsTest {

    /**
     * Contents written to local backups and expected back exactly, on the server after an upload
     * or in the local folder after a restore.
     */
    private static final String BACKUP = "{\"task\":[\"Write report\"]}";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private DropboxServer server;
    private File backups;

    @Before
    public void setUp() throws IOException {
        // The server keeps its files under a fresh temporary folder in each test, so every test
        // starts with an empty account; the address and name given here are what sign-in later
        // shows.
        server = new DropboxServer(folder.newFolder("dropbox"), "ann@example.org", "Ann Example");
        ShadowDbxRequestConfig.route(server);
        // The to-do app is installed and storage granted so the screens can read and write the
        // backup folder on external storage.
        ToDoApp.install(326);
        ToDoApp.grantStoragePermissions();
        // DGT/backup under external storage is where the tests put local backup files and look for
        // zips and unzipped files; mkdirs does nothing if the folder already exists.
        backups = new File(Environment.getExternalStorageDirectory(), "DGT/backup");
        backups.mkdirs();
    }

    @After
    public void tearDown() {
        // Clearing the route keeps later tests' Dropbox requests off this test's server.
        ShadowDbxRequestConfig.route(null);
        // AuthActivity.result is static, so it is cleared to stop a later sign-in from completing
        // with this test's token.
        AuthActivity.result = null;
    }

    @Test
    public void signInShowsTheAccountAndUnlinkForgetsIt() {
        // With no token saved, the screen opened for an authenticate request starts signed out:
        // login is shown and the files button is disabled.
        ActivityController<UserActivity> controller = userScreen(request("authenticate"));
        UserActivity activity = controller.get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
        assertFalse(activity.findViewById(R.id.files_button).isEnabled());

        activity.findViewById(R.id.login_button).performClick();
        // Tapping login starts the SDK's AuthActivity; the test then plays that activity's part by
        // setting its result.
        assertEquals(AuthActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String token = server.issueToken();
        // The issued token goes in the secret extra and "oauth2:" in the access-token extra, the
        // shape in which the SDK hands back an OAuth2 sign-in; the uid value is not checked
        // anywhere.
        AuthActivity.result = new Intent().putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token).putExtra(AuthActivity.EXTRA_UID, "1");
        // Pausing and resuming re-runs onResume, as when the user returns from AuthActivity.
        controller.pause().resume();
        // Fetching the account happens in the background, so the test polls until the e-mail field
        // is filled before reading the token and the account fields.
        SyncTests.waitUntil(() -> text(activity, R.id.email_text).length() > 0);
        assertEquals(token, DropboxProvider.getAccessToken(app));
        assertEquals("ann@example.org", text(activity, R.id.email_text));
        assertEquals("Ann Example", text(activity, R.id.name_text));
        assertEquals("BASIC", text(activity, R.id.type_text));
        assertEquals(View.GONE, activity.findViewById(R.id.login_button).getVisibility());
        assertTrue(activity.findViewById(R.id.files_button).isEnabled());
        assertTrue(activity.findViewById(R.id.unlink_button).isEnabled());

        // Unlinking removes the saved token and returns the screen to its signed-out state at
        // once, with no wait.
        activity.findViewById(R.id.unlink_button).performClick();
        assertFalse(DropboxProvider.hasToken(app));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_button).getVisibility());
        assertFalse(activity.findViewById(R.id.files_button).isEnabled());

        // With a token saved again, pressing back finishes with RESULT_OK and with the requested
        // operation echoed in the result intent.
        DropboxProvider.saveAccessToken(app, token);
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("authenticate", shadowOf(activity).getResultIntent().getStringExtra("operation"));
    }

    @Test
    public void theFilesScreenListsTheDropboxFolder() {
        DropboxProvider.saveAccessToken(app, server.issueToken());
        // These two folders are what the files screen is expected to list.
        server.file("/backup").mkdirs();
        server.file("/sync").mkdirs();
        UserActivity user = userScreen(request("sync_settings")).get();
        user.findViewById(R.id.files_button).performClick();
        // Tapping the files button starts FilesActivity, which the test then builds itself from
        // the started intent.
        Intent files = shadowOf(user).getNextStartedActivity();
        assertEquals(FilesActivity.class.getName(), files.getComponent().getClassName());

        FilesActivity activity = Robolectric.buildActivity(FilesActivity.class, files).setup().get();
        // The list is taken as the first child of the content frame rather than looked up by id.
        ListView names = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Names arrive from a background request and their order is not fixed, so the test waits
        // for both and compares them as a set.
        SyncTests.waitUntil(() -> names.getAdapter().getCount() == 2);
        assertEquals(new HashSet<>(Arrays.asList("backup", "sync")),
                new HashSet<>(Arrays.asList((String) names.getAdapter().getItem(0), (String) names.getAdapter().getItem(1))));
    }

    @Test
    public void backupUploadsTheFileZippedOrAsItIs() throws IOException {
        DropboxProvider.saveAccessToken(app, server.issueToken());
        File file = write(new File(backups, "GTD_1.json"), BACKUP);
        // zip_required makes the screen upload a zip of the file, named with .zip added, into the
        // server's /backup folder.
        Intent zipped = request("backup").putExtra("file_name", file.getPath()).putExtra("zip_required", true);
        ActivityController<UserActivity> controller = userScreen(zipped);
        UserActivity activity = controller.get();
        // back on the screen while it uploads: no second upload
        int dialogs = ShadowDialog.getShownDialogs().size();
        controller.pause().resume();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        SyncTests.waitUntil(activity::isFinishing);
        assertEquals("File successfully uploaded", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // firstEntry reads the first entry of the uploaded zip as text.
        assertEquals(BACKUP, SyncTests.firstEntry(server.file("/backup/GTD_1.json.zip")));
        // The local zip made for the upload is deleted once it is sent.
        assertFalse(new File(backups, "GTD_1.json.zip").exists());

        // the zip can't be written: the upload fails, cancelled, and the backup file stays
        assertTrue(new File(backups, "GTD_1.json.zip").mkdir());
        // The same zipped request again: a directory now stands where the zip must be written, so
        // zipping fails and the toast names that path.
        activity = userScreen(zipped).get();
        SyncTests.waitUntil(activity::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("GTD_1.json.zip"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(file.exists());

        // Without zip_required, the file itself is uploaded under its own name.
        activity = userScreen(request("backup").putExtra("file_name", file.getPath())).get();
        SyncTests.waitUntil(activity::isFinishing);
        assertEquals(BACKUP, new String(Files.readAllBytes(server.file("/backup/GTD_1.json").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void aRefusedTokenStartsSignInAgain() throws IOException {
        // The server refuses a token it never issued on the first request.
        DropboxProvider.saveAccessToken(app, "token-not-issued");
        File file = write(new File(backups, "GTD_1.json"), BACKUP);
        UserActivity activity = userScreen(request("backup").putExtra("file_name", file.getPath())).get();
        SyncTests.waitUntil(activity::isFinishing);
        assertEquals("This app wasn't authenticated properly.", ShadowToast.getTextOfLatestToast());
        assertFalse(DropboxProvider.hasToken(app));
        // The refusal starts this app's own MAIN action with an authenticate request, so sign-in
        // begins again.
        Intent authenticate = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.dg.gtd.vp.MAIN", authenticate.getAction());
        assertEquals("authenticate", authenticate.getStringExtra("operation"));
        // Nothing was uploaded before the refusal.
        assertFalse(server.file("/backup/GTD_1.json").exists());
    }

    @Test
    public void restoreDownloadsAndUnzipsBesideTheFile() throws IOException {
        DropboxProvider.saveAccessToken(app, server.issueToken());
        server.file("/backup").mkdirs();
        // The server holds a zip whose single entry is GTD_2.json.
        SyncTests.zip(server.file("/backup/GTD_2.json.zip"), "GTD_2.json", BACKUP);
        // The local path names the zip: the download lands there, is unzipped beside it into
        // GTD_2.json, and the zip is then deleted.
        File file = new File(backups, "GTD_2.json.zip");
        UserActivity activity = userScreen(request("restore").putExtra("file_name", file.getPath())).get();
        SyncTests.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(BACKUP, new String(Files.readAllBytes(new File(backups, "GTD_2.json").toPath()), StandardCharsets.UTF_8));
        assertFalse(file.exists());

        // Asking for a name the server lacks fails: the toast carries the server's not_found error
        // and the result is RESULT_CANCELED.
        activity = userScreen(request("restore").putExtra("file_name", new File(backups, "GTD_3.json.zip").getPath())).get();
        SyncTests.waitUntil(activity::isFinishing);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("not_found"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void theBackupListHoldsOnlyTheBackupZips() throws IOException {
        DropboxProvider.saveAccessToken(app, server.issueToken());
        server.file("/backup").mkdirs();
        // Only the two GTD_ zips are expected back; other.zip shows that a .zip ending alone does
        // not qualify a file.
        for (String name : new String[] { "GTD_a.zip", "GTD_b.zip", "notes.txt", "other.zip" }) {
            write(server.file("/backup/" + name), "x");
        }
        UserActivity activity = userScreen(request("get_restore_files")).get();
        SyncTests.waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The names come back in the result intent under the operation's own key; their order is
        // not asserted.
        assertEquals(new HashSet<>(Arrays.asList("GTD_a.zip", "GTD_b.zip")),
                new HashSet<>(shadowOf(activity).getResultIntent().getStringArrayListExtra("get_restore_files")));
    }

    @Test
    public void theProviderBacksUpListsAndAsksForSignIn() throws IOException {
        // The provider is reached through the content resolver, with no screen involved.
        ContentResolver resolver = app.getContentResolver();
        Uri backup = Uri.parse("content://com.dg.gtd.vp.dropbox.provider/BACKUP");
        Uri restore = Uri.parse("content://com.dg.gtd.vp.dropbox.provider/RESTORE");
        ContentValues values = new ContentValues();
        values.put("file_name", write(new File(backups, "GTD_4.json"), BACKUP).getPath());
        values.put("zip_required", true);

        // With no token saved yet, the update and the query each start sign-in instead of running,
        // and the query returns null.
        resolver.update(backup, values, null, null);
        assertNull(resolver.query(restore, null, null, null, null));
        // One started activity is expected per call; the new-task flag is required because they
        // are started from a non-activity context.
        for (int i = 0; i < 2; i++) {
            Intent authenticate = shadowOf(app).getNextStartedActivity();
            assertEquals("com.dg.gtd.vp.MAIN", authenticate.getAction());
            assertEquals("authenticate", authenticate.getStringExtra("operation"));
            assertEquals("Dropbox", authenticate.getStringExtra("CLOUDING_SERVICE"));
            assertTrue((authenticate.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }

        DropboxProvider.saveAccessToken(app, server.issueToken());
        // With a token saved, the update uploads the zipped backup before it returns.
        resolver.update(backup, values, null, null);
        assertEquals(BACKUP, SyncTests.firstEntry(server.file("/backup/GTD_4.json.zip")));
        // A non-GTD file on the server must not appear in the restore cursor.
        write(server.file("/backup/notes.txt"), "x");
        try (Cursor cursor = resolver.query(restore, null, null, null, null)) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            assertEquals("GTD_4.json.zip", cursor.getString(cursor.getColumnIndex("filename")));
        }
        // The MIME type is vnd.android.cursor/ followed by the path segment; the SYNC path below
        // is not handled and throws IllegalArgumentException.
        assertEquals("vnd.android.cursor/BACKUP", resolver.getType(backup));
        assertEquals("vnd.android.cursor/RESTORE", resolver.getType(restore));
        try {
            resolver.getType(Uri.parse("content://com.dg.gtd.vp.dropbox.provider/SYNC"));
            throw new AssertionError("an unknown path must throw");
        } catch (IllegalArgumentException expected) {
        }
    }

    /**
     * Each request names Dropbox as the cloud service and carries the operation to perform.
     */
    private static Intent request(String operation) {
        return new Intent("com.dg.gtd.vp.MAIN").putExtra("CLOUDING_SERVICE", "Dropbox").putExtra("operation", operation);
    }

    /** Starts the request through EntryPoint, then the Dropbox screen it starts. */
    private static ActivityController<UserActivity> userScreen(Intent request) {
        EntryPoint entry = Robolectric.buildActivity(EntryPoint.class, request).setup().get();
        Intent started = shadowOf(entry).getNextStartedActivity();
        // EntryPoint forwards to the Dropbox screen by that screen's own MAIN action; setup then
        // runs the screen through resume.
        assertEquals("com.dg.gtd.vp.dropbox.MAIN", started.getAction());
        return Robolectric.buildActivity(UserActivity.class, started).setup();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Overwrites any existing file and returns it, so the path can be passed straight on.
     */
    private static File write(File file, String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
