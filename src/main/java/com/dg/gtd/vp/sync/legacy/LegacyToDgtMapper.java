/*
 * Converts one row from a legacy cursor into ContentValues keyed by the new model's column names,
 * for contexts, tags, goals, folders, notebook pages, tasks and task notes. The package-level
 * entry point picks a per-type builder by the column class of the source table. Every builder
 * starts from the shared uuid, created, modified and title values and then adds type-specific
 * fields. Links to folders, contexts, goals and tags are turned into ids by taking the linked
 * row's uuid from the local database and looking that uuid up through a content provider. Task
 * dates and hide patterns are also normalised before they are stored.
 */
package com.dg.gtd.vp.sync.legacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;

import com.dg.gtd.android.commons.provider.ProviderContract;
import com.dg.gtd.android.commons.provider.TableColumn;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.TaskNote;
import com.dg.gtd.common.model.enums.HideUntil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Stateless helper made only of static methods; each call reads the current row of the cursor it
 * is given and never moves that cursor.
 */
public class LegacyToDgtMapper {

	/**
	 * Prepares sync data
	 */
	protected static ContentValues getValues(final Context context, final SQLiteDatabase db,
			final Class sourceTable, final Cursor sourceCursor) {
		if (sourceTable == TableColumn.ContextColumns.class) {
			return getContext(sourceCursor);
		} else if (sourceTable == TableColumn.TagColumns.class) {
			return getTag(sourceCursor);
		} else if (sourceTable == TableColumn.GoalColumns.class) {
			return getGoal(sourceCursor);
		} else if (sourceTable == TableColumn.FolderColumns.class) {
			return getFolder(sourceCursor);
		} else if (sourceTable == TableColumn.NotebookColumns.class) {
			return getNotebook(context, db, sourceCursor);
		} else if (sourceTable == TableColumn.TaskColumns.class) {
			return getTask(context, db, sourceCursor);
		} else if (sourceTable == TableColumn.TasknoteColumns.class) {
			return getTaskNote(context, db, sourceCursor);
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Contexts, tags, goals and folders all turn the stored hex string into an ARGB int with
	 * Color.parseColor. For example, "ff0000" becomes "#ff0000", which is 0xFFFF0000. A null or
	 * malformed value makes parseColor throw IllegalArgumentException.
	 */
	private static ContentValues getContext(final Cursor sourceCursor) {
		ContentValues aValues = getCommonValues(sourceCursor);
		String aCssColor = sourceCursor.getString(sourceCursor.getColumnIndex(
				TableColumn.CommonColumns.bg_color.name()));
		aValues.put(GtdContext.Column.COLOR.value(), Color.parseColor("#" + aCssColor));
		aValues.put(GtdContext.Column.VISIBLE.value(), sourceCursor.getInt(
				sourceCursor.getColumnIndex(TableColumn.CommonColumns.visible.name())));
		// Imported rows are always marked as not deleted, whatever the source row held.
		aValues.put(GtdContext.Column.DELETED.value(), 0L);
		return aValues;
	}

	private static ContentValues getTag(final Cursor sourceCursor) {
		ContentValues aValues = getCommonValues(sourceCursor);
		String aCssColor = sourceCursor.getString(sourceCursor.getColumnIndex(
				TableColumn.CommonColumns.bg_color.name()));
		aValues.put(Tag.Column.COLOR.value(), Color.parseColor("#" + aCssColor));
		aValues.put(Tag.Column.VISIBLE.value(), sourceCursor.getInt(
				sourceCursor.getColumnIndex(TableColumn.CommonColumns.visible.name())));
		aValues.put(Tag.Column.DELETED.value(), 0L);
		return aValues;
	}
	
	/**
	 * Goals map the source time_period onto LEVEL and read visibility from the goal's own column
	 * set, not from CommonColumns.
	 */
	private static ContentValues getGoal(final Cursor sourceCursor) {
		ContentValues aValues = getCommonValues(sourceCursor);
		String aCssColor = sourceCursor.getString(sourceCursor.getColumnIndex(
				TableColumn.CommonColumns.bg_color.name()));
		aValues.put(Goal.Column.COLOR.value(), Color.parseColor("#" + aCssColor));
		aValues.put(Goal.Column.LEVEL.value(), sourceCursor.getInt(
				sourceCursor.getColumnIndex(TableColumn.GoalColumns.time_period.name())));
		aValues.put(Goal.Column.VISIBLE.value(), sourceCursor.getInt(
				sourceCursor.getColumnIndex(TableColumn.GoalColumns.visible.name())));
		aValues.put(Goal.Column.DELETED.value(), 0L);
		return aValues;
	}
	
	/**
	 * Folders carry their source ordinal across unchanged as ORDINAL.
	 */
	private static ContentValues getFolder(final Cursor sourceCursor) {
		ContentValues aValues = getCommonValues(sourceCursor);
		String aCssColor = sourceCursor.getString(sourceCursor.getColumnIndex(
				TableColumn.CommonColumns.bg_color.name()));
		aValues.put(Folder.Column.COLOR.value(), Color.parseColor("#" + aCssColor));
		aValues.put(Folder.Column.ORDINAL.value(), sourceCursor.getInt(
				sourceCursor.getColumnIndex(TableColumn.FolderColumns.ordinal.name())));
		aValues.put(Folder.Column.VISIBLE.value(), sourceCursor.getInt(
				sourceCursor.getColumnIndex(TableColumn.FolderColumns.visible.name())));
		aValues.put(Folder.Column.DELETED.value(), 0L);
		return aValues;
	}
	
	/**
	 * A notebook page's folder comes from the notebook-to-folder link table. Only the first link
	 * row is used. With no link, or an unresolvable one, FOLDER_ID is 0.
	 */
	private static ContentValues getNotebook(final Context context, final SQLiteDatabase db,
			final Cursor sourceCursor) {
		final Long sourceId = sourceCursor.getLong(sourceCursor.getColumnIndex("_id"));
		final String sourceSelection = "notebook_id = ?";
		// The table name is the last path segment of the content URI, so the database table must
		// be named the same way as that segment.
		Cursor cursor = db.query(
				ProviderContract.NotebookFolder.getContentUri("com.dg.gtd.vp")
					.getLastPathSegment(), new String[] {
				"folder_id"
				}, sourceSelection, new String[] { sourceId.toString() }, null, null, null);
		long aParent = 0L;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				aParent = syncAssociation(context, db, ProviderContract.Folder.getContentUri("com.dg.gtd.vp"),
						cursor.getLong(0),
						LegacyDbHelper.FOLDER_CONTENT_URI);
			}
			cursor.close();
		}
		ContentValues aValues = getCommonValues(sourceCursor);
		aValues.put(NotebookPage.Column.DELETED.value(), 0L);
		aValues.put(NotebookPage.Column.NOTE.value(), sourceCursor.getString(sourceCursor.getColumnIndex(
				TableColumn.NotebookColumns.note.name())));
		aValues.put(NotebookPage.Column.FOLDER_ID.value(), aParent);
		return aValues;
	}

	/**
	 * Each of the folder, context and goal links is read from its own link table keyed by task_id,
	 * and only the first row is used. An unresolved link stays 0. Tags keep every linked row.
	 * Alarm and reminder come from the first alarm row; with none, the alarm is 0 and the reminder
	 * is -1.
	 */
	private static ContentValues getTask(final Context context, final SQLiteDatabase db,
			final Cursor sourceCursor) {
		final Long sourceId = sourceCursor.getLong(sourceCursor.getColumnIndex("_id"));
		final Uri aLinkToFolderUri = ProviderContract.TaskFolder.getContentUri("com.dg.gtd.vp");
		final String aFolderSelection = "task_id = ?";
		Cursor cursor = db.query(aLinkToFolderUri.getLastPathSegment(), new String[] {
				"folder_id"
			}, aFolderSelection, new String[] { sourceId.toString() }, null, null, null);
		long aFolderId = 0L;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				aFolderId = syncAssociation(context, db, ProviderContract.Folder.getContentUri("com.dg.gtd.vp"),
						cursor.getLong(0),
						LegacyDbHelper.FOLDER_CONTENT_URI);
			}
			cursor.close();
		}
		long aContextId = 0L;
		final Uri aLinkToContextUri = ProviderContract.TaskContext.getContentUri("com.dg.gtd.vp");
		String aContextSelection = "task_id = ?";
		cursor = db.query(aLinkToContextUri.getLastPathSegment(), new String[] {
				"context_id"
			}, aContextSelection, new String[] { sourceId.toString() }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				aContextId = syncAssociation(context, db, ProviderContract.Context.getContentUri("com.dg.gtd.vp"),
						cursor.getLong(0),
						LegacyDbHelper.CONTEXT_CONTENT_URI);
			}
			cursor.close();
		}
		long aGoalId = 0L;
		final Uri aLinkToGoalUri = ProviderContract.TaskGoal.getContentUri("com.dg.gtd.vp");
		String aGoalSelection = "task_id = ?";
		cursor = db.query(aLinkToGoalUri.getLastPathSegment(), new String[] {
				"goal_id"
			}, aGoalSelection, new String[] { sourceId.toString() }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				aGoalId = syncAssociation(context, db, ProviderContract.Goal.getContentUri("com.dg.gtd.vp"),
						cursor.getLong(0),
						LegacyDbHelper.GOAL_CONTENT_URI);
			}
			cursor.close();
		}
		String aTagsString = "";
		final Uri aLinkTagUri = ProviderContract.TaskTag.getContentUri("com.dg.gtd.vp");
		String aTagSelection = "task_id = ?";
		cursor = db.query(aLinkTagUri.getLastPathSegment(), new String[] {
				"tag_id"
			}, aTagSelection, new String[] { sourceId.toString() }, null, null, null);
		if (cursor != null) {
			List<Long> aSourceTagList = new ArrayList<>();
			while (cursor.moveToNext()) {
				aSourceTagList.add(cursor.getLong(0));
			}
			// syncTagAssociation is skipped when the task has no tag links, which leaves TAG as
			// the empty string.
			if (aSourceTagList.size() > 0) {
				aTagsString = syncTagAssociation(context, db, ProviderContract.Tag.getContentUri("com.dg.gtd.vp"),
						aSourceTagList, LegacyDbHelper.TAG_CONTENT_URI);
			}
			cursor.close();
		}
		final Uri aAlarmUri = ProviderContract.Alarm.getContentUri("com.dg.gtd.vp");
		String aAlarmSelection = "task_id = ?";
		cursor = db.query(aAlarmUri.getLastPathSegment(), new String[] {
				"alarm", "reminder"
			}, aAlarmSelection, new String[] { sourceId.toString() }, null, null, null);
		long aAlarmDate = 0L;
		long aReminderDate = -1L;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				aAlarmDate = cursor.getLong(cursor.getColumnIndex(TableColumn.AlarmColumns.alarm.name()));
				aReminderDate = cursor.getLong(cursor.getColumnIndex(TableColumn.AlarmColumns.reminder.name()));
			}
			cursor.close();
		}
		ContentValues aValues = getCommonValues(sourceCursor);
		aValues.put(Task.Column.COMPLETED.value(), sourceCursor.getLong(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.completed.name())));
		aValues.put(Task.Column.DELETED.value(), 0L);
		aValues.put(Task.Column.IMPORTANCE.value(), sourceCursor.getInt(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.ordinal.name())));
		aValues.put(Task.Column.NOTE.value(), sourceCursor.getString(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.note.name())));
		aValues.put(Task.Column.TYPE.value(), sourceCursor.getInt(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.type.name())));
		aValues.put(Task.Column.STARRED.value(), sourceCursor.getInt(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.starred.name())));
		aValues.put(Task.Column.STATUS.value(), sourceCursor.getInt(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.status.name())));
		aValues.put(Task.Column.PRIORITY.value(), sourceCursor.getInt(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.priority.name())));
		aValues.put(Task.Column.IMPORTANCE.value(), sourceCursor.getInt(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.importance.name())));
		// Start
		int aStartDateSet = sourceCursor.getInt(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.start_time_set.name()));
		long aStartDate = sourceCursor.getLong(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.start_date.name()));
		// The start and due dates are passed through bugDate with their time-set flags, so only
		// values whose flag is not 1 get shifted to midnight.
		aValues.put(Task.Column.START_DATE.value(), bugDate(aStartDate, aStartDateSet));
		aValues.put(Task.Column.START_TIME_SET.value(), aStartDateSet);
		// Due
		int aDueTimeSet = sourceCursor.getInt(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.due_time_set.name()));
		long aDueDate = sourceCursor.getLong(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.due_date.name()));
		aValues.put(Task.Column.DUE_DATE.value(), bugDate(aDueDate, aDueTimeSet));
		aValues.put(Task.Column.DUE_DATE_PROJECT.value(), sourceCursor.getLong(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.due_date_project.name())));
		aValues.put(Task.Column.DUE_TIME_SET.value(), aDueTimeSet);
		// The due-date modifier is stored as its decimal text, for example 2 becomes "2".
		aValues.put(Task.Column.DUE_DATE_MODIFIER.value(), Integer.toString(sourceCursor.getInt(
				sourceCursor.getColumnIndex(TableColumn.TaskColumns.due_date_mod.name()))));
		aValues.put(Task.Column.FLOATING.value(), sourceCursor.getInt(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.floating_event.name())));
		aValues.put(Task.Column.DURATION.value(), sourceCursor.getInt(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.duration.name())));
		aValues.put(Task.Column.REPEAT_FROM.value(), sourceCursor.getInt(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.repeat_from.name())));
		aValues.put(Task.Column.REPEAT_NEW.value(), sourceCursor.getString(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.repeat_pattern.name())));
		aValues.put(Task.Column.FOLDER.value(), aFolderId);
		aValues.put(Task.Column.CONTEXT.value(), aContextId);
		aValues.put(Task.Column.GOAL.value(), aGoalId);
		aValues.put(Task.Column.TAG.value(), aTagsString);
		aValues.put(Task.Column.ALARM.value(), aAlarmDate);
		aValues.put(Task.Column.REMINDER.value(), aReminderDate);
		// The legacy hide pattern is text and is turned into a HideUntil int. Its time-set flag is
		// borrowed from the start or due date it depends on, so hide_until is normalised the same
		// way as that date. Any other pattern leaves the flag 0, which still lets bugDate shift a
		// non-zero hide_until.
		int aHidePattern = parseHidePattern(sourceCursor.getString(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.hide_pattern.name())));
		int aHideUntilSet = 0;
		if (LegacyToVpMapper.isHideUntilStartDate(aHidePattern)) {
			aHideUntilSet = aStartDateSet;
		} else if (LegacyToVpMapper.isHideUntilDueDate(aHidePattern)) {
			aHideUntilSet = aDueTimeSet;
		}
		aValues.put(Task.Column.HIDE.value(), aHidePattern);
		aValues.put(Task.Column.HIDE_UNTIL.value(), bugDate(sourceCursor.getLong(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.hide_until.name())), aHideUntilSet));
		aValues.put(Task.Column.TRASH_BIN.value(), sourceCursor.getLong(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.trash_bin.name())));
		aValues.put(Task.Column.METAINF.value(), sourceCursor.getString(sourceCursor.getColumnIndex(
				TableColumn.TaskColumns.metainf.name())));
		return aValues;
	}
	
	/**
	 * A task note's TASK_ID comes from LegacySyncGenerics.resolveParent and is computed only when
	 * the legacy task_id is positive; otherwise it is 0. No DELETED value is set here, unlike the
	 * other types.
	 */
	private static ContentValues getTaskNote(final Context context, final SQLiteDatabase db,
			final Cursor sourceCursor) {
		long aLegacyParentId = sourceCursor.getLong(sourceCursor.getColumnIndex(
				TableColumn.TasknoteColumns.task_id.name()));
		String aParentUuid = sourceCursor.getString(sourceCursor.getColumnIndex(
				TableColumn.CommonColumns.uuid.name()));
		long aParent = 0L;
		if (aLegacyParentId > 0) {
			aParent = LegacySyncGenerics.resolveParent(context, db, aParentUuid, aLegacyParentId,
					ProviderContract.Task.getContentUri("com.dg.gtd.vp"),
					null, LegacyDgtDbHelper.TASK_CONTENT_URI);
		}
		ContentValues dgtRepresentation = getCommonValues(sourceCursor);
		dgtRepresentation.put(TaskNote.Column.TASK_ID.value(), aParent);
		return dgtRepresentation;
	}
	
	/**
	 * The keys come from GtdContext.Column but are used for every entity type, so every target
	 * table must accept the same uuid, created, modified and title column names.
	 */
	private static ContentValues getCommonValues(final Cursor sourceCursor) {
		ContentValues dgtRepresentation = new ContentValues();
		dgtRepresentation.put(GtdContext.Column.UUID.value(), sourceCursor.getString(sourceCursor.getColumnIndex(
				TableColumn.CommonColumns.uuid.name())));
		dgtRepresentation.put(GtdContext.Column.CREATED.value(), sourceCursor.getLong(sourceCursor.getColumnIndex(
				TableColumn.CommonColumns.created.name())));
		dgtRepresentation.put(GtdContext.Column.MODIFIED.value(), sourceCursor.getLong(sourceCursor.getColumnIndex(
				TableColumn.CommonColumns.modified.name())));
		dgtRepresentation.put(GtdContext.Column.TITLE.value(), sourceCursor.getString(sourceCursor.getColumnIndex(
				TableColumn.CommonColumns.title.name())));
		return dgtRepresentation;
	}
	
	/**
	 * Matching is exact and case-sensitive against fixed English labels. Because the literal is
	 * the receiver, a null pattern never throws and, like any unknown text, returns 0.
	 */
	private static int parseHidePattern(String hidePattern) {
		if ("Given date".equals(hidePattern)) {
			return HideUntil.GivenDate.value();
		}
		if ("Start date".equals(hidePattern)) {
			return HideUntil.StartDate.value();
		}
		if ("1 day before start".equals(hidePattern)) {
			return HideUntil.DayBeforeStartDate.value();
		}
		if ("1 week before start".equals(hidePattern)) {
			return HideUntil.WeekBeforeStartDate.value();
		}
		if ("1 month before start".equals(hidePattern)) {
			return HideUntil.OneMonthBeforeStart.value();
		}
		if ("2 months before start".equals(hidePattern)) {
			return HideUntil.TwoMonthsBeforeStart.value();
		}
		if ("3 months before start".equals(hidePattern)) {
			return HideUntil.ThreeMonthsBeforeStart.value();
		}
		if ("4 months before start".equals(hidePattern)) {
			return HideUntil.FourMonthsBeforeStart.value();
		}
		if ("5 months before start".equals(hidePattern)) {
			return HideUntil.FiveMonthsBeforeStart.value();
		}
		if ("6 months before start".equals(hidePattern)) {
			return HideUntil.SixMonthsBeforeStart.value();
		}
		if ("Due date".equals(hidePattern)) {
			return HideUntil.TaskIsDue.value();
		}
		if ("1 day before due".equals(hidePattern)) {
			return HideUntil.DayBeforeDue.value();
		}
		if ("1 week before due".equals(hidePattern)) {
			return HideUntil.WeekBeforeDue.value();
		}
		if ("1 month before due".equals(hidePattern)) {
			return HideUntil.OneMonthBeforeDue.value();
		}
		if ("2 months before due".equals(hidePattern)) {
			return HideUntil.TwoMonthsBeforeDue.value();
		}
		if ("3 months before due".equals(hidePattern)) {
			return HideUntil.ThreeMonthsBeforeDue.value();
		}
		if ("4 months before due".equals(hidePattern)) {
			return HideUntil.FourMonthsBeforeDue.value();
		}
		if ("5 months before due".equals(hidePattern)) {
			return HideUntil.FiveMonthsBeforeDue.value();
		}
		if ("6 months before due".equals(hidePattern)) {
			return HideUntil.SixMonthsBeforeDue.value();
		}
		return 0;
	}
	
	/**
	 * If oldTime is 0, or makeUtc is 1, the value is returned unchanged. Otherwise the time is
	 * moved back by the default zone's raw offset, which excludes daylight saving. Then the hour
	 * is set to 0 in that zone, keeping minutes, seconds and milliseconds. Example with a +1h
	 * zone: 10:30 local becomes 09:30, then 00:30 of the same day. With 00:30 local the shift
	 * crosses midnight and the result is 00:30 of the previous day.
	 */
	private static long bugDate(final long oldTime, int makeUtc) {
		if (oldTime != 0 && makeUtc != 1) {
			final Calendar aCalendar = Calendar.getInstance();
			aCalendar.setTimeInMillis(oldTime);
			aCalendar.add(Calendar.MILLISECOND, aCalendar.getTimeZone().getRawOffset() * -1);
			aCalendar.set(Calendar.HOUR_OF_DAY, 0);
			return aCalendar.getTimeInMillis();
		}
		return oldTime;
	}
	
	/**
	 * This is a two-step lookup. First the uuid of row fromId is read from the local table named
	 * by fromTable's last path segment. Then that uuid is queried through the ContentResolver
	 * against toTable, and the matching _id is returned. It returns 0 when either step finds
	 * nothing, so callers cannot tell an unlinked row from an unresolved one.
	 */
	private static long syncAssociation(final Context context, final SQLiteDatabase db,
			final Uri fromTable, final Long fromId, final Uri toTable) {
		Long aLegacyId = null;
		final Cursor cursor = db.query(fromTable.getLastPathSegment(),
				new String[] { "uuid" }, "_id = ?",
				new String[] { fromId.toString() }, null, null, null);
		String aLookingForUuid = null;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				aLookingForUuid = cursor.getString(0);
			}
			cursor.close();
		}
		if (aLookingForUuid == null) {
			return 0;
		}
		final Cursor sourceCursor = context.getContentResolver().query(toTable,
				new String[] { "_id" }, "uuid = ?",
				new String[] { aLookingForUuid }, null);
		if (sourceCursor != null) {
			if (sourceCursor.moveToNext()) {
				aLegacyId = sourceCursor.getLong(0);
			}
			sourceCursor.close();
		}
		return (aLegacyId != null) ? aLegacyId : 0;
	}

	/**
	 * This is the multi-row version of syncAssociation. Ids whose uuid or target row cannot be
	 * found are dropped silently. Each resolved id is wrapped in "|¬" on both sides, so ids 3 and
	 * 7 give "|¬3|¬|¬7|¬". If nothing resolves, the result is the empty string.
	 */
	private static String syncTagAssociation(final Context context, final SQLiteDatabase db,
			final Uri fromTable, final List<Long> fromIds, final Uri toTable) {
		List<String> aUuids = new ArrayList<>();
		for (Long aOldId : fromIds) {
			final Cursor aCursor = db.query(fromTable.getLastPathSegment(),
					new String[] { "uuid" }, "_id = ?",
					new String[] { aOldId.toString() }, null, null, null);
			if (aCursor != null) {
				if (aCursor.moveToNext()) {
					aUuids.add(aCursor.getString(0));
				}
				aCursor.close();
			}
		}
		if (aUuids.isEmpty()) {
			return "";
		}
		// Resolved ids keep the order of the uuids found, which follows the order of the tag link
		// rows.
		List<Long> aIds = new ArrayList<>();
		for (String aUuid : aUuids) {
			final Cursor aCursor = context.getContentResolver().query(toTable,
					new String[] { "_id" }, "uuid = ?",
					new String[] { aUuid }, null);
			if (aCursor != null) {
				if (aCursor.moveToNext()) {
					aIds.add(aCursor.getLong(0));
				}
				aCursor.close();
			}
		}
		if (!aIds.isEmpty()) {
			StringBuilder builder = new StringBuilder();
			for (Long aNewId : aIds) {
				builder.append("|¬");
				builder.append(aNewId.toString());
				builder.append("|¬");
			}
			return builder.toString();
		}
		return "";
	}

}
