/*
 * Uploads one local file to the Dropbox /backup/ folder on a background thread, optionally zipping
 * it first, while the constructor's horizontal progress dialog is shown. The work is done by
 * UploadImpl.doUpload. Its result, null or an error message, decides whether onPostExecute toasts
 * success and goes back or toasts the error and finishes the activity.
 */
package com.dg.gtd.vp.dropbox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.core.v2.DbxClientV2;

import java.io.File;

public class DropboxUpload extends AsyncTask<Void, Long, Boolean> {

	static final String TAG = "DropboxUpload";

	private final DbxClientV2 mDbxClient;
	private final ProgressDialog mDialog;
	private Activity mContext;
	private File mFile;
	private boolean mZipRequired;
	private String mErrorMsg;
	private long mFileLen;

	public DropboxUpload(Activity context, File file, boolean zipRequired,
			final DbxClientV2 dbxClient) {
		super();
		mContext = context;
		mZipRequired = zipRequired;
		mDbxClient = dbxClient;
		// The length is taken here, before doUpload may replace the file with a zipped copy.
		mFileLen = file.length();
		mFile = file;

		String msg = "Uploading " + file.getName();

		mDialog = new ProgressDialog(context);
		mDialog.setMax(100);
		mDialog.setMessage(msg);
		mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDialog.setProgress(0);

		mDialog.show();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		mErrorMsg = UploadImpl.doUpload(mContext, mZipRequired, "/backup/", mFile, mDbxClient);

		return mErrorMsg == null;
	}



	@Override
	protected void onProgressUpdate(Long... progress) {
		// Uses the same rounding as the download task: 300 of 1200 bytes gives 25.0 + 0.5, which
		// is truncated to 25.
		int ret = (int) (progress[0] * 100.0 / mFileLen + 0.5);
		mDialog.setProgress(ret);
	}

	@Override
	protected void onPostExecute(Boolean result) {
		mDialog.dismiss();

        // show result toast
		if (result) {
			showToast("File successfully uploaded");
		} else {
			showToast(mErrorMsg);
		}

		// take back; a failed upload goes back cancelled
		if (result) {
			mContext.onBackPressed();
		} else {
			mContext.finish();
		}
	}

	private void showToast(String errorMessage) {
		Toast.makeText(mContext, errorMessage, Toast.LENGTH_LONG).show();
	}
}
