/*
 * Loads one image into an ImageView. Each load method picks a cache key and shows a cached bitmap
 * at once when one exists; otherwise it starts a new thread that executes run. run fetches the
 * image through ApiClient: content and frame images by a POST that sends their code, and banner
 * and other images by downloading their URL directly. Results come back through BitmapCallback,
 * which caches the bitmap and then messages ImageViewUpdater. That handler is created together
 * with the loader, so the view update runs on the looper of the thread that constructed the
 * loader.
 */
package jp.co.belrivio.mangacamera.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ImageView;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.belrivio.mangacamera.R;
import jp.co.belrivio.mangacamera.ResultCallback;

public final class ImageLoader implements Runnable {

	// Viewなど
	ImageView imageView = null;
	private Context context = null;

	// パラメータ
	private Map params = null;
	Bitmap bitmap = null;

	// 種別
	private int loadType = 0;
	private final int TYPE_CONTENT = 0;
	private final int TYPE_FRAME = 1;
	private final int TYPE_BANNER = 2;
	private final int TYPE_IMAGE_URL = 3;
	private final String VALUE_ONE = "1";
	private final String VALUE_TWO = "2";

	// ユーティリティ
	String imageKey = "";
	/**
	 * Written onto the view after a download. It stays -1 when the key-only constructor is used.
	 */
	int tag = -1;

	private boolean cacheEnabled = false;

	// キーを直接指定
	public ImageLoader(Context c, ImageView iv, String key) {
		context = c;
		imageView = iv;
		imageKey = key;
	}

	// パラメータとタグを指定
	public ImageLoader(Context c, ImageView iv, Map param, int t) {
		context = c;
		imageView = iv;
		params = param;
		tag = t;
	}

	// パラメータ・キャッシュフラグ・タグを指定
	public ImageLoader(Context c, ImageView iv, Map param, boolean cache, int t) {
		context = c;
		imageView = iv;
		cacheEnabled = cache;
		params = param;
		tag = t;
	}

	// 画像読み込み（コンテンツ）
	@SuppressWarnings("unchecked")
	public void loadContentImage() {
		// キーは画像をユニークに指定するためのもの
		imageKey = (String) params.get("content_code");
		// Clearing bitmap first means nothing left from an earlier load on this loader can be
		// shown for the new key.
		bitmap = null;
		// loadType decides which branch run takes, so it must be set before the thread starts.
		loadType = TYPE_CONTENT;

		// すでにキャッシュがあるか比較
		if (BitmapCache.containsBitmap(imageKey)) {
			bitmap = BitmapCache.getBitmap(imageKey);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				// A key cached with a null bitmap counts as a miss, just like an absent key, and
				// starts a new download.
				new Thread(this).start();
			}
		} else {
			new Thread(this).start();
		}
	}

	// 画像読み込み（フレーム）
	@SuppressWarnings("unchecked")
	public void loadFrameImage() {
		// キーは画像をユニークに指定するためのもの
		imageKey = (String) params.get("frame_code");
		bitmap = null;
		loadType = TYPE_FRAME;

		// すでにキャッシュがあるか比較
		if (BitmapCache.containsBitmap(imageKey)) {
			bitmap = BitmapCache.getBitmap(imageKey);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				new Thread(this).start();
			}
		} else {
			new Thread(this).start();
		}
	}

	// 画像読み込み（バナー）
	@SuppressWarnings("unchecked")
	public void loadBannerImage() {
		// キーは画像をユニークに指定するためのもの
		imageKey = (String) params.get("banner_image_url");
		bitmap = null;
		loadType = TYPE_BANNER;

		// すでにキャッシュがあるか比較
		if (BitmapCache.containsBitmap(imageKey)) {
			bitmap = BitmapCache.getBitmap(imageKey);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				new Thread(this).start();
			}
		} else {
			new Thread(this).start();
		}
	}

	// 画像読み込み（それ以外）
	@SuppressWarnings("unchecked")
	public void loadOtherImage() {
		// This load uses imageKey as passed to the key-only constructor; that value is the URL
		// given to downloadBitmap.
		bitmap = null;
		loadType = TYPE_IMAGE_URL;

		// すでにキャッシュがあるか比較
		if (BitmapCache.containsBitmap(imageKey)) {
			bitmap = BitmapCache.getBitmap(imageKey);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			} else {
				new Thread(this).start();
			}
		} else {
			new Thread(this).start();
		}
	}

	// 非同期タスク
	@Override
	public void run() {

		// URLでダウンロード
		HashMap loadParams = new HashMap();
		// postFormForBitmap declares UnsupportedEncodingException, which is an IOException.
		// Failures during the download itself come back through the callback instead.
		try {
			switch (loadType) {
			case TYPE_CONTENT:
				loadParams.put("content_code", imageKey);
				loadParams.put("type", VALUE_TWO);
				// No Activity is passed here, so there is no network check, and the common fields
				// are built with a null context.
				ApiClient.postFormForBitmap(context
						.getString(R.string.url_content_image), loadParams,
						callback);
				break;
			case TYPE_FRAME:
				loadParams.put("frame_code", imageKey);
				loadParams.put("type", VALUE_TWO);
				ApiClient.postFormForBitmap(context
						.getString(R.string.url_frame_image), loadParams,
						callback);
				break;
			case TYPE_BANNER:
			case TYPE_IMAGE_URL:
				ApiClient.downloadBitmap(imageKey, callback);
				break;
			}

		} catch (IOException e) {
		}
	}

	// コールバック
	ResultCallback callback = new BitmapCallback(this);

	// ハンドラ
	Handler handler = new ImageViewUpdater(this);

}
