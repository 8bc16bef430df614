/*
 * Receives ImageLoader download results: on success it stores the bitmap on the loader and in
 * BitmapCache, then signals the loader's handler; message and failure results are ignored.
 */
package jp.co.belrivio.mangacamera.util;

import android.graphics.Bitmap;

import jp.co.belrivio.mangacamera.ResultCallback;

final class BitmapCallback implements ResultCallback {

	final ImageLoader loader;

	BitmapCallback(ImageLoader loader) {
		this.loader = loader;
	}

	@Override
	public void onValue(String msg, Object value) {
		loader.bitmap = (Bitmap) value;
		BitmapCache.putBitmap(loader.imageKey, loader.bitmap);
		loader.handler.sendEmptyMessage(0);
	}

	@Override
	public void onMessage(String msg) {
	}

	@Override
	public void onFinished() {
	}
}
