/*
 * Drives the FTP settings screen under Robolectric against a real local FTP server. Each test
 * starts FtpActivity with an intent naming an operation, types connection values through fill,
 * presses the test-connection button and waits on the main looper until the result view has text.
 * The first test checks that stored preferences prefill the form, and that a successful test saves
 * the form, finishes the screen and returns the caller's operation. The second checks that a
 * rejected password leaves the screen open and FTP not enabled.
 */
package com.dg.gtd.vp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dg.gtd.vp.R;
import com.dg.gtd.vp.ftp.FtpActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The FTP settings screen: Test connection against a real server. */
@RunWith(RobolectricTestRunner.class)
public class FtpScreenTest {

    /**
     * The rule starts the server before setUp runs and stops it after each test, so server.port is
     * already known when fill types it.
     */
    @Rule
    public LocalFtpServer server = new LocalFtpServer();
    /**
     * This is the store the screen prefills from and saves into, so reading it shows what a
     * connection test saved.
     */
    private final SharedPreferences settings = SyncTests.app().getSharedPreferences("ftp.preferences", 0);

    @Before
    public void setUp() throws Exception {
        // fill enters "gtd" as the remote directory, so it is created in the user's home first;
        // mkdir returns false on failure, which fails the test here.
        assertTrue(server.file("gtd").mkdir());
    }

    @Test
    public void aGoodConnectionSavesTheSettingsAndAnswersTheCaller() {
        // Seeds values that differ from what fill types (port 2121, mode 0, user "old"), so later
        // assertions can tell the saved values came from the form; commit writes synchronously,
        // before the activity is built.
        settings.edit().putString("hostname", "ftp.example.org").putString("port", "2121").putInt("mode", 0)
                .putString("username", "old").putString("password", "pw").putString("remotedir", "dir").commit();
        Intent request = new Intent("com.dg.gtd.vp.ftp.MAIN").putExtra("operation", "sync_settings");
        FtpActivity activity = Robolectric.buildActivity(FtpActivity.class, request).setup().get();
        assertEquals("ftp.example.org", text(activity, R.id.hostname));
        assertEquals("2121", text(activity, R.id.port));
        assertEquals(0, ((Spinner) activity.findViewById(R.id.mode)).getSelectedItemPosition());
        assertEquals("old", text(activity, R.id.username));
        assertEquals("dir", text(activity, R.id.remotedir));

        // fill selects spinner position 1, and mode 1 is asserted below, so the saved mode is the
        // spinner position.
        fill(activity, LocalFtpServer.PASSWORD);
        assertEquals("Connected succesfully to FTP server", testConnection(activity));
        // Nothing set ftp_enabled before this test, so true here can only come from the successful
        // connection test.
        assertTrue(settings.getBoolean("ftp_enabled", false));
        assertEquals("127.0.0.1", settings.getString("hostname", null));
        assertEquals(Integer.toString(server.port), settings.getString("port", null));
        assertEquals(1, settings.getInt("mode", 0));
        assertEquals(LocalFtpServer.USER, settings.getString("username", null));
        assertEquals(LocalFtpServer.PASSWORD, settings.getString("password", null));
        assertEquals("gtd", settings.getString("remotedir", null));
        // The screen ends itself with RESULT_OK and hands back the "operation" extra it was
        // started with.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("sync_settings", shadowOf(activity).getResultIntent().getStringExtra("operation"));
    }

    @Test
    public void aWrongPasswordShowsTheErrorAndEnablesNothing() {
        Intent request = new Intent("com.dg.gtd.vp.ftp.MAIN").putExtra("operation", "authenticate").putExtra("INERNAL_INVOKATION", true);
        FtpActivity activity = Robolectric.buildActivity(FtpActivity.class, request).setup().get();
        fill(activity, "wrong");
        // Only the "error: " prefix is checked; the failure message after it is not.
        assertTrue(testConnection(activity).startsWith("error: "));
        assertFalse(settings.getBoolean("ftp_enabled", false));
        // The screen stays open after a failed test, so the fields can be corrected and tried
        // again.
        assertFalse(activity.isFinishing());
    }

    private void fill(FtpActivity activity, String password) {
        ((EditText) activity.findViewById(R.id.hostname)).setText("127.0.0.1");
        ((EditText) activity.findViewById(R.id.port)).setText(Integer.toString(server.port));
        ((Spinner) activity.findViewById(R.id.mode)).setSelection(1);
        ((EditText) activity.findViewById(R.id.username)).setText(LocalFtpServer.USER);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((EditText) activity.findViewById(R.id.remotedir)).setText("gtd");
    }

    /**
     * waitUntil idles the main looper between checks, so a result posted to it reaches the view,
     * and it fails the test after a minute with no text.
     */
    private static String testConnection(FtpActivity activity) {
        activity.findViewById(R.id.test_connection).performClick();
        SyncTests.waitUntil(() -> text(activity, R.id.result).length() > 0);
        return text(activity, R.id.result);
    }

    /**
     * Works for EditText fields as well, since EditText is a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
