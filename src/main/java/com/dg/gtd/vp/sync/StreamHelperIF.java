/*
 * Contract for writing sync data to a file and loading a file back into a database.
 * JsonStreamHelper implements it, and AbstractSyncManager calls it.
 */
package com.dg.gtd.vp.sync;

import android.database.sqlite.SQLiteDatabase;

import com.dg.android.commons.encryption.EncryptionException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

public interface StreamHelperIF {

    void backupToFile(final File file) throws IOException;
    
    void restoreFromFile(final SQLiteDatabase sqLiteDatabase, final File file)
            throws FileNotFoundException, IOException, EncryptionException, ParseException;

}
