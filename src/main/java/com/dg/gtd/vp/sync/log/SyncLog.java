/*
 * Keeps a history of device syncs, oldest first, plus the set of device ids added through
 * addSyncLogEntry. updateSyncLog records a device's new sync by appending an entry or editing one,
 * and prunes older entries once every known device has synced after that device's earlier entry.
 * getPreviousSyncTime and getLowestSyncTime search back from the newest entry and store their
 * first answer in fields, so later calls return the stored value without searching.
 */
package com.dg.gtd.vp.sync.log;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

public class SyncLog {
    private Set<String> deviceIds = new HashSet<String>();
    private LinkedList<RecentSyncLogEntry> recentSyncLog = new LinkedList<RecentSyncLogEntry>();
    /**
     * A value of -1 means not yet computed. A value of 0 is stored when the device has no entry.
     */
    private long previousTime = -1;
    private long lowestTime = -1;

    public SyncLog() {
    }

    public Set<String> getDeviceIds() {
        return this.deviceIds;
    }

    private void addDeviceIds(String deviceId) {
        this.deviceIds.add(deviceId);
    }

    public LinkedList<RecentSyncLogEntry> getRecentSyncLog() {
        return this.recentSyncLog;
    }

    public void addSyncLogEntry(RecentSyncLogEntry entry) {
        this.addDeviceIds(entry.getDeviceId());
        this.recentSyncLog.add(entry);
    }

    public long getPreviousSyncTime(String deviceId) {
        if (this.previousTime == -1) {
            this.previousTime = 0;

            for (int i = this.recentSyncLog.size() - 1; i >= 0; i--) {
                if (this.recentSyncLog.get(i).getDeviceId().equals(deviceId)) {
                    this.previousTime = this.recentSyncLog.get(i).getSyncTime();
                    break;
                }
            }
        }

        return this.previousTime;
    }

    /**
     * Takes the device's latest syncTime, then lowers it to the smallest prevSyncTime among the
     * entries after it. Example: for A(prev 0, sync 100), B(prev 50, sync 120), C(prev 80, sync
     * 130), device A gives 100, then 50, and stays at 50.
     */
    public long getLowestSyncTime(String deviceId) {
        if (this.lowestTime == -1) {
            this.lowestTime = 0;
            int nextIndex = -1;
            int size = this.recentSyncLog.size();
            for (int i = size - 1; i >= 0; i--) {
                if (this.recentSyncLog.get(i).getDeviceId().equals(deviceId)) {
                    nextIndex = i + 1;
                    this.lowestTime = this.recentSyncLog.get(i)
                            .getSyncTime();
                    break;
                }
            }

            // Skipped when the device has no entry or its syncTime is 0.
            if (this.lowestTime > 0)
                if (nextIndex < size)
                    for (int i = nextIndex; i < size; i++) {
                        long prevSyncTime = this.recentSyncLog.get(i)
                                .getPrevSyncTime();
                        if (prevSyncTime < this.lowestTime) {
                            this.lowestTime = prevSyncTime;
                        }
                    }
        }
        return this.lowestTime;
    }

    /**
     * Example with deviceIds {A, B} and log A(0,10), B(0,20): updateSyncLog(A, 30) appends
     * A(10,30). B and A both appear after index 0, so the set empties and the log becomes B(0,20),
     * A(10,30).
     */
    public void updateSyncLog(String deviceId, long syncTime) {
        // Find the last syncTime of the device
        int i;
        int syncIndex = -1;
        int syncLogSize = this.recentSyncLog.size();
        for (i = syncLogSize - 1; i >= 0; i--) {
            if (this.recentSyncLog.get(i).getDeviceId().equals(deviceId)) {
                syncIndex = i;
                break;
            }
        }

        RecentSyncLogEntry entry = new RecentSyncLogEntry();
        if (syncIndex == -1) {
            // New device
            entry.setDeviceId(deviceId);
            entry.setPrevSyncTime(0);
            entry.setSyncTime(syncTime);
            this.recentSyncLog.add(entry);
        } else if (syncIndex == syncLogSize - 1) {
            // The last device to sync
            recentSyncLog.get(syncLogSize - 1).setSyncTime(syncTime);
        } else {
            // Another device was sync after this device
            entry.setDeviceId(deviceId);
            // Carries the device's last recorded time forward, where getLowestSyncTime reads it.
            entry.setPrevSyncTime(recentSyncLog.get(syncIndex).getSyncTime());
            entry.setSyncTime(syncTime);
            this.recentSyncLog.add(entry);

            LinkedList<RecentSyncLogEntry> newRecentSyncLog = new LinkedList<RecentSyncLogEntry>();
            // Counts the entry just appended, so the loops below include it.
            syncLogSize = syncLogSize + 1;
            // Drop, from a copy, the ids of devices that synced after this device's previous
            // sync; if none remain, the older entries are discarded.
            Set<String> notSyncedSince = new HashSet<String>(this.deviceIds);
            for (i = syncIndex + 1; i < syncLogSize; i++) {
                notSyncedSince.remove(this.recentSyncLog.get(i).getDeviceId());
            }
            if (notSyncedSince.isEmpty()) {
                for (i = syncIndex + 1; i < syncLogSize; i++) {
                    newRecentSyncLog.add(this.recentSyncLog.get(i));
                }
                // Keeps only the entries after the device's earlier one, which is dropped along
                // with everything before it.
                recentSyncLog = newRecentSyncLog;
            }
            // At most one oldest entry is removed per call, and only on this branch.
            if (this.recentSyncLog.size() > 100) {
                this.recentSyncLog.remove(0);
            }
        }
    }
}
