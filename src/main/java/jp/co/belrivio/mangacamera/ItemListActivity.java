/*
 * Loads a list of content items from the server on a background thread and shows them in a
 * ListView, opening a detail screen or a banner's link when a row is tapped. onCreate shows a
 * progress dialog and starts run(), which posts the list request and hands the reply to the
 * callback field. The callback builds the items field, adding an imageless copy of each banner
 * entry, then signals the handler with what 0 so the adapter is attached; other signals only close
 * the dialog. onItemClick reads the same items field by row position.
 */
package jp.co.belrivio.mangacamera;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.belrivio.mangacamera.util.ApiClient;

/**
 * リスト表示をするためのクラス
 * 
 */
public class ItemListActivity extends SherlockActivity implements
		OnItemClickListener, Runnable {

	/** プリファレンス */
	private SharedPreferences prefs = null;

	/** プリファレンスエディタ */
	private Editor prefsEditor = null;

	/** アイテムリストビュー */
	ListView listView = null;

	/** コンテンツアイテムリスト */
	List items = null;

	/** プログレスダイアログ */
	ProgressDialog progressDialog = null;

	/**
	 * 通信結果を画面に反映するハンドラ
	 */
	Handler handler = new Handler() {
		// Created during construction, so messages are handled on the activity's thread. what 0
		// means the list is ready; 1 and 2 from the callback fall to default and only close the
		// dialog.
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				ListRowAdapter adapter = new ListRowAdapter(
						getApplicationContext(), items);
				// ListView(View)をAdapterと関連付け
				listView.setAdapter(adapter);
				break;
			default:
				break;
			}
			// Reached for every message, so each callback outcome closes the dialog;
			// progressDialog is set before the worker thread starts, so it is not null here.
			progressDialog.dismiss();
		}
	};

	/**
	 * リスナー
	 */
	ResultCallback callback = new ResultCallback() {

		@Override
		public final void onFinished() {
			handler.sendEmptyMessage(2);
		}

		@Override
		public final void onMessage(String message) {
			handler.sendEmptyMessage(1);
		}

		@Override
		public final void onValue(String message, Object object) {
			// items gets its own ArrayList, so inserting copies into it leaves itemsParam, which
			// both loops walk, unchanged during iteration.
			List itemsParam = (List) object;

			items = new ArrayList<Map>(itemsParam);

			// リストに表示する広告のカウント
			int bannerCount = 0;
			// A banner is an entry whose banner_image_url key exists and is not the empty string;
			// the count is fixed before any copies are added.
			for (Map<String, Object> m : (List<Map>) itemsParam) {
				// 広告データかどうかチェック
				if (m.containsKey("banner_image_url")
						&& !"".equals(m.get("banner_image_url"))) {
					bannerCount++;
				}
			}

			for (Map<String, Object> m : (List<Map>) itemsParam) {
				// 広告データの場合、複製をリストのランダムな位置に追加する
				if (m.containsKey("banner_image_url")
						&& !"".equals(m.get("banner_image_url"))) {
					// Mapのクローンをつくる
					HashMap<String, Object> cmap = new HashMap<String, Object>();
					// The copy keeps every other key, including any banner_link_url, so tapping it
					// still opens that link in onItemClick.
					cmap.putAll(m);
					// バナー画像URLは消して
					cmap.put("banner_image_url", "");

					try {
						// The position ranges from bannerCount to items.size(), after the top
						// banners. For example, with 10 items and 2 banners, p is 2 to 10.
						int p = (int) (Math.random() * (items.size() - bannerCount + 1)) + bannerCount;
						// Math.random() is below 1, so p never exceeds items.size() and add
						// accepts it; items grows by one per copy, widening the range for the next
						// banner.
						items.add(p, cmap);
					} catch (Exception e) {

					}
				}
			}

			progressDialog.dismiss();
			handler.sendEmptyMessage(0);
		}
	};

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockActivity#onCreate(android.os.Bundle
	 * )
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_item_list);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// アプリ用共有プリファレンス取得とエディタ準備
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		listView = (ListView) findViewById(R.id.list_view);

		listView.setOnItemClickListener(this);

		// ネットワークに接続できる状態か確認する
		if (ApiClient.isNetworkAvailable(this)) {

			progressDialog = new ProgressDialog(this);
			// タイトル設定
			progressDialog.setTitle(getString(R.string.dialog_title_communication));
			// メッセージ設定
			progressDialog.setMessage("Now Loading...");
			// プログレス形式
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// ダイアログ表示
			progressDialog.show();

			Thread th = new Thread(this);
			th.start();
		} else {
			// Without a network no dialog is created and the list stays empty.
			Toast.makeText(this, getString(R.string.notice_network_no),
					Toast.LENGTH_LONG).show();
		}
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockActivity#onCreateOptionsMenu(com.actionbarsherlock
	 * .view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
	 * .AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		Intent intent = null;
		// An entry whose banner_link_url equals the empty string opens the detail screen; any
		// other value is parsed as a URI and opened with ACTION_VIEW.
		Map<String, String> map = (Map) items.get(position);
		if ("".equals(map.get("banner_link_url"))) {

			intent = new Intent(this, ItemDetailActivity.class);
			Bundle bundle = new Bundle();
			// Every key is copied into a Bundle as a String, and the Bundle is sent under
			// content_data.
			for (Map.Entry<String, String> entry : map.entrySet()) {
				bundle.putString(entry.getKey(), entry.getValue());
			}
			intent.putExtra("content_data", bundle);

		} else {

			Uri uri = Uri.parse(map.get("banner_link_url"));

			intent = new Intent(Intent.ACTION_VIEW, uri);

		}

		startActivity(intent);

	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockActivity#onMenuItemSelected(int,
	 * com.actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		// Returns true whatever the base class did, marking every selection handled.
		super.onMenuItemSelected(featureId, item);
		return true;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see
	 * com.actionbarsherlock.app.SherlockActivity#onOptionsItemSelected(com
	 * .actionbarsherlock.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:

			// The action-bar up button enabled in onCreate closes this screen; the base call still
			// runs afterwards.
			this.finish();

			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see com.actionbarsherlock.app.SherlockActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {

		try {
			// Posts to the url_list resource with no parameters; results arrive only through
			// callback.
			ApiClient.postForm(getString(R.string.url_list), null, this,
					this.callback);
		} catch (IOException e) {

		}
	}

	/**
	 * ターゲット処理
	 * 
	 * @param view
	 */
	public void onTapButton(View view) {
	}
}
