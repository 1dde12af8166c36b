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
		try {

			if (zipRequired) {
				file = FileUtils.zip(file, false, true);
			}

			inputStream = new FileInputStream(file);

			dbxClient
			.files().uploadBuilder(remoteFolder + file.getName())
			.withMode(WriteMode.OVERWRITE).uploadAndFinish(inputStream);

		} catch (InvalidAccessTokenException e) {
			DropboxProvider.doAuthenticate(context);
			ret = "This app wasn't authenticated properly.";
		}

		catch (DbxException | IOException ex) {
			ret = ex.getMessage();
		} finally {

			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}

			if (zipRequired) {
				file.delete();
			}
		}

		return ret;
	}
}
