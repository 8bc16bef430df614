/*
 * Runs the camera screen: a live preview with the chosen frame image laid over it, from which a
 * photo or a device image is handed to PictureActivity. The frame image path and the chosen camera
 * are kept in the default shared preferences, and the overlay is redrawn from the path stored
 * there. The camera is opened by startCamera in onResume and released in onPause. Image bytes
 * reach PictureActivity through the static BitmapCache.bytes field rather than the intent, and
 * results return to onActivityResult keyed by request code: 10 device image, 20 frame selection,
 * 40 picture screen.
 */
package jp.co.belrivio.mangacamera;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gcm.GCMRegistrar;
import com.welvemex.clientLibs.RegistrationUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import jp.co.belrivio.mangacamera.util.BitmapCache;
import jp.co.belrivio.mangacamera.util.FrameUtils;
import jp.co.belrivio.mangacamera.util.FrameZipExtractor;

public class MainActivity extends SherlockActivity implements OnItemClickListener {

	/** カメラクラス */
	private Camera camera;

	/** カメラプレビュー */
	private CameraPreview preview;

	/** プリファレンス */
	private SharedPreferences prefs = null;

	/** プリファレンスエディタ */
	private Editor prefsEditor = null;

	/** フレーム画像パス名格納用 */
	private String framePath = "";

	/**
	 * Overlay added above the preview in onCreate; hidden while the random-frame preference is on.
	 */
	private ImageView frameView;

	/** 選択処理状況フラグ */
	private boolean selecting = false;

	/**
	 * Chooses the camera startCamera opens: true opens the default camera, false opens id 1.
	 * Restored from and saved to the isBackCamera preference, and sent to PictureActivity with
	 * captured photos.
	 */
	private boolean isBackCamera = true;

	/**
	 * Camera button disabled while a picture is taken; onResume enables it again once
	 * PictureActivity returns.
	 */
	private View lastButton = null;

	/** シャッターコールバック */
	private ShutterCallback shutterCallback = new ShutterCallback() {

		@Override
		public void onShutter() {
		}
	};

	/** RAW画像コールバック（処理なし） */
	private PictureCallback rawCallback = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
		}
	};

	/** 画像保存コールバック */
	private PictureCallback saveCallback = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {

			// Leaves the preview stopped while PictureActivity is shown; onResume starts the
			// camera again.
			camera.startPreview();
			camera.stopPreview();

			// true sends isBackCamera along, since these bytes came from this camera.
			showPicture(data, true);

		};
	};

	/**
	 * フレーム選択画面を呼び出す
	 */
	private void openFrameSelect() {
		Intent intent = new Intent(MainActivity.this, FrameSelectActivity.class);
		// Request code 20; onActivityResult reloads the overlay when the result is RESULT_OK.
		startActivityForResult(intent, 20);
	}

	/**
	 * assetsからフォルダに画像をコピー
	 * 
	 * @param imgPath
	 * @param desPath
	 * @throws IOException
	 */
	private void copyAsset(String imgPath, String desPath) throws IOException {
		AssetManager assets = getResources().getAssets();
		// アセットの画像の読み込み
		InputStream inputStream = assets.open(imgPath);

		// getFileStreamPath puts the copy in this app's private files directory under desPath,
		// replacing any file of that name.
		OutputStream outputStream = new FileOutputStream(getFileStreamPath(desPath));

		byte[] buf = new byte[4096];
		int len = 0;

		// Both streams are closed in finally even when a read or write throws; the exception still
		// reaches the caller.
		try {
			while (-1 != (len = inputStream.read(buf))) {
				outputStream.write(buf, 0, len);
			}
		} finally {
			outputStream.close();
			inputStream.close();
		}
	}

	/**
	 * 画像データを渡して画像表示画面を呼び出す
	 * 
	 * @param data
	 *            画像データ
	 * @param withCameraFlag
	 *            カメラの向きを渡すかどうか
	 */
	private void showPicture(byte[] data, boolean withCameraFlag) {
		Intent intent = new Intent(MainActivity.this, PictureActivity.class);
		// The image bytes go through this static field, not the intent extras.
		BitmapCache.bytes = data;
		if (withCameraFlag) {
			intent.putExtra("isBackCamera", isBackCamera);
		}
		// Request code 40; on return the overlay is reloaded and result codes 999 and 9999 raise
		// notices.
		startActivityForResult(intent, 40);
	}

	private void startCamera() {

		// Any camera held from before is released first, since a camera can be open in only one
		// client at a time.
		if (camera != null) {
			camera.release();
		}
		Camera.Parameters parameters;
		if (isBackCamera) {
			try {
				// カメラオブジェクトの取得
				camera = Camera.open();
			} catch (Exception e) {
				// If the open throws while the field still refers to an earlier camera, that one
				// is released and the open tried once more; a second failure propagates to the
				// caller, which shows a notice.
				if (camera != null) {
					camera.release();
					camera = Camera.open();
				}
			}

			// カメラのパラメータ取得
			parameters = camera.getParameters();
			// ホワイトバランスの設定
			List<String> supportedWhiteBalance = parameters.getSupportedWhiteBalance();
			// Auto white balance is set only on this back-camera branch, and only when the camera
			// lists it.
			if (supportedWhiteBalance != null && supportedWhiteBalance.contains("auto")) {
				parameters.setWhiteBalance("auto");
			}
			// プレビューサイズの設定 (640x480 only where the camera offers it; else its own size stays)
			Camera.Size size = camera.new Size(640, 480);
			if (parameters.getSupportedPreviewSizes().contains(size)) {
				parameters.setPreviewSize(640, 480);
			}
			// 保存時の画像サイズの設定
			if (parameters.getSupportedPictureSizes().contains(size)) {
				parameters.setPictureSize(640, 480);
			}

		} else {
			try {
				int cameraId = 1;
				// カメラオブジェクトの取得
				camera = Camera.open(cameraId);
			} catch (Exception e) {
				if (camera != null) {
					camera.release();
					camera = Camera.open(1);
				}
			}

			// カメラのパラメータ取得
			parameters = camera.getParameters();
			// プレビューサイズの設定 (640x480 only where the camera offers it; else its own size stays)
			Camera.Size size = camera.new Size(640, 480);
			if (parameters.getSupportedPreviewSizes().contains(size)) {
				parameters.setPreviewSize(640, 480);
			}
			// 保存時の画像サイズの設定
			if (parameters.getSupportedPictureSizes().contains(size)) {
				parameters.setPictureSize(640, 480);
			}
		}

		preview.setCamera(camera);

		// Nothing chosen above takes effect until this call.
		camera.setParameters(parameters);

		try {
			// プレビューの開始
			camera.startPreview();
		} catch (Exception e) {
			// A preview failure shows the exception message but does not propagate, so callers go
			// on as if the camera had started.
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch (requestCode) {
		// Device image picked through ACTION_GET_CONTENT: the content URI is read fully into
		// memory, 1024 bytes at a time, and shown without the camera flag. Any exception,
		// including a null data intent, shows a failure notice.
		case (10):
			if (resultCode == Activity.RESULT_OK) {

				// 選択された画像を取得します。
				// Uri内のデータに直接アクセスします。
				InputStream is;

				try {
					is = getContentResolver().openInputStream(
							data.getData());
					ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
					// ここで適当なByteArrayOutputStreamを準備します。
					byte[] buffer = new byte[1024];
					int readlen;
					while (-1 != (readlen = is.read(buffer))) {
						outputStream.write(buffer, 0, readlen);
					}

					is.close();

					showPicture(outputStream.toByteArray(), false);

				} catch (Exception e) {
					Toast.makeText(
							MainActivity.this,
							"failure", Toast.LENGTH_SHORT)
							.show();
				}

			}

			break;
		case (20):
			if (resultCode == Activity.RESULT_OK) {

				// Frame selection stored the new path under select_frame, so the overlay is
				// redrawn from that preference.
				String sp = prefs.getString(
						getResources().getString(
								R.string.select_frame),
						null);
				frameView.setImageBitmap(BitmapFactory.decodeFile(sp));
				frameView.invalidate();
			}
			break;

		case (40):
			// Runs for every result from PictureActivity whatever its code, reloading the overlay;
			// result codes 999 and 9999 each map to their own notice.
			try {
				String sp = prefs.getString(
						getResources().getString(
								R.string.select_frame),
						null);
				frameView.setImageBitmap(BitmapFactory.decodeFile(sp));
				frameView.invalidate();
				if (resultCode == 999) {
					Toast.makeText(MainActivity.this, R.string.notice_error_mangaka,
							Toast.LENGTH_SHORT).show();
				}
				else if(resultCode == 9999){
					Toast.makeText(MainActivity.this, R.string.notice_error_databig,
							Toast.LENGTH_SHORT).show();
				}
			} catch (OutOfMemoryError e) {
				// An OutOfMemoryError while decoding the frame gets the same notice as result code
				// 9999.
				Toast.makeText(MainActivity.this, R.string.notice_error_databig,
						Toast.LENGTH_SHORT).show();
			}
			break;

		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreate(android.os.Bundle )
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		setContentView(R.layout.activity_camera);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);

		File frameFolder = getFileStreamPath(getResources()
				.getString(R.string.frame_folder));

		// Bundled frames are unpacked and the default images copied only on the launch that
		// creates the frame folder; later launches find the folder and skip this.
		if (!frameFolder.exists()) {
			if (frameFolder.mkdir()) {
				AssetManager assets = getResources()
						.getAssets();
				try {
					InputStream stream;
					// 同梱フレームを展開し、初期画像をコピーする
					stream = assets.open("bundleframe.zip");
					FrameZipExtractor.extractFrameZip(this, stream,
							frameFolder.getAbsolutePath(), "defaultcode");
					// These copies land directly in the private files directory, beside the frame
					// folder rather than inside it.
					copyAsset("image/screentone_01.png", "screentone_01.png");
					copyAsset("def_background.png", "def_background.png");
					copyAsset("def_foreground.png", "def_foreground.png");
				} catch (IOException e) {
				}
			}

		}

		preview = new CameraPreview(this);
		RelativeLayout previewContainer = (RelativeLayout) findViewById(R.id.preview_container);
		// The preview goes in first so frameView, added later, is drawn on top of it.
		previewContainer.addView(preview);

		// アプリ用共有プリファレンス取得とエディタ準備
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		// Defaults to the back camera until the front one is chosen from the menu.
		isBackCamera = prefs.getBoolean("isBackCamera", true);

		// データ保存フォルダ 項目の取得
		String selectFrameKey = getResources()
				.getString(R.string.select_frame);
		if (prefs.getString(selectFrameKey, null) != null) {
			framePath = prefs.getString(
					selectFrameKey, null);
		} else {
			// With no stored choice, the default is bundleframe/100/foreground.png inside the
			// frame folder; it is saved so later reads of select_frame find it.
			framePath = getFileStreamPath(
					getResources().getString(
							R.string.frame_folder)).getAbsolutePath();
			framePath += "/bundleframe/100/foreground.png";
			prefsEditor.putString(selectFrameKey, framePath);
			prefsEditor.commit();
		}

		frameView = new ImageView(this);
		frameView.setImageBitmap(BitmapFactory.decodeFile(framePath));
		frameView.setScaleType(ScaleType.CENTER_CROP);

		LayoutParams lp;

		lp = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);

		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

		previewContainer.addView(frameView, lp);

		try {
			// プッシュ通知の登録
			GCMRegistrar.checkDevice(this);
			GCMRegistrar.checkManifest(this);
			final String regId = GCMRegistrar
					.getRegistrationId(this);
			// An empty registration id means this device has not registered yet, so registration
			// is requested; otherwise the existing id is reported through RegistrationUtil. Any
			// exception, such as the device check rejecting the device, skips both.
			if (regId.equals("")) {
				GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
			} else {
				RegistrationUtil.sendRegistrationInfoBackground(this, RegistrationUtil.SEND_TYPE_REGISTER);
			}
		} catch (Exception e) {

		}

		// ランダムフレーム設定の初期化
		if (!prefs.contains(getString(R.string.randomframe_key))) {
			// Written once so the setting exists as false; while it is on, a location request
			// starts here and again in onResume.
			prefsEditor.putBoolean(getString(R.string.randomframe_key), false);
			prefsEditor.commit();
		}
		if (prefs.getBoolean(getString(R.string.randomframe_key), false)) {
			FrameUtils.requestLocation(this);
		}

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreateOptionsMenu(com .actionbarsherlock.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_camera, menu);
		// getNumberOfCameras does not exist before Gingerbread, and the || keeps it from being
		// called on Froyo or older.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO
				|| Camera.getNumberOfCameras() <= 1) {
			menu.removeItem(R.id.menu_incamera);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		try {
			// GCM cleanup errors are ignored so super.onDestroy still runs.
			GCMRegistrar.onDestroy(this);
		} catch (Exception e) {

		}
		super.onDestroy();

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget .AdapterView, android.view.View,
	 * int, long)
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// 処理中でなければ処理実行
		if (!selecting) {
			// 選択処理中に設定
			selecting = true;
			// The tag holds a thumbnail path; the frame_folder string becomes the
			// frame_data_folder string and thumbnail.png becomes foreground.png, so
			// frame_folder/x/thumbnail.png turns into frame_data_folder/x/foreground.png. replace
			// changes every occurrence.
			String tag = (String) view.getTag();

			tag = tag.replace(
					getResources().getString(R.string.frame_folder),
					getResources().getString(R.string.frame_data_folder));

			tag = tag.replace("thumbnail.png", "foreground.png");

			// 選択された背景箇所設定の保存
			prefsEditor.putString(
					getResources().getString(R.string.select_frame),
					tag);
			prefsEditor.commit();

			String sp = prefs.getString(
					getResources().getString(
							R.string.select_frame),
					null);
			// Reads back the path just committed, the same value as tag.
			frameView.setImageBitmap(BitmapFactory.decodeFile(sp));
			frameView.invalidate();

			// 選択処理終了に設定
			selecting = false;
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockActivity#onMenuItemSelected(int, com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// The base call runs first and its result is ignored; true marks every selection handled.
		super.onMenuItemSelected(featureId, item);
		switch (item.getItemId()) {
		case R.id.menu_device_image:
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Any app that returns an image can answer; the result arrives as request code 10.
			startActivityForResult(intent, 10);
			break;
		case R.id.menu_image_select:
			openFrameSelect();
			break;
		case R.id.menu_settings:
			// Request code 30 has no case in onActivityResult; changes such as the random-frame
			// setting apply in onResume.
			startActivityForResult(new Intent(this, MangaPreference.class), 30);
			break;
		case R.id.menu_incamera:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
					&& Camera.getNumberOfCameras() > 1) {
				if (isBackCamera) {
					isBackCamera = false;
				} else {
					isBackCamera = true;
				}
				prefsEditor.putBoolean("isBackCamera", isBackCamera);
				prefsEditor.commit();
				// startCamera releases the current camera and opens the one now selected. If that
				// camera can't start, a notice is shown; switching again brings the other back.
				try {
					startCamera();
				} catch (Exception e) {
					Toast.makeText(this, "camera can not start",
							Toast.LENGTH_SHORT).show();
				}
			}
			break;

		default:
			break;
		}

		return true;

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		// Releasing here frees the camera for other apps while this screen is hidden; startCamera
		// opens it again on resume.
		if (camera != null) {
			camera.release();

		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();

		try {
			// A camera that cannot be opened ends this screen after the notice.
			startCamera();
		} catch (Exception e) {
			Toast.makeText(this, "camera can not start",
					Toast.LENGTH_SHORT).show();
			finish();
		}

		// Re-enables the camera button disabled in onTapButton, after returning from the picture
		// screen.
		if (lastButton != null) {
			lastButton.setEnabled(true);
		}

		// With the random frame on, the overlay is hidden and a location request is started.
		if (prefs.getBoolean(getString(R.string.randomframe_key), false)) {
			FrameUtils.requestLocation(this);
			frameView.setVisibility(View.GONE);
		} else {
			frameView.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * ターゲット処理
	 * 
	 * @param view
	 */
	public void onTapButton(View view) {

		switch (view.getId()) {
		// This button opens frame selection; the device gallery is reached through the
		// menu_device_image item.
		case R.id.gallery_btn:
			// フレーム選択
			openFrameSelect();
			break;
		case R.id.camera_btn:
			// カメラボタン
			lastButton = view;
			// Disabled so a second tap cannot start another capture; re-enabled in onResume.
			lastButton.setEnabled(false);
			// The third callback receives the JPEG data and opens PictureActivity.
			try {
				// 写真を取得します。
				camera.takePicture(shutterCallback, rawCallback,
						saveCallback);

			} catch (Exception e) {
				Toast.makeText(this, R.string.notice_failure_takepicture,
						Toast.LENGTH_SHORT).show();
			}

			break;
		default:
			break;
		}

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.app.Activity#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Only a press starts focusing, and only when the camera lists auto focus; any
			// exception is ignored.
			if (camera != null) {
				try {
					Parameters p = camera.getParameters();
					List<String> focusModes = p.getSupportedFocusModes();
					if (focusModes.contains("auto") && camera != null) {
						// オートフォーカス
						camera.autoFocus(new Camera.AutoFocusCallback() {
							@Override
							public void onAutoFocus(boolean success, Camera camera) {
								camera.autoFocus(null);

							}
						});
					}
				} catch (Exception e) {
				}

			}
		}
		// Every touch is reported as consumed.
		return true;
	}

}
