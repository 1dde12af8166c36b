/*
 * Names each column of the task table as an enum constant carrying its column name. COLUMNS
 * gathers every name once, when the enum is loaded, in declaration order.
 */
package com.dg.gtd.common.model;

/**
 * The to-do app's task columns. Names shared with other entities are spelled alike, since the
 * sync reads one entity's names for another's columns.
 */
public class Task {

    public enum Column {
        _ID("_id"),
        /**
         * The constant's name and its column name differ here (PARENT gives parent_id), so callers
         * need value(), not name().
         */
        PARENT("parent_id"),
        UUID("uuid"),
        CREATED("created"),
        MODIFIED("modified"),
        COMPLETED("completed"),
        DELETED("deleted"),
        TITLE("title"),
        NOTE("note"),
        TYPE("type"),
        STARRED("starred"),
        STATUS("status"),
        PRIORITY("priority"),
        IMPORTANCE("importance"),
        START_DATE("start_date"),
        START_TIME_SET("start_time_set"),
        DUE_DATE("due_date"),
        DUE_DATE_PROJECT("due_date_project"),
        DUE_TIME_SET("due_time_set"),
        DUE_DATE_MODIFIER("due_date_modifier"),
        FLOATING("floating"),
        DURATION("duration"),
        REPEAT_FROM("repeat_from"),
        REPEAT_NEW("repeat_new"),
        /**
         * FOLDER, CONTEXT and GOAL hold ids of rows in other tables, which is why their column
         * names end in _id.
         */
        FOLDER("folder_id"),
        CONTEXT("context_id"),
        GOAL("goal_id"),
        TAG("tag"),
        ALARM("alarm"),
        REMINDER("reminder"),
        HIDE("hide"),
        HIDE_UNTIL("hide_until"),
        TRASH_BIN("trash_bin"),
        METAINF("metainf");

        /** Every column name, _id included. */
        public static final String[] COLUMNS;

        static {
            // COLUMNS follows values(), so its order is the declaration order: _ID sits at index 0
            // and METAINF at index 33, the last of the 34 names. A new constant puts its name at
            // that same spot.
            Column[] columns = values();
            COLUMNS = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                COLUMNS[i] = columns[i].value;
            }
        }

        private final String value;

        Column(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }
}
