/*
 * Stand-in for the base class of the old GCM client library (gcm.jar), which no registry serves.
 * It is not Google's library and does not talk to Google's push service: it is a plain
 * IntentService that hands the intents that service would deliver to the subclass's callbacks.
 * A run or a test sends them itself:
 *   action "com.google.android.c2dm.intent.RECEIVE"      -> onMessage(context, intent)
 *   action "com.google.android.c2dm.intent.REGISTRATION" -> extra "error" present: onError;
 *       else extra "unregistered" present: onUnregistered; else onRegistered(extra "registration_id")
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public abstract class GCMBaseIntentService extends IntentService {
	private static final String TAG = "GCMBaseIntentService";

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		if(intent == null)
			return;
		try{
			Context context = this;
			String action = intent.getAction();
			if("com.google.android.c2dm.intent.RECEIVE".equals(action)){
				onMessage(context, intent);
			}
			else if("com.google.android.c2dm.intent.REGISTRATION".equals(action)){
				if(intent.hasExtra("error"))
					onError(context, intent.getStringExtra("error"));
				else if(intent.hasExtra("unregistered"))
					onUnregistered(context, intent.getStringExtra("unregistered"));
				else
					onRegistered(context, intent.getStringExtra("registration_id"));
			}
		}catch (Exception e) {
			Log.v(TAG, "error message" + e.getMessage());
		}
	}
}
