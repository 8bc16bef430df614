/*
 * Stand-in for the chat app's link SDK (its obfuscated names com.b.a.e and com.b.a.c are kept):
 * e builds the link from the sending app's details and an attached file.
 */
package com.b.a;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

public class e {

	private final Context context;
	private final Intent intent = new Intent(Intent.ACTION_SEND);

	public e(Context context) {
		this.context = context;
	}

	/** the sending app's id */
	public e a(String appId) {
		intent.putExtra("appId", appId);
		return this;
	}

	/** the sending app's version */
	public e b(String appVersion) {
		intent.putExtra("appVer", appVersion);
		return this;
	}

	/** the sending app's name */
	public e c(String appName) {
		intent.putExtra("appName", appName);
		return this;
	}

	/** the text encoding */
	public e d(String encoding) {
		intent.putExtra("encoding", encoding);
		return this;
	}

	/** the chat app's client token */
	public e e(String clientToken) {
		intent.putExtra("clientToken", clientToken);
		return this;
	}

	/** the file to send and its type */
	public e a(String path, String mimeType) {
		intent.setType(mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
		return this;
	}

	public c a() {
		return new c(context, intent);
	}
}
