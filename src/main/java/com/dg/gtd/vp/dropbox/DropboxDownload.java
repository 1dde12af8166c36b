/*
 * Runs a Dropbox restore or a backup listing on a background thread, with a progress dialog that
 * the constructor shows at once. For RESTORE the task downloads one file from "/backup/" into the
 * given local path and unzips it. For any other operation it fills the caller's list with the
 * names of GTD_*.zip files in that folder. Both static workers return null on success or an error
 * message. doInBackground stores that in mErrorMsg, and onPostExecute uses the result to dismiss
 * the dialog and then either go back or toast the error and finish the activity.
 */
package com.dg.gtd.vp.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dg.android.common.FileUtils;
import com.dg.common.constant.DgtIntent;
import com.dg.gtd.vp.sync.service.DropboxService;
import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class DropboxDownload extends AsyncTask<Void, Long, Boolean> {

	private static String TAG = "DropboxDownload";

	private final DbxClientV2 mDbxClient;
	private final ProgressDialog mDialog;
	private Activity mContext;
	private File mFile;
	private DgtIntent.Operation mOperation;
	private List<String> mFileList;
	private String mErrorMsg;
	/**
	 * Size of the local file when the task is built, read only for RESTORE and 0 otherwise. It is
	 * the denominator of the progress percentage.
	 */
	private long mFileLen;

	public DropboxDownload(Activity context, File file, DgtIntent.Operation operation,
			List<String> fileList, final DbxClientV2 dbxClient) {
		super();
		mContext = context;
		mOperation = operation;
		// doRetrieveFileList appends to this same list object, so the names end up in the caller's
		// list.
		mFileList = fileList;
		mDbxClient = dbxClient;

		mDialog = new ProgressDialog(context);

		// RESTORE gets a determinate 0 to 100 bar labelled with the file name; every other
		// operation gets an indeterminate spinner.
		if (this.mOperation == DgtIntent.Operation.RESTORE) {
			mFile = file;
			mFileLen = mFile.length();
			String msg = "Downloading " + file.getName();

			mDialog.setMax(100);
			mDialog.setMessage(msg);
			mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mDialog.setProgress(0);

		} else {
			mDialog.setMessage("Retrieving file list");
			mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}
		// The dialog is shown from the constructor, so the task must be built on the UI thread of
		// a live activity.
		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {

		if (mOperation == DgtIntent.Operation.RESTORE) {
			mErrorMsg = doRestore(mContext, true, "/backup/", mFile,
					mDbxClient);
		} else {
			mErrorMsg = doRetrieveFileList(mContext, mFileList, mDbxClient);
		}

		// A null message means success; any error string makes the result false.
		return mErrorMsg == null;
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		// Converts a byte count to a rounded percentage of mFileLen: 512 of 1024 bytes gives
		// 512*100.0/1024+0.5 = 50.5, which is truncated to 50.
		int ret = (int) (progress[0] * 100.0 / mFileLen + 0.5);
		mDialog.setProgress(ret);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mDialog.dismiss();

		// On success the task goes back through onBackPressed; on failure it shows the error as a
		// long toast and finishes the activity.
		if (result) {
			mContext.onBackPressed();
		} else {
			showToast(mErrorMsg);
			mContext.finish();
		}
	}

	private void showToast(String errorMessage) {
		Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
	}

	/**
	 * @return Error message, null if success
	 */
	protected static String doRetrieveFileList(Activity context,
			List<String> fileList, DbxClientV2 dbxClient) {

		String errorMsg = null;

		try {

			// A missing backup folder is not an error: the list stays unchanged and null is
			// returned.
			if (DropboxService.existsRemoteFolder(dbxClient, "backup")) {

				for (Metadata metadata : dbxClient.files()
						.listFolder("/backup/").getEntries()) {
					if (metadata instanceof FileMetadata) {
						FileMetadata file = (FileMetadata) metadata;

						// Only entries that are files with names starting with GTD_ and ending
						// with .zip are kept; folders fail the FileMetadata check.
						if (file.getName().startsWith("GTD_")
								&& file.getName().endsWith(".zip")) {
							fileList.add(file.getName());
						}
					}
				}
			}

		} catch (InvalidAccessTokenException e) {
			// InvalidAccessTokenException must be caught before its superclass DbxException. It
			// clears the stored token and starts re-authentication.
			DropboxProvider.doAuthenticate(context);
			errorMsg = "This app wasn't authenticated properly.";
		} catch (DbxException ex) {
			errorMsg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			Log.e(TAG, "getting metadata from Dropbox", ex);
		} catch (Exception ex) {
			// Any other failure, runtime ones included, is reported the same way, falling back to
			// toString when the exception has no message.
			errorMsg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
			Log.e(TAG, "getting metadata from Dropbox", ex);
		}

		return errorMsg;
	}

	/**
	 * Downloads remoteFolder plus the local file's name into that local file, unzips it if asked,
	 * and returns null on success or an error message.
	 */
	public static String doRestore(Context context, boolean needUnzip,
			String remoteFolder, File file, DbxClientV2 dbxClient) {

		String ret = null;

		File parentFolder = new File(file.getParent());
		parentFolder.mkdirs();

		String localFileName = file.getAbsolutePath();
		// Strips only a trailing .zip, so /sdcard/GTD_1.zip becomes /sdcard/GTD_1, and both names
		// are deleted below.
		localFileName = localFileName.replaceAll("\\.zip$", "");
		File unzippedFile = new File(localFileName);

		// delete both file version (in case exists or not) (local system)
		file.delete();
		unzippedFile.delete();

		FileOutputStream outputStream;
		try {
			outputStream = new FileOutputStream(file);
		} catch (FileNotFoundException ex) {
			Log.e(TAG, "Couldn't create a local file to store the file");
			return "Couldn't create a local file to store the file";
		}

		try {
			try {
				// The remote path is built from the local name: "/backup/" and GTD_1.zip give
				// /backup/GTD_1.zip.
				dbxClient.files().download(remoteFolder + file.getName())
						.download(outputStream);
			} finally {
				// The stream is closed even if the download throws, and always before unzipping; a
				// failed close is ignored.
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}

			// The file is unzipped and then deleted only when unzipping is requested and its name
			// contains .zip anywhere.
			if (needUnzip && file.getName().contains(".zip")) {
				FileUtils.unzip(file);
				file.delete();
			}
		} catch (InvalidAccessTokenException e) {
			DropboxProvider.doAuthenticate(context);
			ret = "This app wasn't authenticated properly.";
		}

		catch (DbxException ex) {
			ret = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		} catch (IOException ex) {
			ret = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		}

		return ret;
	}

}
