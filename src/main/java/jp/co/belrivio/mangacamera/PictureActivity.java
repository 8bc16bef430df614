/*
 * Turns one decoded camera picture into a manga-style image by running ScreentoneProcessor with a
 * chosen frame, and lets the user rotate it, tune it, save it or hand it to ShareActivity. Every
 * change of picture, frame or slider ends in process(), which runs the processor on a worker
 * thread and hands the outcome to resultHandler on the UI thread. Frames come either from the
 * stored selection or, in random mode, from a random database row that is re-picked on each shake.
 * A background campaign check and a location content lookup fill frameData, hasCampaign and
 * contentInfo, and they report back through infoHandler, which shows the info banner or rebuilds
 * the options menu.
 */
package jp.co.belrivio.mangacamera;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.b.a.c;
import com.b.a.e;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.belrivio.mangacamera.database.DatabaseHelper;
import jp.co.belrivio.mangacamera.screentone.ScreentoneProcessor;
import jp.co.belrivio.mangacamera.util.ApiClient;
import jp.co.belrivio.mangacamera.util.BitmapCache;
import jp.co.belrivio.mangacamera.util.FrameUtils;

public class PictureActivity extends SherlockActivity implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, Runnable {

	/**
	 * Handler codes: 0 asks infoHandler to rebuild the menu; 10 and 20 show or hide the info
	 * banner.
	 */
	private final int menuMessage = 0;
	private final int infoShowMessage = 10;
	private final int infoHideMessage = 20;

	Bitmap bitmap;
	ScreentoneProcessor processor;
	ImageView pictureView;
	/**
	 * Guards the two frame-click listeners against being re-entered while they set up the
	 * processor.
	 */
	private boolean clickBusy = false;
	SharedPreferences prefs = null;
	private SensorManager sensorManager;
	private ShakeDetector shakeDetector;
	DatabaseHelper databaseHelper;

	private SharedPreferences.Editor prefsEditor = null;
	ProgressDialog progressDialog = null;

	/**
	 * Extras for the chosen frame, sent with every share intent; campaign replies add text, link
	 * and cp_ keys to it.
	 */
	Bundle frameData = null;

	private BrightnessView brightnessView = null;
	private AlertDialog brightnessDialog = null;

	/**
	 * Set by process() and cleared by resultHandler, so a shake does not start a second run while
	 * one is in flight.
	 */
	boolean processing = false;

	Map contentInfo = null;
	RelativeLayout infoFrame = null;
	TextView infoLabel = null;
	private ImageView randomImage = null;

	Map campaignInfo = null;
	boolean hasCampaign = false;
	boolean campaignIsKind = false;
	Menu optionsMenu = null;

	/**
	 * Created along with the activity, so its messages are handled on the thread that built it,
	 * and views can be touched there even though the run happens on a worker thread.
	 */
	private Handler resultHandler = new Handler() {

		@Override
		public final void handleMessage(Message message) {

			processing = false;

			progressDialog.dismiss();

			// The worker sends 0 on success, 9999 on OutOfMemoryError and 999 on any other
			// exception; a failure code becomes the activity result and the screen closes.
			switch (message.what) {
			case 0:
				pictureView.setImageBitmap(processor.getBitmap());
				pictureView.invalidate();
				break;
			default:
				setResult(message.what);
				finish();
				break;
			}
		}
	};

	ResultCallback contentCallback = new ResultCallback() {

		@SuppressWarnings("rawtypes")
		@Override
		public final void onValue(String message, Object value) {

			// An empty list keeps the hide message, so the banner stays hidden.
			int infoMessage = infoHideMessage;
			// only the first entry of the list is looked at
			for (Object valObj : (List) value) {

				Map map = (Map) valObj;
				contentInfo = map;
				// Example: status "1" and content_code "ab'c" gives the literal 'ab''c'; if no
				// mancame_content row matches, code 10 shows the banner with this map's
				// description.
				if (Integer.valueOf((String) map.get("status")) == 1) {

					// quotes are doubled so the code stays a single SQL literal
					String contentCode = String.valueOf(map.get("content_code")).replace("'", "''");

					if (databaseHelper == null) {
						databaseHelper = new DatabaseHelper(PictureActivity.this);
					}

					if (databaseHelper.countRows("SELECT id FROM mancame_content WHERE content_code = '" + contentCode + "'") == 0) {
						infoMessage = infoShowMessage;
					}
				}
				break;
			}

			// Posting to a handler moves the view change onto the UI thread, whatever thread this
			// callback runs on.
			infoHandler.sendEmptyMessage(infoMessage);
		}

		@Override
		public final void onMessage(String message) {
			infoHandler.sendEmptyMessage(1);
		}

		@Override
		public final void onFinished() {
			infoHandler.sendEmptyMessage(2);
		};
	};

	Handler infoHandler = new Handler() {

		@Override
		public final void handleMessage(Message message) {
			// 1 and 2 from the callbacks' onMessage and onFinished do nothing.
			switch (message.what) {
			case infoShowMessage:
				infoFrame.setVisibility(View.VISIBLE);
				infoLabel.setText((String) contentInfo.get("description"));
				break;
			case infoHideMessage:
				infoFrame.setVisibility(View.GONE);
				break;
			case menuMessage:
				// The menu is rebuilt, or made, so it matches hasCampaign after a campaign check.
				supportInvalidateOptionsMenu();
			// menuMessage falls through into default, which only breaks, so the fall-through
			// changes nothing.
			default:
				break;
			}
		}
	};

	@SuppressWarnings("rawtypes")
	ResultCallback campaignCallback = new ResultCallback() {
		@Override
		public final void onValue(String message, Object value) {
			List list = (List) value;

			// A non-numeric status or kind makes Integer.valueOf throw, and that exception is
			// swallowed here; the menu refresh below still runs.
			try {
				// only the first entry of the list is looked at
				for (Object valObj : list) {

					Map map = (Map) valObj;

					campaignInfo = map;

					// Status "1" flags a campaign; kind "1" also copies the cp_ fields that
					// ShareActivity gets through frameData.
					if (Integer.valueOf((String) map.get("status")) == 1) {

						hasCampaign = true;
						campaignIsKind = false;
						frameData.putString("text", (String) campaignInfo.get("text"));
						frameData.putString("link", (String) campaignInfo.get("link"));

						if (Integer.valueOf((String) map.get("kind")) == 1) {
							campaignIsKind = true;
							frameData.putString("cp_kind", (String) campaignInfo.get("kind"));
							frameData.putString("cp_post_link", (String) campaignInfo.get("post_link"));
							frameData.putString("cp_link_text", (String) campaignInfo.get("link_text"));
							frameData.putString("cp_link", (String) campaignInfo.get("link"));
							frameData.putString("cp_link_text2", (String) campaignInfo.get("link_text2"));
							frameData.putString("cp_link2", (String) campaignInfo.get("link2"));
							frameData.putString("cp_result_link", (String) campaignInfo.get("result_link"));
							frameData.putString("cp_result_disp", (String) campaignInfo.get("result_disp"));
						}

					} else {
						hasCampaign = false;
						campaignIsKind = false;
					}
					break;
				}
			} catch (Exception e) {}

			// The menu rebuild is queued after the flags are set, so onCreateOptionsMenu sees the
			// new hasCampaign.
			infoHandler.sendEmptyMessage(menuMessage);
		}

		@Override
		public final void onMessage(String message) {
			infoHandler.sendEmptyMessage(1);
		}

		@Override
		public final void onFinished() {
			infoHandler.sendEmptyMessage(2);
		};
	};

	/**
	 * All three slider offsets are read on each call, so slider moves left by a cancelled dialog
	 * are still used on the next run.
	 */
	final void process() {

		processing = true;

		processor.setCannyOffset(brightnessView.getFirstValue());
		processor.setScreentoneOffset(brightnessView.getSecondValue());
		processor.setBlockOffset(brightnessView.getThirdValue());

		// The progress dialog is made once and reused; resultHandler dismisses it when the run
		// ends.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle(getString(R.string.dialog_title_process));
			progressDialog.setMessage("Now progressing...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		}

		progressDialog.show();
		new Thread(this).start();
	}

	@Override
	public void run() {
		try {
			processor.process();
			resultHandler.sendEmptyMessage(0);
		} catch (OutOfMemoryError e) {
			resultHandler.sendEmptyMessage(9999);
		} catch (Exception e) {
			e.printStackTrace();
			resultHandler.sendEmptyMessage(999);
		}
	}

	/**
	 * Writes a JPEG at quality 100 to a new file and has the media scanner add it to the media
	 * store. It returns compress's result, or false when opening or closing the stream throws.
	 */
	private boolean saveBitmap(Bitmap bitmap) {
		File imageFile = this.createImageFile();
		boolean retSave = false;

		try {
			FileOutputStream fileoutputstream = new FileOutputStream(imageFile);
			retSave = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileoutputstream);
			fileoutputstream.close();
			MediaScannerConnection.scanFile(this.getApplicationContext(), new String[] { imageFile.toString() }, null, null);

		} catch (IOException e) {
			e.printStackTrace();
		}

		return retSave;
	}

	/**
	 * Builds Pictures/<app name>/<millis>.jpg. If the folder cannot be made, only a toast appears;
	 * the File is still returned, so opening it in the caller throws an IOException, which the
	 * caller catches.
	 */
	private File createImageFile() {

		// 保存先のフォルダを作成
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), getString(R.string.app_name));

		// フォルダが作成できなかったらエラー通知
		if (!folder.exists() && !folder.mkdirs()) {
			Toast.makeText(this.getApplicationContext(), R.string.failed_mkdir, Toast.LENGTH_SHORT).show();
		}

		// 画像保存パス
		String fileName = System.currentTimeMillis() + ".jpg";

		return new File(folder, fileName);
	}

	/**
	 * 画像をローカルストレージに保存
	 */
	private File saveBitmapToFile(Bitmap bitmap) {
		boolean retSave = false;

		File ret = null;
		File imageFile = this.createImageFile();

		try {
			FileOutputStream fileoutputstream = new FileOutputStream(imageFile);
			retSave = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileoutputstream);
			fileoutputstream.close();
			MediaScannerConnection.scanFile(this.getApplicationContext(), new String[] { imageFile.toString() }, null, null);

		} catch (IOException e) {
			e.printStackTrace();
		}

		// Callers get null whenever compression failed or an IOException was raised.
		if (retSave) {
			ret = imageFile;
		}

		return ret;
	}

	/**
	 * Posts frameData's frame_code to the campaign URL on a new thread; the reply goes to
	 * campaignCallback. Any exception, a null frameData included, is swallowed, so no campaign
	 * check happens.
	 */
	private void fetchCampaign() {
		new Thread(new Runnable() {

			@Override
			public final void run() {
				try {
					HashMap<String, String> campaignOption = new HashMap<String, String>();
					campaignOption.put("frame_code", frameData.getString("frame_code"));
					ApiClient.postForm(getString(R.string.url_campaign_check), campaignOption, PictureActivity.this, campaignCallback);
				} catch (Exception e) {}
			}
		}).start();
	}

	/**
	 * Picks a random frame, saves it as the selection and sets the processor's image and frame
	 * paths, but does not run processing; callers call process() after it.
	 */
	final void selectRandomFrame() {
		if (databaseHelper == null) {
			databaseHelper = new DatabaseHelper(this);
		}
		String selectRandFrameQuery = "SELECT * FROM mancame_frame_list GROUP BY frame_code ORDER BY RANDOM() LIMIT 1";
		// The default query picks from all frames; if the location content is already stored
		// locally, the pick is limited to that content's frames.
		if (contentInfo != null && contentInfo.containsKey("content_code") && contentInfo.get("content_code") != "") {
			// quotes are doubled so the code stays a single SQL literal
			String contentCode = String.valueOf(contentInfo.get("content_code")).replace("'", "''");
			if (databaseHelper.countRows("SELECT id FROM mancame_content WHERE content_code = '" + contentCode + "'") > 0) {
				selectRandFrameQuery = "SELECT * FROM mancame_frame_list WHERE content_code = '" + contentCode + "' GROUP BY frame_code ORDER BY RANDOM() LIMIT 1";
			}
		}
		List rows = databaseHelper.queryList(selectRandFrameQuery);

		// Example: content_code "c1" and frame_code "f9" give <app files>/<frame folder>/c1/f9/,
		// and the processor then reads foreground.png and background.png from there.
		final String frameDir = getFileStreamPath(getResources().getString(R.string.frame_folder)).getAbsolutePath()
				+ "/" + ((Bundle) rows.get(0)).getString("content_code") + "/" + ((Bundle) rows.get(0)).getString("frame_code") + "/";

		// commit() writes the selection at once, so the pick is kept as the selected frame.
		this.prefsEditor.putString(this.getString(R.string.select_frame), frameDir + "foreground.png");
		this.prefsEditor.putString("select_frame_code", ((Bundle) rows.get(0)).getString("frame_code"));
		this.prefsEditor.commit();

		frameData = FrameUtils.loadFrameData(this, ((Bundle) rows.get(0)).getString("frame_code"));
		if (frameData != null) {
			fetchCampaign();
		}

		processor.setBitmap(bitmap);
		processor.setForegroundPath(frameDir + "foreground.png");
		processor.setBackgroundPath(frameDir + "background.png");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Request 50 comes from the settings screen and 20 from FrameSelectActivity; the share
		// request codes (30, 40, 45, 60) need no action here.
		switch (requestCode) {
		case 50:
			// The flag is cleared after re-processing, so returning from settings again without
			// changes does not re-run the processor.
			if (prefs.getBoolean("isPreferenceChange", false)) {
				processor.setBitmap(bitmap);
				process();
				prefsEditor.putBoolean("isPreferenceChange", false);
				prefsEditor.commit();
			}
			if (prefs.getBoolean(getString(R.string.randomframe_key), false)) {
				randomImage.setVisibility(View.VISIBLE);
			} else {
				randomImage.setVisibility(View.GONE);
			}
			break;
		case 20:
			if (resultCode == RESULT_OK) {
				final String frame = prefs.getString(getResources().getString(R.string.select_frame), "");
				// A frame's files sit side by side, so swapping the file name gives the
				// background: .../f9/foreground.png becomes .../f9/background.png.
				final String bg = frame.replace("foreground.png", "background.png");

				processor.setBitmap(bitmap);
				processor.setForegroundPath(frame);
				processor.setBackgroundPath(bg);

				process();

				frameData = FrameUtils.getSelectedFrame(this);
				fetchCampaign();
				// The menu is rebuilt at once from the old campaign state; the campaign reply
				// later asks for another rebuild through menuMessage.
				optionsMenu.clear();
				onCreateOptionsMenu(optionsMenu);
			}
			break;
		default:
			break;
		}
	}

	// Listener
	@Override
	public void onClick(View view) {

		if (!clickBusy) {
			clickBusy = true;

			// The tag holds a thumbnail path, and its sibling files give the frame layers.
			final String background = ((String) view.getTag()).replace("thumbnail.png", "background.png");
			final String foreground = ((String) view.getTag()).replace("thumbnail.png", "foreground.png");

			processor.setBitmap(bitmap);
			processor.setForegroundPath(foreground);
			processor.setBackgroundPath(background);

			try {
				// Unlike onItemClick, this runs the processor right here on the UI thread and
				// shows the returned bitmap directly, with no progress dialog; any exception
				// closes the screen with 999.
				pictureView.setImageBitmap(processor.process());
				pictureView.invalidate();
			} catch (Exception e) {
				setResult(999);
				finish();
			}
			clickBusy = false;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The theme is set before super.onCreate and setContentView so the views are inflated with
		// it.
		super.setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);

		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_picture2);
		super.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();

		// The picture arrives through a static byte field and is cleared after decoding, so the
		// bytes can be freed.
		byte[] bytes = BitmapCache.bytes;

		Bitmap bitmap = null;

		try {
			bitmap = new BitmapProcessor().decode(bytes).getBitmap();
		} catch (OutOfMemoryError e) {
			setResult(9999);
			finish();
		} catch (Exception e) {
			setResult(999);
			finish();
		}
		BitmapCache.bytes = null;

		// With no extra, the picture is treated as coming from the back camera.
		boolean isBackCamera = intent.getBooleanExtra("isBackCamera", true);

		this.bitmap = bitmap;

		processor = new ScreentoneProcessor(this, bitmap, isBackCamera);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		Resources resources = this.getResources();

		pictureView = (ImageView) findViewById(R.id.picture);
		infoFrame = (RelativeLayout) findViewById(R.id.info_frame);
		infoLabel = (TextView) findViewById(R.id.info_label);
		randomImage = (ImageView) findViewById(R.id.random_image);

		frameData = FrameUtils.getSelectedFrame(this);

		brightnessView = new BrightnessView(this);

		// Random mode off: use the stored frame and check its campaign. Random mode on: pick a
		// frame, show the random marker and ask the server for content near the device.
		if (!prefs.getBoolean(getString(R.string.randomframe_key), false)) {
			final String frame = prefs.getString(resources.getString(R.string.select_frame), "");
			final String bg = frame.replace("foreground.png", "background.png");

			processor.setBackgroundPath(bg);
			processor.setForegroundPath(frame);
			fetchCampaign();
		} else {
			selectRandomFrame();
			randomImage.setVisibility(View.VISIBLE);

			FrameUtils.requestLocation(this);

			new Thread(new Runnable() {

				@Override
				public final void run() {
					try {
						ApiClient.postForm(getString(R.string.url_list_location), null, PictureActivity.this, contentCallback);
					} catch (IOException e) {}
				}
			}).start();

		}

		process();

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		shakeDetector = new ShakeDetector();
		// A shake only acts in random mode when no run is in flight, and then it picks and renders
		// a new frame.
		shakeDetector.setShakeListener(new ShakeListener() {

			@Override
			public final void onShake() {
				if (prefs.getBoolean(getString(R.string.randomframe_key), false) && !processing) {
					selectRandomFrame();
					process();
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so that other code can clear and refill this menu later.
		optionsMenu = menu;

		// A stored chat token takes priority and shows the chat menu; otherwise the campaign flag
		// chooses between the plain menu and the campaign menu.
		if (prefs.getString("kakao_clientToken", null) != null) {
			getSupportMenuInflater().inflate(R.menu.picture_view_kakao, menu);
		} else {
			if (!hasCampaign) {
				getSupportMenuInflater().inflate(R.menu.picture_view, menu);
			} else {

				getSupportMenuInflater().inflate(R.menu.picture_view_with_camp, menu);

				MenuItem item = menu.findItem(R.id.menu_campaign);
				if (item != null && campaignInfo == null) {
					item.setTitle(frameData.getString("text"));
				} else {
					item.setTitle((String) campaignInfo.get("text"));
				}
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {

		if (!clickBusy) {
			clickBusy = true;

			String background = ((String) view.getTag()).replace("thumbnail.png", "background.png");
			String foreground = ((String) view.getTag()).replace("thumbnail.png", "foreground.png");

			processor.setBitmap(bitmap);
			processor.setForegroundPath(foreground);
			processor.setBackgroundPath(background);

			// Runs asynchronously with the progress dialog, so clickBusy is cleared as soon as the
			// run has been started.
			process();

			clickBusy = false;
		}
	}

	@Override
	public boolean onLongClick(View view) {
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Intent intent;

		switch (item.getItemId()) {
		// Each share entry sends the JPEG bytes and frameData, and uses its share_type (30, 40, 45
		// or 60) as the request code too.
		case R.id.menu_setting:
			startActivityForResult(new Intent(this, MangaPreference.class), 50);
			break;
		case R.id.menu_picture:
			intent = new Intent(this, FrameSelectActivity.class);
			startActivityForResult(intent, 20);
			break;
		case R.id.menu_save:
			// With no rendered bitmap, save does nothing; the toast appears only when compression
			// succeeded.
			if (processor.getBitmap() == null) {
			} else if (saveBitmap(processor.getBitmap())) {
				Toast.makeText(this.getApplicationContext(), "保存しました", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.menu_twitter:
			intent = new Intent(this, ShareActivity.class);
			intent.putExtra("image", processor.toJpegBytes());
			intent.putExtra("frame_data", frameData);
			intent.putExtra("share_type", 30);
			startActivityForResult(intent, 30);
			break;
		case R.id.menu_facebook:
			intent = new Intent(this, ShareActivity.class);
			intent.putExtra("image", processor.toJpegBytes());
			intent.putExtra("frame_data", frameData);
			intent.putExtra("share_type", 40);
			startActivityForResult(intent, 40);
			break;
		case R.id.menu_campaign:
			intent = new Intent(this, ShareActivity.class);
			intent.putExtra("image", processor.toJpegBytes());
			intent.putExtra("frame_data", frameData);
			intent.putExtra("share_type", 45);
			startActivityForResult(intent, 45);
			break;
		case R.id.menu_kakao:
			try {
				String clientToken = prefs.getString("kakao_clientToken", "");
				File jpg = saveBitmapToFile(processor.getBitmap());
				String filePath = Uri.fromFile(jpg).getPath();
				c builderPlus = new e(this).a("com.kakao.chattingplus").c("漫画カメラ").b("0.1").d("UTF-8").e(clientToken).a(filePath, "image/jpeg").a();

				// Once the chat intent starts, the three stored chat values are removed, so the
				// rebuilt menu falls back to the plain or campaign layout.
				if (builderPlus.a()) {
					startActivity(builderPlus.b());
					prefsEditor.remove("kakao_clientToken");
					prefsEditor.remove("kakao_serverToken");
					prefsEditor.remove("kakao_chatRoomTitle");
					prefsEditor.commit();
					optionsMenu.clear();
					onCreateOptionsMenu(optionsMenu);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.menu_share_default:
			intent = new Intent(this, ShareActivity.class);
			intent.putExtra("image", processor.toJpegBytes());
			intent.putExtra("frame_data", frameData);

			// With no campaign, or with a kind-1 campaign, the default share is type 60; any other
			// campaign makes it type 45.
			if (!hasCampaign) {
				intent.putExtra("share_type", 60);
				startActivityForResult(intent, 60);
			} else {
				if (!campaignIsKind) {
					intent.putExtra("share_type", 45);
					startActivityForResult(intent, 45);
				} else {
					intent.putExtra("share_type", 60);
					startActivityForResult(intent, 60);
				}
			}
			break;
		case android.R.id.home:
			// Up navigation closes the screen with RESULT_OK.
			setResult(RESULT_OK, null);
			finish();
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// The accelerometer listener is held only between onResume and onPause, so shakes count
		// only while this screen is in front.
		sensorManager.unregisterListener(shakeDetector);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(shakeDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
	}

	public void onTapButton(View view) {

		switch (view.getId()) {
		case R.id.info_frame:
			infoFrame.setVisibility(View.GONE);
			break;
		case R.id.rotation_btn:
			AlertDialog.Builder rotateDialogBuilder = new AlertDialog.Builder(this);
			rotateDialogBuilder.setTitle(R.string.rotate);
			rotateDialogBuilder.setItems(R.array.manga_rotate, new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// The chosen item index selects an entry of the degrees array. The rotated
					// copy replaces the activity's bitmap, so rotations add up, and later frame
					// changes start from the rotated image.
					int[] rotates = getResources().getIntArray(R.array.manga_rotate_degrees);
					Matrix matrix = new Matrix();
					matrix.postRotate(rotates[which]);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					processor.setBitmap(bitmap);
					process();
				}
			});

			rotateDialogBuilder.setNegativeButton("Cancel", null);
			rotateDialogBuilder.setCancelable(true);
			rotateDialogBuilder.create().show();
			break;
		case R.id.bright_btn:
			// The dialog and its BrightnessView are made once and reused, so the sliders keep
			// their positions between openings.
			if (brightnessDialog == null) {
				AlertDialog.Builder brightnessDialogBuilder = new AlertDialog.Builder(this);
				brightnessDialogBuilder.setTitle(R.string.image_adjustment);
				brightnessDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// OK resets the source picture and re-runs; process() reads the slider
						// values itself.
						processor.setBitmap(bitmap);
						process();
					}
				});

				brightnessDialogBuilder.setNegativeButton("Cancel", null);

				brightnessDialog = brightnessDialogBuilder.create();

				brightnessDialog.setView(brightnessView);
			}

			brightnessDialog.show();
			break;
		}
	}
}
