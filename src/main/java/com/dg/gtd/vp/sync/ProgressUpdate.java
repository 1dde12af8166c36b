package com.dg.gtd.vp.sync;

/**
 * Progress of one step, created in the background and read on the UI thread. viewId is set by
 * SyncActivity when the step is first shown, and is -1 until then.
 */
public class ProgressUpdate {

    public static final int NEW = 0;
    public static final int UPDATE = 1;
    public static final int COMPLETE = 2;
    public static final int FAILED = 3;
    public static final int CANCELLED = 4;
    
    public final String title;
    public int viewId = -1;
    public int status = NEW;
    public String errorMsg = "";
    public int max;
    public int progress;
    
    public ProgressUpdate(final String title) {
        this.title = title;
    }
    
}
