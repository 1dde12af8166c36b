/*
 * Copies local association tables into fields of the legacy entities. doSync reads the
 * notebook-folder, task-folder, task-context and task-goal tables and calls syncAssociation once
 * per row. It reads the task-tag table ordered by task and calls syncTagAssociation once per task,
 * with all of that task's tags. Both helpers first map local ids to uuids in the local database,
 * then map uuids to legacy ids through the content provider. They then write the second entity's
 * legacy id, or the tag list, into a field of the first legacy entity. Single-valued fields are
 * overwritten row by row, so the last row processed for an entity wins.
 */
package com.dg.gtd.vp.sync.legacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dg.gtd.android.commons.provider.ProviderContract;
import com.dg.gtd.android.commons.provider.TableColumn;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.vp.sync.SyncMetaData;

import java.util.ArrayList;
import java.util.List;

public class LegacySyncAssociations {

   protected static void doSync(Context context, SQLiteDatabase db,
                   SyncMetaData meta) 
   {
      String tableName = ProviderContract.NotebookFolder.getContentUri("com.dg.gtd.vp").getLastPathSegment();

      Cursor cur = db.query(tableName, null, null, null, null, null, null);

      if (cur != null) {
         while (cur.moveToNext()) {
            // Columns are read by position: 0 is the first entity id, 1 is the second entity id,
            // and 3 is modified. This depends on the table's column order, and column 2 is not
            // read.
            Long notebookId = cur.getLong(0);
            Long folderId   = cur.getLong(1);
            Long modified   = cur.getLong(3);

            // The notebook's legacy row receives the folder's legacy id in the NotebookPage
            // FOLDER_ID column.
            syncAssociation(context, 
                            meta,
                            db,
                            ProviderContract.Notebook.getContentUri("com.dg.gtd.vp"), 
                            ProviderContract.Folder  .getContentUri("com.dg.gtd.vp"),
                            notebookId, folderId, modified, 
                            LegacyDbHelper.NOTEBOOK_CONTENT_URI, LegacyDbHelper.FOLDER_CONTENT_URI , // main entity in legacy
                            NotebookPage.Column.FOLDER_ID.value()
                            );
         }
         cur.close();
      }
      
      // tasks
      tableName = ProviderContract.TaskFolder.getContentUri("com.dg.gtd.vp").getLastPathSegment();

      cur = db.query(tableName, null, null, null, null, null, null);

      if (cur != null) {
         while (cur.moveToNext()) {
            Long taskId   = cur.getLong(0);
            Long folderId = cur.getLong(1);
            Long modified = cur.getLong(3);

            syncAssociation(context, meta, db, 
                            ProviderContract.Task.getContentUri("com.dg.gtd.vp"), 
                            ProviderContract.Folder.getContentUri("com.dg.gtd.vp"),
                            taskId, folderId, modified, 
                            LegacyDbHelper.TASK_CONTENT_URI, LegacyDbHelper.FOLDER_CONTENT_URI , 
                            Task.Column.FOLDER.value());
         }
         cur.close();
      }
      
      // task context
      tableName = ProviderContract.TaskContext.getContentUri("com.dg.gtd.vp").getLastPathSegment();
      cur = db.query(tableName, null, null, null, null, null, null);

      if (cur != null) {
         while (cur.moveToNext()) {
            Long taskId    = cur.getLong(0);
            Long contextId = cur.getLong(1);
            Long modified  = cur.getLong(3);

            syncAssociation(context, meta, db,
                            ProviderContract.Task.getContentUri("com.dg.gtd.vp"),
                            ProviderContract.Context.getContentUri("com.dg.gtd.vp"), 
                            taskId, contextId, modified, 
                            LegacyDbHelper.TASK_CONTENT_URI, LegacyDbHelper.CONTEXT_CONTENT_URI , 
                            Task.Column.CONTEXT.value());
         }
         cur.close();
      }
      
      // task goal
      tableName = ProviderContract.TaskGoal.getContentUri("com.dg.gtd.vp").getLastPathSegment();
      cur = db.query(tableName, null, null, null, null, null, null);

      if (cur != null) {
         while (cur.moveToNext()) {
            Long taskId   = cur.getLong(0);
            Long goalId   = cur.getLong(1);
            Long modified = cur.getLong(3);

            syncAssociation(context, meta, db,
                            ProviderContract.Task.getContentUri("com.dg.gtd.vp"),
                            ProviderContract.Goal.getContentUri("com.dg.gtd.vp"), 
                            taskId, goalId, modified, 
                            LegacyDbHelper.TASK_CONTENT_URI, LegacyDbHelper.GOAL_CONTENT_URI , 
                            Task.Column.GOAL.value());
         }
         cur.close();
      }
      
      // task tag

      tableName = ProviderContract.TaskTag.getContentUri("com.dg.gtd.vp").getLastPathSegment();
      // Ordering by task_id keeps each task's rows together, which the grouping loop below needs.
      cur = db.query(tableName, null, null, null, null, null, TableColumn.TaskTagColumns.task_id.name());

      if (cur != null) {
         List<Long> tagIds  = new ArrayList<Long >();
         // A taskId of 0 means no group has started yet, so the first row never triggers a flush.
         long     taskId    = 0;
         long     modified  = 0;
         
         // rows are ordered by task, so tag ids are collected until the task changes
         while (cur.moveToNext() || !tagIds.isEmpty() ) {
            if (cur.isAfterLast() 
                            || (taskId != 0 
                                            && taskId != cur.getLong(cur.getColumnIndex(TableColumn.TaskTagColumns.task_id.name()) ) ))
            {
               // process
               if (!tagIds.isEmpty()) {
                  syncTagAssociation(context, meta, db,
                                  ProviderContract.Task.getContentUri("com.dg.gtd.vp"), 
                                  ProviderContract.Tag.getContentUri("com.dg.gtd.vp"), // main entity in association
                                  taskId, 
                                  tagIds, 
                                  modified, 
                                  LegacyDbHelper.TASK_CONTENT_URI, 
                                  LegacyDbHelper.TAG_CONTENT_URI, // main entity in legacy
                                  Task.Column.TAG.value()
                        );

                  // A fresh list is created instead of clearing the old one, so the list already
                  // passed to syncTagAssociation is not modified.
                  tagIds  = new ArrayList<Long >();
               }
            }
            // Once the cursor is after the last row there is no row to read, so only the flush
            // runs.
            if (!cur.isAfterLast()) {
               tagIds.add(cur.getLong(cur.getColumnIndex(TableColumn.TaskTagColumns.tag_id.name())) );
               
               taskId    = cur.getLong(cur.getColumnIndex(TableColumn.TaskTagColumns.task_id.name()));
               // At flush time, modified holds the value from the group's last row.
               modified  = cur.getLong(cur.getColumnIndex(TableColumn.TaskTagColumns.modified.name()));
            }
         }
         cur.close();
      }
   
   }

   /**
    * synchronize association table
    */
   private static void syncAssociation(Context context, SyncMetaData meta,
                   SQLiteDatabase db, 
                   Uri master1, Uri master2, Long master1Id,
                   Long master2Id, Long modified, 
                   Uri localUri1, Uri localUri2,
                   String fieldId // local -- first master
   ) {
      // get uuid of master entities for current association
      Cursor cur;
      
      String master1Uuid = null;
      // Both uuids are looked up in the local table named by the master URI's last path segment.
      // Only the first match is used.
      cur = db.query(master1.getLastPathSegment(), 
                      new String[]{ "uuid" }, 
                      "_id = ?", 
                      new String[]{master1Id.toString()}, null, null, null);

      if (cur != null) {
         if (cur.moveToNext()) {
            master1Uuid = cur.getString(0);
         }
         cur.close();
      }
      
      String master2Uuid = null;
      cur = db.query( master2.getLastPathSegment(), 
                      new String[] { "uuid" }, 
                      "_id = ?",
                      new String[] { master2Id.toString()}, null, null, null);
      if (cur != null) {
         if (cur.moveToNext()) {
            master2Uuid = cur.getString(0);
         }
         cur.close();
      }
      
      // If either master has no uuid, the association is not copied.
      if (master1Uuid == null || master2Uuid == null) {
         return;
      }

      // get local id of master1
      Long master1LocalId = null;
      // The projection is one string naming two columns, and only index 0 (_id) is read.
      cur = context.getContentResolver().query(localUri1,
                      new String[] { "_id, modified" }, "uuid = ?",
                      new String[] { master1Uuid }, null);
      if (cur != null) {
         if (cur.moveToNext()) {
            master1LocalId = cur.getLong(0);
         }
         cur.close();
      }

      // get local id of master2
      Long master2LocalId = null;
      cur = context.getContentResolver().query(localUri2,
                      new String[] { "_id" }, "uuid = ?",
                      new String[] { master2Uuid }, null);
      if (cur != null) {
         if (cur.moveToNext()) {
            master2LocalId = cur.getLong(0);
         }
         cur.close();
      }

      // The legacy id of master2 is written into fieldId of master1's legacy row. If either legacy
      // lookup fails, nothing is written and the field keeps its earlier value.
      if (master1LocalId != null && master2LocalId != null) {
         // set the association field of master1
         ContentValues newValues = new ContentValues();
         newValues.put(fieldId, master2LocalId);
         context.getContentResolver().update(localUri1, newValues,
                         "_id = ?",
                         new String[] { master1LocalId.toString() });
      }
   }

   /**
    * Replaces the tag field of one legacy task with the legacy ids of all the local tags in the
    * given list, in a single update.
    */
   private static void syncTagAssociation(Context context,
                   SyncMetaData meta, SQLiteDatabase db, Uri master1,
                   Uri tag, Long _master1Id, List<Long> tags, Long modified,
                   Uri localUri1, Uri tagLocal, // local, and first master
                   String field) 
   {
      Cursor cur;

      // get uuid of tasks and tags
      String master1Uuid = null;
      List<String> tagUuids = new ArrayList<String>();
      List<Long> localTagIds = new ArrayList<Long>();

      cur = db.query(master1.getLastPathSegment(), 
                      new String[]{ "uuid" }, 
                      "_id = ?",
                      new String[]{_master1Id.toString()}, null, null, null);
      if (cur != null) {
         if (cur.moveToNext()) {
            master1Uuid = cur.getString(0);
         }
         cur.close();
      }

      // tags of task
     
      for (Long tagId : tags) {
         // A tag with no local uuid row is dropped without notice, so the written list can be
         // shorter than the input list.
         cur = db.query(tag.getLastPathSegment(), 
                         new String[] { "uuid" }, 
                         "_id = ?",
                         new String[] { tagId.toString() }, null, null, null);

         if (cur != null) {
            if (cur.moveToNext()) {
               tagUuids.add(cur.getString(0));
            }
            cur.close();
         }
      }

      // The method returns when the task has no uuid or when none of the tags has one.
      if (master1Uuid == null || tagUuids.isEmpty()) {
         return;
      }

      // get local id of task
      Long master1LocalId = null;
      cur = context.getContentResolver().query(
                      localUri1, 
                      new String[] { "_id, modified" }, "uuid = ?",
                      new String[] { master1Uuid }, null);
      if (cur != null) {
         if (cur.moveToNext()) {
            master1LocalId = cur.getLong(0);
         }
         cur.close();
      }

      // get LOCAL tag IDs
      for (String tagUuid : tagUuids) {
         // A tag uuid with no match in the legacy tag table is also dropped.
         cur = context.getContentResolver().query(tagLocal, new String[] { "_id" },
                                                                           "uuid = ?",
                                                                           new String[] { tagUuid }, null);
         if (cur != null) {
            if (cur.moveToNext()) {
               localTagIds.add(cur.getLong(0));
            }
            cur.close();
         }
      }

      if (master1LocalId != null && !localTagIds.isEmpty()) {
         StringBuilder buff = new StringBuilder();
         for (Long tagId : localTagIds) {
            // Each id is wrapped on both sides by the same two-character marker. Ids 3 and 8 give
            // "|¬3|¬|¬8|¬", so two markers sit between neighbouring ids.
            buff.append("|\u00AC");
            buff.append(tagId.toString());
            buff.append("|\u00AC");
         }

         if (buff.length() > 0) {

            // just update task tags
            ContentValues newValues = new ContentValues();
            // The whole field is overwritten, not appended to, so legacy tags missing from this
            // group are removed from the task.
            newValues.put(field, buff.toString());
            context.getContentResolver().update(localUri1, newValues, "_id = ?",
                            new String[] { master1LocalId.toString() });
         }
      }
   }
}
