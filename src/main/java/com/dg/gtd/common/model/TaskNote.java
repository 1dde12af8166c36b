package com.dg.gtd.common.model;

/**
 * The to-do app's tasknote columns. Names shared with other entities are spelled alike, since the
 * sync reads one entity's names for another's columns.
 */
public class TaskNote {

    public enum Column {
        _ID("_id"),
        UUID("uuid"),
        CREATED("created"),
        MODIFIED("modified"),
        TITLE("title"),
        TASK_ID("task_id"),
        COLOR("color"),
        VISIBLE("visible");

        /** Every column name, _id included. */
        public static final String[] COLUMNS;

        static {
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
