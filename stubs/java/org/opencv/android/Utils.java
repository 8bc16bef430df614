/*
 * Stand-in for OpenCV's Android helper org.opencv.android.Utils (only in OpenCV's Android SDK):
 * the two conversions between android.graphics.Bitmap and Mat that the app calls.
 */
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

	/** The bitmap's pixels as an RGBA CV_8UC4 Mat. */
	public static void bitmapToMat(Bitmap bitmap, Mat mat) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		byte[] rgba = new byte[pixels.length * 4];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			rgba[i * 4] = (byte) (p >> 16);
			rgba[i * 4 + 1] = (byte) (p >> 8);
			rgba[i * 4 + 2] = (byte) p;
			rgba[i * 4 + 3] = (byte) (p >>> 24);
		}
		mat.create(height, width, CvType.CV_8UC4);
		mat.put(0, 0, rgba);
	}

	/** A 1 (gray), 3 (RGB) or 4 (RGBA) channel 8-bit Mat into a bitmap of the same size. */
	public static void matToBitmap(Mat mat, Bitmap bitmap) {
		int width = mat.cols();
		int height = mat.rows();
		int channels = mat.channels();
		if (width != bitmap.getWidth() || height != bitmap.getHeight()) {
			throw new IllegalArgumentException("Mat and Bitmap differ in size");
		}
		byte[] data = new byte[width * height * channels];
		mat.get(0, 0, data);
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int o = i * channels;
			int r = data[o] & 0xff;
			int g = channels >= 3 ? data[o + 1] & 0xff : r;
			int b = channels >= 3 ? data[o + 2] & 0xff : r;
			int a = channels == 4 ? data[o + 3] & 0xff : 0xff;
			pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}
}
