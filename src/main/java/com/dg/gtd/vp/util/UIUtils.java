package com.dg.gtd.vp.util;

public class UIUtils {

    /**
     * Returns the message of the deepest inspected throwable that has one, else fallbackmessage; e
     * must be non-null.
     */
    public static String getExceptionMessage(Exception e, String fallbackmessage) {
        String message = fallbackmessage;
        if (e.getMessage() != null)
            message = e.getMessage();
        Throwable cause = e;
        // Walks the cause chain; the last throwable in the chain is not inspected
        while (cause.getCause() != null) {
            if (cause.getMessage() != null)
                message = cause.getMessage();
            cause = cause.getCause();
        }
        return message;
    }

}
