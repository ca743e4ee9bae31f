package com.eh.howeather;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands a push message to GcmIntentService under a wake lock, which the service releases with
 * completeWakefulIntent when done.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The same intent is redirected, so the push extras reach GcmIntentService. The wake lock
		// holds until completeWakefulIntent.
		startWakefulService(context,
				intent.setComponent(new ComponentName(context, GcmIntentService.class)));
	}
}
