/*
 * Stand-in for the GCM client library (com.google.android.gcm). There is no push server here:
 * register() issues a registration id on the device itself and hands it to the app's
 * GCMIntentService as GCM's registration intent would; the id is kept in GCM's own preferences.
 */
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

	static final String INTENT_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";
	static final String EXTRA_SENDER = "sender";

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Every device here has the (stand-in) GCM service. */
	public static void checkDevice(Context context) {
	}

	/** The manifest must declare the app's GCMIntentService, which receives the intents. */
	public static void checkManifest(Context context) {
		try {
			context.getPackageManager().getServiceInfo(serviceComponent(context), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("No GCMIntentService in the manifest of " + context.getPackageName());
		}
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(PROPERTY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent(INTENT_REGISTRATION);
		intent.putExtra(EXTRA_SENDER, senderIds);
		intent.putExtra(EXTRA_REGISTRATION_ID, "APA91" + UUID.randomUUID().toString().replace("-", ""));
		deliver(context, intent);
	}

	public static void unregister(Context context) {
		Intent intent = new Intent(INTENT_REGISTRATION);
		intent.putExtra(EXTRA_UNREGISTERED, context.getPackageName());
		deliver(context, intent);
	}

	public static void onDestroy(Context context) {
	}

	/** Hands an intent to the app's GCMIntentService, as GCM's broadcast receiver does. */
	static void deliver(Context context, Intent intent) {
		intent.setComponent(serviceComponent(context));
		context.startService(intent);
	}

	static void setRegistrationId(Context context, String regId) {
		prefs(context).edit().putString(PROPERTY_REG_ID, regId).commit();
	}

	private static ComponentName serviceComponent(Context context) {
		return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
