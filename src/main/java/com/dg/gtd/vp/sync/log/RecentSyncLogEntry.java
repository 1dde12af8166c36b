/*
 * Holds one device's sync record, with plain getters and setters: its id, the time of its latest
 * sync, and the time of the sync before that.
 */
package com.dg.gtd.vp.sync.log;

public class RecentSyncLogEntry { 
    private String deviceId;
    /**
     * SyncLog sets this to 0 for a device's first entry. Otherwise it copies the syncTime of that
     * device's earlier entry.
     */
    private long prevSyncTime;
    private long syncTime;
    
    public String getDeviceId() {
        return deviceId;
    }
    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
    public long getPrevSyncTime() {
        return prevSyncTime;
    }
    public void setPrevSyncTime(long prevSyncTime) {
        this.prevSyncTime = prevSyncTime;
    }
    public long getSyncTime() {
        return syncTime;
    }
    public void setSyncTime(long syncTime) {
        this.syncTime = syncTime;
    } 
}
