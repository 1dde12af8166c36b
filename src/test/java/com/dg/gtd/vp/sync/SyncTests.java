package com.dg.gtd.vp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dg.gtd.vp.EntryPoint;
import com.dg.gtd.vp.R;
import com.dg.gtd.vp.ToDoApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import todoapp.ToDoAppProvider;

/** What the sync tests share: devices with a to-do app each, a sync run from EntryPoint, waiting. */
public final class SyncTests {

    /**
     * Base URI of the to-do provider; table names are appended as a path segment.
     */
    static final Uri TODO = Uri.parse("content://" + ToDoAppProvider.AUTHORITY);

    private SyncTests() {
    }

    /** One device: its own to-do app and this app's sync settings. */
    static final class Device {
        /**
         * The provider is registered when the Device is built, so building a second Device makes
         * that one current until use() registers another.
         */
        final ToDoAppProvider toDoApp = Robolectric.setupContentProvider(ToDoAppProvider.class, ToDoAppProvider.AUTHORITY);
        /**
         * Starts empty, so a new device begins with no sync times.
         */
        private Map<String, ?> syncPrefs = new HashMap<>();

        /** Makes this the device the app runs on. */
        void use(Device previous) {
            if (previous != null) {
                // The outgoing device keeps a snapshot of the store, to be restored when it is
                // used again.
                previous.syncPrefs = prefs().getAll();
            }
            // Clearing first means the store holds only this device's entries.
            SharedPreferences.Editor editor = prefs().edit().clear();
            for (Map.Entry<String, ?> entry : syncPrefs.entrySet()) {
                // Long values are restored as longs and every other value is cast to String, so
                // the store must hold only these two types for use to succeed.
                if (entry.getValue() instanceof Long) {
                    editor.putLong(entry.getKey(), (Long) entry.getValue());
                } else {
                    editor.putString(entry.getKey(), (String) entry.getValue());
                }
            }
            editor.commit();
            // Registering again makes this device's provider the one the app's content resolver
            // reaches.
            ShadowContentResolver.registerProviderInternal(ToDoAppProvider.AUTHORITY, toDoApp);
        }
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("sync_prefs", 0);
    }

    /** The to-do app installed, storage granted, and FTP set up for server. */
    static void readyFtp(LocalFtpServer server) {
        ToDoApp.install(326);
        ToDoApp.grantStoragePermissions();
        useFtp(server);
    }

    static void useFtp(LocalFtpServer server) {
        // mode 1 is the spinner position FtpScreenTest selects; the empty remote directory keeps
        // the sync's files in the server user's home.
        RuntimeEnvironment.getApplication().getSharedPreferences("ftp.preferences", 0).edit()
                .putBoolean("ftp_enabled", true).putString("hostname", "127.0.0.1")
                .putString("port", Integer.toString(server.port)).putInt("mode", 1)
                .putString("username", LocalFtpServer.USER).putString("password", LocalFtpServer.PASSWORD)
                .putString("remotedir", "").commit();
    }

    /** Inserts a row into the running device's to-do app; key, value, key, value... */
    static long insert(String table, Object... keyValues) {
        ContentValues values = new ContentValues();
        // Reads key/value pairs; Integer and Long values are both stored as long, and every other
        // value is cast to String.
        for (int i = 0; i < keyValues.length; i += 2) {
            Object value = keyValues[i + 1];
            if (value instanceof Long || value instanceof Integer) {
                values.put((String) keyValues[i], ((Number) value).longValue());
            } else {
                values.put((String) keyValues[i], (String) value);
            }
        }
        Uri row = RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.withAppendedPath(TODO, table), values);
        // The provider answers with the new row's URI, whose last segment is its id.
        return Long.parseLong(row.getLastPathSegment());
    }

    /** The to-do app's row of that title, or null. */
    static ContentValues row(String table, String title) {
        // Only the first row with that title is read, and every column is stored as a string;
        // ContentValues.getAsLong parses it back, which id and the tests rely on.
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(Uri.withAppendedPath(TODO, table), null, "title = ?", new String[] { title }, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            ContentValues values = new ContentValues();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                values.put(cursor.getColumnName(i), cursor.getString(i));
            }
            return values;
        }
    }

    static long id(String table, String title) {
        return row(table, title).getAsLong("_id");
    }

    /** Starts the sync as the to-do app does, through EntryPoint, and waits until it has ended. */
    static SyncActivity sync(String service, String operation) {
        Intent request = new Intent("com.dg.gtd.vp.MAIN").putExtra("CLOUDING_SERVICE", service).putExtra("operation", operation);
        // EntryPoint receives the intent as the to-do app sends it and starts SyncActivity; that
        // started intent is then used to build the sync screen.
        EntryPoint entry = Robolectric.buildActivity(EntryPoint.class, request).setup().get();
        Intent started = shadowOf(entry).getNextStartedActivity();
        SyncActivity activity = Robolectric.buildActivity(SyncActivity.class, started).setup().get();
        final AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(activity, "mSyncManager");
        // The sync runs as an AsyncTask; FINISHED means it has ended and its final UI updates were
        // run by the looper.
        waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        return activity;
    }

    /** Idles the main looper until done holds, for at most a minute. */
    public static void waitUntil(BooleanSupplier done) {
        // Each pass idles the main looper so posted UI work runs, checks done, then sleeps 5 ms to
        // let background threads progress; the check passes once done is true.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt while sleeping fails the test rather than being ignored.
                throw new AssertionError(e);
            }
        }
    }

    static void assertAllStepsTicked(SyncActivity activity) {
        LinearLayout steps = activity.findViewById(R.id.steps);
        // The last row must be the final step, and every row must show the tick; each failure
        // message is the row's step title.
        assertEquals(activity.getString(R.string.final_operations),
                ((TextView) steps.getChildAt(steps.getChildCount() - 1).findViewById(R.id.step_title)).getText().toString());
        for (int i = 0; i < steps.getChildCount(); i++) {
            assertEquals(((TextView) steps.getChildAt(i).findViewById(R.id.step_title)).getText().toString(),
                    R.drawable.btn_check_on, iconOf(steps.getChildAt(i)));
        }
    }

    static int iconOf(android.view.View stepRow) {
        ImageView icon = stepRow.findViewById(R.id.step_result_icon);
        // Gives 0 when the row has no icon, otherwise the resource id the drawable was made from.
        return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /** The text of the first entry of a zip. */
    public static String firstEntry(File zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Only the first entry is read; the rest of the archive is ignored.
            in.getNextEntry();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    /** Writes text as the one entry of a zip. */
    public static void zip(File zip, String entry, String text) throws IOException {
        // Overwrites the whole file, leaving text as its only entry.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entry));
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
