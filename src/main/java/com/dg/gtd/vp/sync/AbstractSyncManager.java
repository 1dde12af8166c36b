/*
 * Runs one cloud sync as an Android AsyncTask. doInBackground loads or creates a device id, reads
 * the encryption and conflict-resolution settings from the generic preferences provider, gets a
 * cloud service and then hands control to the subclass's doInBackgroundImp. The subclass uses
 * downloadRestoreSyncFile (download, unzip, decrypt, load) and backupUploadSyncFile (back up, zip,
 * encrypt, upload), which move a single sync file through external storage. mMetadata and mService
 * are set at the start of doInBackground, so these helpers only work when called from
 * doInBackgroundImp. Each phase is reported as a ProgressUpdate step, and steps reach the context
 * only when it is a SyncActivity.
 */
package com.dg.gtd.vp.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.dg.android.common.FileUtils;
import com.dg.android.common.UtilityServiceFactory;
import com.dg.android.commons.encryption.Encryption;
import com.dg.android.commons.encryption.EncryptionException;
import com.dg.common.constant.DgtIntent;
import com.dg.gtd.android.commons.sync.Resolution;
import com.dg.gtd.vp.R;
import com.dg.gtd.vp.sync.service.CloudServiceFactory;
import com.dg.gtd.vp.sync.service.CloudServiceIF;
import com.dg.gtd.vp.sync.service.ServiceException;
import com.dg.gtd.vp.util.UIUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.channels.FileLockInterruptionException;
import java.text.ParseException;
import java.util.UUID;

public abstract class AbstractSyncManager extends AsyncTask<Void, ProgressUpdate, Boolean> {

	private static final String TAG = AbstractSyncManager.class.getSimpleName();

	/**
	 * Name of the private SharedPreferences file that holds the device id and the start time of
	 * the last successful sync.
	 */
	private static final String SYNC_PREFS_NAME = "sync_prefs";

	/**
	 * Keeps track of the last time a device synced. We put the current sync time in here after every successful sync
	 * and load it at the beginning of every sync.
	 */
	private static final String PREFS_KEY_PREV_LOCAL_SYNC_TIME = "PREFS_KEY_PREV_LOCAL_SYNC_TIME";

	/**
	 * Identifier of this device, generated once and kept in the sync preferences.
	 */
	private static final String PREFS_KEY_DEVICE_ID = "PREFS_KEY_DEVICE_ID";
	
	/**
	 * The step being reported. It is null before the first newStep and after stepFailed.
	 */
	private ProgressUpdate mProgressUpdate;
	/**
	 * Selects the backend that CloudServiceFactory builds in doInBackground.
	 */
	private final DgtIntent.CloudingService mCloudService;
    private Context mContext;
    /**
     * Built anew at the start of each doInBackground, so it is null before then.
     */
    private SyncMetaData mMetadata;
    private CloudServiceIF mService;
    private Boolean mResult;
    /**
     * Set before stepFailed runs, because stepFailed reads it for the error text of the failed
     * step.
     */
    private Exception mException;
	
	/**
	 * @param context
	 *            the context; progress is reported to it when it is a {@link SyncActivity}.
	 */
	public AbstractSyncManager(final Context context, final DgtIntent.CloudingService cloudingService) {
        mContext = context;
        this.mCloudService = cloudingService;
    }

	/**
	 * Nothing is prepared on the UI thread. The first step row appears when newStep is first
	 * called.
	 */
	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected Boolean doInBackground(final Void... unused) {
		// retrieve the device id from prefs if available, otherwise create and store a new one
		String deviceId = getPrefs(mContext).getString(PREFS_KEY_DEVICE_ID, null);
		// On the first sync a random UUID is generated and committed, so later syncs report the
		// same device id.
		if (deviceId == null) {
			deviceId = UUID.randomUUID().toString();
			getPrefs(mContext).edit().putString(PREFS_KEY_DEVICE_ID, deviceId).commit();
		}
		mMetadata = new SyncMetaData();
		mMetadata.setDeviceId(deviceId);
		// The start time is taken before any work and is the value saved on success. The previous
		// time defaults to 0 when none is stored, for example after clearSyncTimestamps.
		mMetadata.setCurrentSyncStartTime(System.currentTimeMillis());
		mMetadata.setPrefPrevSyncStartTime(getPrefs(mContext).getLong(PREFS_KEY_PREV_LOCAL_SYNC_TIME, 0));
		
        // A cancel between phases returns false. The UI side of a cancel is handled by
        // onCancelled.
        if (isCancelled()) {
            return Boolean.FALSE;
        }
        
        // retrive sync parameters from preferences
        Uri prefsUri = Uri.parse("content://com.dg.gtd.provider.generic/" // 
                + DgtIntent.Operation.PREFERENCES.name());
        // Each setting is read with its own single-column query. When no row comes back, the
        // metadata keeps its default, so encrypted stays false and the key and resolution stay
        // null.
        Cursor c = mContext.getContentResolver().query(prefsUri, new String[] { "pref_sync_encryption" }, //
                null, null, null);
        if (c != null) {
        	// The flag is stored as an int, and only the value 1 turns encryption on.
        	if (c.moveToFirst()) mMetadata.setEncrypted((c.getInt(0) == 1));
        	c.close();
        }
        c = mContext.getContentResolver().query(prefsUri, new String[] { "pref_sync_encryption_key" }, //
                null, null, null);
        if (c != null) {
        	if (c.moveToFirst()) mMetadata.setEncryptionPwd(c.getString(0));
        	c.close();
        }
        c = mContext.getContentResolver().query(prefsUri, new String[] { "pref_sync_authoritative_source" }, //
                null, null, null);
        if (c != null) {
        	if (c.moveToFirst()) mMetadata.setResolution(Resolution.getResolution(c.getString(0)));
        	c.close();
        }
        
        // retrieve the cloud service
        mService = CloudServiceFactory.getCloudService(mContext, mCloudService, mMetadata);
        if (isCancelled()) {
            return Boolean.FALSE;
        }
        try {
            // Any exception from the subclass becomes a false result. mException is set before
            // stepFailed so the failed step can show its message.
            mResult = doInBackgroundImp(unused);
        } catch (SyncException e) {
            Log.e(TAG, "DGT VP: Sync error", e);
            mResult = false;
            mException = e;
            stepFailed();
        } catch (Exception e) {
            Log.e(TAG, "Error running in background", e);
            mResult = false;
            mException = e;
            stepFailed();
        } finally {
			try {
				// Runs after success as well as after failure. A ServiceException from this hook
				// is only logged, so it cannot change mResult.
				mService.onError();
			} catch (ServiceException e) {
		        Log.e(TAG, "Trying to unlock the sync folder", e);
			}
		}
		
		if (isCancelled()) {
			return Boolean.FALSE;
		}
		
		// The start time is saved only on success, so a failed run leaves the older time in place
		// for the next attempt.
		if (mResult) {
			// save the current sync time for next time
			getPrefs(mContext).edit().putLong(PREFS_KEY_PREV_LOCAL_SYNC_TIME, mMetadata.getCurrentSyncStartTime())
			        .commit();
		}
		
		if (isCancelled()) {
			return Boolean.FALSE;
		}
		
        // post execute cleanup
		newStep(mContext.getString(R.string.final_operations));
        // Records the start time of this run, not its end time, as the last manual sync date.
        updateLastSyncDate(mContext,
                DgtIntent.Operation.UPDATE_LAST_MANUAL_SYNC_DATE.getOperationName(),
                mMetadata.getCurrentSyncStartTime());
        // Sends an update with no values, so only the onPostExecute path carries the request.
        mContext.getContentResolver().update(Uri.parse("content://com.dg.gtd.provider.generic/onPostExecute"), //
                new ContentValues(), null, null);
        completeStep();

		return mResult;
	}
	
	/**
	 * The subclass should override this method rather than
	 * {@link #doInBackground(Void...)}.
	 */
	protected abstract Boolean doInBackgroundImp(final Void... unused) throws SyncException;
	
	protected void downloadRestoreSyncFile(final SQLiteDatabase database) //
			throws SyncException, FileNotFoundException, EncryptionException, FileLockInterruptionException {
		long start = System.currentTimeMillis();
		// The download target is a fixed path under external storage, DGT/sync/GTD_SYNC.zip.
		File file = new File(Environment.getExternalStorageDirectory() + "/DGT/sync/", "GTD_SYNC.zip");
	
		// download the file from the cloud provider
		try {
			newStep(getContext().getString(R.string.download));
			mService.downloadSyncFile(file);
		} catch (ServiceException e) {
		    throw new SyncException("error downloading file", e);
		}
		if (isCancelled()) {
			return;
		}
	
		// unzip the file
		newStep(mContext.getString(R.string.unzip));
		// The reference now points to the extracted file, not the archive.
		file = FileUtils.unzip(file);
		if (isCancelled()) {
			return;
		}
	
		// Whether to decrypt depends on the extracted file's name containing ".enc", not on the
		// local encryption setting.
		boolean encrypted = file.getName().contains(".enc");
		if (encrypted) {
			newStep(mContext.getString(R.string.dencryption));
            // retrive encryption key from preferences
            String pwd = null;
            Uri prefsUri = Uri.parse("content://com.dg.gtd.provider.generic/" // 
                    + DgtIntent.Operation.PREFERENCES.name());
            // The key is read from the provider again here rather than taken from mMetadata.
            Cursor c = mContext.getContentResolver().query(prefsUri, new String[] { "pref_sync_encryption_key" }, //
                    null, null, null);
            if (c != null) {
            	if (c.moveToFirst()) pwd = c.getString(0);
            	c.close();
            }
            // Without a key the restore stops with an EncryptionException, and no database work is
            // done.
            if (pwd == null) throw new EncryptionException("msg_encryption_pwd_missing");
			// decrypt the file
			File encryptedFile = file;
			// The decrypted output replaces the reference, and the encrypted input is deleted.
			file = Encryption.decrypt(pwd, file);
			encryptedFile.delete();
			if (isCancelled()) {
				return;
			}
	
			// This reverses backupUploadSyncFile, which zips again after encrypting. So the
			// decrypted content is unzipped once more when its name contains ".zip".
			boolean zipped = file.getName().contains(".zip");
			if (zipped) {
				// unzip the file
				File zipFile = file;
				file = FileUtils.unzip(file);
				zipFile.delete();
			}
		}
		Log.i(TAG, String.format("DGT VP: Download, unzip, decrypt %s ms.", (System.currentTimeMillis() - start)));
		if (isCancelled()) {
			return;
		}
	
		try { // restore from file
			newStep(mContext.getString(R.string.load));
			StreamHelperIF streamHelper = new JsonStreamHelper(mContext, this,
                    "com.dg.gtd.vp", mMetadata);
			streamHelper.restoreFromFile(database, file);
            // The loaded file is deleted only after restoreFromFile returns without throwing.
            file.delete();
		} catch (ParseException e) {
			// Parse and I/O failures are wrapped in SyncException, which doInBackground turns into
			// a failed step.
			throw new SyncException("Wrong sync time format parsing JSON file", e);
		} catch (IOException e) {
			throw new SyncException("Error parsing JSON file", e);
		}
	}
	
	/**
	 * Writes the data as JSON, zips it, and when encryption is on encrypts the zip and zips the
	 * result again, then uploads it. Each intermediate file is deleted once the next one exists.
	 */
	protected void backupUploadSyncFile() //
			throws SyncException, EncryptionException {
		try {
			// json backup into DGT/sync directory in sdcard
			newStep(getContext().getString(R.string.backup));
			// This device and the current start time are written into the sync log before the
			// backup is created.
			mMetadata.getSyncLog().updateSyncLog(mMetadata.getDeviceId(), mMetadata.getCurrentSyncStartTime());
			File file = new File(Environment.getExternalStorageDirectory() + "/DGT/sync/", "GTD_SYNC.json");
			StreamHelperIF streamHelper = new JsonStreamHelper(mContext, this, "com.dg.gtd.vp", mMetadata);
			streamHelper.backupToFile(file);
			if (isCancelled()) {
				return;
			}
			
			// zip the file
			newStep(mContext.getString(R.string.zip));
			File zipFile = FileUtils.zip(file, true, true);
			file.delete();
			file = zipFile;
			if (isCancelled()) {
				return;
			}
			
			// Timing starts after the JSON and zip steps, so the logged milliseconds cover only
			// encryption, the second zip and the upload.
			long start = System.currentTimeMillis();
			if (mMetadata.isEncrypted()) {
				newStep(mContext.getString(R.string.encryption));
				// encrypt
				if (mMetadata.getEncryptionPwd() == null) throw new EncryptionException("msg_encryption_pwd_missing");
				File tempFile = Encryption.encrypt(mMetadata.getEncryptionPwd(), file);
				file.delete();
				if (isCancelled()) {
					return;
				}
				// zip the file
				file = FileUtils.zip(tempFile, true, false);
				tempFile.delete();
			}
			if (isCancelled()) {
				return;
			}
			
			// upload the file to cloud provider
			newStep(mContext.getString(R.string.upload));
			mService.uploadSyncFile(file);
			// The local copy is deleted only after uploadSyncFile returns.
			file.delete();
			if (isCancelled()) {
				return;
			}
			Log.i(TAG,
			        String.format("DGT VP: encrypt, zip, upload %s ms.", (System.currentTimeMillis() - start)));
		} catch (IOException e) {
            throw new SyncException("error creating json file", e);
		} catch (ServiceException e) {
            throw new SyncException("error uploading file", e);
		}
	}

	public Context getContext() {
		return mContext;
	}

	public DgtIntent.CloudingService getCloudService() {
		return mCloudService;
	}

    public SyncMetaData getMetadata() {
        return mMetadata;
    }

	private static SharedPreferences getPrefs(final Context context) {
		return context.getSharedPreferences(SYNC_PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Called from the main thread.
	 * 
	 * @see android.os.AsyncTask#onPostExecute(Object)
	 */
	@Override
	protected void onPostExecute(final Boolean result) {
		// Only a SyncActivity context receives the result, and any other context ignores it.
		if (mContext instanceof SyncActivity) {
			((SyncActivity) mContext).onSyncPostExecute(result);
		}
	}
	
	@Override
	protected void onProgressUpdate(final ProgressUpdate... update) {
	    if (mContext instanceof SyncActivity) {
	        ((SyncActivity) mContext).publishProgress(update);
	    }
	}

	@Override
	protected void onCancelled(final Boolean result) {
		// Both cancel callbacks share one handler, so the UI is updated once whichever one the
		// framework calls.
		onCancelled();
	}

	@Override
	protected void onCancelled() {
		Log.i(TAG, "DGT VP: Sync cancelled by user");
		// An error from the service's cancel hook is swallowed so that the finally block still
		// updates the UI.
		try {
			mService.onCancelled();
		} catch (Exception e) {
			// ignored, the UI is updated below in any case
		} finally {
			// The step that was running when the cancel came is the one marked cancelled.
			if (mProgressUpdate != null) {
				mProgressUpdate.status = ProgressUpdate.CANCELLED;
			}
			if (mContext instanceof SyncActivity) {
				// a cancel before the first step has no step to mark
				if (mProgressUpdate != null) {
					((SyncActivity) mContext).publishProgress(mProgressUpdate);
				}
				((SyncActivity) mContext).onSyncPostExecute(false);
			}
		}
	}
	
	/**
	 * Removes the stored time of the previous local sync.
	 * 
	 * @param context
	 */
	public static void clearSyncTimestamps(final Context context) {
		// Only the previous sync time is removed, and the device id is kept. The next sync
		// therefore reads 0 as its previous time.
		getPrefs(context).edit().remove(PREFS_KEY_PREV_LOCAL_SYNC_TIME).commit();
	}
	
	/**
	 * Asks the utility service of the lite app to store the given last sync date for the given operation.
	 * 
	 * @param context
	 * @param operation
	 * @param date
	 */
	public static void updateLastSyncDate(final Context context, final String operation, final long date) {
        Intent intent = new Intent();
        // The intent is limited to the lite app's package and names the utility service action.
        intent.setPackage("com.dg.gtd.android.lite");
        intent.setAction("com.dg.gtd.sync.UTILITY_SERVICE");
        intent.putExtra("operation", operation);
        intent.putExtra("date", date);
        new UtilityServiceFactory().startService(context, intent);
	}

    /**
     * Closes the current step as COMPLETE and publishes it together with the new step in one call.
     * When there is no current step, or the current step has failed, only the new step is
     * published, so a failed row is never turned into a check mark.
     */
    protected void newStep(final String title) {
        if (mProgressUpdate != null && mProgressUpdate.status != ProgressUpdate.FAILED) {
            mProgressUpdate.status = ProgressUpdate.COMPLETE;
            ProgressUpdate previousUpdate = mProgressUpdate;
            mProgressUpdate = new ProgressUpdate(title);
            publishProgress(previousUpdate, mProgressUpdate);
        } else {
            mProgressUpdate = new ProgressUpdate(title);
            publishProgress(mProgressUpdate);
        }
    }

    protected void completeStep() {
		if (mProgressUpdate != null) {
	        mProgressUpdate.status = ProgressUpdate.COMPLETE;
	        // Marks the current step complete without starting a new one, so it is used for the
	        // last step.
	        publishProgress(mProgressUpdate);
		}
    }

    /**
     * Sets both the bar's maximum and its position. Example: max 50 with progress 10 shows one
     * fifth of the bar.
     */
    public void updateStepProgress(final int max, final int progress) {
        if (mProgressUpdate != null) {
	        mProgressUpdate.status = ProgressUpdate.UPDATE;
	        mProgressUpdate.max = max;
	        mProgressUpdate.progress = progress;
	        publishProgress(mProgressUpdate);
        }
    }

    /**
     * Keeps the maximum from the last two-argument call and moves only the position.
     */
    public void updateStepProgress(final int progress) {
        if (mProgressUpdate != null) {
	        mProgressUpdate.status = ProgressUpdate.UPDATE;
	        mProgressUpdate.progress = progress;
	        publishProgress(mProgressUpdate);
        }
    }

    protected void stepFailed() {
        if (mProgressUpdate != null) {
	        mProgressUpdate.status = ProgressUpdate.FAILED;
	        mProgressUpdate.errorMsg = UIUtils.getExceptionMessage(mException, "");
	        publishProgress(mProgressUpdate);
        }
        // Clearing the step makes the next newStep start a new row and leave the failed one as it
        // is.
        mProgressUpdate = null;
    }

}
