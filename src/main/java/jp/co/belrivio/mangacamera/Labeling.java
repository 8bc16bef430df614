package jp.co.belrivio.mangacamera;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/**
 * JNI接続用インターフェースクラス
 * 
 */
public class Labeling {

	/**
	 * コンストラクタ
	 */
	public Labeling() {

	}

	/**
	 * 背景の白い部分のマスク画像生成メソッド
	 * 
	 * @param image
	 * @return mask 背景の白い部分を抜き出したマスク画像
	 */
	public static Mat createBackgroundMask(Mat image) {
		byte[] mask;
		// The buffer holds one byte per pixel, so the image must be single-channel 8-bit. A wider
		// type would not fit this length.
		byte[] src = new byte[image.width() * image.height()];
		image.get(0, 0, src);
		mask = Labeling.imuraLabelingBackgroundMaskJNI(src, image.width(),
				image.height(), src.length);

		// The result has the same size and type as the input, filled from the native mask bytes.
		Mat dstMat = new Mat(image.height(), image.width(), image.type());
		dstMat.put(0, 0, mask);

		return dstMat;
	}

	/**
	 * 画像上書きを行い新たな画像を生成する
	 * 
	 * @param src
	 * @param mask
	 * @param width
	 * @param height
	 * @param channels
	 * @return resultImage 処理後画像
	 */
	public static Mat overwriteImage(byte[] src, byte[] mask, int width,
			int height, int channels) {
		double[] result = Labeling.overwritedImageWithUIImageJNI(src, mask,
				width, height, channels);

		// The output is always 3-channel 8-bit at width × height. The native double values are
		// converted to bytes as they are put.
		Mat dstMat = new Mat(new Size(width, height), CvType.CV_8UC3);
		dstMat.put(0, 0, result);

		return dstMat;
	}

	/**
	 * マスク画像のノイズ低減処理を行い、処理後のマスク画像を生成する
	 * 
	 * @param image
	 *            背景マスク画像
	 * @return 整えられたマスク画像
	 */
	public static Mat removeNoise(Mat image) {
		byte[] mask;
		byte[] src = new byte[image.width() * image.height()];
		// As in createBackgroundMask, this assumes one byte per pixel.
		image.get(0, 0, src);
		mask = Labeling.imuraLabelingRemoveNoiseFromMaskImageJNI(src,
				image.width(), image.height(), 0.1);

		Mat dstMat = new Mat(image.height(), image.width(), image.type());
		dstMat.put(0, 0, mask);

		return dstMat;
	}

	/**
	 * 背景の白い部分のマスク画像生成メソッドのJNIメソッド
	 * 
	 * @param src
	 * @param width
	 * @param height
	 * @param srcSize
	 * @return dstArray 背景マスク画像
	 */
	public static native byte[] imuraLabelingBackgroundMaskJNI(byte[] src,
			final int width, final int height, int srcSize);

	/**
	 * 画像上書きを行い新たな画像を生成するメソッドのJNIメソッド
	 * 
	 * @param src
	 * @param mask
	 * @param width
	 * @param height
	 * @param channel
	 * @return 処理後画像の画素値
	 */
	public static native double[] overwritedImageWithUIImageJNI(byte[] src,
			byte[] mask, int width, int height, int channel);

	/**
	 * マスク画像のノイズ低減処理JNIメソッド
	 * 
	 * @param strArray
	 * @param width
	 * @param height
	 * @param ratio
	 * @return strArray
	 */
	public static native byte[] imuraLabelingRemoveNoiseFromMaskImageJNI(
			byte[] strArray, int width, int height, double ratio);

	/**
	 * ライブラリロード呼び出し
	 */
	static {
		// The library is loaded when the class is first used. Until then none of the native
		// methods can be called.
		System.loadLibrary("Labeling");
	}

}
