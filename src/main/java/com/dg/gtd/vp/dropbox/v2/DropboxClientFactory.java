/*
 * Keeps one shared client in a static field: init builds it from a token and replaces any earlier
 * client, and getClient hands it out.
 */
package com.dg.gtd.vp.dropbox.v2;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.v2.DbxClientV2;

/**
 * Holds the Dropbox client of the access token last given to init.
 */
public class DropboxClientFactory {

    private static DbxClientV2 sDbxClient;

    public static void init(String accessToken) {
        DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder("dgt-value-pack").build();
        sDbxClient = new DbxClientV2(requestConfig, accessToken);
    }

    public static DbxClientV2 getClient() {
        // getClient before any init throws IllegalStateException rather than returning null.
        if (sDbxClient == null) {
            throw new IllegalStateException("Client not initialized.");
        }
        return sDbxClient;
    }
}
