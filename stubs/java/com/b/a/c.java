/*
 * Stand-in for the chat app's link SDK (see e): the built link.
 */
package com.b.a;

import android.content.Context;
import android.content.Intent;

public class c {

	private final Context context;
	private final Intent intent;

	c(Context context, Intent intent) {
		this.context = context;
		this.intent = intent;
	}

	/** whether an installed app takes the link */
	public boolean a() {
		return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
	}

	/** the link's intent */
	public Intent b() {
		return intent;
	}
}
