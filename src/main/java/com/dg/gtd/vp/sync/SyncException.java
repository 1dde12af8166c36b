package com.dg.gtd.vp.sync;

/** A sync step failed; the message is shown on the step's row. */
public class SyncException extends Exception {

    public SyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
