package com.dg.gtd.android.commons.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Provides a contract for the content provider.
 */
public class ProviderContract {

    /**
     * Cached base URI, filled lazily by getBaseContentUri; once set it is never rebuilt or cleared
     * for the life of the class.
     */
    private static Uri base_content_uri;

    /**
     * Path segments appended after the authority; each one must match what the provider matches
     * on, so renaming a value here changes every URI built for that entity.
     */
    private static final String PATH_TASK = "task";
    private static final String PATH_ALARM = "alarm";
    private static final String PATH_FOLDER = "folder";
    private static final String PATH_CONTEXT = "context";
    private static final String PATH_GOAL = "goal";
    private static final String PATH_NOTEBOOK_FOLDER = "notebook_folder";
    private static final String PATH_TASK_FOLDER = "task_folder";
    private static final String PATH_TASK_GOAL = "task_goal";
    private static final String PATH_TASK_TAG = "task_tag";
    private static final String PATH_TASK_CONTEXT = "task_context";
    private static final String PATH_TASK_DEPENDENCY = "task_dependency";
    private static final String PATH_TAG = "tag";
    private static final String PATH_NOTEBOOK = "notebook";
    private static final String PATH_TASKNOTE = "tasknote";
    private static final String PATH_BOARD = "board";
    /**
     * Unlike the other segments this one is camelCase, so the URI path is exactly
     * "boardListCriteria".
     */
    private static final String PATH_BOARD_LIST_CRITERIA = "boardListCriteria";

    /**
     * Implementing BaseColumns gives this class the standard _ID and _COUNT column name constants
     * alongside its URI helpers.
     */
    public static class Task implements BaseColumns {
        public static Uri getContentUri(String authority) {
            return getBaseContentUri(authority).buildUpon().appendPath(PATH_TASK).build();
        }

        public static Uri buildEntityUri(String id, String authority) {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        /**
         * Resolves to "vnd.android.cursor.dir/vnd.dg.gtd.task", the type a provider reports for a
         * URI that names many task rows.
         */
        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dg.gtd.task";

        /**
         * Resolves to "vnd.android.cursor.item/vnd.dg.gtd.task", the type for a URI that names a
         * single task row.
         */
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dg.gtd.task";
    }

    public static class Alarm implements BaseColumns {
        public static Uri getContentUri(String authority) {
            return getBaseContentUri(authority).buildUpon().appendPath(PATH_ALARM).build();
        }

        public static Uri buildEntityUri(String id, String authority) {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        /**
         * The subtype follows the same vnd.dg.gtd.<name> pattern as every other nested class here.
         */
        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.dg.gtd.alarm";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dg.gtd.alarm";
    }

    public static class Folder implements BaseColumns {
        public static Uri getContentUri(String authority) {
            return getBaseContentUri(authority).buildUpon().appendPath(PATH_FOLDER).build();
        }

        public static Uri buildEntityUri(String id, String authority) {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.dg.gtd.folder";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dg.gtd.folder";
    }

    public static class Context implements BaseColumns {
        public static Uri getContentUri(String authority) {
            return getBaseContentUri(authority).buildUpon().appendPath(PATH_CONTEXT).build();
        }

        public static Uri buildEntityUri(String id, String authority) {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.dg.gtd.context";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dg.gtd.context";
    }

    public static class Goal implements BaseColumns {
        public static Uri getContentUri(String authority) {
            return getBaseContentUri(authority).buildUpon().appendPath(PATH_GOAL).build();
        }

        public static Uri buildEntityUri(String id, String authority) {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.dg.gtd.goal";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dg.gtd.goal";
    }

    public static class Notebook implements BaseColumns {
        public static Uri getContentUri(String authority) {
            return getBaseContentUri(authority).buildUpon().appendPath(PATH_NOTEBOOK).build();
        }

        public static Uri buildEntityUri(String id, String authority) {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.dg.gtd.notebook";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dg.gtd.notebook";
    }

    public static class TaskNote implements BaseColumns {
        public static Uri getContentUri(String authority) {
            // The path segment is "tasknote" in lower case, although the class name is TaskNote.
            return getBaseContentUri(authority).buildUpon().appendPath(PATH_TASKNOTE).build();
        }

        public static Uri buildEntityUri(String id, String authority) {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.dg.gtd.tasknote";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dg.gtd.tasknote";
    }

    public static class Tag implements BaseColumns {
        public static Uri getContentUri(String authority) {
            return getBaseContentUri(authority).buildUpon().appendPath(PATH_TAG).build();
        }

        public static Uri buildEntityUri(String id, String authority) {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.dg.gtd.tag";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dg.gtd.tag";
    }

    public static class TaskDependency implements BaseColumns {
        public static Uri getContentUri(String authority) {
            // Link-table URI; its path uses an underscore ("task_dependency") while its MIME
            // subtype uses a dot ("task.dependency").
            return getBaseContentUri(authority).buildUpon().appendPath(PATH_TASK_DEPENDENCY).build();
        }

        public static Uri buildEntityUri(String id, String authority) {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        /**
         * Link-table types put a dot between the two entity names, for example
         * "vnd.android.cursor.dir/vnd.dg.gtd.task.dependency".
         */
        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.dg.gtd.task.dependency";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dg.gtd.task.dependency";
    }

    public static class TaskContext implements BaseColumns {
        public static Uri getContentUri(String authority) {
            return getBaseContentUri(authority).buildUpon().appendPath(PATH_TASK_CONTEXT).build();
        }

        public static Uri buildEntityUri(String id, String authority) {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.dg.gtd.task.context";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dg.gtd.task.context";
    }

    public static class TaskTag implements BaseColumns {
        public static Uri getContentUri(String authority) {
            return getBaseContentUri(authority).buildUpon().appendPath(PATH_TASK_TAG).build();
        }

        public static Uri buildEntityUri(String id, String authority) {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.dg.gtd.task.tag";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dg.gtd.task.tag";
    }

    public static class TaskGoal implements BaseColumns {
        public static Uri getContentUri(String authority) {
            return getBaseContentUri(authority).buildUpon().appendPath(PATH_TASK_GOAL).build();
        }

        public static Uri buildEntityUri(String id, String authority) {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.dg.gtd.task.goal";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dg.gtd.task.goal";
    }

    public static class TaskFolder implements BaseColumns {
        public static Uri getContentUri(String authority) {
            return getBaseContentUri(authority).buildUpon().appendPath(PATH_TASK_FOLDER).build();
        }

        public static Uri buildEntityUri(String id, String authority) {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.dg.gtd.task.folder";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dg.gtd.task.folder";
    }

    public static class NotebookFolder implements BaseColumns {
        public static Uri getContentUri(String authority) {
            return getBaseContentUri(authority).buildUpon().appendPath(PATH_NOTEBOOK_FOLDER).build();
        }

        public static Uri buildEntityUri(String id, String authority) {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.dg.gtd.notebook.folder";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dg.gtd.notebook.folder";
    }

    public static class Board implements BaseColumns {
        public static Uri getContentUri(String authority) {
            return getBaseContentUri(authority).buildUpon().appendPath(PATH_BOARD).build();
        }

        public static Uri buildEntityUri(String id, String authority) {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.dg.gtd.board";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dg.gtd.board";
    }

    public static class BoardListCriteria implements BaseColumns {
        public static Uri getContentUri(String authority) {
            return getBaseContentUri(authority).buildUpon().appendPath(PATH_BOARD_LIST_CRITERIA).build();
        }

        public static Uri buildEntityUri(String id, String authority) {
            return getContentUri(authority).buildUpon().appendPath(id).build();
        }

        /**
         * The subtype keeps the camelCase form, "vnd.dg.gtd.boardListCriteria".
         */
        public static final String CONTENT_DIR_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE +
                "/vnd.dg.gtd.boardListCriteria";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.dg.gtd.boardListCriteria";
    }

    /**
     * Shared by every nested class's getContentUri, so all of them see the same base URI.
     */
    private static Uri getBaseContentUri(String authority) {
        if (ProviderContract.base_content_uri == null) {
            ProviderContract.base_content_uri = Uri.parse("content://" + authority);
        }

        return ProviderContract.base_content_uri;
    }
}
