package com.dg.android.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

public class IntentUtility {

    /**
     * True when an installed activity answers intent and its package has at least minVersion as
     * version code.
     */
    public static boolean isRequiredVersion(Context context, Intent intent, int minVersion) {
        PackageManager pm = context.getPackageManager();
        ResolveInfo info = pm.resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null) {
            return false;
        }
        try {
            return pm.getPackageInfo(info.activityInfo.packageName, 0).versionCode >= minVersion;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Opens the app store's page of packageName. */
    public static Intent getMarketDownloadIntent(String packageName) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
    }
}
