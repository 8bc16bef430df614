package jp.co.belrivio.mangacamera.util;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide image store with a lazily created map, safe to use from worker threads; entries are
 * never evicted, and a key mapped to null reads back as null.
 */
public final class BitmapCache {
	private static Map bitmaps = null;
	public static byte[] bytes = null;

	public static synchronized Bitmap getBitmap(String key) {
		ensureCache();
		if (bitmaps.containsKey(key)) {
			return (Bitmap) bitmaps.get(key);
		}
		return null;
	}

	private static synchronized void ensureCache() {
		if (bitmaps == null) {
			bitmaps = new HashMap();
		}
	}

	public static synchronized void putBitmap(String key, Bitmap bitmap) {
		ensureCache();
		bitmaps.put(key, bitmap);
	}

	public static synchronized boolean containsBitmap(String key) {
		ensureCache();
		return bitmaps.containsKey(key);
	}
}
