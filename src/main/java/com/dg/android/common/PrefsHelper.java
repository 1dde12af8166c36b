package com.dg.android.common;

import android.content.SharedPreferences;

public class PrefsHelper {

    /** Saves the editor's changes; memory at once, disk in the background. */
    public static void persist(SharedPreferences.Editor editor) {
        editor.apply();
    }
}
