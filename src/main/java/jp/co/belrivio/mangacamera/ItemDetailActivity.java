/*
 * Shows one shop content and downloads it on tap. onCreate copies the "content_data" bundle into
 * content, fills the text views and loads the image. onTapButton checks payment and network, shows
 * a spinner and starts run on a new thread. run posts content_code to the download URL, and the
 * reply goes to downloadCallback, which unpacks the frame ZIP and records the content and its
 * parent folder in the database. Every outcome reaches handler as a message code, so the dialog,
 * the toasts and finish all run on the main thread.
 */
package jp.co.belrivio.mangacamera;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import jp.co.belrivio.mangacamera.billing.BillingStandIn;
import jp.co.belrivio.mangacamera.database.DatabaseHelper;
import jp.co.belrivio.mangacamera.util.ApiClient;
import jp.co.belrivio.mangacamera.util.FrameZipExtractor;
import jp.co.belrivio.mangacamera.util.ImageLoader;

/**
 * ショップの詳細画面: shows one content of the list ("content_data", the mancame_content columns)
 * and downloads its frames. A paid content is downloaded only once billing reports it bought.
 */
public class ItemDetailActivity extends SherlockActivity implements Runnable {

	/** mancame_content の列 */
	private HashMap<String, String> content = new HashMap<String, String>();

	/**
	 * Created on the first download tap and reused afterwards; handler dismisses it, and messages
	 * only follow a tap that has shown it.
	 */
	ProgressDialog progressDialog = null;

	/** 0: downloaded, other: failed */
	private Handler handler = new Handler() {
		// Codes: 0 from a finished download, 1 from onMessage, 2 from onFinished or a failed
		// request; only 0 closes the screen, so after a failure the user can try again.
		@Override
		public final void handleMessage(Message msg) {
			progressDialog.dismiss();
			if (msg.what == 0) {
				Toast.makeText(ItemDetailActivity.this, R.string.notice_download_done, Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(ItemDetailActivity.this, R.string.notice_download_error, Toast.LENGTH_SHORT).show();
			}
		}
	};

	ResultCallback downloadCallback = new ResultCallback() {
		@Override
		public final void onValue(String message, Object value) {
			try {
				// An extraction failure is reported through onFinished, so the database rows below
				// are written only once the frames are unpacked.
				FrameZipExtractor.extractFrameZip(ItemDetailActivity.this, (InputStream) value, null, content.get("directory_code"));
			} catch (IOException e) {
				onFinished();
				return;
			}

			DatabaseHelper db = new DatabaseHelper(ItemDetailActivity.this);
			// Keyed by content_code; the parent row holds only name and directory_code and is
			// keyed by directory_code.
			db.saveMapByKey("mancame_content", content, "content_code");
			HashMap<String, String> parent = new HashMap<String, String>();
			parent.put("name", content.get("name"));
			parent.put("directory_code", content.get("directory_code"));
			db.saveMapByKey("mancame_parent", parent, "directory_code");

			// commit writes synchronously, so the flag is stored before the success message is
			// posted.
			PreferenceManager.getDefaultSharedPreferences(ItemDetailActivity.this).edit().putBoolean("frame_reload", true).commit();
			handler.sendEmptyMessage(0);
		}

		@Override
		public final void onMessage(String message) {
			handler.sendEmptyMessage(1);
		}

		@Override
		public final void onFinished() {
			handler.sendEmptyMessage(2);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_detail);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle data = getIntent().getBundleExtra("content_data");
		// Every bundle value is read with getString; a value of another type comes through as
		// null.
		for (String key : data.keySet()) {
			content.put(key, data.getString(key));
		}

		((TextView) findViewById(R.id.detail_name)).setText(content.get("name"));
		((TextView) findViewById(R.id.detail_client_name)).setText(content.get("client_name"));
		((TextView) findViewById(R.id.detail_description)).setText(content.get("description"));
		((TextView) findViewById(R.id.detail_value_text)).setText(content.get("value_text"));
		((TextView) findViewById(R.id.detail_copyright)).setText(content.get("copyright"));
		new ImageLoader(this, (ImageView) findViewById(R.id.detail_image), content, 0).loadContentImage();
	}

	/** 無料なら value が空か 0 */
	private boolean isFree() {
		String value = content.get("value");
		// Example: "" or "0" is free, while "100" or "0.0" counts as paid and needs a purchase.
		return value == null || "".equals(value) || "0".equals(value);
	}

	public void onTapButton(View view) {
		if (view.getId() != R.id.get_btn) {
			return;
		}
		// Payment is checked before the network, so an unpaid content never reaches the download.
		if (!isFree() && !BillingStandIn.isPurchased(content.get("purchase_code"))) {
			Toast.makeText(this, R.string.notice_unpaid, Toast.LENGTH_SHORT).show();
		} else if (!ApiClient.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.notice_network_no, Toast.LENGTH_SHORT).show();
		} else {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setTitle(getString(R.string.dialog_title_communication));
				progressDialog.setMessage("Now Loading...");
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			progressDialog.show();
			// The request runs off the main thread; results come back through downloadCallback and
			// handler.
			new Thread(this).start();
		}
	}

	@Override
	public void run() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("content_code", content.get("content_code"));
		try {
			// postFormLongTimeout hands its outcome to downloadCallback; only an IOException
			// thrown here is turned into code 2 directly.
			ApiClient.postFormLongTimeout(getString(R.string.url_content_download), params, this, downloadCallback);
		} catch (IOException e) {
			handler.sendEmptyMessage(2);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The action bar's up arrow closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
}
