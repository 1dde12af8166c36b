/*
 * Exposes the GTD SQLite tables through a content provider whose authority and trigger setting
 * come from a concrete subclass. onCreate must run first: it creates the GtdDatabase helper and
 * builds the shared URI matcher, which every other method uses. Each request turns its URI into a
 * match code, and getTableFromUri turns that code into a table name. query, insert, update and
 * delete then pass the caller's selection, arguments and values straight to SQLiteDatabase on that
 * table. Every write then notifies observers of the request URI. The collection URI and the item
 * URI of one kind resolve to the same table.
 */
package com.dg.gtd.android.commons.provider;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public abstract class GtdAbstractProvider extends ContentProvider {

    private static final String TAG = "GtdAbstractProvider";

    /**
     * Created in onCreate. The database file itself is opened lazily, on the first
     * getReadableDatabase or getWritableDatabase call, and that is when GtdDatabase.onCreate or
     * onUpgrade runs.
     */
    private GtdDatabase mOpenHelper;
    /**
     * Static, so one matcher is shared by every instance of every subclass in the process. It is
     * built only once, from the authority of whichever provider's onCreate runs first.
     */
    private static UriMatcher mUriMatcher;

    /**
     * getType and getTableFromUri switch on these codes, so each must stay distinct. Each
     * collection code is paired with an item code one higher, e.g. TASKS 100 and TASK_ID 101, or
     * BOARD_LIST_CRITERIAS 910 and BOARD_LIST_CRITERIA_ID 911.
     */
    private static final int TASKS = 100;
    private static final int TASK_ID = 101;
    private static final int FOLDERS = 200;
    private static final int FOLDER_ID = 201;
    private static final int GOALS = 300;
    private static final int GOAL_ID = 301;
    private static final int CONTEXTS = 400;
    private static final int CONTEXT_ID = 401;
    private static final int TAGS = 500;
    private static final int TAG_ID = 501;
    private static final int TASKNOTES = 600;
    private static final int TASKNOTE_ID = 601;
    private static final int NOTEBOOKS = 700;
    private static final int NOTEBOOK_ID = 701;
    private static final int NOTEBOOKS_FOLDERS = 710;
    private static final int ALARMS = 800;
    private static final int ALARM_ID = 801;
    private static final int TASKS_DEPENDENCY = 109;
    private static final int TASKS_CONTEXTS = 110;
    private static final int TASKS_TAGS = 111;
    private static final int TASKS_GOALS = 112;
    private static final int TASKS_FOLDERS = 113;
    private static final int BOARDS = 900;
    private static final int BOARD_ID = 901;
    private static final int BOARD_LIST_CRITERIAS = 910;
    private static final int BOARD_LIST_CRITERIA_ID = 911;

    /** Matcher id for search suggestions */
    private static final int SEARCH_SUGGEST = 1000;

    private UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = getAuthority();
        matcher.addURI(authority, "task", TASKS);
        matcher.addURI(authority, "task/*", TASK_ID);
        matcher.addURI(authority, "folder", FOLDERS);
        matcher.addURI(authority, "folder/*", FOLDER_ID);
        matcher.addURI(authority, "goal", GOALS);
        matcher.addURI(authority, "goal/*", GOAL_ID);
        matcher.addURI(authority, "context", CONTEXTS);
        matcher.addURI(authority, "context/*", CONTEXT_ID);
        matcher.addURI(authority, "tag", TAGS);
        matcher.addURI(authority, "tag/*", TAG_ID);
        matcher.addURI(authority, "tasknote", TASKNOTES);
        matcher.addURI(authority, "tasknote/*", TASKNOTE_ID);
        matcher.addURI(authority, "notebook", NOTEBOOKS);
        matcher.addURI(authority, "notebook/*", NOTEBOOK_ID);
        matcher.addURI(authority, "alarm", ALARMS);
        matcher.addURI(authority, "alarm/*", ALARM_ID);
        matcher.addURI(authority, "task_dependency", TASKS_DEPENDENCY);
        matcher.addURI(authority, "task_context", TASKS_CONTEXTS);
        matcher.addURI(authority, "task_tag", TASKS_TAGS);
        matcher.addURI(authority, "task_goal", TASKS_GOALS);
        matcher.addURI(authority, "task_folder", TASKS_FOLDERS);
        matcher.addURI(authority, "notebook_folder", NOTEBOOKS_FOLDERS);
        matcher.addURI(authority, "board", BOARDS);
        matcher.addURI(authority, "board/*", BOARD_ID);
        matcher.addURI(authority, "boardListCriteria", BOARD_LIST_CRITERIAS);
        matcher.addURI(authority, "boardListCriteria/*", BOARD_LIST_CRITERIA_ID);
        // getType and getTableFromUri have no case for SEARCH_SUGGEST, so a URI matched here
        // reaches their default branches.
        matcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY,
                SEARCH_SUGGEST);
        return matcher;
    }

    /**
     * Must equal the authority under which requests reach this provider, or no incoming URI will
     * match.
     */
    public abstract String getAuthority();

    /**
     * Takes effect when the database file is created or upgraded.
     */
    public abstract boolean isTriggerRequired();

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        // The SQLiteOpenHelper constructor does not open or create the file, so onCreate stays
        // cheap and can return true at once.
        mOpenHelper = new GtdDatabase(context, isTriggerRequired());

        // The null check stops the static matcher from being rebuilt when another instance or
        // subclass is created in the same process.
        if (mUriMatcher == null) {
            mUriMatcher = buildUriMatcher();
        }

        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Collection codes get a dir type and single-row codes get an item type. The association
        // and notebook_folder paths are reported as item types even though they address a whole
        // table.
        final int match = mUriMatcher.match(uri);
        switch (match) {
        case TASKS:
            return "vnd.android.cursor.dir/vnd.dg.gtd.task";
        case TASK_ID:
            return "vnd.android.cursor.item/vnd.dg.gtd.task";
        case FOLDERS:
            return "vnd.android.cursor.dir/vnd.dg.gtd.folder";
        case FOLDER_ID:
            return "vnd.android.cursor.item/vnd.dg.gtd.folder";
        case GOALS:
            return "vnd.android.cursor.dir/vnd.dg.gtd.goal";
        case GOAL_ID:
            return "vnd.android.cursor.item/vnd.dg.gtd.goal";
        case CONTEXTS:
            return "vnd.android.cursor.dir/vnd.dg.gtd.context";
        case CONTEXT_ID:
            return "vnd.android.cursor.item/vnd.dg.gtd.context";
        case TAGS:
            return "vnd.android.cursor.dir/vnd.dg.gtd.tag";
        case TAG_ID:
            return "vnd.android.cursor.item/vnd.dg.gtd.tag";
        case TASKNOTES:
            return "vnd.android.cursor.dir/vnd.dg.gtd.tasknote";
        case TASKNOTE_ID:
            return "vnd.android.cursor.item/vnd.dg.gtd.tasknote";
        case NOTEBOOKS:
            return "vnd.android.cursor.dir/vnd.dg.gtd.notebook";
        case NOTEBOOK_ID:
            return "vnd.android.cursor.item/vnd.dg.gtd.notebook";
        case NOTEBOOKS_FOLDERS:
            return "vnd.android.cursor.item/vnd.dg.gtd.notebook.folder";
        case ALARMS:
            return "vnd.android.cursor.dir/vnd.dg.gtd.alarm";
        case ALARM_ID:
            return "vnd.android.cursor.item/vnd.dg.gtd.alarm";
        case TASKS_DEPENDENCY:
            return "vnd.android.cursor.item/vnd.dg.gtd.task.dependency";
        case TASKS_CONTEXTS:
            return "vnd.android.cursor.item/vnd.dg.gtd.task.context";
        case TASKS_TAGS:
            return "vnd.android.cursor.item/vnd.dg.gtd.task.tag";
        case TASKS_GOALS:
            return "vnd.android.cursor.item/vnd.dg.gtd.task.goal";
        case TASKS_FOLDERS:
            return "vnd.android.cursor.item/vnd.dg.gtd.task.folder";
        case BOARDS:
            return "vnd.android.cursor.dir/vnd.dg.gtd.board";
        case BOARD_ID:
            return "vnd.android.cursor.item/vnd.dg.gtd.board";
        case BOARD_LIST_CRITERIAS:
            return "vnd.android.cursor.dir/vnd.dg.gtd.boardListCriteria";
        case BOARD_LIST_CRITERIA_ID:
            return "vnd.android.cursor.item/vnd.dg.gtd.boardListCriteria";
        default:
            // Unmatched URIs (match -1) and the search-suggestion code both end up here.
            throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs,
            String sortOrder) {
        final SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        final int match = mUriMatcher.match(uri);
        switch (match) {
        default: {
            // Group-by and having are always null.
            return db.query(getTableFromUri(uri), projection, selection,
                    selectionArgs, null, null, sortOrder);
        }
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final String table = getTableFromUri(uri);
        // insertOrThrow raises SQLException instead of returning -1, so a failed insert notifies
        // nobody and returns no URI.
        final long rowId = db.insertOrThrow(table, null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return uri.buildUpon().appendPath(Long.toString(rowId)).build();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // A null selection updates every row of the table, even when an item URI was given.
        final int updateCount = db.update(getTableFromUri(uri), values, selection,
                selectionArgs);
        // Observers are notified even when updateCount is zero.
        getContext().getContentResolver().notifyChange(uri, null);
        return updateCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // When triggers are enabled, deleting from a parent table also removes its link rows and
        // search rows. Only the request URI is notified, not the URIs of those other tables.
        final int deleteCount = db.delete(getTableFromUri(uri), selection,
                selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return deleteCount;
    }

    /**
     * Return the table name that matches the given
     * {@link Uri}.
     */
    private String getTableFromUri(Uri uri) {
        // The collection code and the item code of a kind map to one table. The board codes map to
        // NavigationTables and the link codes map to AssociationTables.
        final int match = mUriMatcher.match(uri);
        switch (match) {
        case TASKS:
        case TASK_ID:
            return GtdDatabase.Tables.TASK;
        case FOLDERS:
        case FOLDER_ID:
            return GtdDatabase.Tables.FOLDER;
        case GOALS:
        case GOAL_ID:
            return GtdDatabase.Tables.GOAL;
        case CONTEXTS:
        case CONTEXT_ID:
            return GtdDatabase.Tables.CONTEXT;
        case TAGS:
        case TAG_ID:
            return GtdDatabase.Tables.TAG;
        case TASKNOTES:
        case TASKNOTE_ID:
            return GtdDatabase.Tables.TASKNOTE;
        case NOTEBOOKS:
        case NOTEBOOK_ID:
            return GtdDatabase.Tables.NOTEBOOK;
        case NOTEBOOKS_FOLDERS:
            return GtdDatabase.AssociationTables.NOTEBOOK_FOLDER;
        case BOARDS:
        case BOARD_ID:
            return GtdDatabase.NavigationTables.BOARD;
        case BOARD_LIST_CRITERIAS:
        case BOARD_LIST_CRITERIA_ID:
            return GtdDatabase.NavigationTables.BOARD_LIST_CRITERIA;
        case ALARMS:
        case ALARM_ID:
            return GtdDatabase.Tables.ALARM;
        case TASKS_DEPENDENCY:
            return GtdDatabase.AssociationTables.TASK_DEPENDENCY;
        case TASKS_CONTEXTS:
            return GtdDatabase.AssociationTables.TASK_CONTEXT;
        case TASKS_TAGS:
            return GtdDatabase.AssociationTables.TASK_TAG;
        case TASKS_GOALS:
            return GtdDatabase.AssociationTables.TASK_GOAL;
        case TASKS_FOLDERS:
            return GtdDatabase.AssociationTables.TASK_FOLDER;
        default:
            // Throws IllegalArgumentException here, whereas getType throws
            // UnsupportedOperationException for the same unknown URI.
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

    }
}
