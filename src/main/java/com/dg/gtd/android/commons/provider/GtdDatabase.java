/*
 * Creates and maintains the SQLite schema behind the GTD content provider. The base tables come
 * from SQL held in two string resources, which dropTables and createTables split on ';' and run
 * inside a transaction. onCreate and onUpgrade both drop and rebuild, so nothing is migrated
 * across a version change. When the helper is built with triggers enabled, it also installs
 * cascade-delete triggers, FTS3 full-text tables for tasks and notebooks kept in step by insert,
 * update and delete triggers, and a search-suggestion table. The nested interfaces hold the table,
 * column and trigger names shared by the provider and by the SQL built here.
 */
package com.dg.gtd.android.commons.provider;

import android.app.SearchManager;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.dg.gtd.android.commons.R;

public class GtdDatabase extends SQLiteOpenHelper {

    private static final String TAG = GtdDatabase.class.getSimpleName();

    /**
     * Every helper built with this name in the same app opens the same database file.
     */
    private static final String DATABASE_NAME = "gtd.db";

    /**
     * <pre>
     * 5 - Add colors
     * </pre>
     */
    private static final int DATABASE_VERSION = 5;

    /** Stuff so the searching stuff uses the table in the SQL generically */
    private static final String SEARCH_SOURCE_TABLE = "source_table";

    /**
     * Used only to read the schema SQL string resources in dropTables and createTables.
     */
    private final Context mContext;
    private final boolean mUseTriggers;

    /**
     * useTriggers is read in onCreate and onUpgrade.
     */
    public GtdDatabase(Context context, boolean useTriggers) {
        // A null factory selects the default cursor factory.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        mUseTriggers = useTriggers;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Base tables must exist before the triggers and search-sync triggers are created on task,
        // folder, notebook and the rest. SQLiteOpenHelper runs this method inside its own
        // transaction, and the nested transactions in dropTables and createTables join it, so a
        // failure at any step rolls back the whole creation.
        dropTables(db);
        createTables(db);
        if (mUseTriggers) {
            createTriggers(db);
            createTaskSearch(db);
            createNotebookSearch(db);
            createSearchSuggest(db);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(TAG, "onUpgrade() from " + oldVersion + " to " + newVersion);
        // Upgrade rebuilds the schema as onCreate does, triggers and search included.
        dropTables(db);
        // Nothing is copied across, so rows in every table that dropTables removes are lost on
        // each version change, e.g. from 4 to 5.
        createTables(db);
        if (mUseTriggers) {
            createTriggers(db);
            createTaskSearch(db);
            createNotebookSearch(db);
            createSearchSuggest(db);
        }
    }

    /**
     * Fast way to delete all rows of data from tables managed by the
     * content
     * provider.
     */
    public static void deleteRows(SQLiteDatabase db) {
        // Runs as one transaction: either every listed table is emptied or, on SQLException, none
        // is.
        db.beginTransaction();
        try {
            // Link tables are emptied before their parent tables. With triggers installed, each
            // parent delete still fires its per-row trigger, which also clears the matching
            // task_search and notebook_search rows. The names are literals and must match the
            // Tables and AssociationTables constants. board, board_list_criteria and
            // search_suggest are not listed.
            db.execSQL("DELETE FROM notebook_folder");
            db.execSQL("DELETE FROM task_dependency");
            db.execSQL("DELETE FROM task_context");
            db.execSQL("DELETE FROM task_folder");
            db.execSQL("DELETE FROM task_goal");
            db.execSQL("DELETE FROM task_tag");
            db.execSQL("DELETE FROM alarm");
            db.execSQL("DELETE FROM context");
            db.execSQL("DELETE FROM folder");
            db.execSQL("DELETE FROM goal");
            db.execSQL("DELETE FROM notebook");
            db.execSQL("DELETE FROM tag");
            db.execSQL("DELETE FROM tasknote");
            db.execSQL("DELETE FROM task");
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            // The finally block ends the transaction without marking it successful, which rolls it
            // back. The exception is then rethrown to the caller.
            Log.e(TAG, "Error creating tables and debug data", e);
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes dependent rows when a parent row is deleted.
     */
    private static void createTriggers(SQLiteDatabase db) {

        // Each trigger fires once per deleted parent row and removes the rows that point at it
        // through old._id. For example, deleting context 7 removes the task_context rows with
        // context_id 7.
        db.execSQL(" "
                + "CREATE TRIGGER TRG_OnContextDelete AFTER DELETE ON "
                + Tables.CONTEXT + " "
                + "BEGIN "
                + "    DELETE FROM " + AssociationTables.TASK_CONTEXT
                + " WHERE context_id = old._id; "
                + "END; ");

        // A folder can be linked from both notebooks and tasks, so both link tables are cleared.
        db.execSQL("CREATE TRIGGER TRG_OnFolderDelete AFTER DELETE ON "
                + Tables.FOLDER + " "
                + "BEGIN "
                + "    DELETE FROM " + AssociationTables.NOTEBOOK_FOLDER
                + " WHERE folder_id = old._id; "
                + "    DELETE FROM " + AssociationTables.TASK_FOLDER
                + " WHERE folder_id = old._id; "
                + "END; ");

        db.execSQL("CREATE TRIGGER TRG_OnGoalDelete AFTER DELETE ON "
                + Tables.GOAL + " "
                + "BEGIN "
                + "    DELETE FROM " + AssociationTables.TASK_GOAL
                + " WHERE goal_id = old._id; "
                + "END; ");

        db.execSQL("CREATE TRIGGER TRG_OnNotebookDelete AFTER DELETE ON "
                + Tables.NOTEBOOK + " "
                + "BEGIN "
                + "    DELETE FROM " + AssociationTables.NOTEBOOK_FOLDER
                + " WHERE notebook_id = old._id; "
                + "END; ");

        db.execSQL("CREATE TRIGGER TRG_OnTagDelete AFTER DELETE ON "
                + Tables.TAG + " "
                + "BEGIN "
                + "    DELETE FROM " + AssociationTables.TASK_TAG
                + " WHERE tag_id = old._id; "
                + "END; ");

        // Clears both ends of a dependency: rows where this task depends on another and rows where
        // another task depends on it. It also removes the task's alarms and notes. Third-party
        // info is matched on the task's uuid rather than its _id.
        db.execSQL("CREATE TRIGGER TRG_OnTaskDelete AFTER DELETE ON "
                + Tables.TASK + " "
                + " BEGIN "
                + "    DELETE FROM " + AssociationTables.TASK_DEPENDENCY
                + " WHERE task_id = old._id OR depends_on_task_id = old._id; "
                + "    DELETE FROM " + AssociationTables.TASK_FOLDER
                + " WHERE task_id = old._id; "
                + "    DELETE FROM " + AssociationTables.TASK_CONTEXT
                + " WHERE task_id = old._id; "
                + "    DELETE FROM " + AssociationTables.TASK_TAG
                + " WHERE task_id = old._id; "
                + "    DELETE FROM " + AssociationTables.TASK_GOAL
                + " WHERE task_id = old._id; "
                + "    DELETE FROM " + Tables.ALARM
                + " WHERE task_id = old._id; "
                + "    DELETE FROM " + Tables.TASKNOTE
                + " WHERE task_id = old._id; "
                + "    DELETE FROM " + GtdDatabase.Tables.TRD_PARTY_INFO
                + " WHERE uuid = old.uuid; "
                + "END; ");

    }

    /**
     * Builds an FTS3 full-text index of task title, note and completion. Three triggers mirror
     * every insert, update and delete on task into it without any provider code.
     */
    private static void createTaskSearch(SQLiteDatabase db) {

        // FTS3 ignores declared types and constraints, so INTEGER, PRIMARY KEY and NOT NULL are
        // not enforced here. The simple tokenizer folds ASCII case and splits on ASCII spaces and
        // punctuation.
        final String strCreateTableTaskSearch =
                "CREATE VIRTUAL TABLE " + GtdDatabase.Tables.TASK_SEARCH + " USING "
                        + "fts3(_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + GtdDatabase.TaskSearchColumns.TASK_ID + " INTEGER NOT NULL,"
                        + GtdDatabase.References.TASK_ID + ","
                        + GtdDatabase.TaskSearchColumns.TITLE + " TEXT,"
                        + GtdDatabase.TaskSearchColumns.NOTE + " TEXT,"
                        + GtdDatabase.TaskSearchColumns.COMPLETE + " INTEGER,"
                        + "tokenize=simple)";
        db.execSQL(strCreateTableTaskSearch);

        // Qualified.TASK_SEARCH expands to task_search(task_id,title,note,complete), and the
        // VALUES list must keep that order. So the task's _id goes into task_id and its completed
        // value into complete, while the search table's own _id column is left unset.
        final String strCreateTriggerTaskSearchIns =
                "CREATE TRIGGER " + GtdDatabase.Triggers.TASK_SEARCH_INSERT
                        + " AFTER INSERT ON " + GtdDatabase.Tables.TASK
                        + " BEGIN "
                        + "INSERT INTO " + GtdDatabase.Qualified.TASK_SEARCH
                        + " "
                        + " VALUES("
                        + "new." + TableColumn.TaskColumns._id + ", "
                        + "new." + TableColumn.TaskColumns.title + ", "
                        + "new." + TableColumn.TaskColumns.note + ", "
                        + "new." + TableColumn.TaskColumns.completed + "); "
                        + "END;";
        db.execSQL(strCreateTriggerTaskSearchIns);

        // Removes the index row whose task_id equals the deleted task's _id.
        final String strCreateTrigTaskSearchDel =
                "CREATE TRIGGER " + GtdDatabase.Triggers.TASK_SEARCH_DELETE
                        + " AFTER DELETE ON " + GtdDatabase.Tables.TASK + " BEGIN "
                        + "DELETE FROM " + GtdDatabase.Tables.TASK_SEARCH
                        + "  WHERE " + GtdDatabase.Qualified.TASK_SEARCH_TASK_ID
                        + "=old." + TableColumn.TaskColumns._id + ";"
                        + " END;";
        db.execSQL(strCreateTrigTaskSearchDel);

        // Fires on any update to task, even one that leaves title, note and completed unchanged,
        // and rewrites all three indexed fields of the matching row.
        final String strCreateTrigTaskSearchUp =
                "CREATE TRIGGER " + GtdDatabase.Triggers.TASK_SEARCH_UPDATE
                        + " AFTER UPDATE ON " + GtdDatabase.Tables.TASK
                        + " BEGIN "
                        + "UPDATE " + Tables.TASK_SEARCH + " SET "
                        + GtdDatabase.TaskSearchColumns.TITLE + " = new."
                        + TableColumn.TaskColumns.title + ", "
                        + GtdDatabase.TaskSearchColumns.NOTE + " = new."
                        + TableColumn.TaskColumns.note + ", "
                        + GtdDatabase.TaskSearchColumns.COMPLETE + " = new."
                        + TableColumn.TaskColumns.completed
                        + " WHERE " + GtdDatabase.TaskSearchColumns.TASK_ID
                        + " = old." + TableColumn.TaskColumns._id + ";"
                        + " END;";
        db.execSQL(strCreateTrigTaskSearchUp);

    }

    /**
     * Follows the same pattern as the task index, for notebook title and note, with no completion
     * column.
     */
    private static void createNotebookSearch(SQLiteDatabase db) {
        final String strCreateTableNotebookSearch =
                "CREATE VIRTUAL TABLE " + GtdDatabase.Tables.NOTEBOOK_SEARCH
                        + " USING fts3("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + GtdDatabase.NotebookSearchColumns.NOTEBOOK_ID
                        + " INTEGER NOT NULL,"
                        + GtdDatabase.References.NOTEBOOK_ID + ","
                        + GtdDatabase.NotebookSearchColumns.TITLE + " TEXT,"
                        + GtdDatabase.NotebookSearchColumns.NOTE + " TEXT,"
                        + "tokenize=simple)";
        db.execSQL(strCreateTableNotebookSearch);

        // Qualified.NOTEBOOK_SEARCH lists notebook_id, title and note, in the same order as the
        // three new.* values below.
        final String strCreateTriggerNotebookSearchIns =
                "CREATE TRIGGER " + GtdDatabase.Triggers.NOTEBOOK_SEARCH_INSERT
                        + " AFTER INSERT ON " + GtdDatabase.Tables.NOTEBOOK
                        + " BEGIN "
                        + "INSERT INTO " + GtdDatabase.Qualified.NOTEBOOK_SEARCH
                        + " "
                        + " VALUES("
                        + "new." + TableColumn.NotebookColumns._id + ", "
                        + "new." + TableColumn.NotebookColumns.title + ", "
                        + "new." + TableColumn.NotebookColumns.note
                        + "); "
                        + "END;";
        db.execSQL(strCreateTriggerNotebookSearchIns);

        final String strCreateTrigNotebookSearchDel =
                "CREATE TRIGGER " + GtdDatabase.Triggers.NOTEBOOK_SEARCH_DELETE
                        + " AFTER DELETE ON " + GtdDatabase.Tables.NOTEBOOK + " BEGIN "
                        + "DELETE FROM " + GtdDatabase.Tables.NOTEBOOK_SEARCH
                        + "  WHERE " + GtdDatabase.Qualified.NOTEBOOK_SEARCH_NOTEBOOK_ID
                        + "=old." + TableColumn.NotebookColumns._id + ";"
                        + " END;";
        db.execSQL(strCreateTrigNotebookSearchDel);

        final String strCreateTrigNotebookSearchUp =
                "CREATE TRIGGER " + GtdDatabase.Triggers.NOTEBOOK_SEARCH_UPDATE
                        + " AFTER UPDATE ON " + GtdDatabase.Tables.NOTEBOOK
                        + " BEGIN "
                        + "UPDATE " + Tables.NOTEBOOK_SEARCH + " SET "
                        + GtdDatabase.NotebookSearchColumns.TITLE + " = new."
                        + TableColumn.NotebookColumns.title + ", "
                        + GtdDatabase.NotebookSearchColumns.NOTE + " = new."
                        + TableColumn.NotebookColumns.note
                        + " WHERE " + GtdDatabase.NotebookSearchColumns.NOTEBOOK_ID
                        + " = old." + TableColumn.NotebookColumns._id + ";"
                        + " END;";
        db.execSQL(strCreateTrigNotebookSearchUp);

    }

    /**
     * A plain table, not FTS, for suggestion rows; nothing in this class fills it.
     * SUGGEST_COLUMN_TEXT_2 is declared without a type, which SQLite accepts, and each row must
     * name the table it came from.
     */
    private static void createSearchSuggest(SQLiteDatabase db) {
        final String strCreateTableSearchSuggest =
                "CREATE TABLE " + GtdDatabase.Tables.SEARCH_SUGGEST
                        + " ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"

                        /* The text to search for and the text to display in suggestions */
                        + SearchManager.SUGGEST_COLUMN_TEXT_1
                        + " TEXT NOT NULL,"

                        + SearchManager.SUGGEST_COLUMN_TEXT_2 + ","

                        /* Where this suggestion came from */
                        + SEARCH_SOURCE_TABLE + " TEXT NOT NULL" + ")";
        db.execSQL(strCreateTableSearchSuggest);

    }

    /**
     * Able to execute multiple SQL statements using execSQL().
     *
     * @param db a writable SQLiteDatabase
     * @param statements an array containing the SQLs to execute
     */
    protected void execMultipleSQL(SQLiteDatabase db, String[] statements) {
        // Skips the blank pieces that split(';') leaves behind. For example, a resource ending in
        // a semicolon and a newline splits into its statements plus a piece holding only that
        // newline, which trim() empties. A statement with its own ';', such as a trigger body,
        // cannot pass through this path, so the triggers in this class are each given whole to
        // execSQL.
        final int len = statements.length;
        for (int i = 0; i < len; i++) {
            String sql = statements[i];
            if (sql.trim().length() > 0) {
                db.execSQL(sql);
            }
        }
    }

    public void dropTables(SQLiteDatabase db) {
        // The drop statements run as one nested transaction, and any failure rolls all of them
        // back before the exception is rethrown.
        final String[] sqlArray = mContext.getString(R.string.Database_dropTables).split(";");
        db.beginTransaction();
        try {
            execMultipleSQL(db, sqlArray);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Error droping tables and debug data", e);
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    public void createTables(SQLiteDatabase db) {
        // Same flow as dropTables, using the create statements. The resource's table names must
        // match those in Tables, AssociationTables and NavigationTables, and the literals in
        // deleteRows.
        final String[] sqlArray = mContext.getString(R.string.Database_onCreate).split(";");
        db.beginTransaction();
        try {
            execMultipleSQL(db, sqlArray);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Error creating tables and debug data", e);
            throw e;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Base table names, used by GtdAbstractProvider's URI mapping and by the trigger SQL. This
     * class creates task_search, notebook_search and search_suggest only when triggers are
     * enabled.
     */
    public interface Tables {

        String ALARM = "alarm";
        String CONTEXT = "context";
        String FOLDER = "folder";
        String GOAL = "goal";
        String NOTEBOOK = "notebook";
        String TAG = "tag";
        String TASK = "task";
        String TASKNOTE = "tasknote";
        String TASK_SEARCH = "task_search";
        String NOTEBOOK_SEARCH = "notebook_search";
        String SEARCH_SUGGEST = "search_suggest";
        String TRD_PARTY_INFO = "trd_party_info";

    }

    /**
     * Link tables joining tasks and notebooks to folders, contexts, goals, tags and other tasks.
     * When triggers are enabled, the delete triggers remove link rows that point at deleted
     * parents.
     */
    public interface AssociationTables {

        String NOTEBOOK_FOLDER = "notebook_folder";
        String TASK_CONTEXT = "task_context";
        String TASK_DEPENDENCY = "task_dependency";
        String TASK_FOLDER = "task_folder";
        String TASK_GOAL = "task_goal";
        String TASK_TAG = "task_tag";

    }

    /**
     * Board tables, reachable through the provider but not emptied by deleteRows or touched by any
     * trigger here.
     */
    public interface NavigationTables {
        String BOARD = "board";

        String BOARD_LIST_CRITERIA = "board_list_criteria";
    }

    /**
     * Column names inside task_search. TASK_ID holds the indexed task's _id.
     */
    interface TaskSearchColumns {
        String TASK_ID = "task_id";
        String TITLE = "title";
        String NOTE = "note";
        String COMPLETE = "complete";
    }

    /**
     * Column names inside notebook_search. NOTEBOOK_ID holds the indexed notebook's _id.
     */
    interface NotebookSearchColumns {
        String NOTEBOOK_ID = "notebook_id";
        String TITLE = "title";
        String NOTE = "note";
    }

    /**
     * Appended as their own comma-separated item in the FTS table definitions, e.g. REFERENCES
     * task(_id).
     */
    private interface References {
        String TASK_ID = "REFERENCES " + Tables.TASK + "(_id)";
        String NOTEBOOK_ID = "REFERENCES " + Tables.NOTEBOOK + "(_id)";
    }

    /**
     * Names of the six search-sync triggers created by createTaskSearch and createNotebookSearch.
     */
    private interface Triggers {
        String TASK_SEARCH_INSERT = "task_search_insert";
        String TASK_SEARCH_DELETE = "task_search_delete";
        String TASK_SEARCH_UPDATE = "task_search_update";
        String NOTEBOOK_SEARCH_INSERT = "notebook_search_insert";
        String NOTEBOOK_SEARCH_DELETE = "notebook_search_delete";
        String NOTEBOOK_SEARCH_UPDATE = "notebook_search_update";
    }

    /**
     * Precomputed SQL fragments. These are the INSERT target lists, e.g.
     * task_search(task_id,title,note,complete), and table-qualified id columns such as
     * task_search.task_id, used in the delete triggers' WHERE clauses.
     */
    private interface Qualified {
        String TASK_SEARCH =
                Tables.TASK_SEARCH + "(" + TaskSearchColumns.TASK_ID
                        + "," + TaskSearchColumns.TITLE + "," + TaskSearchColumns.NOTE +
                        "," + TaskSearchColumns.COMPLETE + ")";
        String TASK_SEARCH_TASK_ID = Tables.TASK_SEARCH + "." + TaskSearchColumns.TASK_ID;
        String NOTEBOOK_SEARCH =
                Tables.NOTEBOOK_SEARCH + "(" + NotebookSearchColumns.NOTEBOOK_ID
                        + "," + NotebookSearchColumns.TITLE + "," + NotebookSearchColumns.NOTE
                        + ")";
        String NOTEBOOK_SEARCH_NOTEBOOK_ID = Tables.NOTEBOOK_SEARCH + "."
                + NotebookSearchColumns.NOTEBOOK_ID;
    }

}
