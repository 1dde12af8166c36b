/*
 * An IntentService that handles one "operation" string per intent on its worker thread. On Android
 * O and later it runs in the foreground with a notification, and the finally block removes it on
 * every exit path, including early returns. The timestamp-clearing operations return right after
 * AbstractSyncManager clears the timestamps. A background-sync request and any operation other
 * than "sync" do nothing. A "sync" with a resolvable clouding service first asks the generic
 * provider for a backup, then runs LegacySyncManager.
 */
package com.dg.gtd.vp.sync;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.dg.android.common.Logger;
import com.dg.common.constant.DgtIntent;
import com.dg.gtd.vp.R;
import com.dg.gtd.vp.sync.legacy.LegacySyncManager;

public class SyncService extends IntentService {
    static final String TAG = SyncService.class.getSimpleName();

    /**
     * The provider reads the operation from the last path segment, which is the enum constant's
     * name, so an update here with empty values is the backup request.
     */
    private final Uri AUTO_BACKUP_URI = Uri.parse( "content://com.dg.gtd.provider.generic/"
        + DgtIntent.Operation.BACKUP_BEFORE_SYNC.name());

    public SyncService() {
        super("SyncService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String operation = intent.getStringExtra("operation");
        Logger.d(TAG, operation);

        // Records whether startForeground ran, so the finally block calls stopForeground only when
        // the service was actually promoted.
        boolean start = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The notification id comes from the TAG hash code. The notification text is the
            // intent action, which may be null.
            startForeground(TAG.hashCode(), buildForegroundNotification(intent.getAction()));
            start = true;
        }

        try {
        if (DgtIntent.Operation.UNREGISTER_SERVICE.getOperationName().equals( operation ))
        {
            AbstractSyncManager.clearSyncTimestamps(SyncService.this);
            return;
        }

        if (DgtIntent.Operation.CLEAR_TIMESTAMPS.getOperationName().equals( operation ))
        {
            AbstractSyncManager.clearSyncTimestamps(this);
            return;
        }

        if (DgtIntent.Operation.SYNC_BACKGROUND.getOperationName().equals( operation ))
        {
            return;   // no sync
        }
        // A null operation also ends here, because equalsIgnoreCase(null) returns false.
        if (!"sync".equalsIgnoreCase(operation))
        {
            return;
        }

        final DgtIntent.CloudingService svc = DgtIntent.CloudingService.serviceLookup(
            intent.getStringExtra("service") );
        // An unknown or missing "service" extra stops the work before any backup is requested.
        if (null == svc) { return; } // no sync if no service

        // The backup runs before LegacySyncManager, so the data is saved before the sync changes
        // it.
        getContentResolver().update(AUTO_BACKUP_URI, new ContentValues(), null, null);
        new LegacySyncManager(this, svc).execute();

        } finally {
            if (start) { stopForeground(true); }
        }

    }

    @TargetApi(Build.VERSION_CODES.O)
    private Notification buildForegroundNotification(String contentText) {
        // This Builder constructor takes a channel id and exists only from API 26, which is why
        // the method carries @TargetApi and the caller checks the version.
        Notification.Builder b=new Notification.Builder(this, "my_channel_bg_activities");

        b.setOngoing(true)
           .setContentTitle("Doing background activities")
           .setContentText(contentText)
           .setSmallIcon(R.drawable.ic_launcher)
            .setTicker("Doing background activities");
        return(b.build());
    }
}
