package jp.co.belrivio.mangacamera.util;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide image store with a lazily created map; entries are never evicted, and a key mapped
 * to null reads back as null.
 */
public final class BitmapCache {
	private static Map bitmaps = null;
	public static byte[] bytes = null;

	public static Bitmap getBitmap(String key) {
		ensureCache();
		if (bitmaps.containsKey(key)) {
			return (Bitmap) bitmaps.get(key);
		}
		return null;
	}

	private static void ensureCache() {
		if (bitmaps == null) {
			bitmaps = new HashMap();
		}
	}

	public static void putBitmap(String key, Bitmap bitmap) {
		ensureCache();
		bitmaps.put(key, bitmap);
	}

	public static boolean containsBitmap(String key) {
		ensureCache();
		return bitmaps.containsKey(key);
	}
}
