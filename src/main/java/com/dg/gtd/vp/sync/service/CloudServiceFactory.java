/*
 * Picks the backend for a sync. Dropbox and FTP each get a new service built from the context and
 * sync metadata, and any other value raises IllegalArgumentException.
 */
package com.dg.gtd.vp.sync.service;

import android.content.Context;

import com.dg.common.constant.DgtIntent;
import com.dg.gtd.vp.sync.SyncMetaData;

public class CloudServiceFactory {
    private CloudServiceFactory() {
    }

    public static CloudServiceIF getCloudService(Context context, DgtIntent.CloudingService cloudingService, SyncMetaData syncMetadata) {
        if( cloudingService == DgtIntent.CloudingService.Dropbox ) {
            return new DropboxService(context, syncMetadata);
        } else if( cloudingService == DgtIntent.CloudingService.FTP) {
            return new FtpService(context, syncMetadata); 
        }
            
        // A null service reaches here, and name() throws NullPointerException.
        throw new IllegalArgumentException("Cloud service not supported: " + cloudingService.name());
    }
}
