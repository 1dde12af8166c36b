package com.dg.gtd.common.model.enums;

/** A task's reminder; None (-1) is a task without one. */
public enum Reminder {
    None(-1);

    private final int value;

    Reminder(int value) {
        this.value = value;
    }

    public int value() {
        return value;
    }
}
