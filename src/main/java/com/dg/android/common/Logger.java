/*
 * Writes debug log lines, turning a null message into the text "null".
 */
package com.dg.android.common;

import android.util.Log;

public class Logger {

    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }
}
