/*
 * Uploads a file to Dropbox at remoteFolder plus its name, overwriting any file already there, and
 * returns null on success or an error message.
 */
package com.dg.gtd.vp.dropbox;

import android.content.Context;

import com.dg.android.common.FileUtils;
import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class UploadImpl {

	public static String doUpload(Context context, boolean zipRequired,
			String remoteFolder, File file, DbxClientV2 dbxClient) {

		FileInputStream inputStream = null;
		String ret = null;
		final File original = file;
		try {

			if (zipRequired) {
				// From here on the zipped copy replaces file, so the remote name is the zip's
				// name.
				file = FileUtils.zip(file, false, true);
			}

			inputStream = new FileInputStream(file);

			dbxClient
			.files().uploadBuilder(remoteFolder + file.getName())
			.withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);

		} catch (InvalidAccessTokenException e) {
			// Caught before the DbxException branch because it is a subclass; it clears the token
			// and starts re-authentication.
			DropboxProvider.doAuthenticate(context);
			ret = "This app wasn't authenticated properly.";
		}

		catch (DbxException | IOException ex) {
			ret = ex.getMessage() != null ? ex.getMessage() : ex.toString();
		} finally {

			// This runs on success and failure alike, and a failed close is ignored.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}

			// only the zip made here is deleted, never the caller's file
			if (zipRequired && file != original) {
				file.delete();
			}
		}

		return ret;
	}
}
