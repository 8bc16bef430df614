/*
 * Checks ResizeActivity, which reads its picture from BitmapCache under "resizeImage": a 40x30
 * bitmap is shown turned to 30x40, with image-matrix scale 2, and a one-finger drag moves the
 * matrix by exactly the finger's offset. Without a cached bitmap the activity finishes at once.
 */
package jp.co.belrivio.mangacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import jp.co.belrivio.mangacamera.util.BitmapCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The resize screen. */
@RunWith(AppTestRunner.class)
public class ResizeActivityTest {

	@Test
	public void showsTheCachedBitmapTurnedAndDoubledAndDragsIt() {
		// The bitmap has to be cached before setupActivity, since the activity is built and shown
		// inside that call.
		BitmapCache.putBitmap("resizeImage", Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		ResizeActivity activity = Robolectric.setupActivity(ResizeActivity.class);
		ImageView picture = (ImageView) activity.findViewById(R.id.picture);

		Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		assertEquals(30, shown.getWidth());
		assertEquals(40, shown.getHeight());
		float[] values = new float[9];
		picture.getImageMatrix().getValues(values);
		assertEquals(2f, values[Matrix.MSCALE_X], 0.001f);

		picture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		picture.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 30, 50, 0));
		picture.getImageMatrix().getValues(values);
		// The drag goes from (10, 10) to (30, 50), so the translation moves by (20, 40) from zero.
		assertEquals(20f, values[Matrix.MTRANS_X], 0.001f);
		assertEquals(40f, values[Matrix.MTRANS_Y], 0.001f);
	}

	@Test
	public void finishesWithoutACachedBitmap() {
		// A null under the key counts as no bitmap, and the activity must already be finishing
		// when setup returns.
		BitmapCache.putBitmap("resizeImage", null);
		assertTrue(Robolectric.setupActivity(ResizeActivity.class).isFinishing());
	}
}
