/*
 * Writes the app's task database to a JSON backup file and reads such a file back into SQLite,
 * replacing the rows that were there. backupToFile queries each content-provider table through the
 * ContentResolver and streams one named array per non-empty table, plus the sync log held in the
 * shared metadata, into a single JSON object that starts with a version number. restoreFromFile
 * clears the tables inside one outer transaction, then hands each top-level key to a matching
 * parse method, which reads that array and inserts rows straight into the SQLiteDatabase inside
 * its own nested transaction. Timestamps go through CloudingUtility's backup date format in both
 * directions. Progress is reported to the sync manager as steps out of 15.
 */
package com.dg.gtd.vp.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.dg.android.commons.encryption.EncryptionException;
import com.dg.gtd.android.commons.provider.GtdDatabase;
import com.dg.gtd.android.commons.provider.ProviderContract;
import com.dg.gtd.android.commons.provider.TableColumn;
import com.dg.gtd.android.commons.provider.TableColumn.AlarmColumns;
import com.dg.gtd.android.commons.provider.TableColumn.CommonColumns;
import com.dg.gtd.android.commons.provider.TableColumn.ContextColumns;
import com.dg.gtd.android.commons.provider.TableColumn.FolderColumns;
import com.dg.gtd.android.commons.provider.TableColumn.GoalColumns;
import com.dg.gtd.android.commons.provider.TableColumn.NotebookColumns;
import com.dg.gtd.android.commons.provider.TableColumn.NotebookFolderColumns;
import com.dg.gtd.android.commons.provider.TableColumn.TagColumns;
import com.dg.gtd.android.commons.provider.TableColumn.TaskColumns;
import com.dg.gtd.android.commons.provider.TableColumn.TaskContextColumns;
import com.dg.gtd.android.commons.provider.TableColumn.TaskDependencyColumns;
import com.dg.gtd.android.commons.provider.TableColumn.TaskFolderColumns;
import com.dg.gtd.android.commons.provider.TableColumn.TaskGoalColumns;
import com.dg.gtd.android.commons.provider.TableColumn.TaskTagColumns;
import com.dg.gtd.android.commons.provider.TableColumn.TasknoteColumns;
import com.dg.gtd.vp.sync.log.RecentSyncLogEntry;
import com.dg.gtd.vp.sync.log.SyncLog;
import com.dg.gtd.vp.util.CloudingUtility;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;

/**
 * JsonStreamHelper class formats a JSON stream to write out to a storage device and parses the JSON input stream and writes it to the database.
 */
public class JsonStreamHelper implements StreamHelperIF {
	/**
	 * Log tag used for the restore timing message and for the SQLException messages logged in
	 * every parse method.
	 */
	private static final String TAG = "JsonStreamHelper";
	
	/**
	 * Written as the value of the "version" key at the start of every backup; restoreFromFile
	 * reads that value back but does not act on it.
	 */
	private static final int COLOR_VERSION = 2;
	/**
	 * One tab per nesting level, so the backup is written as indented, line-broken JSON rather
	 * than as a single line.
	 */
	private static final String INDENT = "\t";
	/**
	 * Top-level key holding the format number; it is always the first name written in
	 * backupToFile.
	 */
	private static final String VERSION = "version";
	/**
	 * Top-level key for the array of sync log entries; formatSyncLog writes it and parseSyncLog
	 * reads it back.
	 */
	private static final String SYNC_LOG = "syncLog";
	/**
	 * Per-entry keys inside the sync log array; the writer and the reader must use the same
	 * strings, or restored entries would come back with fields unset.
	 */
	private static final String DEVICE_ID = "deviceId";
	private static final String PREV_CLOUD_SYNC_TIME = "prevSyncTime";
	private static final String CLOUD_SYNC_TIME = "syncTime";
	
	/**
	 * Used only to reach the ContentResolver that the format methods query.
	 */
	private final Context mContext;
	/**
	 * Receives updateStepProgress calls during both backup and restore, and is not otherwise used
	 * here.
	 */
	private final AbstractSyncManager mSyncManager;
	/**
	 * Authority passed to every ProviderContract getContentUri call on the backup side, so the
	 * queries go to this provider.
	 */
	private final String mAuthority;
	/**
	 * Supplies the SyncLog whose entries are written on backup and appended to on restore.
	 */
	private final SyncMetaData mMetadata;

	/**
	 * Stores its four collaborators and does no work of its own; nothing happens until
	 * backupToFile or restoreFromFile is called.
	 */
	public JsonStreamHelper(Context context, AbstractSyncManager syncManager, String authority, SyncMetaData metadata) {
		mContext = context;
		mSyncManager = syncManager;
		mAuthority = authority;
		mMetadata = metadata;
	}

	/**
	 * Writes one JSON object made of the version, the sync log and one array per table, in a fixed
	 * order. Entity tables come before the link tables that refer to their ids. Each table step is
	 * preceded by a progress update numbered 1 to 15, so the sync manager sees the step number of
	 * the section about to be written.
	 */
	@Override
	public void backupToFile(File backupFile) throws IOException {
		// mkdirs creates the path, including every missing parent, as directories, and delete then
		// removes only the last one. This leaves the parent folders in place and the target path
		// empty. If a regular file already sits at that path, mkdirs fails and delete removes the
		// old file, so FileWriter below always starts a new file.
		backupFile.mkdirs();
		backupFile.delete();
		// FileWriter, BufferedWriter and JsonWriter are stacked, so closing the JsonWriter at the
		// end also flushes and closes the buffers and the file.
		FileWriter backupFileWriter = new FileWriter(backupFile);
		BufferedWriter bufferedWriter = new BufferedWriter(backupFileWriter);
		JsonWriter writer = new JsonWriter(bufferedWriter);
		writer.setIndent(INDENT);
		// The version pair is always the first member of the root object; the sync log and the
		// table arrays follow as further members of that same object.
		writer.beginObject().name(VERSION).value(COLOR_VERSION);
		
		// The first argument is the total number of steps and the second is the current one, so
		// this call reports step 1 of 15 before the sync log is written.
		mSyncManager.updateStepProgress(15, 1);
		formatSyncLog(writer);
		mSyncManager.updateStepProgress(15, 2);
		// Writes the "task" array. Each later format call adds its own array only when its table
		// has rows, so an empty table produces no key at all.
		formatTasks(writer);
		mSyncManager.updateStepProgress(15, 3);
		formatFolders(writer);
		mSyncManager.updateStepProgress(15, 4);
		formatContexts(writer);
		mSyncManager.updateStepProgress(15, 5);
		formatTags(writer);
		mSyncManager.updateStepProgress(15, 6);
		formatGoals(writer);
		mSyncManager.updateStepProgress(15, 7);
		formatTaskNotes(writer);
		mSyncManager.updateStepProgress(15, 8);
		formatAlarms(writer);
		mSyncManager.updateStepProgress(15, 9);
		formatNotebooks(writer);
		mSyncManager.updateStepProgress(15, 10);
		// Link tables start here. They hold only pairs of ids plus timestamps, which restore can
		// match up only because the entity rows above keep their original _id values.
		formatTaskFolder(writer);
		mSyncManager.updateStepProgress(15, 11);
		formatTaskContext(writer);
		mSyncManager.updateStepProgress(15, 12);
		formatTaskDependency(writer);
		mSyncManager.updateStepProgress(15, 13);
		formatTaskTag(writer);
		mSyncManager.updateStepProgress(15, 14);
		formatTaskGoal(writer);
		mSyncManager.updateStepProgress(15, 15);
		formatNotebookFolder(writer);

		// Closes the root object that was opened with the version. Closing the writer flushes
		// everything to disk; an unclosed writer could leave the file truncated.
		writer.endObject();
		writer.close();
	}

	/**
	 * Replaces the whole database with the contents of a backup file. Everything runs inside one
	 * outer transaction, and each parse method opens a nested transaction within it. With
	 * Android's nested transactions, any failure in an inner block, or any exception escaping to
	 * the finally below, rolls back the entire restore, including the row deletion.
	 */
	@Override
	public void restoreFromFile(SQLiteDatabase db, File restoreFile) throws FileNotFoundException, IOException, EncryptionException, ParseException {
		// Start time for the duration written to the log after the transaction has ended.
		long restoreTimerStart = System.currentTimeMillis();
		// Opened before the delete and before the file is even opened, so a missing file, which
		// throws FileNotFoundException, still ends the transaction without success and the deleted
		// rows come back.
		db.beginTransaction();
		// Clears the existing rows inside the transaction, so a failed restore keeps them.
		GtdDatabase.deleteRows(db);
		// Declared outside the try so the finally can close it. It stays null when opening the
		// file fails, which is why the close is guarded.
		JsonReader reader = null;
		try {
			FileReader backupFileReader = new FileReader(restoreFile);
			BufferedReader bufferedReader = new BufferedReader(backupFileReader);
			reader = new JsonReader(bufferedReader);
			// Expects the root to be a JSON object; any other top-level token makes JsonReader
			// throw, and the transaction rolls back.
			reader.beginObject();
			// Counts only the sections actually found, not fixed slots. For a file holding
			// version, syncLog, task and folder, the reports are 1, 2 and 3 of 15, and the version
			// key adds nothing.
			int parseProgress = 0;
			while (reader.hasNext()) {
				String name = reader.nextName();
				// The version number is consumed so the reader moves on to the next name, but its
				// value does not change how any later section is parsed.
				if (VERSION.equals(name)) {
					reader.nextInt();
				} else if (SYNC_LOG.equals(name)) {
					// The pre-increment reports the step number before the section is parsed. A
					// backup that left out empty tables therefore finishes below 15.
					mSyncManager.updateStepProgress(15, ++parseProgress);
					parseSyncLog(reader);
				} else if ("task".equals(name)) {
					mSyncManager.updateStepProgress(15, ++parseProgress);
					parseTasks(reader, db);
				} else if ("folder".equals(name)) {
					mSyncManager.updateStepProgress(15, ++parseProgress);
					parseFolders(reader, db);
				} else if ("context".equals(name)) {
					mSyncManager.updateStepProgress(15, ++parseProgress);
					parseContexts(reader, db);
				} else if ("tag".equals(name)) {
					mSyncManager.updateStepProgress(15, ++parseProgress);
					parseTags(reader, db);
				} else if ("goal".equals(name)) {
					mSyncManager.updateStepProgress(15, ++parseProgress);
					parseGoals(reader, db);
				} else if ("tasknote".equals(name)) {
					mSyncManager.updateStepProgress(15, ++parseProgress);
					parseTaskNotes(reader, db);
				} else if ("alarm".equals(name)) {
					mSyncManager.updateStepProgress(15, ++parseProgress);
					parseAlarms(reader, db);
				} else if ("notebook".equals(name)) {
					mSyncManager.updateStepProgress(15, ++parseProgress);
					parseNotebooks(reader, db);
				} else if ("task_folder".equals(name)) {
					mSyncManager.updateStepProgress(15, ++parseProgress);
					parseTaskFolder(reader, db);
				} else if ("task_context".equals(name)) {
					mSyncManager.updateStepProgress(15, ++parseProgress);
					parseTaskContext(reader, db);
				} else if ("task_dependency".equals(name)) {
					mSyncManager.updateStepProgress(15, ++parseProgress);
					parseTaskDependency(reader, db);
				} else if ("task_tag".equals(name)) {
					mSyncManager.updateStepProgress(15, ++parseProgress);
					parseTaskTag(reader, db);
				} else if ("task_goal".equals(name)) {
					mSyncManager.updateStepProgress(15, ++parseProgress);
					parseTaskGoal(reader, db);
				} else if ("notebook_folder".equals(name)) {
					mSyncManager.updateStepProgress(15, ++parseProgress);
					parseNotebookFolder(reader, db);
				}
			}
			// Consumes the closing brace of the root object; the transaction is marked successful
			// only after the whole document has been read.
			reader.endObject();
			// Marks the outer transaction successful. This takes effect only if every nested parse
			// transaction was also marked successful; otherwise endTransaction rolls back
			// everything.
			db.setTransactionSuccessful();
		} finally {
			// Runs on success and on every exception. It commits or rolls back, then releases the
			// file, which also closes the BufferedReader and FileReader under the JsonReader.
			db.endTransaction();
			if (reader != null) reader.close();
		}
		// Logged only when no exception escaped, because a thrown exception leaves the method from
		// the finally above before reaching this line.
		Log.i(TAG, String.format("DGT VP: Restore %s ms.", System.currentTimeMillis() - restoreTimerStart));
	}
	
	/**
	 * Writes the SYNC_LOG array from the metadata's recent entries, one object per entry, holding
	 * the device id and two times in the backup date format. The key and its array are written
	 * even when the list is empty, unlike the table sections.
	 */
	private void formatSyncLog(JsonWriter writer) throws IOException {
		writer.name(SYNC_LOG).beginArray();
		// Iterates whatever getRecentSyncLog returns at this moment; entries added to the log
		// after this loop are not in the backup.
		for (RecentSyncLogEntry syncLogEntry : mMetadata.getSyncLog().getRecentSyncLog()) {
			writer.beginObject().name(DEVICE_ID).value(syncLogEntry.getDeviceId())
					.name(PREV_CLOUD_SYNC_TIME).value(CloudingUtility.formatBackupDateTimeMillis(syncLogEntry.getPrevSyncTime()))
					.name(CLOUD_SYNC_TIME).value(CloudingUtility.formatBackupDateTimeMillis(syncLogEntry.getSyncTime()))
				.endObject();
		}
		writer.endArray();
	}
	
	/**
	 * Writes every row of the task table as one JSON object under "task". Key names come from the
	 * TaskColumns enum names, so the parse side can match them with the same enum. Date-like
	 * columns go through formatBackupDateTimeMillis; the other numeric columns are written as raw
	 * longs.
	 */
	private void formatTasks(JsonWriter writer) throws IOException {
		Uri taskUri = ProviderContract.Task.getContentUri(mAuthority);
		// Asks for exactly the columns listed in TaskColumns. Every getColumnIndex lookup below
		// depends on each of those names being in the projection.
		Cursor cursor = mContext.getContentResolver().query(taskUri, TableColumn.columnNames(TaskColumns.class), null, null, null);
		// A null cursor, which the ContentResolver can return, writes nothing for this table, and
		// the method returns normally.
		if (cursor != null) {
			// An empty table skips the key entirely rather than writing an empty array; restore
			// copes with this because it dispatches on whichever keys are present.
			if (cursor.getCount() > 0) {
				writer.name("task").beginArray();
				while (cursor.moveToNext()) {
					// Text columns such as note can be null; Gson's JsonWriter writes a null
					// String as JSON null, which is why parseTasks checks for a NULL token before
					// reading note.
					writer.beginObject().name(TaskColumns._id.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns._id.name())))
						.name(TaskColumns.parent_id.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.parent_id.name())))
						.name(TaskColumns.uuid.name()).value(cursor.getString(cursor.getColumnIndex(TaskColumns.uuid.name())))
						.name(TaskColumns.created.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskColumns.created.name()))))
						.name(TaskColumns.modified.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskColumns.modified.name()))))
						.name(TaskColumns.completed.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskColumns.completed.name()))))
						.name(TaskColumns.deleted.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskColumns.deleted.name()))))
						.name(TaskColumns.ordinal.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.ordinal.name())))
						.name(TaskColumns.title.name()).value(cursor.getString(cursor.getColumnIndex(TaskColumns.title.name())))
						.name(TaskColumns.note.name()).value(cursor.getString(cursor.getColumnIndex(TaskColumns.note.name())))
						.name(TaskColumns.type.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.type.name())))
						.name(TaskColumns.starred.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.starred.name())))
						.name(TaskColumns.status.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.status.name())))
						.name(TaskColumns.priority.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.priority.name())))
						.name(TaskColumns.importance.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.importance.name())))
						.name(TaskColumns.start_date.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskColumns.start_date.name()))))
						.name(TaskColumns.start_time_set.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.start_time_set.name())))
						.name(TaskColumns.due_date.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskColumns.due_date.name()))))
						.name(TaskColumns.due_date_project.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskColumns.due_date_project.name()))))
						.name(TaskColumns.due_time_set.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.due_time_set.name())))
						.name(TaskColumns.due_date_mod.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.due_date_mod.name())))
						.name(TaskColumns.floating_event.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.floating_event.name())))
						.name(TaskColumns.duration.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.duration.name())))
						.name(TaskColumns.energy_required.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.energy_required.name())))
						.name(TaskColumns.repeat_from.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.repeat_from.name())))
						.name(TaskColumns.repeat_pattern.name()).value(cursor.getString(cursor.getColumnIndex(TaskColumns.repeat_pattern.name())))
						.name(TaskColumns.repeat_end.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.repeat_end.name())))
						.name(TaskColumns.hide_pattern.name()).value(cursor.getString(cursor.getColumnIndex(TaskColumns.hide_pattern.name())))
						.name(TaskColumns.hide_until.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskColumns.hide_until.name()))))
						.name(TaskColumns.prevent_auto_purge.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.prevent_auto_purge.name())))
						.name(TaskColumns.trash_bin.name()).value(cursor.getLong(cursor.getColumnIndex(TaskColumns.trash_bin.name())))
						.name(TaskColumns.metainf.name()).value(cursor.getString(cursor.getColumnIndex(TaskColumns.metainf.name())))
					.endObject();
				}
				writer.endArray();
			}
			// Closed only on the normal path, after the array is ended.
			cursor.close();
		}
	}

	/**
	 * Writes the folder table under "folder", using the same name-per-column scheme as the tasks.
	 * Colours are taken from bg_color as a string, so a restored folder gets the same text back
	 * through the bg_color branch of parseFolders.
	 */
	private void formatFolders(JsonWriter writer) throws IOException {
		Uri folderUri = ProviderContract.Folder.getContentUri(mAuthority);
		Cursor cursor = mContext.getContentResolver().query(folderUri, TableColumn.columnNames(FolderColumns.class), null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				writer.name("folder").beginArray();
				while (cursor.moveToNext()) {
					writer.beginObject().name(FolderColumns._id.name()).value(cursor.getLong(cursor.getColumnIndex(FolderColumns._id.name())))
						.name(FolderColumns.parent_id.name()).value(cursor.getLong(cursor.getColumnIndex(FolderColumns.parent_id.name())))
						.name(FolderColumns.uuid.name()).value(cursor.getString(cursor.getColumnIndex(FolderColumns.uuid.name())))
						.name(FolderColumns.created.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(FolderColumns.created.name()))))
						.name(FolderColumns.modified.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(FolderColumns.modified.name()))))
						.name(FolderColumns.deleted.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(FolderColumns.deleted.name()))))
						.name(FolderColumns.ordinal.name()).value(cursor.getLong(cursor.getColumnIndex(FolderColumns.ordinal.name())))
						.name(FolderColumns.title.name()).value(cursor.getString(cursor.getColumnIndex(FolderColumns.title.name())))
						.name(FolderColumns.note.name()).value(cursor.getString(cursor.getColumnIndex(FolderColumns.note.name())))
						.name(FolderColumns.bg_color.name()).value(cursor.getString(cursor.getColumnIndex(FolderColumns.bg_color.name())))
						.name(FolderColumns.visible.name()).value(cursor.getLong(cursor.getColumnIndex(FolderColumns.visible.name())))
					.endObject();
				}
				writer.endArray();
			}
			cursor.close();
		}
	}
	
	/**
	 * Writes the context table under "context". The columns are the same as for folders and tags:
	 * ids, uuid, three timestamps, ordinal, title, note, bg_color and visible.
	 */
	private void formatContexts(JsonWriter writer) throws IOException {
		Uri contextUri = ProviderContract.Context.getContentUri(mAuthority);
		Cursor cursor = mContext.getContentResolver().query(contextUri, TableColumn.columnNames(ContextColumns.class), null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				writer.name("context").beginArray();
				while (cursor.moveToNext()) {
					writer.beginObject().name(ContextColumns._id.name()).value(cursor.getLong(cursor.getColumnIndex(ContextColumns._id.name())))
						.name(ContextColumns.parent_id.name()).value(cursor.getLong(cursor.getColumnIndex(ContextColumns.parent_id.name())))
						.name(ContextColumns.uuid.name()).value(cursor.getString(cursor.getColumnIndex(ContextColumns.uuid.name())))
						.name(ContextColumns.created.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(ContextColumns.created.name()))))
						.name(ContextColumns.modified.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(ContextColumns.modified.name()))))
						.name(ContextColumns.deleted.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(ContextColumns.deleted.name()))))
						.name(ContextColumns.ordinal.name()).value(cursor.getLong(cursor.getColumnIndex(ContextColumns.ordinal.name())))
						.name(ContextColumns.title.name()).value(cursor.getString(cursor.getColumnIndex(ContextColumns.title.name())))
						.name(ContextColumns.note.name()).value(cursor.getString(cursor.getColumnIndex(ContextColumns.note.name())))
						.name(ContextColumns.bg_color.name()).value(cursor.getString(cursor.getColumnIndex(ContextColumns.bg_color.name())))
						.name(ContextColumns.visible.name()).value(cursor.getLong(cursor.getColumnIndex(ContextColumns.visible.name())))
					.endObject();
				}
				writer.endArray();
			}
			cursor.close();
		}
	}

	/**
	 * Writes the tag table under "tag", with the same column set and the same empty-table and
	 * null-cursor handling as folders and contexts.
	 */
	private void formatTags(JsonWriter writer) throws IOException {
		Uri tagUri = ProviderContract.Tag.getContentUri(mAuthority);
		Cursor cursor = mContext.getContentResolver().query(tagUri, TableColumn.columnNames(TagColumns.class), null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				writer.name("tag").beginArray();
				while (cursor.moveToNext()) {
					writer.beginObject().name(TagColumns._id.name()).value(cursor.getLong(cursor.getColumnIndex(TagColumns._id.name())))
						.name(TagColumns.parent_id.name()).value(cursor.getLong(cursor.getColumnIndex(TagColumns.parent_id.name())))
						.name(TagColumns.uuid.name()).value(cursor.getString(cursor.getColumnIndex(TagColumns.uuid.name())))
						.name(TagColumns.created.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TagColumns.created.name()))))
						.name(TagColumns.modified.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TagColumns.modified.name()))))
						.name(TagColumns.deleted.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TagColumns.deleted.name()))))
						.name(TagColumns.ordinal.name()).value(cursor.getLong(cursor.getColumnIndex(TagColumns.ordinal.name())))
						.name(TagColumns.title.name()).value(cursor.getString(cursor.getColumnIndex(TagColumns.title.name())))
						.name(TagColumns.note.name()).value(cursor.getString(cursor.getColumnIndex(TagColumns.note.name())))
						.name(TagColumns.bg_color.name()).value(cursor.getString(cursor.getColumnIndex(TagColumns.bg_color.name())))
						.name(TagColumns.visible.name()).value(cursor.getLong(cursor.getColumnIndex(TagColumns.visible.name())))
					.endObject();
				}
				writer.endArray();
			}
			cursor.close();
		}
	}
	
	/**
	 * Writes the goal table under "goal". Beyond the shared folder-like columns it adds
	 * time_period and archived as raw longs, which parseGoals reads back with nextLong.
	 */
	private void formatGoals(JsonWriter writer) throws IOException {
		Uri goalUri = ProviderContract.Goal.getContentUri(mAuthority);
		Cursor cursor = mContext.getContentResolver().query(goalUri, TableColumn.columnNames(GoalColumns.class), null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				writer.name("goal").beginArray();
				while (cursor.moveToNext()) {
					writer.beginObject().name(GoalColumns._id.name()).value(cursor.getLong(cursor.getColumnIndex(GoalColumns._id.name())))
						.name(GoalColumns.parent_id.name()).value(cursor.getLong(cursor.getColumnIndex(GoalColumns.parent_id.name())))
						.name(GoalColumns.uuid.name()).value(cursor.getString(cursor.getColumnIndex(GoalColumns.uuid.name())))
						.name(GoalColumns.created.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(GoalColumns.created.name()))))
						.name(GoalColumns.modified.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(GoalColumns.modified.name()))))
						.name(GoalColumns.deleted.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(GoalColumns.deleted.name()))))
						.name(GoalColumns.ordinal.name()).value(cursor.getLong(cursor.getColumnIndex(GoalColumns.ordinal.name())))
						.name(GoalColumns.title.name()).value(cursor.getString(cursor.getColumnIndex(GoalColumns.title.name())))
						.name(GoalColumns.note.name()).value(cursor.getString(cursor.getColumnIndex(GoalColumns.note.name())))
						.name(GoalColumns.time_period.name()).value(cursor.getLong(cursor.getColumnIndex(GoalColumns.time_period.name())))
						.name(GoalColumns.archived.name()).value(cursor.getLong(cursor.getColumnIndex(GoalColumns.archived.name())))
						.name(GoalColumns.bg_color.name()).value(cursor.getString(cursor.getColumnIndex(GoalColumns.bg_color.name())))
						.name(GoalColumns.visible.name()).value(cursor.getLong(cursor.getColumnIndex(GoalColumns.visible.name())))
					.endObject();

				}
				writer.endArray();
			}
			cursor.close();
		}
	}
	
	/**
	 * Writes each task note under "tasknote". Rows are linked to their task by task_id instead of
	 * parent_id, and there is no note or deleted column in this projection.
	 */
	private void formatTaskNotes(JsonWriter writer) throws IOException {
		Uri tasknoteUri = ProviderContract.TaskNote.getContentUri(mAuthority);
		Cursor cursor = mContext.getContentResolver().query(tasknoteUri, TableColumn.columnNames(TasknoteColumns.class), null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				writer.name("tasknote").beginArray();
				while (cursor.moveToNext()) {
					writer.beginObject().name(TasknoteColumns._id.name()).value(cursor.getLong(cursor.getColumnIndex(TasknoteColumns._id.name())))
						.name(TasknoteColumns.task_id.name()).value(cursor.getLong(cursor.getColumnIndex(TasknoteColumns.task_id.name())))
						.name(TasknoteColumns.uuid.name()).value(cursor.getString(cursor.getColumnIndex(TasknoteColumns.uuid.name())))
						.name(TasknoteColumns.created.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TasknoteColumns.created.name()))))
						.name(TasknoteColumns.modified.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TasknoteColumns.modified.name()))))
						.name(TasknoteColumns.ordinal.name()).value(cursor.getLong(cursor.getColumnIndex(TasknoteColumns.ordinal.name())))
						.name(TasknoteColumns.title.name()).value(cursor.getString(cursor.getColumnIndex(TasknoteColumns.title.name())))
						.name(TasknoteColumns.bg_color.name()).value(cursor.getString(cursor.getColumnIndex(TasknoteColumns.bg_color.name())))
						.name(TasknoteColumns.visible.name()).value(cursor.getLong(cursor.getColumnIndex(TasknoteColumns.visible.name())))
					.endObject();
				}
				writer.endArray();
			}
			cursor.close();
		}
	}
	
	/**
	 * Writes alarms under "alarm". The first nine columns are always written. The remaining six
	 * are written only when the column is not SQL NULL, so a missing key in the backup means the
	 * column was null.
	 */
	private void formatAlarms(JsonWriter writer) throws IOException {
		Uri alarmUri = ProviderContract.Alarm.getContentUri(mAuthority);
		Cursor cursor = mContext.getContentResolver().query(alarmUri, TableColumn.columnNames(AlarmColumns.class), null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				writer.name("alarm").beginArray();
				while (cursor.moveToNext()) {
					writer.beginObject().name(AlarmColumns._id.name()).value(cursor.getLong(cursor.getColumnIndex(AlarmColumns._id.name())))
						.name(AlarmColumns.task_id.name()).value(cursor.getLong(cursor.getColumnIndex(AlarmColumns.task_id.name())))
						.name(AlarmColumns.uuid.name()).value(cursor.getString(cursor.getColumnIndex(AlarmColumns.uuid.name())))
						.name(AlarmColumns.created.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(AlarmColumns.created.name()))))
						.name(AlarmColumns.modified.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(AlarmColumns.modified.name()))))
						.name(AlarmColumns.alarm.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(AlarmColumns.alarm.name()))))
						.name(AlarmColumns.reminder.name()).value(cursor.getLong(cursor.getColumnIndex(AlarmColumns.reminder.name())))
						.name(AlarmColumns.active.name()).value(cursor.getLong(cursor.getColumnIndex(AlarmColumns.active.name())))
						.name(AlarmColumns.note.name()).value(cursor.getString(cursor.getColumnIndex(AlarmColumns.note.name())));
					// isNull is checked before getLong because getLong cannot signal a null. A
					// null nagging value would otherwise be saved as an ordinary number and
					// restored as a real setting instead of staying null.
					if (!cursor.isNull(cursor.getColumnIndex(AlarmColumns.nagging.name()))) { writer.name(AlarmColumns.nagging.name()).value(cursor.getLong(cursor.getColumnIndex(AlarmColumns.nagging.name()))); }
					if (!cursor.isNull(cursor.getColumnIndex(AlarmColumns.insistent.name()))) { writer.name(AlarmColumns.insistent.name()).value(cursor.getLong(cursor.getColumnIndex(AlarmColumns.insistent.name()))); }
					if (!cursor.isNull(cursor.getColumnIndex(AlarmColumns.vibrate_pattern.name()))) { writer.name(AlarmColumns.vibrate_pattern.name()).value(cursor.getLong(cursor.getColumnIndex(AlarmColumns.vibrate_pattern.name()))); }
					if (!cursor.isNull(cursor.getColumnIndex(AlarmColumns.sound.name()))) { writer.name(AlarmColumns.sound.name()).value(cursor.getLong(cursor.getColumnIndex(AlarmColumns.sound.name()))); }
					if (!cursor.isNull(cursor.getColumnIndex(AlarmColumns.wakeup.name()))) { writer.name(AlarmColumns.wakeup.name()).value(cursor.getLong(cursor.getColumnIndex(AlarmColumns.wakeup.name()))); }
					if (!cursor.isNull(cursor.getColumnIndex(AlarmColumns.bg_color.name()))) { writer.name(AlarmColumns.bg_color.name()).value(cursor.getString(cursor.getColumnIndex(AlarmColumns.bg_color.name()))); }
					// The object is ended separately from the chained calls because the optional
					// pairs above have to be added to it first.
					writer.endObject();
				}
				writer.endArray();
			}
			cursor.close();
		}
	}
	
	/**
	 * Writes notebooks under "notebook". Unlike most tables here, notebooks have no parent_id in
	 * the projection, but they do have a starred flag written as a long.
	 */
	private void formatNotebooks(JsonWriter writer) throws IOException {
		Uri notebookUri = ProviderContract.Notebook.getContentUri(mAuthority);
		Cursor cursor = mContext.getContentResolver().query(notebookUri, TableColumn.columnNames(NotebookColumns.class), null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				writer.name("notebook").beginArray();
				while (cursor.moveToNext()) {
					writer.beginObject().name(NotebookColumns._id.name()).value(cursor.getLong(cursor.getColumnIndex(NotebookColumns._id.name())))
						.name(NotebookColumns.uuid.name()).value(cursor.getString(cursor.getColumnIndex(NotebookColumns.uuid.name())))
						.name(NotebookColumns.created.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(NotebookColumns.created.name()))))
						.name(NotebookColumns.modified.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(NotebookColumns.modified.name()))))
						.name(NotebookColumns.deleted.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(NotebookColumns.deleted.name()))))
						.name(NotebookColumns.ordinal.name()).value(cursor.getLong(cursor.getColumnIndex(NotebookColumns.ordinal.name())))
						.name(NotebookColumns.title.name()).value(cursor.getString(cursor.getColumnIndex(NotebookColumns.title.name())))
						.name(NotebookColumns.note.name()).value(cursor.getString(cursor.getColumnIndex(NotebookColumns.note.name())))
						.name(NotebookColumns.starred.name()).value(cursor.getLong(cursor.getColumnIndex(NotebookColumns.starred.name())))
						.name(NotebookColumns.bg_color.name()).value(cursor.getString(cursor.getColumnIndex(NotebookColumns.bg_color.name())))
						.name(NotebookColumns.visible.name()).value(cursor.getLong(cursor.getColumnIndex(NotebookColumns.visible.name())))
					.endObject();
				}
				writer.endArray();
			}
			cursor.close();
		}
	}
	
	/**
	 * Writes the task-to-folder links under "task_folder": two ids plus created and modified.
	 * These rows have no _id of their own, so they rely on the task and folder ids restored
	 * earlier keeping their values.
	 */
	private void formatTaskFolder(JsonWriter writer) throws IOException {
		Uri taskfolderUri = ProviderContract.TaskFolder.getContentUri(mAuthority);
		Cursor cursor = mContext.getContentResolver().query(taskfolderUri, TableColumn.columnNames(TaskFolderColumns.class), null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				writer.name("task_folder").beginArray();
				while (cursor.moveToNext()) {
					writer.beginObject().name(TaskFolderColumns.task_id.name()).value(cursor.getLong(cursor.getColumnIndex(TaskFolderColumns.task_id.name())))
						.name(TaskFolderColumns.folder_id.name()).value(cursor.getLong(cursor.getColumnIndex(TaskFolderColumns.folder_id.name())))
						.name(TaskFolderColumns.created.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskFolderColumns.created.name()))))
						.name(TaskFolderColumns.modified.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskFolderColumns.modified.name()))))
					.endObject();
				}
				writer.endArray();
			}
			cursor.close();
		}
	}

	/**
	 * Writes the task-to-context links under "task_context", in the same four-field shape as
	 * task_folder.
	 */
	private void formatTaskContext(JsonWriter writer) throws IOException {
		Uri taskcontextUri = ProviderContract.TaskContext.getContentUri(mAuthority);
		Cursor cursor = mContext.getContentResolver().query(taskcontextUri, TableColumn.columnNames(TaskContextColumns.class), null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				writer.name("task_context").beginArray();
				while (cursor.moveToNext()) {
					writer.beginObject().name(TaskContextColumns.task_id.name()).value(cursor.getLong(cursor.getColumnIndex(TaskContextColumns.task_id.name())))
						.name(TaskContextColumns.context_id.name()).value(cursor.getLong(cursor.getColumnIndex(TaskContextColumns.context_id.name())))
						.name(TaskContextColumns.created.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskContextColumns.created.name()))))
						.name(TaskContextColumns.modified.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskContextColumns.modified.name()))))
					.endObject();
				}
				writer.endArray();
			}
			cursor.close();
		}
	}
	
	/**
	 * Writes task dependencies under "task_dependency". Each object pairs a task with the task it
	 * depends on and carries only a created time, with no modified time.
	 */
	private void formatTaskDependency(JsonWriter writer) throws IOException {
		Uri taskdependencyUri = ProviderContract.TaskDependency.getContentUri(mAuthority);
		Cursor cursor = mContext.getContentResolver().query(taskdependencyUri, TableColumn.columnNames(TaskDependencyColumns.class), null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				writer.name("task_dependency").beginArray();
				while (cursor.moveToNext()) {
					writer.beginObject().name(TaskDependencyColumns.task_id.name()).value(cursor.getLong(cursor.getColumnIndex(TaskDependencyColumns.task_id.name())))
						.name(TaskDependencyColumns.depends_on_task_id.name()).value(cursor.getLong(cursor.getColumnIndex(TaskDependencyColumns.depends_on_task_id.name())))
						.name(TaskDependencyColumns.created.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskDependencyColumns.created.name()))))
					.endObject();
				}
				writer.endArray();
			}
			cursor.close();
		}
	}
	
	/**
	 * Writes the task-to-tag links under "task_tag": task_id, tag_id, created and modified.
	 */
	private void formatTaskTag(JsonWriter writer) throws IOException {
		Uri tasktagUri = ProviderContract.TaskTag.getContentUri(mAuthority);
		Cursor cursor = mContext.getContentResolver().query(tasktagUri, TableColumn.columnNames(TaskTagColumns.class), null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				writer.name("task_tag").beginArray();
				while (cursor.moveToNext()) {
					writer.beginObject().name(TaskTagColumns.task_id.name()).value(cursor.getLong(cursor.getColumnIndex(TaskTagColumns.task_id.name())))
						.name(TaskTagColumns.tag_id.name()).value(cursor.getLong(cursor.getColumnIndex(TaskTagColumns.tag_id.name())))
						.name(TaskTagColumns.created.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskTagColumns.created.name()))))
						.name(TaskTagColumns.modified.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskTagColumns.modified.name()))))
					.endObject();
				}
				writer.endArray();
			}
			cursor.close();
		}
	}
	
	/**
	 * Writes the task-to-goal links under "task_goal": task_id, goal_id, created and modified.
	 */
	private void formatTaskGoal(JsonWriter writer) throws IOException {
		Uri taskgoalUri = ProviderContract.TaskGoal.getContentUri(mAuthority);
		Cursor cursor = mContext.getContentResolver().query(taskgoalUri, TableColumn.columnNames(TaskGoalColumns.class), null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				writer.name("task_goal").beginArray();
				while (cursor.moveToNext()) {
					writer.beginObject().name(TaskGoalColumns.task_id.name()).value(cursor.getLong(cursor.getColumnIndex(TaskGoalColumns.task_id.name())))
						.name(TaskGoalColumns.goal_id.name()).value(cursor.getLong(cursor.getColumnIndex(TaskGoalColumns.goal_id.name())))
						.name(TaskGoalColumns.created.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskGoalColumns.created.name()))))
						.name(TaskGoalColumns.modified.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(TaskGoalColumns.modified.name()))))
					.endObject();
				}
				writer.endArray();
			}
			cursor.close();
		}
	}
	
	/**
	 * Writes the notebook-to-folder links under "notebook_folder". It is the last section of the
	 * backup, matching progress step 15.
	 */
	private void formatNotebookFolder(JsonWriter writer) throws IOException {
		Uri notebookfolderUri = ProviderContract.NotebookFolder.getContentUri(mAuthority);
		Cursor cursor = mContext.getContentResolver().query(notebookfolderUri, TableColumn.columnNames(NotebookFolderColumns.class), null, null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				writer.name("notebook_folder").beginArray();
				while (cursor.moveToNext()) {
					writer.beginObject().name(NotebookFolderColumns.notebook_id.name()).value(cursor.getLong(cursor.getColumnIndex(NotebookFolderColumns.notebook_id.name())))
						.name(NotebookFolderColumns.folder_id.name()).value(cursor.getLong(cursor.getColumnIndex(NotebookFolderColumns.folder_id.name())))
						.name(NotebookFolderColumns.created.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(NotebookFolderColumns.created.name()))))
						.name(NotebookFolderColumns.modified.name()).value(CloudingUtility.formatBackupDateTimeMillis(cursor.getLong(cursor.getColumnIndex(NotebookFolderColumns.modified.name()))))
					.endObject();
				}
				writer.endArray();
			}
			cursor.close();
		}
	}

	/**
	 * Reads the SYNC_LOG array and appends one RecentSyncLogEntry per object to the metadata's
	 * SyncLog. These entries go to an in-memory object rather than the database, so a later
	 * rollback of the restore transaction does not remove them.
	 */
	private void parseSyncLog(JsonReader reader) throws IOException, ParseException {
		SyncLog syncLog = mMetadata.getSyncLog();
		reader.beginArray();
		while (reader.hasNext()) {
			// A new entry per JSON object keeps fields from one object from leaking into the next.
			// Any of the three keys missing from an object leaves that field as the entry's
			// default.
			RecentSyncLogEntry syncLogEntry = new RecentSyncLogEntry();
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				// Both times are parsed with the same backup date format formatSyncLog wrote them
				// in; a string that does not match makes parseBackupDateTimeMillis throw
				// ParseException, which ends the restore.
				if (name.equals(DEVICE_ID)) syncLogEntry.setDeviceId(reader.nextString());
				else if (name.equals(PREV_CLOUD_SYNC_TIME)) syncLogEntry.setPrevSyncTime(CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
				else if (name.equals(CLOUD_SYNC_TIME)) syncLogEntry.setSyncTime(CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
			}
			// Added before endObject, but the object has already been fully read at this point, so
			// the order of these two calls does not change the result.
			syncLog.addSyncLogEntry(syncLogEntry);
			reader.endObject();
		}
		reader.endArray();
	}

	/**
	 * Rebuilds the task table from the "task" array, one ContentValues per JSON object, inserted
	 * directly into SQLite. _id is inserted as stored, so tasknotes, alarms and link rows that
	 * refer to task ids still point at the right task after restore.
	 */
	private void parseTasks(JsonReader reader, SQLiteDatabase db) throws IOException, ParseException {
		// Nested inside restoreFromFile's transaction. If anything in this method throws,
		// endTransaction runs without success, and the outer transaction can then no longer
		// commit.
		db.beginTransaction();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				// Only keys that appear in the object are put, so any column absent from the JSON
				// is left out of the insert entirely.
				ContentValues values = new ContentValues();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					// Each known key is read with the reader call that matches how formatTasks
					// wrote it: nextLong for raw numbers, nextString for text, and nextString
					// passed through parseBackupDateTimeMillis for dates.
					if (name.equals(TaskColumns._id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.parent_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.uuid.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals(TaskColumns.created.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TaskColumns.modified.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TaskColumns.completed.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TaskColumns.deleted.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TaskColumns.ordinal.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.title.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals(TaskColumns.note.name()) && reader.peek() != JsonToken.NULL) {
						values.put(name, reader.nextString());
					} else if (name.equals(TaskColumns.type.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.starred.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.status.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.priority.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.importance.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.start_date.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TaskColumns.start_time_set.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.due_date.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TaskColumns.due_date_project.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TaskColumns.due_time_set.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.due_date_mod.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.floating_event.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.duration.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.energy_required.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.repeat_from.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.repeat_pattern.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals(TaskColumns.repeat_end.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.hide_pattern.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals(TaskColumns.hide_until.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TaskColumns.prevent_auto_purge.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.trash_bin.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskColumns.metainf.name())) {
						values.put(name, reader.nextString());
					} else if (reader.peek() == JsonToken.NULL) {
						reader.skipValue();
					}
				}
				reader.endObject();
				// The table name is the last path segment of the task content URI. insert returns
				// -1 instead of throwing when SQLite rejects a row, so a rejected task does not by
				// itself stop the restore.
				db.insert(ProviderContract.Task.getContentUri("com.dg.gtd.vp").getLastPathSegment(), null, values);
			}
			reader.endArray();
			// Reached only after the closing bracket of the array has been consumed, so a
			// truncated array leaves this nested transaction unsuccessful.
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error setting UUID", e);
			throw e;
		} finally {
			// Ends the nested transaction on every path; skipping it would leave the outer
			// endTransaction in restoreFromFile unbalanced.
			db.endTransaction();
		}
	}
	
	/**
	 * Rebuilds the folder table from the "folder" array. Besides the columns formatFolders writes,
	 * it also accepts an integer "color" key and stores it as bg_color.
	 */
	private void parseFolders(JsonReader reader, SQLiteDatabase db) throws IOException, ParseException {
		db.beginTransaction();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				ContentValues values = new ContentValues();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(FolderColumns._id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(FolderColumns.parent_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(FolderColumns.uuid.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals(FolderColumns.created.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(FolderColumns.modified.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(FolderColumns.deleted.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(FolderColumns.ordinal.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(FolderColumns.title.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals(FolderColumns.note.name()) && reader.peek() != JsonToken.NULL) {
						values.put(name, reader.nextString());
					} else if (name.equals("color")) {
						values.put(CommonColumns.bg_color.name(), transformColor(reader.nextInt()));
					} else if (name.equals(CommonColumns.bg_color.name()) && reader.peek() != JsonToken.NULL) {
						values.put(name, reader.nextString());
					} else if (name.equals(FolderColumns.visible.name())) {
						values.put(name, reader.nextLong());
					} else if (reader.peek() == JsonToken.NULL) {
						reader.skipValue();
					}
				}
				reader.endObject();
				// Folders keep their original _id, which task_folder and notebook_folder rows
				// refer to later in the restore.
				db.insert(ProviderContract.Folder.getContentUri("com.dg.gtd.vp").getLastPathSegment(), null, values);
			}
			reader.endArray();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error setting UUID", e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Rebuilds the context table from the "context" array, with the same branches as parseFolders:
	 * a nullable note, the legacy int "color", a nullable bg_color string, and visible.
	 */
	private void parseContexts(JsonReader reader, SQLiteDatabase db) throws IOException, ParseException {
		db.beginTransaction();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				ContentValues values = new ContentValues();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(ContextColumns._id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(ContextColumns.parent_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(ContextColumns.uuid.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals(ContextColumns.created.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(ContextColumns.modified.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(ContextColumns.deleted.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(ContextColumns.ordinal.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(ContextColumns.title.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals(ContextColumns.note.name()) && reader.peek() != JsonToken.NULL) {
						values.put(name, reader.nextString());
					} else if (name.equals("color")) {
						values.put(CommonColumns.bg_color.name(), transformColor(reader.nextInt()));
					} else if (name.equals(CommonColumns.bg_color.name()) && reader.peek() != JsonToken.NULL) {
						values.put(name, reader.nextString());
					} else if (name.equals(ContextColumns.visible.name())) {
						values.put(name, reader.nextLong());
					} else if (reader.peek() == JsonToken.NULL) {
						reader.skipValue();
					}
				}
				reader.endObject();
				// Contexts keep their stored _id, so the task_context links restored later still
				// match.
				db.insert(ProviderContract.Context.getContentUri("com.dg.gtd.vp").getLastPathSegment(), null, values);
			}
			reader.endArray();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error setting UUID", e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Rebuilds the tag table from the "tag" array, with the same key handling as folders and
	 * contexts.
	 */
	private void parseTags(JsonReader reader, SQLiteDatabase db) throws IOException, ParseException {
		db.beginTransaction();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				ContentValues values = new ContentValues();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(TagColumns._id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TagColumns.parent_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TagColumns.uuid.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals(TagColumns.created.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TagColumns.modified.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TagColumns.deleted.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TagColumns.ordinal.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TagColumns.title.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals(TagColumns.note.name()) && reader.peek() != JsonToken.NULL) {
						values.put(name, reader.nextString());
					} else if (name.equals("color")) {
						values.put(CommonColumns.bg_color.name(), transformColor(reader.nextInt()));
					} else if (name.equals(CommonColumns.bg_color.name()) && reader.peek() != JsonToken.NULL) {
						values.put(name, reader.nextString());
					} else if (name.equals(TagColumns.visible.name())) {
						values.put(name, reader.nextLong());
					} else if (reader.peek() == JsonToken.NULL) {
						reader.skipValue();
					}
				}
				reader.endObject();
				// Tags keep their stored _id, which task_tag rows refer to.
				db.insert(ProviderContract.Tag.getContentUri("com.dg.gtd.vp").getLastPathSegment(), null, values);
			}
			reader.endArray();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error setting UUID", e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Rebuilds the goal table from the "goal" array. time_period and archived are read as longs,
	 * and "color" and bg_color are handled as in the other folder-like tables.
	 */
	private void parseGoals(JsonReader reader, SQLiteDatabase db) throws IOException, ParseException {
		db.beginTransaction();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				ContentValues values = new ContentValues();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(GoalColumns._id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(GoalColumns.parent_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(GoalColumns.uuid.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals(GoalColumns.created.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(GoalColumns.modified.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(GoalColumns.deleted.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(GoalColumns.ordinal.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(GoalColumns.title.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals(GoalColumns.note.name()) && reader.peek() != JsonToken.NULL) {
						values.put(name, reader.nextString());
					} else if (name.equals(GoalColumns.time_period.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(GoalColumns.archived.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals("color")) {
						values.put(CommonColumns.bg_color.name(), transformColor(reader.nextInt()));
					} else if (name.equals(CommonColumns.bg_color.name()) && reader.peek() != JsonToken.NULL) {
						values.put(name, reader.nextString());
					} else if (name.equals(GoalColumns.visible.name())) {
						values.put(name, reader.nextLong());
					} else if (reader.peek() == JsonToken.NULL) {
						reader.skipValue();
					}
				}
				reader.endObject();
				// Goals keep their stored _id, which task_goal rows refer to.
				db.insert(ProviderContract.Goal.getContentUri("com.dg.gtd.vp").getLastPathSegment(), null, values);
			}
			reader.endArray();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error setting UUID", e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Restores the "tasknote" array.
	 */
	private void parseTaskNotes(JsonReader reader, SQLiteDatabase db) throws IOException, ParseException {
		// Each note row is linked back to its task through task_id, read as a long. There is no
		// note branch here, so a note key would reach only the final NULL check.
		db.beginTransaction();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				ContentValues values = new ContentValues();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(TasknoteColumns._id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TasknoteColumns.task_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TasknoteColumns.uuid.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals(TasknoteColumns.created.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TasknoteColumns.modified.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TasknoteColumns.ordinal.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TasknoteColumns.title.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals("color")) {
						values.put(CommonColumns.bg_color.name(), transformColor(reader.nextInt()));
					} else if (name.equals(CommonColumns.bg_color.name()) && reader.peek() != JsonToken.NULL) {
						values.put(name, reader.nextString());
					} else if (name.equals(TasknoteColumns.visible.name())) {
						values.put(name, reader.nextLong());
					} else if (reader.peek() == JsonToken.NULL) {
						reader.skipValue();
					}
				}
				reader.endObject();
				// Task notes are inserted after the tasks only if the "task" key comes earlier in
				// the file, as backupToFile writes it.
				db.insert(ProviderContract.TaskNote.getContentUri("com.dg.gtd.vp").getLastPathSegment(), null, values);
			}
			reader.endArray();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error setting UUID", e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Rebuilds alarms from the "alarm" array. The optional keys that formatAlarms writes only for
	 * non-null columns are read as longs whenever they appear; an absent key leaves that column
	 * out of the insert.
	 */
	private void parseAlarms(JsonReader reader, SQLiteDatabase db) throws IOException, ParseException {
		db.beginTransaction();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				ContentValues values = new ContentValues();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(AlarmColumns._id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(AlarmColumns.task_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(AlarmColumns.uuid.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals(AlarmColumns.created.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(AlarmColumns.modified.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(AlarmColumns.alarm.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(AlarmColumns.reminder.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(AlarmColumns.active.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(AlarmColumns.nagging.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(AlarmColumns.insistent.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(AlarmColumns.vibrate_pattern.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(AlarmColumns.sound.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(AlarmColumns.wakeup.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(AlarmColumns.note.name()) && reader.peek() != JsonToken.NULL) {
						values.put(name, reader.nextString());
					} else if (name.equals("color")) {
						values.put(CommonColumns.bg_color.name(), transformColor(reader.nextInt()));
					} else if (name.equals(CommonColumns.bg_color.name()) && reader.peek() != JsonToken.NULL) {
						values.put(name, reader.nextString());
					} else if (reader.peek() == JsonToken.NULL) {
						reader.skipValue();
					}
				}
				reader.endObject();
				// Alarms keep their stored _id and task_id as written, so each alarm stays
				// attached to the same task.
				db.insert(ProviderContract.Alarm.getContentUri("com.dg.gtd.vp").getLastPathSegment(), null, values);
			}
			reader.endArray();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error setting UUID", e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Rebuilds notebooks from the "notebook" array. There is no parent_id branch, matching
	 * formatNotebooks, and starred is read as a long.
	 */
	private void parseNotebooks(JsonReader reader, SQLiteDatabase db) throws IOException, ParseException {
		db.beginTransaction();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				ContentValues values = new ContentValues();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(NotebookColumns._id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(NotebookColumns.uuid.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals(NotebookColumns.created.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(NotebookColumns.modified.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(NotebookColumns.deleted.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(NotebookColumns.ordinal.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(NotebookColumns.title.name())) {
						values.put(name, reader.nextString());
					} else if (name.equals(NotebookColumns.note.name()) && reader.peek() != JsonToken.NULL) {
						values.put(name, reader.nextString());
					} else if (name.equals(NotebookColumns.starred.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals("color")) {
						values.put(CommonColumns.bg_color.name(), transformColor(reader.nextInt()));
					} else if (name.equals(CommonColumns.bg_color.name()) && reader.peek() != JsonToken.NULL) {
						values.put(name, reader.nextString());
					} else if (name.equals(NotebookColumns.visible.name())) {
						values.put(name, reader.nextLong());
					} else if (reader.peek() == JsonToken.NULL) {
						reader.skipValue();
					}
				}
				reader.endObject();
				// Notebooks keep their stored _id, which notebook_folder rows refer to.
				db.insert(ProviderContract.Notebook.getContentUri("com.dg.gtd.vp").getLastPathSegment(), null, values);
			}
			reader.endArray();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error setting UUID", e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Restores task-to-folder links. Only the four keys formatTaskFolder writes are read, and this
	 * loop has no NULL-skipping branch.
	 */
	private void parseTaskFolder(JsonReader reader, SQLiteDatabase db) throws IOException, ParseException {
		db.beginTransaction();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				ContentValues values = new ContentValues();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(TaskFolderColumns.task_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskFolderColumns.folder_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskFolderColumns.created.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TaskFolderColumns.modified.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					}
				}
				reader.endObject();
				// Each link row takes the stored task_id and folder_id as they are; the ids
				// resolve to the same rows only because the tasks and folders were inserted with
				// their original _id values.
				db.insert(ProviderContract.TaskFolder.getContentUri("com.dg.gtd.vp").getLastPathSegment(), null, values);
			}
			reader.endArray();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error setting UUID", e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Restores task-to-context links from "task_context", reading task_id, context_id, created and
	 * modified, in the same shape as task_folder.
	 */
	private void parseTaskContext(JsonReader reader, SQLiteDatabase db) throws IOException, ParseException {
		db.beginTransaction();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				ContentValues values = new ContentValues();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(TaskContextColumns.task_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskContextColumns.context_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskContextColumns.created.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TaskContextColumns.modified.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					}
				}
				reader.endObject();
				db.insert(ProviderContract.TaskContext.getContentUri("com.dg.gtd.vp").getLastPathSegment(), null, values);
			}
			reader.endArray();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error setting UUID", e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Restores dependencies from "task_dependency": task_id, depends_on_task_id and a created time
	 * only, mirroring formatTaskDependency.
	 */
	private void parseTaskDependency(JsonReader reader, SQLiteDatabase db) throws IOException, ParseException {
		db.beginTransaction();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				ContentValues values = new ContentValues();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(TaskDependencyColumns.task_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskDependencyColumns.depends_on_task_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskDependencyColumns.created.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					}
				}
				reader.endObject();
				db.insert(ProviderContract.TaskDependency.getContentUri("com.dg.gtd.vp").getLastPathSegment(), null, values);
			}
			reader.endArray();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error setting UUID", e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Restores task-to-tag links from "task_tag": task_id, tag_id, created and modified.
	 */
	private void parseTaskTag(JsonReader reader, SQLiteDatabase db) throws IOException, ParseException {
		db.beginTransaction();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				ContentValues values = new ContentValues();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(TaskTagColumns.task_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskTagColumns.tag_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskTagColumns.created.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TaskTagColumns.modified.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					}
				}
				reader.endObject();
				db.insert(ProviderContract.TaskTag.getContentUri("com.dg.gtd.vp").getLastPathSegment(), null, values);
			}
			reader.endArray();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error setting UUID", e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Restores task-to-goal links from "task_goal": task_id, goal_id, created and modified.
	 */
	private void parseTaskGoal(JsonReader reader, SQLiteDatabase db) throws IOException, ParseException {
		db.beginTransaction();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				ContentValues values = new ContentValues();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(TaskGoalColumns.task_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskGoalColumns.goal_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(TaskGoalColumns.created.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(TaskGoalColumns.modified.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					}
				}
				reader.endObject();
				db.insert(ProviderContract.TaskGoal.getContentUri("com.dg.gtd.vp").getLastPathSegment(), null, values);
			}
			reader.endArray();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error setting UUID", e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}
	
	/**
	 * Restores notebook-to-folder links from "notebook_folder". It is the final section the writer
	 * emits, so it normally drives the last progress step.
	 */
	private void parseNotebookFolder(JsonReader reader, SQLiteDatabase db) throws IOException, ParseException {
		db.beginTransaction();
		try {
			reader.beginArray();
			while (reader.hasNext()) {
				ContentValues values = new ContentValues();
				reader.beginObject();
				while (reader.hasNext()) {
					String name = reader.nextName();
					if (name.equals(NotebookFolderColumns.notebook_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(NotebookFolderColumns.folder_id.name())) {
						values.put(name, reader.nextLong());
					} else if (name.equals(NotebookFolderColumns.created.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					} else if (name.equals(NotebookFolderColumns.modified.name())) {
						values.put(name, CloudingUtility.parseBackupDateTimeMillis(reader.nextString()));
					}
				}
				reader.endObject();
				// Rows are inserted in file order, and each insert goes into the nested
				// transaction opened at the top of this method.
				db.insert(ProviderContract.NotebookFolder.getContentUri("com.dg.gtd.vp").getLastPathSegment(), null, values);
			}
			reader.endArray();
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			Log.e(TAG, "Error setting UUID", e);
			throw e;
		} finally {
			db.endTransaction();
		}
	}

	/* ********************************************************
	 * 			Utility methods
	 * 
	 */

	private String transformColor(int intColor) {
		// Integer.toHexString treats the int as unsigned, with no padding and no prefix. For
		// example, 255 gives "ff", 4096 gives "1000", and -1 gives "ffffffff", so any negative
		// value always produces eight digits.
		return Integer.toHexString(intColor);
	}

}
