package jp.co.belrivio.mangacamera;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * 漫画変換で使う OpenCV の画像操作。Every method returns a new Mat and leaves its inputs as they are.
 */
public final class ImageUtils {

	/** threshold type: pixels brighter than the threshold become white, the others black */
	public static final int THRESHOLD_BRIGHT = 1;

	/** threshold type: pixels darker than (or at) the threshold become white, the others black */
	public static final int THRESHOLD_DARK = 2;

	public static Mat rotateClockwise(Mat src) {
		Mat dst = new Mat();
		Core.rotate(src, dst, Core.ROTATE_90_CLOCKWISE);
		return dst;
	}

	public static Mat rotateCounterClockwise(Mat src) {
		Mat dst = new Mat();
		Core.rotate(src, dst, Core.ROTATE_90_COUNTERCLOCKWISE);
		return dst;
	}

	public static Mat resize(Mat src, int width, int height) {
		Mat dst = new Mat();
		Imgproc.resize(src, dst, new Size(width, height));
		return dst;
	}

	/** RGBA or RGB to one channel; a one-channel image is copied */
	public static Mat toGray(Mat src) {
		Mat dst = new Mat();
		switch (src.channels()) {
		case 4:
			Imgproc.cvtColor(src, dst, Imgproc.COLOR_RGBA2GRAY);
			break;
		case 3:
			Imgproc.cvtColor(src, dst, Imgproc.COLOR_RGB2GRAY);
			break;
		default:
			src.copyTo(dst);
			break;
		}
		return dst;
	}

	/** dst's content, with src copied where mask is set */
	public static Mat copyMasked(Mat src, Mat dst, Mat mask) {
		Mat result = dst.clone();
		src.copyTo(result, mask);
		return result;
	}

	public static Mat threshold(Mat src, int type, int threshold) {
		Mat dst = new Mat();
		Imgproc.threshold(src, dst, threshold, 255,
				type == THRESHOLD_DARK ? Imgproc.THRESH_BINARY_INV : Imgproc.THRESH_BINARY);
		return dst;
	}

	public static Mat bitwiseAnd(Mat a, Mat b) {
		Mat dst = new Mat();
		Core.bitwise_and(a, b, dst);
		return dst;
	}

	public static Mat cannyEdges(Mat src, int threshold1, int threshold2) {
		Mat dst = new Mat();
		Imgproc.Canny(src, dst, threshold1, threshold2);
		return dst;
	}

	public static Mat invert(Mat src) {
		Mat dst = new Mat();
		Core.bitwise_not(src, dst);
		return dst;
	}
}
