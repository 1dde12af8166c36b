/*
 * Stand-in for the to-do app's content provider (content://com.dg.gtd.provider.generic), the host
 * program that this app syncs; the tests register it. It keeps the tables task, folder, context,
 * tag, tasknote, notebook and goal in its own SQLite database, with the columns that the model's
 * Column enums name, and answers query, insert, bulkInsert, update and delete by the URI's last
 * segment. Of the special paths, PREFERENCES answers from its own settings, SET_UUID gives every
 * row without a uuid a random one, and the others are only noted in calls. Each instance keeps
 * its own database, as the to-do app of another device.
 */
package todoapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.dg.gtd.common.model.Folder;
import com.dg.gtd.common.model.Goal;
import com.dg.gtd.common.model.GtdContext;
import com.dg.gtd.common.model.NotebookPage;
import com.dg.gtd.common.model.Tag;
import com.dg.gtd.common.model.Task;
import com.dg.gtd.common.model.TaskNote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ToDoAppProvider extends ContentProvider {

    public static final String AUTHORITY = "com.dg.gtd.provider.generic";

    private static final Map<String, String[]> TABLES = new LinkedHashMap<>();
    private static final List<String> TEXT_COLUMNS = Arrays.asList("uuid", "title", "note", "tag", "repeat_new",
            "due_date_modifier", "metainf");

    static {
        TABLES.put("context", GtdContext.Column.COLUMNS);
        TABLES.put("tag", Tag.Column.COLUMNS);
        TABLES.put("goal", Goal.Column.COLUMNS);
        TABLES.put("folder", Folder.Column.COLUMNS);
        TABLES.put("notebook", NotebookPage.Column.COLUMNS);
        TABLES.put("task", Task.Column.COLUMNS);
        TABLES.put("tasknote", TaskNote.Column.COLUMNS);
    }

    /** The to-do app's settings, read through PREFERENCES. */
    public final Map<String, String> settings = new HashMap<>();
    /** The special paths asked for, in order. */
    public final List<String> calls = new ArrayList<>();

    private static int instances;

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "todo-app-" + (++instances) + ".db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (Map.Entry<String, String[]> table : TABLES.entrySet()) {
                    StringBuilder sql = new StringBuilder("CREATE TABLE ").append(table.getKey()).append(" (");
                    for (String column : table.getValue()) {
                        sql.append(column).append(column.equals("_id") ? " INTEGER PRIMARY KEY AUTOINCREMENT"
                                : TEXT_COLUMNS.contains(column) ? " TEXT" : " INTEGER").append(", ");
                    }
                    db.execSQL(sql.substring(0, sql.length() - 2) + ")");
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = uri.getLastPathSegment();
        if (table.equals("PREFERENCES")) {
            calls.add(table);
            MatrixCursor cursor = new MatrixCursor(projection);
            if (settings.containsKey(projection[0])) {
                cursor.addRow(new Object[] { settings.get(projection[0]) });
            }
            return cursor;
        }
        return helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertOrThrow(uri.getLastPathSegment(), null, values);
        return Uri.withAppendedPath(uri, Long.toString(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = uri.getLastPathSegment();
        if (TABLES.containsKey(table)) {
            return helper.getWritableDatabase().update(table, values, selection, selectionArgs);
        }
        calls.add(table);
        if (table.equals("SET_UUID")) {
            for (String entity : TABLES.keySet()) {
                try (Cursor cursor = helper.getReadableDatabase().query(entity, new String[] { "_id" },
                        "uuid IS NULL OR uuid = ''", null, null, null, null)) {
                    while (cursor.moveToNext()) {
                        ContentValues uuid = new ContentValues();
                        uuid.put("uuid", UUID.randomUUID().toString());
                        helper.getWritableDatabase().update(entity, uuid, "_id = ?", new String[] { cursor.getString(0) });
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
