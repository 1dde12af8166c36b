/*
 * Checks and requests storage permissions for synchronization. The two check methods report true
 * only on API 23 or later while the permission is not granted. The public requestPermission always
 * shows an explanatory dialog first, and its OK button takes one of two paths. It either opens
 * this app's system settings page or calls the private requestPermission, which asks the system
 * and records the ask. That record, kept in the "permissions" preferences, is the shared state the
 * public method reads to pick its path on later calls.
 */
package com.dg.gtd.vp.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.dg.android.common.PrefsHelper;

public class ApplUtility {

    private static final String TAG = "ApplUtility";

    /** Holds, by permission name, that the permission was asked for once. */
    private static final String PREFS_NAME = "permissions";

    /** Performs a {@code !isPermissionGranted} check under Marshmallow and later. */
    public static boolean isReadStoragePermissionRequired(Context ctx) {
        // Below API 23 permissions are granted at install time, so this returns false there
        // without querying.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isPermissionGranted(ctx, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Performs a {@code !isPermissionGranted} check under Marshmallow and later. */
    @SuppressWarnings("unused")
    public static boolean isWriteStoragePermissionRequired(Context ctx) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isPermissionGranted(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Checks if {@code permission} is granted. */
    private static boolean isPermissionGranted(Context ctx, String permission) {
        // Any result other than PERMISSION_GRANTED counts as not granted.
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Requests permission only when not granted. */
    @SuppressWarnings("SameParameterValue")
    private static void requestPermission(Activity ctx, String permission, final int requestCode, boolean showPermissionRationale) {
        if (!isPermissionGranted(ctx, permission)) {
            // The request code reaches the activity's permission-result callback; the only call
            // shown passes 0.
            ActivityCompat.requestPermissions(ctx, new String[]{permission}, requestCode);
            // The flag is written when the request is issued, not when the user answers. So every
            // later call of the public requestPermission for this permission takes the settings
            // path.
            PrefsHelper.persist(ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(permission, true));
            // Write-storage is the only permission with its own message; any other permission gets
            // the generic toast.
            if (showPermissionRationale && ActivityCompat.shouldShowRequestPermissionRationale(ctx, permission))
                switch (permission) {
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        Toast.makeText(ctx, "Synchronization requires this permission.", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        Toast.makeText(ctx, "unexpected permission", Toast.LENGTH_LONG).show();
                        break;
                }
        }
    }

    /**
     * permission is the manifest string that is checked and requested, while permissionName only
     * fills the dialog text. Cancel dismisses the dialog with no further action in either branch.
     */
    public static void requestPermission(final Activity ctx, final String permission, String permissionName) {
        // True when the user denied the permission before: the rationale is due, or it was asked
        // once and the rationale is not (denied for good). Then the dialog sends them to the app
        // settings instead of asking again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(ctx, permission)
                || ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(permission, false))
            new AlertDialog.Builder(ctx)
                    .setMessage(String.format("This app requires %s to perform synchronizations.", permissionName))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // The "package:" URI selects this app's entry, so settings opens
                            // directly on its details page.
                            intent.setData(Uri.parse("package:" + ctx.getPackageName()));
                            ctx.startActivity(intent);
                        }
                    })
                    .setNegativeButton("Cancel", null).create().show();
        else
            new AlertDialog.Builder(ctx)
                    .setMessage(String.format("This app requires %s to perform synchronizations.", permissionName))
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            // A request code of 0 and false suppress the rationale toast on this
                            // path.
                            requestPermission(ctx, permission, 0, false);
                        }
                    })
                    .setNegativeButton("Cancel", null).create().show();
    }

}
