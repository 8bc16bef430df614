/*
 * Shows the picture stored in BitmapCache under "resizeImage", turned 90 degrees, and lets the
 * user pan it with one finger and pinch-zoom it with two. onCreate loads and rotates the bitmap
 * and starts the view at twice its size. After that, onTouch edits imageMatrix on every event and
 * applies it to the view. A drag replays the total offset from the touch-down point onto
 * savedMatrix. A pinch multiplies imageMatrix by the change in finger spacing since the last move,
 * pivoting on the midpoint fixed when the pinch began. touchMode carries the gesture between
 * events, and scale keeps the pinch zoom within limits.
 */
package jp.co.belrivio.mangacamera;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.FloatMath;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageView;

import com.actionbarsherlock.app.SherlockActivity;

import jp.co.belrivio.mangacamera.util.BitmapCache;

@SuppressWarnings("deprecation")
public class ResizeActivity extends SherlockActivity
		implements OnClickListener, OnLongClickListener, OnTouchListener {

	// These matrices will be used to scale points of the image
	private Matrix imageMatrix = new Matrix();
	/**
	 * Copy of imageMatrix taken when a gesture begins; a drag rebuilds imageMatrix from it on
	 * every move so offsets never pile up.
	 */
	private Matrix savedMatrix = new Matrix();
	
	// The 3 states (events) which the user is trying to perform
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	// these PointF objects are used to record the point(s) the user is touching
	private PointF startPoint = new PointF();
	/**
	 * Finger spacing in pixels at the previous pinch step, used as the divisor for the next step's
	 * ratio.
	 */
	private float oldDist = 0f;
	
	/**
	 * Pinch pivot, fixed when the second finger lands rather than following the fingers.
	 */
	private PointF midPoint = new PointF();
	/**
	 * Product of every applied pinch ratio, counted from the 2x start set in onCreate; it begins
	 * at 1 and stays strictly between 0.1 and 4.
	 */
	private float scale = 1f;
	private int touchMode = NONE;
	
	private ImageView imageView = null;
	private Bitmap bitmap = null;
	
	/**
	 * Straight-line distance between pointers 0 and 1, so the event must hold at least two
	 * pointers.
	 */
	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_resize);
		
        imageView = (ImageView)findViewById(R.id.picture);
        imageView.setOnTouchListener(this);
        
        bitmap = null;
        try {
    		bitmap = BitmapCache.getBitmap("resizeImage");
        } catch(Exception e) {
        	finish();
        } catch(OutOfMemoryError e) {
        	finish();
        }
        
        BitmapCache.bytes = null;

        if (bitmap == null) {
        	finish();
        	return;
        }

		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		// Builds a new bitmap rotated 90 degrees with filtering, so width and height swap: 640x480
		// becomes 480x640.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        
        imageView.setImageBitmap(bitmap);
        
        // Starts the image at double size; the scale limits in onTouch count from here.
        imageMatrix.postScale(2f, 2f);
        imageView.setImageMatrix(imageMatrix);
	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public boolean onLongClick(View v) {
		return false;
	}

	public void onTapButton(View view) {
		switch (view.getId()) {
	    case R.id.rotation_btn:
			BitmapDrawable bmpDrawable = (BitmapDrawable)imageView.getDrawable();
			bmpDrawable.getBitmap();
			break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int fingerNum = event.getPointerCount();
		ImageView view = (ImageView) v;
		
		// Names indexed by the masked action code, used only for the debug log built below.
		String[] actionStrings = new String[]{"DOWN", "UP", "MOVE", "CANCEL", "OUTSIDE", "POINTER_DOWN", "POINTER_UP", "7?", "8?", "9?"};
		StringBuilder sb = new StringBuilder();
        int action = event.getAction();
        int actionCode = action & MotionEvent.ACTION_MASK;
        sb.append("event ACTION_" ).append(actionStrings[actionCode]);
        if (actionCode == MotionEvent.ACTION_POINTER_DOWN || actionCode == MotionEvent.ACTION_POINTER_UP) {
            sb.append("(pid " ).append(action >> MotionEvent.ACTION_POINTER_ID_SHIFT);
            sb.append(")" );
        }
        sb.append("[" );
        for (int i = 0; i < event.getPointerCount(); i++) {
            sb.append("#" ).append(i);
            sb.append("(pid " ).append(event.getPointerId(i));
            sb.append(")=" ).append((int) event.getX(i));
            sb.append("," ).append((int) event.getY(i));
            if (i + 1 < event.getPointerCount())
                sb.append(";" );
        }
        sb.append("]");
        Log.d("hoge", sb.toString());

		if (fingerNum == 1) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				savedMatrix.set(imageMatrix);
				startPoint.set(event.getX(), event.getY());
				Log.d("hoge", "mode=DRAG");
				touchMode = DRAG;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				touchMode = NONE;
				Log.d("hoge", "mode=NONE");
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchMode == DRAG) {
					// Resets to the snapshot and applies the full offset from touch-down, so
					// moving from (100,100) to (130,90) translates by (30,-10) rather than by the
					// sum of every step.
					imageMatrix.set(savedMatrix);
					Log.d("hoge", (event.getX() - startPoint.x) + ":" + (event.getY() - startPoint.y));
					imageMatrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
				}
				break;
			}
		} else if (fingerNum == 2) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_POINTER_DOWN:
				oldDist = spacing(event);
				Log.d("hoge", "oldDist=" + oldDist);
				// A spacing of 10 px or less does not start a pinch, which keeps the later newDist
				// / oldDist ratio away from a near-zero divisor.
				if (oldDist > 10f) {
					savedMatrix.set(imageMatrix);
					midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					touchMode = ZOOM;
					Log.d("hoge", "mode=ZOOM");
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				// A pointer-up still counts the lifting finger, so a pinch ends here.
				touchMode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (touchMode == ZOOM) {
					float newDist = spacing(event);
					float scalediff = newDist / oldDist;
					Log.d("hoge", "scale=" + scalediff);
					
					// Each step's ratio is clamped to 0.55..2.05, so a jump from 100 px to 300 px
					// gives 3.0, which is applied as 2.05.
					if (scalediff >= 1.025f * 2) {
						scalediff = 1.025f * 2;
					} else if (scalediff <= 0.55f) {
						scalediff = 0.55f;
					}
					
					float tmpScale = scale * scalediff;
					// A step that would push scale out of range is skipped. For example, scale 3.5
					// times 1.2 gives 4.2, so the matrix is left unchanged, but oldDist still
					// advances and the next ratio is measured from here.
					if (0.1f < tmpScale && tmpScale < 4.0f) {
						scale = tmpScale;
						imageMatrix.postScale(scalediff, scalediff, midPoint.x, midPoint.y);
					}
					oldDist = newDist;
				}
				break;
			}
		}
		view.setImageMatrix(imageMatrix);
		// Consuming every event keeps the later MOVE and UP events coming to this listener.
		return true;
		
	}

}
