/*
 * Drives PictureActivity under Robolectric to check that a camera JPEG becomes a manga picture set
 * in a frame, and that the screen's tools each run the conversion again: rotation, sliders, frame
 * choice and a shake in random mode. Saving and the home button are checked too. The @Before
 * method unpacks two frame archives and points select_frame at one bundled frame, so every test
 * starts from the same frame. The static helpers start, shown and waitForNewResult are shared with
 * SettingsTest. start hands the picture over and blocks until processing ends, and
 * waitForNewResult polls until a different bitmap object is shown and processing is false.
 */
package jp.co.belrivio.mangacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import jp.co.belrivio.mangacamera.util.BitmapCache;
import jp.co.belrivio.mangacamera.util.FrameZipExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

/** Manga conversion and the picture screen's tools. */
@RunWith(AppTestRunner.class)
public class PictureActivityTest {

	/**
	 * Default SharedPreferences, the same store the activity reads its frame choice from; tests
	 * edit it directly to switch frames or turn on random mode.
	 */
	private SharedPreferences prefs;
	/**
	 * Absolute path of the files-dir "frame" folder filled by the extractor; frame paths stored in
	 * preferences are built under it, e.g. frameFolder + "/bundleframe/100/foreground.png".
	 */
	private String frameFolder;

	@Before
	public void frames() throws IOException {
		Context context = RuntimeEnvironment.getApplication();
		// Both archives must be unpacked before any activity is built, because select_frame and
		// the frame switch test name files inside them; the second archive is filed under
		// directory code "d200".
		FrameZipExtractor.extractFrameZip(context, context.getAssets().open("bundleframe.zip"), null, "defaultcode");
		FrameZipExtractor.extractFrameZip(context, new FileInputStream("stubs/data/frames/c200.zip"), null, "d200");
		frameFolder = context.getFileStreamPath("frame").getAbsolutePath();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// commit writes synchronously, so an activity built right after this method sees the
		// value.
		prefs.edit().putString("select_frame", frameFolder + "/bundleframe/100/foreground.png").commit();
	}

	/**
	 * The picture travels through the static BitmapCache.bytes, not the intent, so each start
	 * replaces the bytes of the one before; a null isBackCamera leaves the extra out of the intent
	 * entirely.
	 */
	static PictureActivity start(byte[] picture, Boolean isBackCamera) throws InterruptedException {
		BitmapCache.bytes = picture;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PictureActivity.class);
		if (isBackCamera != null) {
			intent.putExtra("isBackCamera", isBackCamera.booleanValue());
		}
		final PictureActivity activity = Robolectric.buildActivity(PictureActivity.class, intent).setup().get();
		// Returns on finishing as well as on idle, so a start that ends in finish(), as with
		// undecodable bytes, does not wait on processing.
		TestSupport.waitFor(() -> activity.isFinishing() || !activity.processing);
		return activity;
	}

	/**
	 * Casts the ImageView's drawable, so anything other than a BitmapDrawable fails with
	 * ClassCastException and an empty view with NullPointerException.
	 */
	static Bitmap shown(PictureActivity activity) {
		return ((BitmapDrawable) activity.pictureView.getDrawable()).getBitmap();
	}

	/**
	 * Compares by reference: a new result counts once a different Bitmap object is shown, even if
	 * its pixels match, and processing must also be false so the result is final.
	 */
	static void waitForNewResult(final PictureActivity activity, final Bitmap before) throws InterruptedException {
		TestSupport.waitFor(() -> shown(activity) != before && !activity.processing);
	}

	/**
	 * Each channel must lie within 29 of the target (strictly below 30); e.g. (20, 10, 150) is
	 * near (0, 0, 160), while (30, 0, 0) is not near black.
	 */
	private static boolean near(int pixel, int r, int g, int b) {
		return Math.abs(Color.red(pixel) - r) < 30 && Math.abs(Color.green(pixel) - g) < 30 && Math.abs(Color.blue(pixel) - b) < 30;
	}

	/** Rows and columns spanned by dark pixels, inside the frame's border. */
	private static int[] darkBounds(Bitmap bitmap) {
		// Holds minX, minY, maxX, maxY; a picture with no dark pixel returns {MAX_VALUE,
		// MAX_VALUE, -1, -1}, so callers need a dark region to be present.
		int[] b = { Integer.MAX_VALUE, Integer.MAX_VALUE, -1, -1 };
		// The 20-pixel margin on each side keeps the frame's border out of the scan.
		for (int y = 20; y < bitmap.getHeight() - 20; y++) {
			for (int x = 20; x < bitmap.getWidth() - 20; x++) {
				if (near(bitmap.getPixel(x, y), 0, 0, 0)) {
					b[0] = Math.min(b[0], x);
					b[1] = Math.min(b[1], y);
					b[2] = Math.max(b[2], x);
					b[3] = Math.max(b[3], y);
				}
			}
		}
		return b;
	}

	@Test
	public void pictureBecomesAMangaPictureInTheFrame() throws Exception {
		Bitmap result = shown(start(TestSupport.jpeg(640, 480), true));

		// The 640x480 landscape input comes out 480x640, i.e. turned a quarter turn into portrait.
		assertEquals(480, result.getWidth());
		assertEquals(640, result.getHeight());
		assertTrue(near(result.getPixel(2, 2), 0, 0, 160)); // the frame's foreground
		assertTrue(near(result.getPixel(240, 560), 255, 250, 200)); // the frame's background
		int[] disc = darkBounds(result); // the dark disc, turned clockwise to the upper half
		// The centre of the dark bounding box must itself be dark, which shows a filled region
		// rather than scattered dark edges.
		assertTrue(near(result.getPixel((disc[0] + disc[2]) / 2, (disc[1] + disc[3]) / 2), 0, 0, 0));
		// The lowest dark row lies above 320, the middle row of the 640-high result.
		assertTrue(disc[3] < 320);

		Bitmap front = shown(start(TestSupport.jpeg(640, 480), false));
		// From the front camera the disc turns the other way and lands in the lower half: its top
		// row is below 320.
		assertTrue(darkBounds(front)[1] > 320);
	}

	@Test
	public void largePortraitPictureIsNotSquashed() throws Exception {
		Bitmap result = shown(start(TestSupport.jpeg(720, 1280), null));

		// 3 * height == 4 * width means a 3:4 portrait result; e.g. 480x640 gives 3 * 640 = 4 *
		// 480 = 1920.
		assertEquals(3 * result.getHeight(), 4 * result.getWidth());
		int[] disc = darkBounds(result);
		float ratio = (disc[2] - disc[0]) / (float) (disc[3] - disc[1]);
		// The dark region's width over its height stays within 0.15 of 1, so the disc keeps its
		// round shape while the large picture is scaled.
		assertEquals(1f, ratio, 0.15f);
	}

	@Test
	public void rotationTurnsThePictureAndTheTurnsAddUp() throws Exception {
		PictureActivity activity = start(TestSupport.jpeg(640, 480), true);
		// Each pass chooses item 0 once more: after one turn the 640x480 source has width 480, and
		// after two it is back to 640, which shows each turn starts from the last result, not from
		// the source.
		int[] widths = { 480, 640 }; // 90 degrees, then 180
		for (int width : widths) {
			Bitmap before = shown(activity);
			activity.findViewById(R.id.rotation_btn).performClick();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			waitForNewResult(activity, before);
			assertEquals(width, activity.bitmap.getWidth());
		}
	}

	@Test
	public void movedSlidersProcessAgainWithOffsets() throws Exception {
		PictureActivity activity = start(TestSupport.jpeg(640, 480), true);
		Bitmap before = shown(activity);
		activity.findViewById(R.id.bright_btn).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup sliders = (ViewGroup) shadowOf(dialog).getView();
		((SeekBar) sliders.getChildAt(5)).setProgress(0); // black areas: the disc is no longer dark enough
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForNewResult(activity, before);

		// sameAs compares pixels, so this proves the content changed and not just the bitmap
		// object.
		assertFalse(before.sameAs(shown(activity)));
	}

	@Test
	public void newFrameFromTheFrameScreenIsUsed() throws Exception {
		PictureActivity activity = start(TestSupport.jpeg(640, 480), true);
		Bitmap before = shown(activity);
		// The frame screen is not run here; the test writes what it would (select_frame and
		// select_frame_code) and then delivers RESULT_OK.
		shadowOf(activity).clickMenuItem(R.id.menu_picture);
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(FrameSelectActivity.class.getName(), request.getComponent().getClassName());

		// Both keys are committed before the result arrives, because the reprocessing that the
		// result starts reads them.
		prefs.edit().putString("select_frame", frameFolder + "/c200/201/foreground.png").putString("select_frame_code", "201").commit();
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		waitForNewResult(activity, before);

		// The c200 frame 201 has a red border and a pale green background, unlike the bundled
		// frame's blue and cream.
		assertTrue(near(shown(activity).getPixel(2, 2), 200, 0, 0));
		assertTrue(near(shown(activity).getPixel(240, 560), 220, 255, 220));
	}

	@Test
	public void saveWritesTheResultAndHomeReturnsOk() throws Exception {
		PictureActivity activity = start(TestSupport.jpeg(640, 480), true);
		// The file is checked right after the click with no waiting, so saving has to finish
		// within the menu handler.
		shadowOf(activity).clickMenuItem(R.id.menu_save);

		File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MangaCamera").listFiles();
		// listFiles gives null if the folder was never made, which fails here with
		// NullPointerException; exactly one file is expected.
		assertEquals(1, saved.length);
		Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
		assertEquals(480, jpeg.getWidth());
		assertTrue(near(jpeg.getPixel(240, 560), 255, 250, 200));

		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void undecodableBytesFinishWith999() throws Exception {
		// By default Robolectric decodes any bytes into a bitmap; turning that off makes decoding
		// fail, and the activity must finish with result code 999.
		ShadowBitmapFactory.setAllowInvalidImageData(false); // as a device decodes
		PictureActivity activity = start("not a picture".getBytes(), true);
		assertTrue(activity.isFinishing());
		assertEquals(999, shadowOf(activity).getResultCode());
	}

	@Test
	public void shakeDrawsARandomFrameOnlyInRandomMode() throws Exception {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The accelerometer is registered before the activity starts, so the activity finds it
		// when it sets up its sensor listener.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		PictureActivity activity = start(TestSupport.jpeg(640, 480), true);
		Bitmap before = shown(activity);
		// The same event values are sent twice; only the random-frame setting differs between the
		// two sends.
		SensorEventBuilder shake = SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(new float[] { 30, 20, 10 });

		// With randomframe_key unset, a shake starts nothing: processing stays false and the very
		// same bitmap object stays shown.
		shadowOf(sensors).sendSensorEventToListeners(shake.build());
		assertFalse(activity.processing);
		assertSame(before, shown(activity));

		// select_frame_code is removed first, so a non-null code afterwards proves the random pick
		// wrote it.
		prefs.edit().putBoolean("randomframe_key", true).remove("select_frame_code").commit();
		shadowOf(sensors).sendSensorEventToListeners(shake.build());
		waitForNewResult(activity, before);
		String code = prefs.getString("select_frame_code", null);
		assertNotNull(code);
		// Any code other than "100" is expected under the c200 folder, and select_frame must point
		// at that frame's foreground.
		String content = "100".equals(code) ? "bundleframe" : "c200";
		assertEquals(frameFolder + "/" + content + "/" + code + "/foreground.png", prefs.getString("select_frame", null));
		int border = shown(activity).getPixel(2, 2);
		// The border must match one of three frames: the bundled frame's blue, frame 201's red, or
		// the green of the other c200 frame.
		assertTrue(near(border, 0, 0, 160) || near(border, 200, 0, 0) || near(border, 0, 120, 0));
	}
}
