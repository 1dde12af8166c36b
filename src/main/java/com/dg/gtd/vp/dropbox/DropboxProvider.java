/*
 * Exposes Dropbox backup and restore through a content provider under the authority
 * com.dg.gtd.vp.dropbox.provider. Path BACKUP is served by update and path RESTORE by query. Both
 * make their Dropbox calls synchronously in the calling thread, with a client built from the
 * access token kept in private shared preferences. When no token is stored, or Dropbox rejects it,
 * the token is removed and an authentication activity is launched. The download and upload code
 * also call the static token helpers and doAuthenticate.
 */
package com.dg.gtd.vp.dropbox;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.dg.android.common.PrefsHelper;
import com.dg.common.constant.DgtIntent;
import com.dg.gtd.vp.dropbox.v2.DropboxClientFactory;
import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;

public class DropboxProvider extends ContentProvider {

	static final String TAG = "DropboxProvider";

	public static final String DROPBOX_PREF_FILE_NAME = "dropbox_prefs_v2";
	public static final String DROPBOX_TOKEN_NAME = "access-token";

	/**
	 * MIME types that getType returns, built from the enum constant names, for example
	 * vnd.android.cursor/BACKUP.
	 */
	public static final String CONTENT_TYPE_BACKUP = "vnd.android.cursor/"
			+ DgtIntent.Operation.BACKUP.name();
	public static final String CONTENT_TYPE_RESTORE = "vnd.android.cursor/"
			+ DgtIntent.Operation.RESTORE.name();

	private static final int BACKUP_CODE = 1000;

	private static final int RESTORE_CODE = 2000;

	private static final UriMatcher sUriMatcher;

	static {
		// init UriMatcher for incoming calls
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.dg.gtd.vp.dropbox.provider",
				DgtIntent.Operation.BACKUP.name(), BACKUP_CODE);
		sUriMatcher.addURI("com.dg.gtd.vp.dropbox.provider",
				DgtIntent.Operation.RESTORE.name(), RESTORE_CODE);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getType(Uri uri) {
		String ret = null;

		// Unmatched URIs throw instead of returning null, so ret is never null when the method
		// returns.
		switch (sUriMatcher.match(uri)) {

		case BACKUP_CODE: {
			ret = CONTENT_TYPE_BACKUP;
			break;
		}

		case RESTORE_CODE: {
			ret = CONTENT_TYPE_RESTORE;
			break;
		}

		default: {
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		}

		return ret;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if (sUriMatcher.match(uri) != RESTORE_CODE) {
			throw new UnsupportedOperationException();
		}

		MatrixCursor ret = null;
		try {

			// Without a token nothing is listed: authentication starts and null is returned.
			if (hasToken(getContext())) {
				// The cursor is created before any Dropbox call, so a failure in getDbxClient or
				// listFolder still returns an empty cursor rather than null.
				ret = new MatrixCursor(
						new String[] { "filename" });

				DbxClientV2 dbxClient = getDbxClient(getContext());
				for (Metadata metadata : dbxClient.files()
						.listFolder("/backup/").getEntries()) {
					if (metadata instanceof FileMetadata) {
						FileMetadata file = (FileMetadata) metadata;

						// This is the same GTD_*.zip filter that the download task uses for its
						// listing.
						if (file.getName().startsWith("GTD_")
								&& file.getName().endsWith(".zip")) {
							ret.addRow(new String[] { file.getName() });
						}
					}
				}
			} else {
				doAuthenticate(getContext());
			}

		} catch (InvalidAccessTokenException e) {
			// A rejected token is cleared and re-authentication starts; the caller still gets the
			// cursor created above.
			doAuthenticate(getContext());
		} catch (DbxException ex) {
			Log.e(TAG, "getting metadata from Dropbox", ex);
		} catch (Exception ex) {
			Log.e(TAG, "getting metadata from Dropbox", ex);
		}

		return ret;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		if (sUriMatcher.match(uri) != BACKUP_CODE) {
			throw new UnsupportedOperationException();
		}

		if (hasToken(getContext())) {

			// Expects file_name to hold a local path and zip_required to be an optional flag.
			String fileName = values.getAsString("file_name");
			Boolean zipRequired = values
					.getAsBoolean("zip_required");

			// a missing value is treated as false
			if (zipRequired == null) {
				zipRequired = false;
			}

			DbxClientV2 dbxClient = getDbxClient(getContext());

			// The upload into /backup/ runs synchronously here; its error is only logged and never
			// reported to the caller.
			String error = UploadImpl.doUpload(getContext(), zipRequired,
					"/backup/", new File(fileName),
					dbxClient);

			if (error != null) {
				Log.e(TAG, error);
			}
		} else {
			// it starts the dropbox authentication process
			doAuthenticate(getContext());
		}

		// Always returns 0, whatever the upload outcome.
		return 0;

	}

	/**
	 * Removes the stored token first, so hasToken reads false until a new token is saved. It then
	 * starts the activity for action com.dg.gtd.vp.MAIN, asking it to authenticate with Dropbox.
	 */
	public static void doAuthenticate(Context context) {
		// clean up current access token
		removeToken(context);

		Intent intent = new Intent(
				"com.dg.gtd.vp.MAIN");
		intent.putExtra("operation", DgtIntent.Operation.AUTHENTICATE.getOperationName());
		intent.putExtra("CLOUDING_SERVICE", DgtIntent.CloudingService.Dropbox.name());

		// add flag when not in activity context
		if (!(context instanceof Activity)) {
			// Android requires FLAG_ACTIVITY_NEW_TASK when a non-activity context, such as this
			// provider, starts an activity; CLEAR_TASK also removes the activities already in that
			// task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
		}

		context.startActivity(intent);
	}

	public static boolean hasToken(Context context) {
		// A missing preference reads as null, which counts as having no token.
		return getAccessToken(context) != null;
	}

	public static String getAccessToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				DROPBOX_PREF_FILE_NAME, Context.MODE_PRIVATE);
		return prefs.getString(DROPBOX_TOKEN_NAME, null);
	}

	/**
	 * Reads the token on every call, so a token saved or removed in between is picked up; when
	 * none is stored, null is passed to the factory.
	 */
	public static DbxClientV2 getDbxClient(Context context) {
		// Initialize the client factory with the stored access token
		String accessToken = getAccessToken(context);
		DropboxClientFactory.init(accessToken);

		return DropboxClientFactory.getClient();
	}

	/**
	 * removeToken and saveAccessToken write the same preference file and key that getAccessToken
	 * reads.
	 */
	public static void removeToken(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(
				DROPBOX_PREF_FILE_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit().remove(DROPBOX_TOKEN_NAME);
		PrefsHelper.persist(editor);
	}

	public static void saveAccessToken(Context context, String accessToken) {
		SharedPreferences prefs = context.getSharedPreferences(
				DROPBOX_PREF_FILE_NAME, Context.MODE_PRIVATE);
		Editor editor = prefs.edit().putString(DROPBOX_TOKEN_NAME, accessToken);
		PrefsHelper.persist(editor);
	}
}
