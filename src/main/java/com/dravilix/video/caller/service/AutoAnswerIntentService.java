/*
 * Started by the overlay's accept button, it answers the ringing call through the telecom service
 * on the IntentService worker thread; the intent's extras are never read.
 */
package com.dravilix.video.caller.service;

import android.app.IntentService;
import android.content.Intent;
import android.telecom.TelecomManager;

/**
 * Answers the ringing call when the accept button of a call overlay is pressed.
 */
public class AutoAnswerIntentService extends IntentService {

	public AutoAnswerIntentService() {
		super("AutoAnswerIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		TelecomManager telecomManager = (TelecomManager) getSystemService(TELECOM_SERVICE);
		telecomManager.acceptRingingCall();
	}
}
