package com.dg.gtd.common.model;

/**
 * The to-do app's goal columns. Names shared with other entities are spelled alike, since the
 * sync reads one entity's names for another's columns.
 */
public class Goal {

    public enum Column {
        _ID("_id"),
        PARENT("parent_id"),
        UUID("uuid"),
        CREATED("created"),
        MODIFIED("modified"),
        DELETED("deleted"),
        TITLE("title"),
        LEVEL("level"),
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
