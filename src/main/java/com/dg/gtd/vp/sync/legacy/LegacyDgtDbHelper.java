/*
 * Runs bulk updates against the generic provider. clearUuid blanks the uuid column in all seven
 * legacy entity tables. setUuid asks the provider to assign uuids by using a path named after
 * SET_UUID. Both depend on the provider interpreting the URI, not the values passed.
 */
package com.dg.gtd.vp.sync.legacy;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.dg.common.constant.DgtIntent;
import com.dg.gtd.common.model.Task;

public class LegacyDgtDbHelper extends LegacyDbHelper {


   public static void clearUuid(Context context) {
      clearUuid( context, TASK_CONTENT_URI );

      clearUuid( context, FOLDER_CONTENT_URI );

      clearUuid( context, CONTEXT_CONTENT_URI );

      clearUuid( context, TAG_CONTENT_URI );

      clearUuid( context, TASKNOTE_CONTENT_URI );

      clearUuid( context, NOTEBOOK_CONTENT_URI );

      clearUuid( context, GOAL_CONTENT_URI );
   }

   private static void clearUuid(Context context, Uri uri) {
      ContentValues cv = new ContentValues();
      // Every table is updated through the Task UUID column name, so each table must use that same
      // column name. The null selection updates every row.
      cv.put(Task.Column.UUID.value(), "");

      context.getContentResolver().update(uri, cv, null, null);
   }

   /*
    * sync uuid for existing entities
    */
   public static void setUuid(Context context) {
      Uri uri = Uri.parse("content://com.dg.gtd.provider.generic/"
                      + DgtIntent.Operation.SET_UUID.name());

      // The values are empty; the operation is carried entirely by the path segment.
      context.getContentResolver().update(uri, new ContentValues(), null, null);
   }
}
