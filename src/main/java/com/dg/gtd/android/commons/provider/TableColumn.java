/*
 * Lists each provider table's column names as enum constants and turns any of these enums into a
 * String array of those names. A constant's name is used literally as the column name, so renaming
 * a constant renames the column in every projection built from it. columnNames keeps declaration
 * order, so a position in the returned array matches the constant's ordinal.
 */
package com.dg.gtd.android.commons.provider;

import java.util.ArrayList;
import java.util.List;

public class TableColumn {

    /**
     * Walks the enum constants in declaration order and collects each name(); for example
     * columnNames(TaskDependencyColumns.class) returns {"task_id", "depends_on_task_id",
     * "created"}.
     */
    public static String[] columnNames(Class<? extends Enum<?>> cls) {
        List<String> result = new ArrayList<>();

        // getEnumConstants returns null when cls is not itself an enum type, and the loop below
        // then throws NullPointerException.
        Enum<?>[] enums = cls.getEnumConstants();

        for (Enum<?> e : enums) {
            result.add(e.name());
        }

        // Passing a zero-length array lets toArray allocate a String array of the exact size.
        return result.toArray(new String[0]);
    }

    /**
     * Columns of a table that maps an entity uuid in a named table to a uuid held by an outside
     * party.
     */
    public enum TrdPartyInfoColumns {
        table_name,
        uuid,
        trd_party_uuid
    }

    /**
     * Columns shared by the simpler entity tables; no other code in this file refers to this enum.
     */
    public enum CommonColumns {
        _id,
        uuid,
        created,
        modified,
        title,
        text_color,
        bg_color,
        visible
    }

    /**
     * Task rows carry a parent_id for nesting plus scheduling, repeat and purge fields; the order
     * here sets the index of each column in a projection from columnNames.
     */
    public enum TaskColumns {
        _id,
        parent_id,
        uuid,
        created,
        modified,
        completed,
        deleted,
        ordinal,
        title,
        note,
        type,
        starred,
        status,
        priority,
        importance,
        duration,
        energy_required,
        start_date,
        start_time_set,
        due_date,
        due_date_project,
        due_time_set,
        due_date_mod,
        floating_event,
        repeat_from,
        repeat_pattern,
        repeat_end,
        hide_pattern,
        hide_until,
        prevent_auto_purge,
        trash_bin,
        metainf
    }

    /**
     * Link rows have no _id or uuid, so each row is identified only by its pair of task ids.
     */
    public enum TaskDependencyColumns {
        task_id,
        depends_on_task_id,
        created
    }

    public enum TaskContextColumns {
        task_id,
        context_id,
        created,
        modified
    }

    public enum TaskFolderColumns {
        task_id,
        folder_id,
        created,
        modified
    }

    public enum TaskGoalColumns {
        task_id,
        goal_id,
        created,
        modified
    }

    public enum TaskTagColumns {
        task_id,
        tag_id,
        created,
        modified
    }

    /**
     * Note rows point back to their task through task_id.
     */
    public enum TasknoteColumns {
        _id,
        uuid,
        created,
        modified,
        ordinal,
        title,
        text_color,
        bg_color,
        visible,
        task_id
    }

    public enum NotebookFolderColumns {
        notebook_id,
        folder_id,
        created,
        modified
    }

    public enum FolderColumns {
        _id,
        parent_id,
        uuid,
        created,
        modified,
        deleted,
        ordinal,
        title,
        note,
        text_color,
        bg_color,
        visible
    }

    public enum TagColumns {
        _id,
        parent_id,
        uuid,
        created,
        modified,
        deleted,
        ordinal,
        title,
        note,
        text_color,
        bg_color,
        visible
    }

    public enum NotebookColumns {
        _id,
        uuid,
        created,
        modified,
        deleted,
        ordinal,
        title,
        note,
        starred,
        text_color,
        bg_color,
        visible
    }

    public enum ContextColumns {
        _id,
        parent_id,
        uuid,
        created,
        modified,
        deleted,
        ordinal,
        title,
        note,
        text_color,
        bg_color,
        visible
    }

    public enum GoalColumns {
        _id,
        parent_id,
        uuid,
        created,
        modified,
        deleted,
        ordinal,
        title,
        note,
        time_period,
        archived,
        text_color,
        bg_color,
        visible
    }

    public enum AlarmColumns {
        _id,
        task_id,
        uuid,
        created,
        modified,
        alarm,
        reminder,
        active,
        nagging,
        insistent,
        vibrate_pattern,
        sound,
        wakeup,
        note,
        text_color,
        bg_color
    }

    /**
     * Board and board-list-criteria rows use uid rather than uuid and have no created column.
     */
    public enum BoardColumns {
        _id,
        uid,
        modified,
        editable,
        visible,
        ordinal,
        title,
        title_res_key
    }

    public enum BoardListCriteriaColumns {
        _id,
        uid,
        modified,
        editable,
        visible,
        ordinal,
        indentation,
        title,
        title_res_key,
        hide_subtasks,
        hide_until,
        hide_completed,
        /**
         * Links each criteria row to the _id of its board.
         */
        board_id
    }

}
