package jp.co.belrivio.mangacamera;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.function.BooleanSupplier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

/** Helpers the tests share: pictures, the device's camera, waiting for the app's worker threads. */
final class TestSupport {

	/** A dark disc on a light background, a third of the way along a landscape picture, in the middle of a portrait one, as JPEG bytes. */
	static byte[] jpeg(int width, int height) {
		float cx = width > height ? width / 3f : width / 2f;
		float cy = height / 2f;
		float r = Math.min(width, height) / 5f;
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) {
			float dx = i % width - cx, dy = i / width - cy;
			pixels[i] = dx * dx + dy * dy < r * r ? Color.rgb(20, 20, 20) : Color.rgb(235, 235, 235);
		}
		Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/** Runs the main looper until the condition holds (the app's worker threads post to it). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** What the device's camera gives that Robolectric's lacks: white balance modes. */
	static void giveCameraWhiteBalance(int cameraId) {
		Camera camera = Camera.open(cameraId);
		Camera.Parameters parameters = camera.getParameters();
		parameters.set("whitebalance-values", "auto,daylight");
		camera.setParameters(parameters);
		camera.release();
	}

	/** The device's camera: takePicture hands over the JPEG bytes set here. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		static byte[] picture = jpeg(640, 480);
		/** A camera that fails to open, as one that another app holds. */
		static int busyCameraId = -1;

		@RealObject
		private Camera realCamera;

		@Implementation
		protected static Camera open(int cameraId) {
			if (cameraId == busyCameraId) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			return ShadowCamera.open(cameraId);
		}

		/** As a device does, refuses a preview size that it doesn't offer. */
		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			if (!parameters.getSupportedPreviewSizes().contains(parameters.getPreviewSize())) {
				throw new RuntimeException("setParameters failed");
			}
			super.setParameters(parameters);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			shutter.onShutter();
			raw.onPictureTaken(null, realCamera);
			jpeg.onPictureTaken(picture, realCamera);
		}
	}
}
