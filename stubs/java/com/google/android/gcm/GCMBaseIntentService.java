/*
 * Stand-in for the GCM client library's GCMBaseIntentService: dispatches the registration,
 * unregistration, message and error intents to the app's callbacks.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	public static final String ERROR_SERVICE_NOT_AVAILABLE = "SERVICE_NOT_AVAILABLE";

	private final String[] senderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		this.senderIds = senderIds;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	/** Returning true retries the registration. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (GCMRegistrar.INTENT_RECEIVE.equals(action)) {
			// Every receive intent goes to onMessage here; GCM's library sends deleted-messages
			// notices to onDeletedMessages instead.
			onMessage(context, intent);
		} else if (GCMRegistrar.INTENT_REGISTRATION.equals(action)) {
			String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
			String error = intent.getStringExtra(GCMRegistrar.EXTRA_ERROR);
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else if (intent.getStringExtra(GCMRegistrar.EXTRA_UNREGISTERED) != null) {
				onUnregistered(context, GCMRegistrar.getRegistrationId(context));
				GCMRegistrar.setRegistrationId(context, "");
			} else if (ERROR_SERVICE_NOT_AVAILABLE.equals(error)) {
				if (onRecoverableError(context, error)) {
					// GCM's library retries later with growing back-off through AlarmManager; this
					// stub registers again at once.
					GCMRegistrar.register(context, senderIds);
				}
			} else if (error != null) {
				onError(context, error);
			}
		}
	}
}
