/*
 * Holds the settings and times for one sync run: device id, sync log, conflict resolution,
 * encryption flag and key, and the start times of the current and previous runs. The two derived
 * getters return the smaller of the time stored in preferences and the value in the sync log for
 * this device.
 */
package com.dg.gtd.vp.sync;

import com.dg.gtd.android.commons.sync.Resolution;
import com.dg.gtd.vp.sync.log.SyncLog;

public class SyncMetaData {
	
	private String deviceId;
	/**
	 * Starts as a new SyncLog, so the derived getters have a log to read unless setSyncLog
	 * replaces it.
	 */
	private SyncLog syncLog = new SyncLog();
	private Resolution resolution;
	private long prefPrevSyncStartTime;
	private long currentSyncStartTime;
	private boolean encrypted;
	private String encryptionPwd;
	
	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public SyncLog getSyncLog() {
		return syncLog;
	}
	public void setSyncLog(SyncLog syncLog) {
		this.syncLog = syncLog;
	}
	/**
	 * Returns the smaller of the two times. Example: preference time 1000 and log time 800 give
	 * 800, and equal values return the log's value.
	 */
	public long getLowestSyncTime() {
		if (getPrefPrevSyncStartTime() < syncLog.getLowestSyncTime(deviceId)) {
			return getPrefPrevSyncStartTime();
		}
		return syncLog.getLowestSyncTime(deviceId);
	}
	/**
	 * Same rule using the log's previous sync time. Example: a preference time of 0 with a log
	 * value of 5000 gives 0.
	 */
	public long getPrevLocalSyncTime() {
		if (getPrefPrevSyncStartTime() < syncLog.getPreviousSyncTime(deviceId)) {
			return getPrefPrevSyncStartTime();
		}
		return syncLog.getPreviousSyncTime(deviceId);
	}
	public long getCurrentSyncStartTime() {
		return currentSyncStartTime;
	}
	public long getPrefPrevSyncStartTime() {
		return prefPrevSyncStartTime;
	}
	public void setPrefPrevSyncStartTime(long prefPrevSyncStartTime) {
		this.prefPrevSyncStartTime = prefPrevSyncStartTime;
	}
	public void setCurrentSyncStartTime(long currentSyncStartTime) {
		this.currentSyncStartTime = currentSyncStartTime;
	}
	public Resolution getResolution() {
		return resolution;
	}
	public void setResolution(Resolution resolution) {
		this.resolution = resolution;
	}
	public boolean isEncrypted() {
		return encrypted;
	}
	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}
	public String getEncryptionPwd() {
		return encryptionPwd;
	}
	public void setEncryptionPwd(String encryptionPwd) {
		this.encryptionPwd = encryptionPwd;
	}

}
