/*
 * Forwards broadcasts that carry the sync service action, with their extras, to SyncService
 * through UtilityServiceFactory; it logs and ignores any other action.
 */
package com.dg.gtd.vp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dg.android.common.UtilityServiceFactory;
import com.dg.gtd.vp.sync.SyncService;

public class VpReceiver extends BroadcastReceiver{
	private static final String TAG = VpReceiver.class.getName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d(TAG, action);
		
		if("com.dg.gtd.vp.sync.SERVICE".equals(action)){
			Intent serviceIntent = new Intent(context, SyncService.class);
			// The action is copied so that SyncService sees the same action string the broadcast
			// carried.
			serviceIntent.setAction(action);
			serviceIntent.putExtras(intent.getExtras());
			new UtilityServiceFactory().startService(context, serviceIntent);
		}			
	}
}
