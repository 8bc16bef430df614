/*
 * Attaches the current camera to this view's surface, either at once in setCamera when the surface
 * already exists or later in surfaceCreated, and restarts the preview when the surface changes.
 */
package jp.co.belrivio.mangacamera;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * カメラのプレビューを表示する SurfaceView. MainActivity hands it each camera it opens.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private Camera camera = null;

	public CameraPreview(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setCamera(Camera camera) {
		this.camera = camera;
		// The surface may not exist yet; in that case surfaceCreated attaches the camera once it
		// does.
		if (camera != null && getHolder().getSurface() != null && getHolder().getSurface().isValid()) {
			showPreview();
		}
	}

	private void showPreview() {
		try {
			camera.setPreviewDisplay(getHolder());
		} catch (IOException e) {
			// A failure is only logged, and the preview then stays blank.
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera != null) {
			showPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera != null) {
			try {
				// The preview is stopped before the display is set again and started afterwards,
				// because the surface's size or format has changed.
				camera.stopPreview();
				showPreview();
				camera.startPreview();
			} catch (RuntimeException e) {
				// the camera was released meanwhile
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
