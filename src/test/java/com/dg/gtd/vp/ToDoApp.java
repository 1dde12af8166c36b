/*
 * Registers in Robolectric's package manager a package under the to-do app's name, with a chosen
 * version code and a Main activity that answers the com.dg.gtd.MAIN action. It also grants the two
 * external-storage permissions to the test application. Tests call install and
 * grantStoragePermissions in their setup, before starting any screen that looks for the to-do app
 * or reads and writes the backup folder.
 */
package com.dg.gtd.vp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** The host program, the to-do app, as the tests set it up on the device. */
public final class ToDoApp {

    /**
     * Package name of the installed to-do app; the Main activity's class name is built from it.
     */
    static final String PACKAGE = "com.dg.gtd.android.lite";

    private ToDoApp() {
    }

    /** Installs the to-do app with the given version code, its main screen answering com.dg.gtd.MAIN. */
    public static void install(int versionCode) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        packageManager.installPackage(info);
        ComponentName main = new ComponentName(PACKAGE, PACKAGE + ".Main");
        packageManager.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter("com.dg.gtd.MAIN");
        // The default category is needed because an implicit intent passed to startActivity always
        // carries CATEGORY_DEFAULT, and a filter without that category would not match it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(main, filter);
    }

    /**
     * Permissions go to the test application itself, not to the installed package, so code under
     * test that checks storage access can go on.
     */
    public static void grantStoragePermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
