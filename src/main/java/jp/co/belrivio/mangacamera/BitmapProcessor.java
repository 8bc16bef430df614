/*
 * Holds one Bitmap that decode or setBitmap fills and scale replaces, so a chain such as
 * decode(data).scale(w, h).getBitmap() returns the final result.
 */
package jp.co.belrivio.mangacamera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 画像データのデコードと拡大縮小。Each step returns the processor, so calls chain.
 */
public class BitmapProcessor {

	private Bitmap bitmap = null;

	public BitmapProcessor decode(byte[] data) {
		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		// BitmapFactory returns null rather than throwing when the bytes are not an image.
		if (bitmap == null) {
			throw new IllegalArgumentException("undecodable image data");
		}
		return this;
	}

	public BitmapProcessor scale(int width, int height) {
		// Needs a bitmap from decode or setBitmap first; filtering is on for smoother scaling.
		bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
		return this;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
