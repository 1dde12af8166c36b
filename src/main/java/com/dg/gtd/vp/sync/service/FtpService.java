/*
 * Syncs a zip through an FTP directory, using a "sync.locked" JSON file as a lock between devices.
 * Server details come from the private "ftp.preferences" file. Each public operation opens a fresh
 * connection into mFtp and closes it in finally, so the helpers that use mFtp run only inside one
 * open connection. Download lists the directory, fails if a lock is present, uploads its own lock,
 * then fetches the zip. Upload sends the zip and deletes the lock. Cancel and error reconnect if
 * needed to delete a lock this instance placed.
 */
package com.dg.gtd.vp.sync.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.dg.gtd.vp.sync.SyncMetaData;
import com.dg.gtd.vp.util.CloudingUtility;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FileTransferClient;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileLockInterruptionException;

public class FtpService implements CloudServiceIF {
    private static final String TAG = "com.dg.gtd.vp.sync.service.FtpService";

    /**
     * The value is 10000 milliseconds, passed to the client as its timeout.
     */
    private static final int TIMEOUT = 10000; // in milliseconds

    private SyncMetaData mMetadata;
    private Context mContext;
    /**
     * Set when the lock upload completes and cleared when the delete completes. Only onCancelled
     * reads it.
     */
    private boolean syncFolderTempLocked = false;
    /**
     * Non-null from connect until disconnect within one public call. lockSync, unlockSync and
     * existsRemoteSyncFile dereference it without connecting.
     */
    private FileTransferClient mFtp = null;

    /**
     * connect() reads host, port, mode, credentials and remote directory from this
     * SharedPreferences file.
     */
    public static final String PREF_FILE_NAME = "ftp.preferences";
    public static final String PREF_FTP_ENABLED = "ftp_enabled";

    public FtpService(Context context, SyncMetaData syncMetadata) {
        this.mContext = context;
        this.mMetadata = syncMetadata;
    }

    @Override
    public void downloadSyncFile(File syncZipFile)
            throws ServiceException, FileNotFoundException, FileLockInterruptionException {
        long startTime = System.currentTimeMillis();

        new File(syncZipFile.getParent()).mkdirs();
        syncZipFile.delete();

        try {
            this.connect();

            if (!this.existsRemoteSyncFile()) {
                throw new FileNotFoundException();
            }

            // The remote name is the local file's name, taken relative to the directory connect
            // changed into.
            mFtp.downloadFile(syncZipFile.getAbsolutePath(), syncZipFile.getName());
        } catch (FTPException e) {
            throw new ServiceException(e.getMessage(), e);
        } catch (FileNotFoundException e) {
            // Rethrown unchanged so callers can tell a missing zip from other failures. Without
            // this catch, the IOException catch below would wrap it, since it is an IOException
            // subclass.
            throw e;
        } catch (FileLockInterruptionException e) {
            // Same reason: FileLockInterruptionException is also an IOException and would
            // otherwise be wrapped.
            throw e;
        } catch (IOException e) {
            throw new ServiceException(e.getMessage(), e);
        } finally {
            // Runs on every exit, including after a lock was placed, which stays on the server
            // until upload or cancel removes it.
            this.disconnect();
        }

        Log.i(TAG, String.format("DGT VP: Download %s ms.", System.currentTimeMillis() - startTime));
    }

    @Override
    public void uploadSyncFile(File syncZipFile) throws ServiceException {
        long startTime = System.currentTimeMillis();

        try {
            this.connect();

            mFtp.uploadFile(syncZipFile.getAbsolutePath(), syncZipFile.getName());

            // Deletes the lock without checking syncFolderTempLocked, reusing the connection the
            // upload just used.
            this.unlockSync();
        } catch (FTPException e) {
            // Only the message is kept here. The cause is not attached.
            throw new ServiceException(e.getMessage());
        } catch (IOException e) {
            throw new ServiceException(e.getMessage());
        } finally {
            this.disconnect();
        }

        Log.i(TAG, String.format("DGT VP: Upload %s ms.", System.currentTimeMillis() - startTime));
    }

    private boolean existsRemoteSyncFile() throws ServiceException, FileLockInterruptionException {
        boolean hasSyncFile = false;

        // Lists the current directory, which is remoteDir if connect changed into it, or else the
        // login directory.
        FTPFile[] files = this.getDirectoryListing(this.mFtp);
        for (FTPFile metadata : files) {
            if (metadata.getName().equals("GTD_SYNC.zip")) {
                hasSyncFile = true;
                // Keeps scanning, so a lock listed after the zip still aborts the check.
                continue;
            } else if (metadata.getName().equals("sync.locked")) {
                throw new FileLockInterruptionException();
            }
        }

        // Reached only when no lock was listed, whether or not the zip exists.
        this.lockSync();

        return hasSyncFile;
    }

    @Override
    public void lockSync() throws ServiceException {
        File sysLockFile = null; 
        try {
            // The JSON goes into a local file first because the client uploads from a local path.
            sysLockFile = new File(Environment.getExternalStorageDirectory() + "/DGT/sync/sync.locked");
            FileWriter fileWriter = new FileWriter(sysLockFile);
            BufferedWriter buffWriter = new BufferedWriter(fileWriter);

            JsonWriter sysLockWriter = new JsonWriter(buffWriter);

            sysLockWriter.setIndent("\t");

            sysLockWriter.beginObject()
                    .name("deviceId").value(mMetadata.getDeviceId())
                    .name("startTime").value(CloudingUtility.formatBackupDateTimeMillis(mMetadata.getCurrentSyncStartTime()))
                .endObject();
            sysLockWriter.close();

            // Uploaded as "sync.locked" in the current remote directory. The flag is set only
            // after the upload returns.
            mFtp.uploadFile(sysLockFile.getAbsolutePath(), "sync.locked");
            this.syncFolderTempLocked = true;
        } catch (IOException e) {
            Log.e(TAG, "Error preparing lock file json content", e);
            throw new ServiceException("Error preparing lock file json content", e);
        } catch (FTPException e) {
            Log.e(TAG, "Error preparing lock file json content", e);
            throw new ServiceException("Error preparing lock file json content", e);
        } finally {
            if (sysLockFile != null) {
                // The local copy is deleted on success and on failure, since only the server copy
                // acts as the lock.
                sysLockFile.delete();
            }
        }
    }

    @Override
    public void unlockSync() throws ServiceException {
        try {
            mFtp.deleteFile("sync.locked");
            this.syncFolderTempLocked = false;

            Log.i(TAG, "DGT VP: Lock file deleted");
        } catch (FTPException e) {
            Log.e(TAG, "Error uploading the lock file", e);
            throw new ServiceException("Error uploading the lock file", e);
        } catch (IOException e) {
            Log.e(TAG, "Error uploading the lock file", e);
            throw new ServiceException("Error uploading the lock file", e);
        }
    }

    private FTPFile[] getDirectoryListing(FileTransferClient client) throws ServiceException {
        try {
            Log.i(TAG, "Getting current directory listing");
            // Any exception from the listing, checked or not, is wrapped in ServiceException
            // below.
            return client.directoryList(".");
        } catch (Exception e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    private void connect() throws ServiceException {
        try {
            // Defaults are an empty host, port "21", mode 1 (passive), and empty username,
            // password and directory.
            SharedPreferences prefs = this.mContext.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
            String hostname = prefs.getString("hostname", "");
            String port = prefs.getString("port", "21");
            int mode = prefs.getInt("mode", 1);
            String username = prefs.getString("username", "");
            String password = prefs.getString("password", "");
            String remoteDir = prefs.getString("remotedir", "");

            // Replaces mFtp with a new connected client. Before this, each public method's finally
            // disconnects the previous one.
            mFtp = connect(hostname, port, mode, username, password, remoteDir);
        } catch (FTPException e) {
            throw new ServiceException(e.getMessage());
        } catch (IOException e) {
            throw new ServiceException(e.getMessage());
        }
    }

    /**
     * Connect and login to the FTP server.
     * 
     * @param hostname
     * @param port
     * @param mode
     * @param username
     * @param password
     * @param remoteDir
     * @return
     * @throws IOException
     * @throws FTPException
     */
    public FileTransferClient connect(String hostname, String port, int mode, String username, String password,
            String remoteDir) throws FTPException, IOException {
        Log.i(TAG, "Creating FTP client");
        FileTransferClient ftp = new FileTransferClient();

        // An empty port falls back to 21. A non-numeric port makes parseInt throw
        // NumberFormatException, which the private connect() does not catch.
        if (TextUtils.isEmpty(port)) {
            port = "21";
        }

        Log.i(TAG, "Setting remote host");
        ftp.setRemoteHost(hostname);
        ftp.setRemotePort(Integer.parseInt(port));
        ftp.setUserName(username);
        ftp.setPassword(password);

        // set timeout to 10 seconds
        ftp.setTimeout(TIMEOUT);
        // Mode 0 selects active mode, and any other value selects passive.
        ftp.getAdvancedFTPSettings().setConnectMode( mode == 0 ? FTPConnectMode.ACTIVE : FTPConnectMode.PASV);

        Log.i(TAG, "Connecting to server " + hostname);
        ftp.connect();

        Log.i(TAG, "Connected and logged in to server " + hostname);

        if (!TextUtils.isEmpty(remoteDir)) {
            Log.i(TAG, "Changing directory to " + remoteDir);
            try {
                ftp.changeDirectory(remoteDir);
            } catch (FTPException | IOException e) {
                // the caller gets no client to close
                ftp.disconnect();
                throw e;
            }
        }

        return ftp;
    }

    private void disconnect() {
        // A client that exists but is not connected is left in mFtp.
        if (this.mFtp != null && this.mFtp.isConnected()) {
            try {
                this.mFtp.disconnect();
            } catch (Exception ex) {
            } finally {
                // Errors from disconnect are ignored, and mFtp is cleared either way.
                this.mFtp = null;
            }
        }
    }

    @Override
    public void onCancelled() throws ServiceException {
        if (this.syncFolderTempLocked) {
            try {
                // Cancel may come after the operation's finally already disconnected, so a new
                // connection is opened to delete the lock.
                if (this.mFtp == null || !this.mFtp.isConnected()) {
                    this.connect();
                }

                this.unlockSync();
            } finally {
                // Closes the connection even when unlockSync throws.
                this.disconnect();
            }
        }
    }

    @Override
    public void onError() throws ServiceException {
        // Error cleanup is the same as cancellation: delete the lock only if this instance placed
        // it.
        this.onCancelled();
    }
}
