/*
 * Maps each hide-until choice to the int code stored for a task, and turns a code back into its
 * choice.
 */
package com.dg.gtd.common.model.enums;

/** When a task is hidden until; None for a task that isn't hidden or an unknown code. */
public enum HideUntil {
    None(0),
    GivenDate(1),
    StartDate(2),
    DayBeforeStartDate(3),
    WeekBeforeStartDate(4),
    OneMonthBeforeStart(5),
    TwoMonthsBeforeStart(6),
    ThreeMonthsBeforeStart(7),
    FourMonthsBeforeStart(8),
    FiveMonthsBeforeStart(9),
    SixMonthsBeforeStart(10),
    TaskIsDue(11),
    DayBeforeDue(12),
    WeekBeforeDue(13),
    OneMonthBeforeDue(14),
    TwoMonthsBeforeDue(15),
    ThreeMonthsBeforeDue(16),
    FourMonthsBeforeDue(17),
    FiveMonthsBeforeDue(18),
    SixMonthsBeforeDue(19);

    private final int value;

    HideUntil(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }

    /**
     * Scans all constants for the code; an unknown code, say 42 or -1, falls back to None instead
     * of failing.
     */
    public static HideUntil getHideUntil(int value) {
        for (HideUntil hideUntil : values()) {
            if (hideUntil.value == value) {
                return hideUntil;
            }
        }
        return None;
    }
}
