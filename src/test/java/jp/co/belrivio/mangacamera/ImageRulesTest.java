/*
 * Checks the OpenCV-based image helpers on tiny hand-written grayscale Mats. gray() builds a
 * single-channel 8-bit Mat from whitespace-separated values, and values() reads it back as
 * unsigned ints. Each test compares a helper's output with the expected pixels. The native
 * libraries are loaded once by initializing ScreentoneProcessor before any Mat is made.
 */
package jp.co.belrivio.mangacamera;

import static org.junit.Assert.assertArrayEquals;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/** The image rules the manga conversion rests on: thresholds, masks, noise and the overlay. */
@RunWith(AppTestRunner.class)
public class ImageRulesTest {

	@BeforeClass
	public static void loadLibraries() throws ClassNotFoundException {
		// ScreentoneProcessor loads the native libraries, as in the app
		Class.forName("jp.co.belrivio.mangacamera.screentone.ScreentoneProcessor");
	}

	/**
	 * Takes width values per row and derives the row count from the total; values above 127 become
	 * negative in the byte cast but are stored as the same 8-bit pattern.
	 */
	private static Mat gray(int width, String rows) {
		String[] values = rows.trim().split("\\s+");
		Mat mat = new Mat(values.length / width, width, CvType.CV_8UC1);
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			data[i] = (byte) Integer.parseInt(values[i]);
		}
		mat.put(0, 0, data);
		return mat;
	}

	private static int[] values(Mat mat) {
		byte[] data = new byte[(int) mat.total() * mat.channels()];
		mat.get(0, 0, data);
		int[] out = new int[data.length];
		for (int i = 0; i < data.length; i++) {
			// Masking with 0xff turns a stored 200 back into 200 instead of -56.
			out[i] = data[i] & 0xff;
		}
		return out;
	}

	@Test
	public void thresholdTypesAndMaskedCopy() {
		Mat picture = gray(4, "10 100 101 200");
		// Type 1 sets pixels above 100 to 255 (101, 200) and those at or below to 0 (10, 100);
		// type 2 gives the reverse.
		assertArrayEquals(new int[] { 0, 0, 255, 255 }, values(ImageUtils.threshold(picture, 1, 100)));
		assertArrayEquals(new int[] { 255, 255, 0, 0 }, values(ImageUtils.threshold(picture, 2, 100)));
		// Keeps the picture where the mask is 255 and takes the second Mat's 7 where it is 0.
		Mat copied = ImageUtils.copyMasked(picture, gray(4, "7 7 7 7"), gray(4, "255 0 255 0"));
		assertArrayEquals(new int[] { 10, 7, 101, 7 }, values(copied));
		// Each value becomes 255 minus itself, e.g. 10 becomes 245.
		assertArrayEquals(new int[] { 245, 155, 154, 55 }, values(ImageUtils.invert(picture)));
	}

	@Test
	public void whiteRegionsTouchingTheBorderAreBackground() {
		// The white ring joined to the border becomes 0, while the enclosed part becomes 255
		// (black ring and inner white alike), and so does the single 0 in the corner.
		Mat edges = gray(6,
				"255 255 255 255 255 255 "
				+ "255   0   0   0   0 255 "
				+ "255   0 255 255   0 255 "
				+ "255   0   0   0   0 255 "
				+ "255 255 255 255 255   0 ");
		assertArrayEquals(new int[] {
				0, 0, 0, 0, 0, 0,
				0, 255, 255, 255, 255, 0,
				0, 255, 255, 255, 255, 0,
				0, 255, 255, 255, 255, 0,
				0, 0, 0, 0, 0, 255 }, values(Labeling.createBackgroundMask(edges)));
	}

	@Test
	public void regionsUnderATenthOfTheLargestAreNoise() {
		// a region of 20 pixels, one of 2 (kept: a tenth of 20) and one of 1 (dropped)
		Mat mask = gray(8,
				"255 255 255 255 0 255 0   0 "
				+ "255 255 255 255 0 255 0   0 "
				+ "255 255 255 255 0   0 0   0 "
				+ "255 255 255 255 0   0 0 255 "
				+ "255 255 255 255 0   0 0   0 ");
		assertArrayEquals(new int[] {
				255, 255, 255, 255, 0, 255, 0, 0,
				255, 255, 255, 255, 0, 255, 0, 0,
				255, 255, 255, 255, 0, 0, 0, 0,
				255, 255, 255, 255, 0, 0, 0, 0,
				255, 255, 255, 255, 0, 0, 0, 0 }, values(Labeling.removeNoise(mask)));
	}

	@Test
	public void foregroundIsLaidOverByItsAlpha() {
		// Three foreground pixels with four bytes each over three picture pixels with three; alpha
		// 255 takes the foreground, 0 keeps the picture, and 128 mixes about half and half:
		// (200+100)/2 = 150, (0+100)/2 = 50.
		byte[] foreground = { (byte) 200, 0, 0, (byte) 255, 0, (byte) 200, 0, 0, 0, 0, (byte) 200, (byte) 128 };
		byte[] picture = { 10, 20, 30, 10, 20, 30, 100, 100, 100 };
		Mat result = Labeling.overwriteImage(foreground, picture, 3, 1, 3);
		assertArrayEquals(new int[] { 200, 0, 0, 10, 20, 30, 50, 50, 150 }, values(result));
	}
}
