package com.dg.android.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class UtilityServiceFactory {

    /**
     * From Android O a service started in the background must be a foreground service, which then
     * calls startForeground itself.
     */
    public void startService(Context context, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
