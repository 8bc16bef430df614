/*
 * Tests the camera screen with a shadow camera that returns a fixed JPEG. Before each test both
 * camera ids get white-balance parameters, and addCameras replaces the camera list with one back
 * camera followed by front ones. Tests cover first-start unpacking, taking a picture, reading an
 * image from a Uri, switching cameras and touch focus. They also cover the preview size, a camera
 * that fails to open, and the options menu. BitmapCache.bytes and JpegCamera.busyCameraId are
 * static and shared between tests, so the test that sets busyCameraId resets it in finally.
 */
package jp.co.belrivio.mangacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import jp.co.belrivio.mangacamera.database.DatabaseHelper;
import jp.co.belrivio.mangacamera.util.BitmapCache;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The camera screen. */
@RunWith(AppTestRunner.class)
@Config(shadows = TestSupport.JpegCamera.class)
public class MainActivityTest {

	@Before
	public void giveCamera() {
		// Prepares white-balance parameters for both camera ids before any activity opens a
		// camera.
		TestSupport.giveCameraWhiteBalance(0);
		TestSupport.giveCameraWhiteBalance(1);
	}

	private static void addCameras(int count) {
		// Clears the default camera list first so exactly count cameras exist; id 0 faces back and
		// every further id faces front.
		ShadowCamera.clearCameraInfo();
		for (int i = 0; i < count; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			ShadowCamera.addCameraInfo(i, info);
			TestSupport.giveCameraWhiteBalance(i);
		}
	}

	@Test
	public void firstStartUnpacksBundledFramesAndLaysTheFrameOverThePreview() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);

		File frame = new File(activity.getFileStreamPath("frame"), "bundleframe/100/foreground.png");
		// The first start writes the bundled frame, the screentone image and the default
		// background and foreground into app files, and records one frame row.
		assertTrue(frame.isFile());
		assertTrue(activity.getFileStreamPath("screentone_01.png").isFile());
		assertTrue(activity.getFileStreamPath("def_background.png").isFile());
		assertTrue(activity.getFileStreamPath("def_foreground.png").isFile());
		List rows = new DatabaseHelper(activity).queryList("SELECT * FROM mancame_frame_list");
		assertEquals(1, rows.size());
		Bundle row = (Bundle) rows.get(0);
		assertEquals("100", row.getString("frame_code"));
		assertEquals("bundleframe", row.getString("content_code"));
		assertEquals("defaultcode", row.getString("directory_code"));
		// The bundled frame also becomes the selected frame.
		assertEquals(frame.getAbsolutePath(),
				PreferenceManager.getDefaultSharedPreferences(activity).getString("select_frame", null));

		RelativeLayout container = (RelativeLayout) activity.findViewById(R.id.preview_container);
		// Child 0 of the container is the camera preview and child 1 the frame overlay.
		assertTrue(container.getChildAt(0) instanceof CameraPreview);
		Bitmap overlay = ((BitmapDrawable) ((ImageView) container.getChildAt(1)).getDrawable()).getBitmap();
		assertEquals(120, overlay.getWidth());
		assertEquals(View.VISIBLE, container.getChildAt(1).getVisibility());

		// a second start does not unpack again
		assertTrue(new File(frame.getParentFile(), "thumbnail.png").delete());
		Robolectric.setupActivity(MainActivity.class);
		assertFalse(new File(frame.getParentFile(), "thumbnail.png").exists());
		assertEquals(1, new DatabaseHelper(activity).queryList("SELECT * FROM mancame_frame_list").size());
	}

	@Test
	public void cameraButtonTakesAPictureAndOpensThePictureScreen() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		View button = activity.findViewById(R.id.camera_btn);

		button.performClick();

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PictureActivity.class.getName(), started.getComponent().getClassName());
		// Taking a picture stores its bytes in BitmapCache.bytes, marks the back camera and
		// disables the button.
		assertTrue(started.getBooleanExtra("isBackCamera", false));
		assertTrue(Arrays.equals(TestSupport.JpegCamera.picture, BitmapCache.bytes));
		assertFalse(button.isEnabled());

		// the picture screen could not convert it
		shadowOf(activity).receiveResult(started, 999, null);
		// A result code other than OK or canceled is reported as a conversion error toast.
		assertEquals(activity.getString(R.string.notice_error_mangaka), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceImageIsReadFromTheChosenUri() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		byte[] image = TestSupport.jpeg(300, 400);
		Uri uri = Uri.parse("content://media/external/images/1");
		// Serves the JPEG for this Uri, so the chosen image can be read back through the content
		// resolver.
		shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));

		shadowOf(activity).clickMenuItem(R.id.menu_device_image);
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
		assertEquals("image/*", request.getType());
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PictureActivity.class.getName(), started.getComponent().getClassName());
		// An image from the device starts the picture screen without isBackCamera.
		assertFalse(started.hasExtra("isBackCamera"));
		assertTrue(Arrays.equals(image, BitmapCache.bytes));

		// a Uri that can't be read
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://none/2")));
		// A Uri that cannot be read shows "failure" and starts nothing.
		assertEquals("failure", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void cameraSwitchIsKeptAndTouchFocuses() {
		addCameras(2);
		// The controller is kept so this screen can be torn down before a new one reads the stored
		// choice.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		shadowOf(activity).clickMenuItem(R.id.menu_incamera);
		// Switching stores isBackCamera false and opens camera 1; a new screen opens that same
		// camera again.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isBackCamera", true));
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		controller.pause().stop().destroy();

		MainActivity again = Robolectric.setupActivity(MainActivity.class);
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		shadowOf(again).clickMenuItem(R.id.menu_incamera);
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(again).getBoolean("isBackCamera", false));

		// The private camera field is read by reflection to inspect its shadow.
		Camera camera = ReflectionHelpers.getField(again, "camera");
		// A touch down on the screen asks the open camera to autofocus.
		again.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
	}

	@Test
	public void cameraWithout640x480KeepsItsOwnPreviewSize() {
		// Opening camera 0 before the screen and leaving 1280x720 as the only supported size
		// checks that the screen keeps that size and still starts the preview.
		Camera camera = Camera.open(0);
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("preview-size-values", "1280x720");
		parameters.set("preview-size", "1280x720");
		camera.setParameters(parameters);
		camera.release();

		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		assertFalse(activity.isFinishing());
		Camera opened = ReflectionHelpers.getField(activity, "camera");
		assertTrue(shadowOf(opened).isPreviewing());
		assertEquals(1280, opened.getParameters().getPreviewSize().width);
	}

	@Test
	public void switchToACameraThatFailsToOpenKeepsTheScreen() {
		addCameras(2);
		// Makes opening id 1 fail; the field is static, so finally resets it to -1 to keep it out
		// of other tests.
		TestSupport.JpegCamera.busyCameraId = 1;
		try {
			MainActivity activity = Robolectric.setupActivity(MainActivity.class);
			shadowOf(activity).clickMenuItem(R.id.menu_incamera);
			// A failed switch shows a toast and keeps the screen open.
			assertEquals("camera can not start", ShadowToast.getTextOfLatestToast());
			assertFalse(activity.isFinishing());

			// switching again brings the back camera
			shadowOf(activity).clickMenuItem(R.id.menu_incamera);
			Camera camera = ReflectionHelpers.getField(activity, "camera");
			assertTrue(shadowOf(camera).isPreviewing());
		} finally {
			TestSupport.JpegCamera.busyCameraId = -1;
		}
	}

	@Test
	public void oneCameraHasNoSwitchItem() {
		addCameras(1);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		RoboMenu menu = new RoboMenu(activity);
		// Builds the options menu by hand into a RoboMenu: with a single camera there is a
		// settings item but no switch item.
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		assertNotNull(menu.findItem(R.id.menu_settings));
		assertNull(menu.findItem(R.id.menu_incamera));
	}

	@Test
	public void frameButtonsAndSettingsOpenTheirScreens() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		// The gallery button and the image-select item both open the frame picker; settings opens
		// MangaPreference.
		activity.findViewById(R.id.gallery_btn).performClick();
		assertEquals(FrameSelectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_image_select);
		assertEquals(FrameSelectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		assertEquals(MangaPreference.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
