/*
 * Copies alarm and reminder values from the local alarm table onto the matching legacy task
 * records. doSync walks every alarm row. For each row, updateTaskAlarm turns the local task id
 * into a uuid using the local database, finds the legacy task with that uuid through the content
 * provider, and writes both values there. Alarm rows whose task has no uuid, or has no legacy
 * match, are skipped.
 */
package com.dg.gtd.vp.sync.legacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dg.gtd.android.commons.provider.ProviderContract;
import com.dg.gtd.android.commons.provider.TableColumn;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.vp.sync.SyncMetaData;

public class LegacySyncAlarms {

   protected static void doSync(Context context, SQLiteDatabase db,
                   SyncMetaData meta) 
   {
      // The local table name is the last path segment of the alarm content URI, so local table
      // names must match the URI paths.
      String tableName = ProviderContract.Alarm.getContentUri("com.dg.gtd.vp").getLastPathSegment(); 

      Cursor alarmCur = db.query(tableName, null, null, null, null, null, null);

      if (alarmCur != null) {
         while (alarmCur.moveToNext()) {
            Long taskId = alarmCur.getLong(alarmCur
                            .getColumnIndex(TableColumn.AlarmColumns.task_id .name()));
            long modified = alarmCur.getLong(alarmCur
                            .getColumnIndex(TableColumn.AlarmColumns.modified.name()));
            long alarm = alarmCur.getLong(alarmCur
                            .getColumnIndex(TableColumn.AlarmColumns.alarm   .name()));
            long reminder = alarmCur.getLong(alarmCur
                            .getColumnIndex(TableColumn.AlarmColumns.reminder.name()));

            // Each row triggers its own update. If a task has several alarm rows, the legacy task
            // keeps the values of whichever row is processed last.
            updateTaskAlarm(context, db, meta, taskId, modified, alarm, reminder);
         }
         alarmCur.close();
      }
   }

   private static void updateTaskAlarm(Context context, SQLiteDatabase db,
                   SyncMetaData meta, Long _taskId, long modified, long alarm,
                   long reminder) 
   {
      Uri taskLocalUri    = ProviderContract.Task.getContentUri("com.dg.gtd.vp");
      Uri taskLegacyUri   = LegacyDbHelper.TASK_CONTENT_URI;

      String taskUuid     = null;
      Long   taskLegacyId = null;

      // Only the first matching row's uuid is used.
      Cursor taskCur = db.query(taskLocalUri.getLastPathSegment(), 
                      new String[]{ TableColumn.TaskColumns.uuid.name() },
                      "_id = ?", 
                      new String[]{_taskId.toString()} , 
                      null,  null, null);
      if (null != taskCur) {
         if (taskCur.moveToNext()) {
            taskUuid = taskCur.getString(0);
         }
         taskCur.close();
      }

      if (taskUuid != null) {
         // The projection is a single string naming two columns, and only index 0 (_id) is read
         // afterwards.
         taskCur = context.getContentResolver().query(taskLegacyUri,
                         new String[] { "_id, modified" },
                         "uuid = ?",
                         new String[] { taskUuid }, null);
         if (taskCur != null) {
            if (taskCur.moveToNext()) {
               taskLegacyId = taskCur.getLong(0);
            }
            taskCur.close();
         }
      }

      // If no legacy task matched, nothing is written.
      if (taskLegacyId != null) {
         // just update task alarm & task reminder
         ContentValues newValues = new ContentValues();
         newValues.put(Task.Column.ALARM.value(),    alarm);
         newValues.put(Task.Column.REMINDER.value(), reminder);
         context.getContentResolver().update(taskLegacyUri, newValues,
                         "_id = ?",
                         new String[] { taskLegacyId.toString() });
      }

   }

}
