/*
 * Syncs a zip through the Dropbox folder "/sync/", using a "sync.locked" JSON file as a lock
 * between devices. downloadSyncFile checks that the folder and zip exist. The check fails with
 * FileLockInterruptionException if a lock is present, and otherwise uploads this device's own lock
 * before the download. uploadSyncFile uploads the zip and then deletes the lock. onCancelled and
 * onError only delete it. The syncFolderTempLocked flag tells these later calls whether this
 * instance placed the lock.
 */
package com.dg.gtd.vp.sync.service;

import android.content.Context;
import android.util.Log;

import com.dg.gtd.vp.dropbox.DropboxDownload;
import com.dg.gtd.vp.dropbox.DropboxProvider;
import com.dg.gtd.vp.dropbox.UploadImpl;
import com.dg.gtd.vp.sync.SyncMetaData;
import com.dg.gtd.vp.util.CloudingUtility;
import com.dropbox.core.DbxException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileLockInterruptionException;

public class DropboxService implements CloudServiceIF {
    private static final String TAG = "DropboxService";

    private static final String REMOTE_FOLDER = "sync";
    private static final String REMOTE_FOLDER_WITH_SLASH = "/sync/";

    private DbxClientV2 mDbxClient;
    private SyncMetaData mMetadata;
    private Context mContext;
    /**
     * True only between a completed lock upload and a completed delete.
     */
    private boolean syncFolderTempLocked = false;

    public DropboxService(Context context, SyncMetaData syncMetadata) {
        mContext = context;
        mMetadata = syncMetadata;
        mDbxClient = DropboxProvider.getDbxClient(context);
    }

    @Override
    public void downloadSyncFile(File syncZipFile)
            throws ServiceException, FileNotFoundException, FileLockInterruptionException {
        long startTime = System.currentTimeMillis();

        new File(syncZipFile.getParent()).mkdirs(); // make sure it exists
        // Removes any earlier local zip before the remote one is fetched.
        syncZipFile.delete();

        // When the folder is missing, the short-circuit skips the file check, so no lock is
        // uploaded. Both missing cases surface as FileNotFoundException rather than
        // ServiceException.
        if (!existsRemoteFolder(mDbxClient, REMOTE_FOLDER) || !existsRemoteSyncFile()) {
            throw new FileNotFoundException();
        }

        // doRestore reports failure by returning a message instead of throwing. A null return
        // means success.
        String err = DropboxDownload.doRestore(this.mContext, false,
                REMOTE_FOLDER_WITH_SLASH, syncZipFile, mDbxClient);
        if (err != null) {
            throw new ServiceException(err);
        }

        Log.i(TAG, String.format("DGT VP: Download %s ms.", System.currentTimeMillis() - startTime));
    }

    public static boolean existsRemoteFolder(DbxClientV2 dbxClient, String remoteFolder) throws ServiceException {
        try {
            // The empty path lists the top level of the root. Only folder entries with exactly
            // this name count, so a file with the same name does not.
            ListFolderResult result = dbxClient.files().listFolder("");

            for (Metadata metadata : result.getEntries()) {
                if (metadata instanceof FolderMetadata) {
                    if (metadata.getName().equals(remoteFolder)) {
                        return true;
                    }
                }
            }
        } catch (DbxException e) {
            Log.e(TAG, "A0: Verify if sync folder exists", e);
            throw new ServiceException("A0: Verify if sync folder exists", e);
        }

        return false;
    }

    /**
     * Besides answering, this uploads this device's lock whenever no other lock is listed, even if
     * the zip is absent. uploadSyncFile, onCancelled or onError later removes it.
     */
    private boolean existsRemoteSyncFile() throws ServiceException, FileLockInterruptionException {
        boolean hasSyncFile = false;
        try {
            ListFolderResult result = mDbxClient.files().listFolder(REMOTE_FOLDER_WITH_SLASH);
            for (Metadata metadata : result.getEntries()) {
                if (metadata instanceof FileMetadata) {
                    if (metadata.getName().equals("GTD_SYNC.zip")) {
                        hasSyncFile = true;
                    } else if (metadata.getName().equals("sync.locked")) {
                        // Another device's lock aborts the check before this device writes its own
                        // lock.
                        throw new FileLockInterruptionException();
                    }
                }
            }

            lockSync();

            return hasSyncFile;
        } catch (DbxException e) {
            Log.e(TAG, "E3: Error retrieving remote directory content", e);
            throw new ServiceException("E3: Error retrieving remote directory content", e);
        }
    }

    @Override
    public void lockSync() throws ServiceException {
        try {
            StringWriter sysLockJson = new StringWriter();
            JsonWriter sysLockWriter = new JsonWriter(sysLockJson);

            sysLockWriter.setIndent("\t");

            // Writes a tab-indented object with the device id and the formatted start time of the
            // current sync.
            sysLockWriter.beginObject()
                    .name("deviceId").value(mMetadata.getDeviceId())
                    .name("startTime").value(CloudingUtility.formatBackupDateTimeMillis(mMetadata.getCurrentSyncStartTime()))
                .endObject();
            sysLockWriter.close();

            byte[] bytes = sysLockJson.toString().getBytes("UTF8");
            
            ByteArrayInputStream in = new ByteArrayInputStream(bytes);
            // OVERWRITE replaces a lock already at this path instead of failing on it.
            mDbxClient.files().uploadBuilder(REMOTE_FOLDER_WITH_SLASH + "sync.locked")
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(in);
            // Set only after the upload finishes, so a failed upload leaves the flag false.
            this.syncFolderTempLocked = true;

            Log.i(TAG, "DGT VP: Lock file uploaded");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error uploading the lock file", e);
            throw new ServiceException("Error uploading the lock file", e);
        } catch (DbxException e) {
            Log.e(TAG, "Error uploading the lock file", e);
            throw new ServiceException("Error uploading the lock file", e);
        } catch (IOException e) {
            Log.e(TAG, "Error preparing lock file json content", e);
            throw new ServiceException("Error preparing lock file json content", e);
        }
    }

    @Override
    public void unlockSync() throws ServiceException {
        try {
            // Deletes whatever lock sits at the path. A missing file comes back as DbxException
            // and is wrapped in ServiceException.
            mDbxClient.files().delete(REMOTE_FOLDER_WITH_SLASH + "sync.locked");
            this.syncFolderTempLocked = false;

            Log.i(TAG, "DGT VP: Lock file deleted");
        } catch (DbxException e) {
            Log.e(TAG, "Error uploading the lock file", e);
            throw new ServiceException("Error uploading the lock file", e);
        }
    }

    @Override
    public void uploadSyncFile(File syncFile) throws ServiceException {
        long startTime = System.currentTimeMillis();

        // Like doRestore, a null message means the upload succeeded.
        String errMsg = UploadImpl.doUpload(this.mContext, false,
                REMOTE_FOLDER_WITH_SLASH, syncFile, mDbxClient);
        if (errMsg != null) {
            throw new ServiceException(errMsg);
        }

        // No lock is placed when the sync folder doesn't exist yet, and deleting a missing file fails.
        if (this.syncFolderTempLocked) {
            this.unlockSync();
        }

        Log.i(TAG, String.format("DGT VP: Upload %s ms.", System.currentTimeMillis() - startTime));
    }

    @Override
    public void onCancelled() throws ServiceException {
        if (this.syncFolderTempLocked) {
            this.unlockSync();
        }
    }

    @Override
    public void onError() throws ServiceException {
        // Error cleanup is the same as cancellation: remove the lock only if this instance placed
        // it.
        this.onCancelled();
    }
}
