/*
 * Runs one full sync in the background against the main database, opened writable. Inside one
 * transaction it restores the downloaded sync file, then calls LegacySyncGenerics.doSync for seven
 * tables in fixed order: contexts, tags, goals, folders, notebook, tasks, task notes. It then
 * assigns uuids and asks the generic provider to fix inconsistencies. After the transaction ends
 * it loads the VP database and uploads the sync file. Cancellation is polled between every step
 * and yields false.
 */
package com.dg.gtd.vp.sync.legacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.dg.android.commons.encryption.EncryptionException;
import com.dg.common.constant.DgtIntent;
import com.dg.gtd.android.commons.provider.GtdDatabase;
import com.dg.gtd.android.commons.provider.ProviderContract;
import com.dg.gtd.android.commons.provider.TableColumn;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.TaskNote;
import com.dg.gtd.vp.R;
import com.dg.gtd.vp.sync.AbstractSyncManager;
import com.dg.gtd.vp.sync.SyncException;

import java.io.FileNotFoundException;
import java.nio.channels.FileLockInterruptionException;

/**
 * Passes itself to doSync as the progress manager: newStep opens a step, doSync sets its total and
 * position and polls isCancelled.
 */
public class LegacySyncManager extends
		AbstractSyncManager {

	private static final String TAG = LegacySyncManager.class.getSimpleName();

	public LegacySyncManager(Context context, DgtIntent.CloudingService cloudingService) {
		super(context, cloudingService);
	}

	/**
	 * Returns true only after the upload phase completes; false at any cancellation checkpoint;
	 * checked failures become SyncException.
	 */
	@Override
	protected Boolean doInBackgroundImp(Void... params) throws SyncException {
		final long startTimePoint = System.currentTimeMillis();
		// acessar gtdDb
		GtdDatabase mainDatabaseHelper = new GtdDatabase(getContext(), false);
		// This one handle is the legacy side of every doSync call and the owner of the
		// transaction.
		final SQLiteDatabase mainDatabase = mainDatabaseHelper
				.getWritableDatabase();

		// begin Transaction
		mainDatabase.beginTransaction();
		// A return before setTransactionSuccessful leaves the transaction unmarked, so
		// endTransaction in finally rolls back the restore and every table sync.
		try {
			// download e restore do dbLegacy
			downloadRestoreSyncFile(mainDatabase);
			// cancelamento
			if (isCancelled()) {
				return false;
			}
			// sincroniza
			newStep(getContext().getString(R.string.sync_context));
			// The ProviderContract URI only names the table in mainDatabase by its last path
			// segment; the LegacyDgtDbHelper URI is the provider side.
			LegacySyncGenerics.doSync(getContext(), this, mainDatabase,
					getMetadata(), TableColumn.ContextColumns.class, GtdContext.Column.COLUMNS,
					ProviderContract.Context.getContentUri("com.dg.gtd.vp"),
					LegacyDgtDbHelper.CONTEXT_CONTENT_URI);

			// cancelamento
			if (isCancelled()) {
				return false;
			}
			// sincroniza
			newStep(getContext().getString(R.string.sync_tag));
			LegacySyncGenerics.doSync(getContext(), this, mainDatabase,
					getMetadata(), TableColumn.TagColumns.class, Tag.Column.COLUMNS,
					ProviderContract.Tag.getContentUri("com.dg.gtd.vp"),
					LegacyDgtDbHelper.TAG_CONTENT_URI);

			// cancelamento
			if (isCancelled()) {
				return false;
			}
			// sincroniza
			newStep(getContext().getString(R.string.sync_goal));
			LegacySyncGenerics.doSync(getContext(), this, mainDatabase,
					getMetadata(), TableColumn.GoalColumns.class, Goal.Column.COLUMNS,
					ProviderContract.Goal.getContentUri("com.dg.gtd.vp"),
					LegacyDgtDbHelper.GOAL_CONTENT_URI);

			// cancelamento
			if (isCancelled()) {
				return false;
			}
			// sincroniza
			newStep(getContext().getString(R.string.sync_folder));
			LegacySyncGenerics.doSync(getContext(), this, mainDatabase,
					getMetadata(), TableColumn.FolderColumns.class, Folder.Column.COLUMNS,
					ProviderContract.Folder.getContentUri("com.dg.gtd.vp"),
					LegacyDgtDbHelper.FOLDER_CONTENT_URI);

			// cancelamento
			if (isCancelled()) {
				return false;
			}
			// sincroniza
			newStep(getContext().getString(R.string.sync_notebook));
			LegacySyncGenerics.doSync(getContext(), this, mainDatabase,
					getMetadata(), TableColumn.NotebookColumns.class,
					NotebookPage.Column.COLUMNS,
					ProviderContract.Notebook.getContentUri("com.dg.gtd.vp"),
					LegacyDgtDbHelper.NOTEBOOK_CONTENT_URI);

			// cancelamento
			if (isCancelled()) {
				return false;
			}
			// sincroniza
			newStep(getContext().getString(R.string.sync_task));
			// Goals and tasks also get parent resolution inside doSync.
			LegacySyncGenerics.doSync(getContext(), this, mainDatabase,
					getMetadata(), TableColumn.TaskColumns.class,
					Task.Column.COLUMNS,
					ProviderContract.Task.getContentUri("com.dg.gtd.vp"),
					LegacyDgtDbHelper.TASK_CONTENT_URI);

			// cancelamento
			if (isCancelled()) {
				return false;
			}
			// sincroniza
			newStep(getContext().getString(R.string.sync_tasknote));
			// Task notes are the one table whose deleted-flag rows doSync does not purge first.
			LegacySyncGenerics.doSync(getContext(), this, mainDatabase,
					getMetadata(), TableColumn.TasknoteColumns.class,
					TaskNote.Column.COLUMNS,
					ProviderContract.TaskNote.getContentUri("com.dg.gtd.vp"),
					LegacyDgtDbHelper.TASKNOTE_CONTENT_URI);

			// cancelamento
			if (isCancelled()) {
				return false;
			}
			// marca a transação como bem-sucedida
			mainDatabase.setTransactionSuccessful();
			// cancelamento
			if (isCancelled()) {
				// The transaction is already marked successful, so returning false from here still
				// commits.
				return false;
			}
			newStep(getContext().getString(R.string.set_uuid));
			// salva o dgtLegacy agora sem entidade sem uuid
			LegacyDgtDbHelper.setUuid(getContext());

			// cancelamento
			if (isCancelled()) {
				return false;
			}
			// finalmente pede ao provider a correção de inconsistências
			newStep(getContext().getString(R.string.resolve_inconsistences));
			// The current sync start time is sent as "modified" with the FIX_INCONSISTENCES
			// operation URI.
			ContentValues values = new ContentValues();
			values.put("modified", getMetadata()
					.getCurrentSyncStartTime());
			getContext().getContentResolver().update(
					Uri.parse("content://com.dg.gtd.provider.generic/"
							+ DgtIntent.Operation.FIX_INCONSISTENCES.name()), values,
					null, null);

			// cancelamento
			if (isCancelled()) {
				return false;
			}
		} catch (FileNotFoundException e) {
			// Quando não tem arquivo zip e não existe dados para sincronizar,
			// seta o uuid de todo mundo...
			newStep(getContext().getString(R.string.set_uuid));
			// No sync file: only uuids are assigned. The transaction is never marked, so it rolls
			// back, and the upload phase still runs.
			LegacyDgtDbHelper.setUuid(getContext());
		} catch (EncryptionException e) {
			// Encryption errors are rethrown as SyncException with the cause attached.
			throw new SyncException("Encryption/Decryption error", e);
		} catch (FileLockInterruptionException e) {
			throw new SyncException(getContext().getString(R.string.sync_locked),
					e);
		} finally {
			// Commits only if marked successful, then releases the helper, on every exit path.
			mainDatabase.endTransaction();
			mainDatabaseHelper.close();
		}

		// cancelamento
		if (isCancelled()) {
			return false;
		}
		// UPLOAD DA SINCRONIZAÇÃO
		try {
			// The upload phase runs outside the transaction, after the database has been closed.
			newStep(getContext().getString(R.string.load));
			// loadDbVp
			LegacyVpDbHelper.loadVpDb(getContext(), this);
			// cancelamento
			if (isCancelled()) {
				return false;
			}
			backupUploadSyncFile();// backupUploadSyncFile
			// cancelamento
			if (isCancelled()) {
				return false;
			}
		} catch (EncryptionException e) {
			// Encryption errors raised while uploading are likewise rethrown as SyncException.
			throw new SyncException(
					"DGT VP: Encryption error while uploading zip file", e);
		}
		// completa a sincronização
		newStep(getContext().getString(R.string.sync_complete));
		Log.i(TAG,
				String.format("DGT VP: TOTAL SYNC DURATION %s ms",
						System.currentTimeMillis() - startTimePoint));
		// True is reached only when no cancellation was seen at any checkpoint.
		return true;
	}
}
