/*
 * Implements StreamHelperIF with empty bodies, so backup and restore both return without touching
 * any file or database.
 */
package com.dg.gtd.vp.sync.legacy;

import android.database.sqlite.SQLiteDatabase;

import com.dg.gtd.vp.sync.StreamHelperIF;

import java.io.File;

public class LegacyJsonStreamHelper implements StreamHelperIF {

   @Override
   public void backupToFile(File backupFolder) {
   }

   @Override
   public void restoreFromFile(SQLiteDatabase db, File backupFolder) {
   }

}
