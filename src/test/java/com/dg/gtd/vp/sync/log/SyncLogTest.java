/*
 * Unit tests of SyncLog, the per-device list of sync runs stored in the sync file, and of
 * SyncMetaData's use of it. The log helper builds a log from triples of device number, previous
 * sync time and sync time, e.g. log(1, 0, 10) is device "D1" with prevSyncTime 0 and syncTime 10.
 * One test checks how updateSyncLog merges, appends and drops entries; the other checks which
 * times getLowestSyncTime and getPreviousSyncTime return.
 */
package com.dg.gtd.vp.sync.log;

import static org.junit.Assert.assertEquals;

import com.dg.gtd.vp.sync.SyncMetaData;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;

/** The device log in the sync file: which times bound the changes a device takes. */
public class SyncLogTest {

    /**
     * Reads the array three values at a time, so its length must be a multiple of three.
     */
    private static SyncLog log(long... deviceAndTimes) {
        SyncLog log = new SyncLog();
        for (int i = 0; i < deviceAndTimes.length; i += 3) {
            RecentSyncLogEntry entry = new RecentSyncLogEntry();
            entry.setDeviceId("D" + deviceAndTimes[i]);
            entry.setPrevSyncTime(deviceAndTimes[i + 1]);
            entry.setSyncTime(deviceAndTimes[i + 2]);
            log.addSyncLogEntry(entry);
        }
        return log;
    }

    @Test
    public void updatesKeepOneEntryPerRunOfTheSameDevice() {
        SyncLog log = new SyncLog();
        // Two runs of D1 in a row merge into one entry carrying the later time, 15.
        log.updateSyncLog("D1", 10);
        log.updateSyncLog("D1", 15);
        assertEquals(1, log.getRecentSyncLog().size());
        assertEquals(15, log.getRecentSyncLog().getLast().getSyncTime());

        log.updateSyncLog("D2", 20);
        // A device's first run has previous time 0.
        assertEquals(0, log.getRecentSyncLog().getLast().getPrevSyncTime());

        // D1 again after D2: a new entry from its last time; the older entries go once every
        // device that synced since is accounted for
        log = log(1, 0, 10, 2, 0, 20);
        // From [D1 0-10, D2 0-20], D1 at 30 drops its old entry, keeps D2 first and appends D1
        // 10-30.
        log.updateSyncLog("D1", 30);
        assertEquals(2, log.getRecentSyncLog().size());
        assertEquals("D2", log.getRecentSyncLog().getFirst().getDeviceId());
        assertEquals(10, log.getRecentSyncLog().getLast().getPrevSyncTime());
        assertEquals(30, log.getRecentSyncLog().getLast().getSyncTime());

        log = log(3, 0, 5, 1, 0, 10, 2, 0, 20);
        // From [D3 0-5, D1 0-10, D2 0-20], D1 at 30 keeps all three and appends one, giving 4;
        // getDeviceIds lists each device once.
        log.updateSyncLog("D1", 30);
        assertEquals(4, log.getRecentSyncLog().size());
        assertEquals(new HashSet<>(Arrays.asList("D1", "D2", "D3")), log.getDeviceIds());
    }

    @Test
    public void theLowestTimeIsTheEarliestStartOfAnySyncSinceThisDevicesLast() {
        // Traces: D1's last run ended at 10 and D2's later run started at 5, so 5; with D2
        // starting at 0, 0; with no D1 entry, 0; getPreviousSyncTime is D1's own last end, 10. In
        // the first case only D1's run 10-30 follows D2, giving 30.
        assertEquals(30, log(2, 0, 20, 1, 10, 30).getLowestSyncTime("D1"));
        assertEquals(5, log(1, 0, 10, 2, 5, 20).getLowestSyncTime("D1"));
        assertEquals(0, log(1, 0, 10, 2, 0, 20).getLowestSyncTime("D1"));
        assertEquals(0, log(2, 0, 20).getLowestSyncTime("D1"));
        assertEquals(10, log(1, 0, 10, 2, 5, 20).getPreviousSyncTime("D1"));

        SyncMetaData metadata = new SyncMetaData();
        metadata.setDeviceId("D1");
        metadata.setSyncLog(log(1, 0, 10, 2, 8, 20));
        metadata.setPrefPrevSyncStartTime(9);
        // The log gives 8, D2's start after D1's run; getPrevLocalSyncTime returns the stored
        // preference, 9, not a log time.
        assertEquals(8, metadata.getLowestSyncTime());
        assertEquals(9, metadata.getPrevLocalSyncTime());
    }
}
