/*
 * Rebuilds the local database from the legacy content provider inside one transaction, translating
 * legacy integer ids into the new database's ids by matching uuids. loadVpDb runs the loaders in a
 * fixed order: contexts, tags, goals, folders, notebook pages, tasks, then task notes. That order
 * lets each later step find, by uuid, the rows its associations and parents point to. Each loader
 * walks a provider cursor, reports progress through LegacySyncManager, maps each row with
 * LegacyToVpMapper and inserts it. Goals and tasks make a second pass to set parent ids once every
 * sibling row exists.
 */
package com.dg.gtd.vp.sync.legacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.dg.gtd.android.commons.provider.GtdDatabase;
import com.dg.gtd.android.commons.provider.TableColumn;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.TaskNote;
import com.dg.gtd.common.model.enums.Reminder;

import java.util.StringTokenizer;
import java.util.UUID;

public class LegacyVpDbHelper extends LegacyDbHelper {

	private static final String TAG = "LegacyVpDbHelper";
	
	public static void loadVpDb(Context context,
			LegacySyncManager manager) {
		// deleteRows runs before beginTransaction below, so the emptying is not part of the load
		// transaction and is not undone if the load later rolls back.
		GtdDatabase dbHelper = new GtdDatabase(context, false);
		GtdDatabase.deleteRows(dbHelper.getWritableDatabase());
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// All inserts share this one transaction, so a failure in any loader leaves none of the
		// copied rows behind.
		db.beginTransaction();
		
		try {
			long start = System.currentTimeMillis();
			// Context, tag, goal and folder rows must exist before notebooks and tasks, because
			// their associations are resolved by looking up those rows by uuid in the new tables.
			LegacyVpDbHelper.loadVpDbWithContext(context, manager,
					db,
					LegacyDbHelper.CONTEXT_CONTENT_URI, GtdContext.Column.COLUMNS,
					com.dg.gtd.android.commons.provider.ProviderContract.Context.getContentUri("com.dg.gtd.vp")
			);
			Log.i(TAG, String.format("DGT VP: Load Context %s ms.", System.currentTimeMillis() - start));
			
			start = System.currentTimeMillis();			
			LegacyVpDbHelper.loadVpDbWithTag(context, manager, 
					db,
					LegacyDbHelper.TAG_CONTENT_URI, Tag.Column.COLUMNS,
					com.dg.gtd.android.commons.provider.ProviderContract.Tag.getContentUri("com.dg.gtd.vp"));
			Log.i(TAG, String.format("DGT VP: Load Tag %s ms.", System.currentTimeMillis() - start));			
			
			start = System.currentTimeMillis();			
			LegacyVpDbHelper.loadVpDbWithGoal(context, manager, 
					db,
					LegacyDbHelper.GOAL_CONTENT_URI, Goal.Column.COLUMNS,
					com.dg.gtd.android.commons.provider.ProviderContract.Goal.getContentUri("com.dg.gtd.vp"));
			Log.i(TAG, String.format("DGT VP: Load Goal %s ms.", System.currentTimeMillis() - start));			
			
			start = System.currentTimeMillis();			
			LegacyVpDbHelper.loadVpDbWithFolder(context,
					manager, 
					db,
					LegacyDbHelper.FOLDER_CONTENT_URI, Folder.Column.COLUMNS,
					com.dg.gtd.android.commons.provider.ProviderContract.Folder.getContentUri("com.dg.gtd.vp"));
			Log.i(TAG, String.format("DGT VP: Load Folder %s ms.", System.currentTimeMillis() - start));			
			
			start = System.currentTimeMillis();			
			LegacyVpDbHelper.loadVpDbWithNotebook(context,
					manager, 
					db,
					LegacyDbHelper.NOTEBOOK_CONTENT_URI, NotebookPage.Column.COLUMNS,
					com.dg.gtd.android.commons.provider.ProviderContract.Notebook.getContentUri("com.dg.gtd.vp"));
			Log.i(TAG, String.format("DGT VP: Load NotebookPage %s ms.", System.currentTimeMillis() - start));	
			
			start = System.currentTimeMillis();
			// Tasks load after every entity they link to, and task notes load after tasks so each
			// note can find its task's new id.
			LegacyVpDbHelper.loadVpDbWithTask(context, manager, 
					db, 
					LegacyDbHelper.TASK_CONTENT_URI, Task.Column.COLUMNS,
					com.dg.gtd.android.commons.provider.ProviderContract.Task.getContentUri("com.dg.gtd.vp"));
			Log.i(TAG, String.format("DGT VP: Load Task %s ms.", System.currentTimeMillis() - start));	
			
			start = System.currentTimeMillis();
			LegacyVpDbHelper.loadVpDbWithTasknote(context, manager,
					db, 
					LegacyDbHelper.TASKNOTE_CONTENT_URI, TaskNote.Column.COLUMNS,
					com.dg.gtd.android.commons.provider.ProviderContract.TaskNote.getContentUri("com.dg.gtd.vp"));
			Log.i(TAG, String.format("DGT VP: Load TaskNote %s ms.", System.currentTimeMillis() - start));					
			
			// Reached only when every loader returned normally; without this call endTransaction
			// rolls everything back.
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			// The exception is logged and rethrown, so the caller sees the failure while the
			// finally block still rolls back.
			Log.e(TAG,  "Error setting UUID", e);
			throw e;
		} finally {
			// Runs on every path, so a non-SQLException (for example from parsing tag ids) also
			// ends in a rollback, and the helper is closed either way.
			db.endTransaction();
			dbHelper.close();
		}
	}

	private static void loadVpDbWithContext(Context context, LegacySyncManager updateProgress, SQLiteDatabase db, Uri uri, String[] columns, Uri vpUri) {
		// A null cursor skips this entity entirely without any error.
		Cursor c = context.getContentResolver().query(uri, columns, "deleted = 0", null, null);
		if (c != null) {
			// Progress is first given the row count with position 0, then the 1-based position of
			// each row; three rows report 1, 2 and 3.
			updateProgress.updateStepProgress(c.getCount(), 0);			
			while (c.moveToNext()) {
				updateProgress.updateStepProgress(c.getPosition()+1);
				// The target table name is the last path segment of the contract URI, not a
				// provider call, so the insert stays inside the open transaction.
				db.insert(vpUri.getLastPathSegment(), null, LegacyToVpMapper.getContext(c, null));
			}//while
			c.close();
		}//if
	}

	private static void loadVpDbWithTag(Context context, LegacySyncManager updateProgress, SQLiteDatabase db, Uri uri, String[] columns, Uri vpUri) {
		Cursor c = context.getContentResolver().query(uri, columns, "deleted = 0", null, null);
		if (c != null) {
			updateProgress.updateStepProgress(c.getCount(), 0);			
			while (c.moveToNext()) {
				updateProgress.updateStepProgress(c.getPosition()+1);
				db.insert(vpUri.getLastPathSegment(), null, LegacyToVpMapper.getTag(c, null));
			}//while
			c.close();
		}//if	
	}

	private static void loadVpDbWithGoal(Context context, LegacySyncManager updateProgress, SQLiteDatabase db, Uri uri, String[] columns, Uri vpUri) {
		Cursor c = context.getContentResolver().query(uri, columns, "deleted = 0", null, null);
		if (c != null) {
			updateProgress.updateStepProgress(c.getCount(), 0);			
			while (c.moveToNext()) {
				updateProgress.updateStepProgress(c.getPosition()+1);
				db.insert(vpUri.getLastPathSegment(), null, LegacyToVpMapper.getGoal(c, null));
			}//while

			//Now load hierarchy
			c.moveToPosition(-1);
			// The second pass starts only after every goal is inserted, so a parent is found
			// whether it appears before or after its child in the cursor, and progress restarts
			// for this pass.
			updateProgress.updateStepProgress(c.getCount(), 0);			
			while (c.moveToNext()) {
				updateProgress.updateStepProgress(c.getPosition()+1);
				long parentId = c.getLong(c.getColumnIndex(Goal.Column.PARENT.value()));
				// A parent id of 0 or below means the goal has no parent, and no lookup is made.
				if (parentId > 0)
					loadVpDbEntityHierarchy(context, db, c.getString(c.getColumnIndex(Goal.Column.UUID.value())),
							parentId,
							uri,
							vpUri
					);
			}//while
			c.close();
		}//if	
	}

	/**
	 * Unlike the other loaders, this query has no deleted filter, so notes of every legacy task
	 * are read. Each note's task is found by legacy _id, then uuid, then the new _id.
	 */
	private static void loadVpDbWithTasknote(Context context, LegacySyncManager updateProgress, SQLiteDatabase vpDb, Uri legacyUri, String[] columns, Uri vpUri) {
		Cursor c = context.getContentResolver().query(legacyUri, columns, null, null, null);
		if (c != null) {
			updateProgress.updateStepProgress(c.getCount(), 0);			
			while (c.moveToNext()) {
				updateProgress.updateStepProgress(c.getPosition()+1);
				Long legacyTaskId = c.getLong(c.getColumnIndex(TaskNote.Column.TASK_ID.value()));
				String taskUuid = null;
				{
					// The task lookup does not filter deleted rows, so a note of a deleted legacy
					// task still finds a uuid here.
					Cursor ct = context.getContentResolver().query(LegacyDbHelper.TASK_CONTENT_URI,
							new String[] {"uuid"},
							"_id = ?",
							new String[] {legacyTaskId.toString()},
							null
					);
					if (ct != null) {
						if (ct.moveToNext()) {
							taskUuid = ct.getString(0);
						}//if
						ct.close();
					}//if
				}//CODE BLOCK
				
				// A note whose legacy task is missing or has no uuid is skipped.
				if (taskUuid == null)
					continue;
				
				//Get the new task id
				Long vpTaskId = null;
				{
					// A deleted legacy task was never copied, so this lookup finds no row and its
					// note is not inserted.
					Cursor ct = vpDb.query(com.dg.gtd.android.commons.provider.ProviderContract.Task.getContentUri("com.dg.gtd.vp").getLastPathSegment(),
							new String[]{ "_id" },
							"uuid = ?",
							new String[]{taskUuid},
							null,
							null,
							null
					);
					if (ct != null) {
						if (ct.moveToNext()) {
							vpTaskId = ct.getLong(0);
							// The mapper receives the new task id so the note points at the copied
							// task, not the legacy one.
							vpDb.insert(vpUri.getLastPathSegment(), null, LegacyToVpMapper.getTasknote(c, null, vpTaskId));
						}//if
						ct.close();
					}//if				
				}//CODE BLOCK
			}//while
			c.close();
		}//if		
	}
	
	private static void loadVpDbWithFolder(Context context, LegacySyncManager updateProgress, SQLiteDatabase vpDb, Uri legacyUri, String[] columns, Uri vpUri) {
		Cursor c = context.getContentResolver().query(legacyUri, columns, "deleted = 0", null, null);
		if (c != null) {
			updateProgress.updateStepProgress(c.getCount(), 0);			
			while (c.moveToNext()) {
				updateProgress.updateStepProgress(c.getPosition()+1);
				vpDb.insert(vpUri.getLastPathSegment(), null, LegacyToVpMapper.getFolder(c, null));
			}//while
			c.close();
		}//if
	}
	
	/**
	 * Each page is inserted first so its new id can anchor the folder association.
	 */
	private static void loadVpDbWithNotebook(Context context, LegacySyncManager updateProgress, SQLiteDatabase vpDb, Uri legacyUri, String[] columns, Uri vpUri) {
		Cursor c = context.getContentResolver().query(legacyUri, columns, "deleted = 0", null, null);
		if (c != null) {
			updateProgress.updateStepProgress(c.getCount(), 0);			
			while (c.moveToNext()) {
				updateProgress.updateStepProgress(c.getPosition()+1);
				// The insert result is appended to vpUri; loadVpDbAssociation reads path segment 0
				// as the table and segment 1 as the row id, so vpUri must have exactly one path
				// segment. With path notebook and new id 12 the result is notebook/12.
				ContentValues values = LegacyToVpMapper.getNotebook(c, null);
				
				//Load association (Folder)
				Uri uri = Uri.withAppendedPath(vpUri, 
						Long.toString(vpDb.insert(vpUri.getLastPathSegment(), null, values)));
				// A folder id of 0 makes loadVpDbAssociation return without inserting anything.
				Long legacyFolderId = c.getLong(c.getColumnIndex(NotebookPage.Column.FOLDER_ID.value()));
				loadVpDbAssociation(
						context,
						vpDb,
						uri,
						com.dg.gtd.android.commons.provider.ProviderContract.Folder.getContentUri("com.dg.gtd.vp"),
						LegacyDbHelper.FOLDER_CONTENT_URI,
						com.dg.gtd.android.commons.provider.ProviderContract.NotebookFolder.getContentUri("com.dg.gtd.vp"),
						legacyFolderId,
						TableColumn.NotebookFolderColumns.notebook_id.name(), 
						TableColumn.NotebookFolderColumns.folder_id.name()
				);
			}//while
			c.close();
		}//if
	}
	
	/**
	 * Each task is inserted, then linked to its folder, context, goal and tags, then given an
	 * alarm row; a second pass sets parents.
	 */
	private static void loadVpDbWithTask(Context context, LegacySyncManager updateProgress, SQLiteDatabase vpDb, Uri legacyUri, String[] columns, Uri vpUri) {
		Cursor c = context.getContentResolver().query(legacyUri, columns, "deleted = 0", null, null);
		if (c != null) {
			updateProgress.updateStepProgress(c.getCount(), 0);			
			while (c.moveToNext()) {
				updateProgress.updateStepProgress(c.getPosition()+1);
				// taskUri is built the same way as in the notebook loader, table segment then new
				// row id, and every association and alarm below depends on that shape.
				ContentValues tval = LegacyToVpMapper.getTask(c, null);
				//ADD TASK
				Uri taskUri = Uri.withAppendedPath(vpUri,
						Long.toString(vpDb.insert(vpUri.getLastPathSegment(), null, tval)));
				
				//ADD DRELATFFOLDER
				loadVpDbAssociation(
						context,
						vpDb,
						taskUri,
						com.dg.gtd.android.commons.provider.ProviderContract.Folder.getContentUri("com.dg.gtd.vp"),
						LegacyDbHelper.FOLDER_CONTENT_URI,
						com.dg.gtd.android.commons.provider.ProviderContract.TaskFolder.getContentUri("com.dg.gtd.vp"),
						c.getLong(c.getColumnIndex(Task.Column.FOLDER.value())),
						TableColumn.TaskFolderColumns.task_id.name(),
						TableColumn.TaskFolderColumns.folder_id.name()
				);
				
				//ADD DRELTASKCONTEXT
				loadVpDbAssociation(
						context,
						vpDb,
						taskUri,
						com.dg.gtd.android.commons.provider.ProviderContract.Context.getContentUri("com.dg.gtd.vp"),
						LegacyDbHelper.CONTEXT_CONTENT_URI,
						com.dg.gtd.android.commons.provider.ProviderContract.TaskContext.getContentUri("com.dg.gtd.vp"),
						c.getLong(c.getColumnIndex(Task.Column.CONTEXT.value())),
						TableColumn.TaskContextColumns.task_id.name(),
						TableColumn.TaskContextColumns.context_id.name()
				);				
				
				//ADD DRELTASKGOAL AND TASK GOAL				
				loadVpDbAssociation(
						context,
						vpDb,
						taskUri,
						com.dg.gtd.android.commons.provider.ProviderContract.Goal.getContentUri("com.dg.gtd.vp"),
						LegacyDbHelper.GOAL_CONTENT_URI,
						com.dg.gtd.android.commons.provider.ProviderContract.TaskGoal.getContentUri("com.dg.gtd.vp"),
						c.getLong(c.getColumnIndex(Task.Column.GOAL.value())),
						TableColumn.TaskGoalColumns.task_id.name(),
						TableColumn.TaskGoalColumns.goal_id.name()
				);								

				//ADD DRELTASKTAG
				{
					String tagString = c.getString(c.getColumnIndex(Task.Column.TAG.value()));
					StringTokenizer tokenizer = new StringTokenizer(tagString,  "|\u00ac");
					while (tokenizer.hasMoreElements()) {
						// A null tag column makes the tokenizer constructor throw
						// NullPointerException, and a non-numeric token makes parseLong throw
						// NumberFormatException. Neither is caught in loadVpDb, so the whole load
						// rolls back.
						Long legacyTagId = Long.parseLong(tokenizer.nextToken());
						loadVpDbAssociation(
								context,
								vpDb,
								taskUri,
								com.dg.gtd.android.commons.provider.ProviderContract.Tag.getContentUri("com.dg.gtd.vp"),
								LegacyDbHelper.TAG_CONTENT_URI,
								com.dg.gtd.android.commons.provider.ProviderContract.TaskTag.getContentUri("com.dg.gtd.vp"),
								legacyTagId,
								TableColumn.TaskTagColumns.task_id.name(),
								TableColumn.TaskTagColumns.tag_id.name()
						);
					}//while
				}//CODE BLOCK
				
				//ADD ALARM
				loadVpDbAlarm(context, vpDb, c, taskUri);
			}//while
			
			// Only the hierarchy pass is timed here; loadVpDb times the whole task step.
			long m = System.currentTimeMillis();	
			//Now load hierarchy
			{
				// Moving to -1 puts the cursor before the first row so moveToNext starts again at
				// row 0.
				c.moveToPosition(-1);
				updateProgress.updateStepProgress(c.getCount(), 0);			
				while (c.moveToNext()) {
					updateProgress.updateStepProgress(c.getPosition()+1);					
					long parentId = c.getLong(c.getColumnIndex(Task.Column.PARENT.value()));
					if (parentId > 0)
						loadVpDbEntityHierarchy(context, vpDb, c.getString(c.getColumnIndex(Task.Column.UUID.value())), parentId, legacyUri, vpUri);
				}//while
			}		
			
			c.close();
			m = System.currentTimeMillis() - m;
			Log.i(TAG, String.format("DGT VP: Load hierarchy TOTAL: %s ms.", m));
		}//if
	}

	/**
	 * Writes at most one alarm row per task, taken from the reminder and alarm columns of the task
	 * cursor's current row.
	 */
	private static void loadVpDbAlarm(Context context, SQLiteDatabase vpDb, Cursor c, Uri taskUri) {
		//Add DRELREMINDER
		{
			//Alarm will always belongs to a task
			long reminderId = c.getLong(c.getColumnIndex(Task.Column.REMINDER.value()));
			long alarm = c.getLong(c.getColumnIndex(Task.Column.ALARM.value()));
			
			//Only a reminder other than None with an alarm set gets an alarm row
			if (alarm > 0 && reminderId != Reminder.None.value()) {
				ContentValues values = new ContentValues();
				// A fresh random uuid is generated, so each load gives the same alarm a different
				// uuid.
				values.put(TableColumn.AlarmColumns.uuid.name(), UUID.randomUUID().toString());
				// Path segment 1 of taskUri is the vp task row id returned by the task insert.
				values.put(TableColumn.AlarmColumns.task_id.name(), taskUri.getPathSegments().get(1));
				// The alarm takes the task's legacy created and modified times rather than the
				// time of the load.
				values.put(TableColumn.AlarmColumns.created.name(), c.getLong(c.getColumnIndex(Task.Column.CREATED.value())));
				values.put(TableColumn.AlarmColumns.modified.name(), c.getLong(c.getColumnIndex(Task.Column.MODIFIED.value())));
				
				values.put(TableColumn.AlarmColumns.reminder.name(), reminderId);
				values.put(TableColumn.AlarmColumns.alarm.name(), alarm);
				// This branch is only reached when alarm > 0, so active is always 1 here.
				values.put(TableColumn.AlarmColumns.active.name(), alarm > 0 ? 1 : 0 /*Only active if it has alarm date set*/);
				vpDb.insert(com.dg.gtd.android.commons.provider.ProviderContract.Alarm.getContentUri("com.dg.gtd.vp").getLastPathSegment(), null, values);
			}//if alarm
		}//CODE BLOCK
	}

	/**
	 * Links a newly inserted row to a related row by following the legacy id to its uuid and then
	 * to the new _id. Each lookup that finds nothing ends the method without inserting, so missing
	 * references are dropped silently.
	 */
	private static void loadVpDbAssociation(
			Context context,
			SQLiteDatabase vpDb,
			Uri mainEntityUriVp, Uri relEntityUriVp, Uri relEntityUriLegacy, Uri assocEntityUriVp,			
			Long legacyReferencedId,
			String associationMainEntColumn, String associationRelColumn) {
		
		// Callers pass 0 when the legacy row has no reference.
		if (legacyReferencedId == 0)
			return;
		
		//Get target entity uuid
		String relEntUuid = null;
		{
			// This lookup ignores deleted flags, so a deleted related row still yields a uuid, but
			// it was never copied, and the new-table query below then finds nothing.
			Cursor cr = context.getContentResolver().query(relEntityUriLegacy,
					new String[] { "uuid" },
					"_id = ?",
					new String[] {legacyReferencedId.toString()},
					null
			);
			if (cr != null) {
				if (cr.moveToNext()) {
					relEntUuid = cr.getString(0);
				}//if
				cr.close();
			}//if
		}//CODE BLOCK		
		
		//Get related entity id from vp
		Long relId = null;
		if (relEntUuid != null) {
			// Because lookups go by uuid, the related entity's table must already be filled; this
			// is why loadVpDb loads contexts, tags, goals and folders first.
			Cursor cu = vpDb.query(relEntityUriVp.getLastPathSegment(),
					new String[] { "_id" },
					"uuid = ?",
					new String[] { relEntUuid },
					null,
					null,
					null
			);
			if (cu != null) {
				if (cu.moveToNext()) {
					relId = cu.getLong(0);
				}//if
				cu.close();
			}//if
		}//if
		
		// The main row is read back to get its _id, created and modified, so the association row
		// carries the main entity's timestamps.
		if (relId != null) {
			//If found then insert drel
			Cursor cs = vpDb.query(
					mainEntityUriVp.getPathSegments().get(0)
					,
					new String[] { "_id", "created", "modified" }
					,
					"_id = ?",
					new String[] { mainEntityUriVp.getPathSegments().get(1) },
					null,
					null,
					null					
			);
			if (cs != null) {
				if (cs.moveToNext()) {
					ContentValues dval = new ContentValues();
					// This is the same id as path segment 1 of mainEntityUriVp, re-read from the
					// table.
					dval.put(associationMainEntColumn, cs.getLong(0));
					dval.put(associationRelColumn, relId.toString());
					dval.put("created", cs.getLong(1));
					dval.put("modified", cs.getLong(2));
					vpDb.insert(assocEntityUriVp.getLastPathSegment(), null, dval);
				}//if
				cs.close();
			}//if				
		}//if
	}

	/**
	 * Sets a copied row's parent_id by mapping the legacy parent id to its uuid, then to the
	 * parent's new _id. If the parent is missing from either database, the row is left unchanged.
	 */
	private static void loadVpDbEntityHierarchy(
			Context context,
			SQLiteDatabase vpDb,
			String uuid, long parentId,
			Uri legacyEntityUri,
			Uri vpEntityUri
	) {
		//Set the vp parent id of the entity when its legacy parent exists in vp
		String parentToUuid = null;
		{
			// parentId is a legacy _id, so it is resolved through the legacy provider, not the new
			// table.
			Cursor cp = context.getContentResolver().query(legacyEntityUri,
					new String[] { TableColumn.CommonColumns.uuid.name() },
					"_id = ?",
					new String[] { Long.toString(parentId) },
					null
			);
			if (cp != null) {
				if (cp.moveToNext()) {
					parentToUuid = cp.getString(0);
				}//if
				cp.close();
			}//if					
		}//CODE BLOCK
		
		Long parentNewId = null;
		if (parentToUuid != null) {
			Cursor cpo = vpDb.query(vpEntityUri.getLastPathSegment(), 
					new String[] { TableColumn.CommonColumns._id.name() },
					"uuid = ?",
					new String[] { parentToUuid },
					null, null, null
					);
			if (cpo != null) {
				if (cpo.moveToNext()) {
					parentNewId = cpo.getLong(0);
				}
				cpo.close();
			}							
		}//if				
		
		if (parentNewId != null) {
			ContentValues cvu = new ContentValues();
			// The column name comes from TaskColumns even when goals are processed, so the goal
			// table must also have a parent_id column under that name.
			cvu.put(TableColumn.TaskColumns.parent_id.name(), parentNewId.toString());
			// The child is matched by its uuid, because its new _id is not known to this method.
			vpDb.update(vpEntityUri.getLastPathSegment(),
					cvu,
					"uuid = ?",
					new String[] { uuid }
			);
		}				
	}	
}
