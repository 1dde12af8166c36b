/*
 * Converts one row of a legacy database cursor into ContentValues keyed by the names of the new
 * provider's column enums. getValues picks a per-entity mapper by comparing the column class
 * object. Every mapper copies the uuid (the caller's value or the row's own), the timestamps, the
 * title, the color as a hex string and the visible flag. getTask also rewrites dates that have no
 * time set, using fixDate. It turns the legacy integer hide code into pattern text and into the
 * time flag used for hide_until. The cursor must already sit on a row, because the mappers only
 * read the current row and never move it.
 */
package com.dg.gtd.vp.sync.legacy;

import android.content.ContentValues;
import android.database.Cursor;

import com.dg.gtd.android.commons.provider.TableColumn;
import com.dg.gtd.android.commons.provider.TableColumn.ContextColumns;
import com.dg.gtd.android.commons.provider.TableColumn.FolderColumns;
import com.dg.gtd.android.commons.provider.TableColumn.GoalColumns;
import com.dg.gtd.android.commons.provider.TableColumn.NotebookColumns;
import com.dg.gtd.android.commons.provider.TableColumn.TagColumns;
import com.dg.gtd.android.commons.provider.TableColumn.TaskColumns;
import com.dg.gtd.android.commons.provider.TableColumn.TasknoteColumns;
import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.TaskNote;
import com.dg.gtd.common.model.enums.HideUntil;

import java.util.Calendar;

public class LegacyToVpMapper {

	/**
	 * Dispatch uses reference equality on the Class object, so only the seven listed column
	 * classes are accepted, and any other class throws IllegalStateException. Task notes mapped
	 * through this path always get task_id 0, because no parent id is passed in.
	 */
	protected static ContentValues getValues(Class clazz, Cursor c, String uuid){
		if(clazz == TableColumn.ContextColumns.class)
			return getContext(c, uuid);
		else if(clazz == TableColumn.TagColumns.class)
			return getTag(c, uuid);
		else if(clazz == TableColumn.GoalColumns.class)
			return getGoal(c, uuid);
		else if(clazz == TableColumn.FolderColumns.class)
			return getFolder(c, uuid);
		else if(clazz == TableColumn.NotebookColumns.class)
			return getNotebook(c, uuid);
		else if(clazz == TableColumn.TaskColumns.class)
			return getTask(c, uuid);
		else if(clazz == TableColumn.TasknoteColumns.class)
			return getTasknote(c, uuid, 0l);
		else throw new IllegalStateException();
	}
	
	/**
	 * Each value is looked up by the legacy column name through getColumnIndex, so the cursor's
	 * projection must include every column read here.
	 */
	protected static ContentValues getContext(Cursor c, String uuid){
		ContentValues values = new ContentValues();
		
		// A non-null uuid argument replaces the legacy row's own UUID; passing null keeps the
		// legacy identity.
		values.put(ContextColumns.uuid.name(), uuid != null ? uuid 
				: c.getString(c.getColumnIndex(GtdContext.Column.UUID.value())));
		values.put(ContextColumns.created.name(), c.getLong(c.getColumnIndex(GtdContext.Column.CREATED.value())));
		values.put(ContextColumns.modified.name(), c.getLong(c.getColumnIndex(GtdContext.Column.MODIFIED.value())));
		values.put(ContextColumns.deleted.name(), c.getLong(c.getColumnIndex(GtdContext.Column.DELETED.value())));
		values.put(ContextColumns.title.name(), c.getString(c.getColumnIndex(GtdContext.Column.TITLE.value())));
		// The color int becomes uppercase hex with no prefix or padding: 255 gives "FF", 0 gives
		// "0". A negative int such as 0xFF00FF00 gives "FF00FF00", because %X prints an int's
		// two's-complement bits as unsigned.
		values.put(ContextColumns.bg_color.name(), String.format("%X",c.getInt(c.getColumnIndex(GtdContext.Column.COLOR.value()))));
		values.put(ContextColumns.visible.name(), c.getInt(c.getColumnIndex(GtdContext.Column.VISIBLE.value())));
		
		return values;
	}	
	
	
	/**
	 * Unlike contexts, goals, folders and notebook pages, tags carry no deleted column over.
	 */
	protected static ContentValues getTag(Cursor c, String uuid){
		ContentValues values = new ContentValues();

		values.put(TagColumns.uuid.name(), uuid != null ? uuid
		: c.getString(c.getColumnIndex(Tag.Column.UUID.value())));
		values.put(TagColumns.created.name(), c.getLong(c.getColumnIndex(Tag.Column.CREATED.value())));
		values.put(TagColumns.modified.name(), c.getLong(c.getColumnIndex(Tag.Column.MODIFIED.value())));
		values.put(TagColumns.title.name(), c.getString(c.getColumnIndex(Tag.Column.TITLE.value())));
		values.put(TagColumns.bg_color.name(), String.format("%X",c.getInt(c.getColumnIndex(Tag.Column.COLOR.value()))));
		values.put(TagColumns.visible.name(), c.getInt(c.getColumnIndex(Tag.Column.VISIBLE.value())));

		return values;
	}

	
	protected static ContentValues getGoal(Cursor c, String uuid){
		ContentValues values = new ContentValues();

		values.put(GoalColumns.uuid.name(), uuid != null ? uuid 
				: c.getString(c.getColumnIndex(Goal.Column.UUID.value())));
		// Every migrated goal gets parent_id 0, so goals arrive with no parent link.
		values.put(GoalColumns.parent_id.name(), 0l);
		values.put(GoalColumns.created.name(), c.getLong(c.getColumnIndex(Goal.Column.CREATED.value())));
		values.put(GoalColumns.modified.name(), c.getLong(c.getColumnIndex(Goal.Column.MODIFIED.value())));
		values.put(GoalColumns.deleted.name(), c.getLong(c.getColumnIndex(Goal.Column.DELETED.value())));
		values.put(GoalColumns.title.name(), c.getString(c.getColumnIndex(Goal.Column.TITLE.value())));
		// The legacy LEVEL value is copied unchanged into time_period.
		values.put(GoalColumns.time_period.name(), c.getInt(c.getColumnIndex(Goal.Column.LEVEL.value())));
		values.put(GoalColumns.bg_color.name(), String.format("%X",c.getInt(c.getColumnIndex(Goal.Column.COLOR.value()))));
		values.put(GoalColumns.visible.name(), c.getInt(c.getColumnIndex(Goal.Column.VISIBLE.value())));

		return values;
	}

	
	/**
	 * The parent id is unboxed with longValue, so a null parent throws NullPointerException. As
	 * with tags, no deleted value is copied.
	 */
	protected static ContentValues getTasknote(Cursor c, String uuid, Long parent){
		ContentValues values = new ContentValues();
		
		values.put(TasknoteColumns.uuid.name(), uuid != null ? uuid 
				: c.getString(c.getColumnIndex(TaskNote.Column.UUID.value())));
		values.put(TasknoteColumns.task_id.name(), parent.longValue());
		values.put(TasknoteColumns.created.name(), c.getLong(c.getColumnIndex(TaskNote.Column.CREATED.value())));
		values.put(TasknoteColumns.modified.name(), c.getLong(c.getColumnIndex(TaskNote.Column.MODIFIED.value())));
		values.put(TasknoteColumns.title.name(), c.getString(c.getColumnIndex(TaskNote.Column.TITLE.value())));
		values.put(TasknoteColumns.bg_color.name(), String.format("%X",c.getInt(c.getColumnIndex(TaskNote.Column.COLOR.value()))));
		values.put(TasknoteColumns.visible.name(), c.getInt(c.getColumnIndex(TaskNote.Column.VISIBLE.value())));
	
		return values;
	}
	
	
	protected static ContentValues getFolder(Cursor c, String uuid){
		ContentValues values = new ContentValues();

		values.put(FolderColumns.uuid.name(), uuid != null ? uuid 
		: c.getString(c.getColumnIndex(Folder.Column.UUID.value())));
		values.put(FolderColumns.created.name(), c.getLong(c.getColumnIndex(Folder.Column.CREATED.value())));
		values.put(FolderColumns.modified.name(), c.getLong(c.getColumnIndex(Folder.Column.MODIFIED.value())));
		values.put(FolderColumns.deleted.name(), c.getLong(c.getColumnIndex(Folder.Column.DELETED.value())));
		values.put(FolderColumns.title.name(), c.getString(c.getColumnIndex(Folder.Column.TITLE.value())));	
		values.put(FolderColumns.bg_color.name(), String.format("%X",c.getInt(c.getColumnIndex(Folder.Column.COLOR.value()))));
		values.put(FolderColumns.visible.name(), c.getInt(c.getColumnIndex(Folder.Column.VISIBLE.value())));

		return values;
	}


	protected static ContentValues getNotebook(Cursor c, String uuid){
		ContentValues values = new ContentValues();

		values.put(NotebookColumns.uuid.name(), uuid != null ? uuid 
		: c.getString(c.getColumnIndex(NotebookPage.Column.UUID.value())));
		values.put(NotebookColumns.created.name(), c.getLong(c.getColumnIndex(NotebookPage.Column.CREATED.value())));
		values.put(NotebookColumns.modified.name(), c.getLong(c.getColumnIndex(NotebookPage.Column.MODIFIED.value())));
		values.put(NotebookColumns.deleted.name(), c.getLong(c.getColumnIndex(NotebookPage.Column.DELETED.value())));
		values.put(NotebookColumns.title.name(), c.getString(c.getColumnIndex(NotebookPage.Column.TITLE.value())));	
		// Notebook pages are the only entity here besides tasks that carry a note body.
		values.put(NotebookColumns.note.name(), c.getString(c.getColumnIndex(NotebookPage.Column.NOTE.value())));
		values.put(NotebookColumns.bg_color.name(), String.format("%X",c.getInt(c.getColumnIndex(NotebookPage.Column.COLOR.value()))));
		values.put(NotebookColumns.visible.name(), c.getInt(c.getColumnIndex(NotebookPage.Column.VISIBLE.value())));

		return values;
	}


	protected static ContentValues getTask(Cursor c, String uuid){
		ContentValues values = new ContentValues();

		values.put(TaskColumns.uuid.name(), uuid != null ? uuid 
		: c.getString(c.getColumnIndex(Task.Column.UUID.value())));
		// The legacy row's own parent link is not read; parent_id and, below, ordinal are fixed at
		// 0 for every task.
		values.put(TaskColumns.parent_id.name(), 0l);
		values.put(TaskColumns.created.name(), c.getLong(c.getColumnIndex(Task.Column.CREATED.value())));
		values.put(TaskColumns.modified.name(), c.getLong(c.getColumnIndex(Task.Column.MODIFIED.value())));
		values.put(TaskColumns.completed.name(), c.getLong(c.getColumnIndex(Task.Column.COMPLETED.value())));
		values.put(TaskColumns.deleted.name(), c.getLong(c.getColumnIndex(Task.Column.DELETED.value())));
		values.put(TaskColumns.ordinal.name(), 0);
		values.put(TaskColumns.title.name(), c.getString(c.getColumnIndex(Task.Column.TITLE.value())));
		values.put(TaskColumns.note.name(), c.getString(c.getColumnIndex(Task.Column.NOTE.value())));
		values.put(TaskColumns.type.name(), c.getInt(c.getColumnIndex(Task.Column.TYPE.value())));
		values.put(TaskColumns.starred.name(), c.getInt(c.getColumnIndex(Task.Column.STARRED.value())));
		values.put(TaskColumns.status.name(), c.getInt(c.getColumnIndex(Task.Column.STATUS.value())));
		values.put(TaskColumns.priority.name(), c.getInt(c.getColumnIndex(Task.Column.PRIORITY.value())));
		values.put(TaskColumns.importance.name(), c.getInt(c.getColumnIndex(Task.Column.IMPORTANCE.value())));

		// The start time flag is read once because it serves twice: it decides how fixDate treats
		// the start date, and it is stored as is.
		int startTimeSet = c.getInt(c.getColumnIndex(Task.Column.START_TIME_SET.value()));		
		values.put(TaskColumns.start_date.name(), fixDate(
				c.getLong(c.getColumnIndex(Task.Column.START_DATE.value())), startTimeSet));
		values.put(TaskColumns.start_time_set.name(), startTimeSet);

		// Same pattern as the start date: the due time flag steers fixDate for due_date and is
		// stored unchanged. due_date_project is copied without normalizing.
		int dueTimeSet = c.getInt(c.getColumnIndex(Task.Column.DUE_TIME_SET.value()));
		values.put(TaskColumns.due_date.name(), fixDate(
				c.getLong(c.getColumnIndex(Task.Column.DUE_DATE.value())),	dueTimeSet));
		values.put(TaskColumns.due_date_project.name(), c.getLong(c.getColumnIndex(Task.Column.DUE_DATE_PROJECT.value())));
		values.put(TaskColumns.due_time_set.name(), dueTimeSet);
		// A blank or whitespace-only modifier becomes 0; any other text is parsed as an int, so
		// "3" gives 3 and non-numeric text throws NumberFormatException.
		String dueDateMod = c.getString(c.getColumnIndex(Task.Column.DUE_DATE_MODIFIER.value()));
		values.put(TaskColumns.due_date_mod.name(), 
				dueDateMod.trim().length() > 0 ? Integer.parseInt(dueDateMod) : 0);
		
		values.put(TaskColumns.floating_event.name(), c.getInt(c.getColumnIndex(Task.Column.FLOATING.value())));
		values.put(TaskColumns.duration.name(), c.getInt(c.getColumnIndex(Task.Column.DURATION.value())));
		values.put(TaskColumns.repeat_from.name(), c.getInt(c.getColumnIndex(Task.Column.REPEAT_FROM.value())));
		values.put(TaskColumns.repeat_pattern.name(), c.getString(c.getColumnIndex(Task.Column.REPEAT_NEW.value())));
		// The raw hide code is stored as readable text, for example the code for WeekBeforeDue
		// becomes "1 week before due".
		values.put(TaskColumns.hide_pattern.name(), formatHidePattern(c.getInt(c.getColumnIndex(Task.Column.HIDE.value()))));
		
		// hide_until borrows the time flag of the date it is relative to. Start-relative codes use
		// startTimeSet, and due-relative codes use dueTimeSet. Any other code, including
		// GivenDate, leaves 0, so fixDate moves a non-zero hide_until to noon.
		int hideTimeSet = 0;
		if(isHideUntilStartDate(c.getInt(c.getColumnIndex(Task.Column.HIDE.value())))) hideTimeSet = startTimeSet;
		else if(isHideUntilDueDate(c.getInt(c.getColumnIndex(Task.Column.HIDE.value())))) hideTimeSet = dueTimeSet;		
		values.put(TaskColumns.hide_until.name(), fixDate(
				c.getLong(c.getColumnIndex(Task.Column.HIDE_UNTIL.value())), hideTimeSet));
		
		// The trash bin value and the metainf text are copied verbatim without conversion.
		values.put(TaskColumns.trash_bin.name(), c.getLong(c.getColumnIndex(Task.Column.TRASH_BIN.value())));
		values.put(TaskColumns.metainf.name(), c.getString(c.getColumnIndex(Task.Column.METAINF.value())));

		return values;
	}
	
	/*
	 * dates without a set time are moved to noon and shifted by the raw time zone offset
	 */
	private static long fixDate(long date, int timeSet){
		// Zero means no date and passes through untouched, and only timeSet 1 keeps the exact
		// instant. Any other flag value, not only 0, is treated as a date without a time.
		if(date == 0 || timeSet == 1) return date;
		else{
			// Calendar.getInstance uses the device's default time zone, so the result depends on
			// where the migration runs.
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(date);
			// Only the hour is replaced, so minutes, seconds and milliseconds from the legacy
			// value survive. A date stored at 00:00 local becomes 12:00 local.
			cal.set(Calendar.HOUR_OF_DAY, 12);
			// getRawOffset excludes daylight saving. In a zone at UTC+1 it adds 3,600,000 ms,
			// turning 12:00 local into 13:00 local; in a zone west of UTC the offset is negative
			// and the time moves earlier.
			cal.add(Calendar.MILLISECOND, cal.getTimeZone().getRawOffset());				
		    return cal.getTimeInMillis();
		}
	}
	
	/**
	 * Returns true for exactly the nine start-relative hide codes, from StartDate through
	 * SixMonthsBeforeStart; every other code gives false. Public, so callers outside the mapping
	 * can classify a hide code the same way.
	 */
	public static boolean isHideUntilStartDate(int property){
		HideUntil hide = HideUntil.getHideUntil(property);
		switch (hide) {
			case StartDate:
			case DayBeforeStartDate:
			case WeekBeforeStartDate:
			case OneMonthBeforeStart: 
			case TwoMonthsBeforeStart: 
			case ThreeMonthsBeforeStart: 
			case FourMonthsBeforeStart: 
			case FiveMonthsBeforeStart: 
			case SixMonthsBeforeStart: return true;
			default: return false;
		}	
	}

	/**
	 * The due-date counterpart: true for exactly the nine due-relative codes, from TaskIsDue
	 * through SixMonthsBeforeDue. A code is never true for both this and isHideUntilStartDate, so
	 * the start check in getTask wins only by being tested first.
	 */
	public static boolean isHideUntilDueDate(int property){
		HideUntil hide = HideUntil.getHideUntil(property);
		switch (hide) {
			case TaskIsDue:
			case DayBeforeDue:
			case WeekBeforeDue:
			case OneMonthBeforeDue: 
			case TwoMonthsBeforeDue: 
			case ThreeMonthsBeforeDue: 
			case FourMonthsBeforeDue: 
			case FiveMonthsBeforeDue: 
			case SixMonthsBeforeDue: return true;
			default: return false;
		}	
	}		
	
	/**
	 * Maps each hide code to a fixed English label that the target stores as hide_pattern.
	 * GivenDate has a label here but is in neither predicate above, so its hide_until is
	 * normalized with time flag 0.
	 */
	private static String formatHidePattern(int property){
		HideUntil hide = HideUntil.getHideUntil(property);
		switch (hide) {
			case StartDate: return "Start date";
			case DayBeforeStartDate: return "1 day before start";
			case WeekBeforeStartDate: return "1 week before start";
			case OneMonthBeforeStart: return "1 month before start";
			case TwoMonthsBeforeStart: return "2 months before start";
			case ThreeMonthsBeforeStart: return "3 months before start";
			case FourMonthsBeforeStart: return "4 months before start";
			case FiveMonthsBeforeStart: return "5 months before start";
			case SixMonthsBeforeStart: return "6 months before start";
			case TaskIsDue: return "Due date";
			case DayBeforeDue: return "1 day before due";
			case WeekBeforeDue: return "1 week before due";
			case OneMonthBeforeDue: return "1 month before due";
			case TwoMonthsBeforeDue: return "2 months before due";
			case ThreeMonthsBeforeDue: return "3 months before due";
			case FourMonthsBeforeDue: return "4 months before due";
			case FiveMonthsBeforeDue: return "5 months before due";
			case SixMonthsBeforeDue: return "6 months before due";
			case GivenDate:	return "Given date";
			// Codes with no label, such as a code meaning no hiding, yield an empty string rather
			// than null, so hide_pattern is always non-null.
			default: return "";
		}	
	}	
	
}
