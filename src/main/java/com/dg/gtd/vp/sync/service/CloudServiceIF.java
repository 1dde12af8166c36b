package com.dg.gtd.vp.sync.service;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.channels.FileLockInterruptionException;

public interface CloudServiceIF {

    /** Lock synchronization. */
    void lockSync() throws ServiceException;

    /** Unlock synchronization. */
    void unlockSync() throws ServiceException;

    void uploadSyncFile(File syncZipFile) throws ServiceException;

    void downloadSyncFile(File syncZipFile) throws ServiceException, FileNotFoundException, FileLockInterruptionException;

    /** Synchronization cancelled. Revert any locks. */
    void onCancelled() throws ServiceException;

    /** Error occurred. Revert any locks. */
    void onError() throws ServiceException;

}
