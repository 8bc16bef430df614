/*
 * Sends form and multipart POST requests and image downloads, and reports each outcome through a
 * ResultCallback: onValue on success, onMessage for a server answer that is not a success (and, in
 * the form methods, for a non-200 status), and onFinished when there is no network or something
 * fails. The form methods merge the caller's params with shared fields from addCommonParams, which
 * adds only the names the caller did not set. The multipart methods append the same kind of fields
 * through addCommonParts, which does not check for names the caller already gave. JSON replies
 * carry a meta object, and a result of 1 means success; the data is turned into lists of string
 * maps by parseDataList or parseActions. The app version is looked up once and kept in a static
 * field that both helpers share. No method here starts a thread, so each call blocks its caller
 * until the callback has run.
 */
package jp.co.belrivio.mangacamera.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.belrivio.mangacamera.ResultCallback;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiClient {
	/**
	 * Version name of the installed package. It is filled on first use by addCommonParams or
	 * addCommonParts and then reused for every later request. It stays null as long as no lookup
	 * has succeeded, so the lookup is tried again on the next request.
	 */
	private static String appVersion = null;

	/**
	 * POST送信（通常）
	 * 
	 * @param u
	 *            URL
	 * @param params
	 *            パラメータ
	 * @param context
	 *            導線元Activity
	 * @param callback
	 *            コールバック
	 */
	public static void postForm(String u, HashMap params, Activity context,
			ResultCallback callback) throws UnsupportedEncodingException {

		// With no connected active network, no request is built and only onFinished is called, so
		// the caller gets neither a message nor a value.
		if (!isNetworkAvailable(context)) {
			callback.onFinished();
			return;
		}

		// URL
		HttpPost httpRequest = new HttpPost(u);

		// 定義
		HttpClient httpClient = new DefaultHttpClient();
		// These params belong to this new client, so the timeouts set below apply only to this one
		// request.
		HttpParams httpParameters = httpClient.getParams();
		List<NameValuePair> postData = new ArrayList<NameValuePair>();

		// パラメータ設定
		if (params != null) {
			// Keys and values must be Strings. Any other type fails the cast here, before the try
			// block, so the ClassCastException reaches the caller instead of the callback.
			Iterator it = params.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry param_values = (Map.Entry) it.next();
				postData.add(new BasicNameValuePair((String) param_values
						.getKey(), (String) param_values.getValue()));
			}
		}

		// 共通パラメータ追加
		addCommonParams(postData, context);

		// タイムアウトの設定
		int timeoutConnection = 5000; // 接続のタイムアウト
		int timeoutSocket = 10000; // データ取得のタイムアウト
		// Allows 5000 ms to connect and 10000 ms of silence while reading. Both are set on the
		// client before execute, so they take effect for this request.
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// 送信データ設定
		httpRequest.setEntity(new UrlEncodedFormEntity(postData));

		// Everything from execute onward sits in one catch-all. Network errors, read errors and
		// missing or malformed JSON therefore all end in onFinished, never in onMessage.
		try {
			// リクエスト実行
			HttpResponse response = httpClient.execute(httpRequest);

			// ステータスコード取得
			int httpStatus = response.getStatusLine().getStatusCode();

			// --------------------------------------------------------
			// 通信成功なら処理
			if (httpStatus == HttpStatus.SC_OK) {
				InputStream isContent = response.getEntity().getContent();
				// The reader decodes with the platform default charset, not with a charset taken
				// from the response headers.
				InputStreamReader isReader = new InputStreamReader(isContent);

				BufferedReader bReader = new BufferedReader(isReader);

				// レスポンス文字列を取得
				StringBuilder strBuffer = new StringBuilder();
				String line;
				while ((line = bReader.readLine()) != null) {
					// Each line is given a CRLF ending again. That only adds whitespace between
					// JSON tokens, which the parser ignores.
					strBuffer.append(line + "\r\n");
				}

				// JSONデータへ変換
				final JSONObject json = new JSONObject(strBuffer.toString());
				// getJSONObject, getInt and getString throw JSONException when meta, result or
				// message is missing. The catch below then turns that into onFinished.
				final JSONObject meta_data_json = json.getJSONObject("meta");

				final int result = meta_data_json.getInt("result");
				final String message = meta_data_json.getString("message");

				// 結果により分岐
				if (result == 1) {
					// On success the callback gets the server message and one string map per
					// element of data.
					callback.onValue(message, parseDataList(json));
				} else {
					callback.onMessage(message);
				}
			} else {
				// A non-200 status goes to onMessage as its number in text; for example, 404
				// arrives as "404".
				callback.onMessage(httpStatus + "");
			}

		} catch (Exception e) {
			e.printStackTrace();
			callback.onFinished();
		}
	}

	/**
	 * HTTP POST(Multipart)
	 * 
	 * @param u
	 *            URL
	 * @param params
	 *            設定値ｔ
	 * @param files
	 *            ファイル
	 * @param context
	 *            導線元Activity
	 * @param callback
	 *            コールバック
	 */
	public static void postMultipart(String u, HashMap params, HashMap files,
			Activity context, ResultCallback callback)
			throws UnsupportedEncodingException {

		if (!isNetworkAvailable(context)) {
			callback.onFinished();
			return;
		}

		HttpPost httpPost = new HttpPost(u);

		// 設定値
		MultipartEntity multipart = new MultipartEntity();
		// Unlike postForm, neither params nor files may be null here, because their entry sets are
		// iterated directly. Each param value must be a String, and it is sent as a UTF-8 text
		// part.
		Iterator it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry param_values = (Map.Entry) it.next();
			StringBody param = new StringBody((String) param_values
					.getValue(), Charset.forName("UTF-8"));
			multipart.addPart((String) param_values.getKey(), param);
		}

		// 共通パラメータ追加
		addCommonParts(multipart, context);

		// ファイル設定
		it = files.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry file_values = (Map.Entry) it.next();
			// Each file entry becomes a binary part typed application/octet-stream. The map key
			// serves as both the field name and the file name, and the value must be a byte array.
			ByteArrayBody body = new ByteArrayBody((byte[]) file_values
					.getValue(), "application/octet-stream",
					(String) file_values.getKey());
			multipart.addPart((String) file_values.getKey(), body);
		}

		// httpPostにEntityを設定する。これでPOSTデータの送信準備が出来た
		httpPost.setEntity(multipart);

		// DefaultHttpClientを使いPOSTを実行。 POSTのレスポンスはHttpResopnseで返ってくる。
		HttpClient httpClient = new DefaultHttpClient();
		// No timeouts are set on this client, unlike the form methods, so it keeps the library's
		// own settings.
		HttpResponse httpResponse = null;
		try {
			// If execute throws, the error is logged and the method returns after onFinished. It
			// must return there, because httpResponse would still be null below.
			httpResponse = httpClient.execute(httpPost);
		} catch (Exception e) {
			Log.d("HttpSampleActivity", "Error Execute");
			Log.d("HttpSampleActivity", String.valueOf(e.getMessage()));
			callback.onFinished();
			return;
		}

		// HTTPレスポンスステータスコードを取得
		int statusCode = httpResponse.getStatusLine().getStatusCode();

		// 通信成功
		if (HttpStatus.SC_OK == statusCode) {
			try {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				// writeTo copies the whole body into memory. toString then decodes it with the
				// platform default charset.
				httpResponse.getEntity().writeTo(outputStream);

				// JSONデータ解析
				JSONObject json = new JSONObject(outputStream.toString());
				JSONObject metaDataJson = json.getJSONObject("meta");

				final int result = metaDataJson.getInt("result");
				final String message = metaDataJson.getString("message");

				// 結果により分岐
				if (result == 1) {
					// Here data must be an object that holds an action array. parseActions builds
					// one string map per action, in array order.
					callback.onValue(message, parseActions(json
							.getJSONObject("data")));
				} else {
					callback.onMessage(message);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				callback.onFinished();
			} catch (Exception e) {
				Log.d("HttpSampleActivity", "Error");
				callback.onFinished();
			}

		} else {
			// Unlike postForm, a non-200 status is only logged here, and the callback receives
			// onFinished rather than onMessage.
			Log.d("HttpSampleActivity", "Status" + statusCode);
			callback.onFinished();
		}
	}

	/**
	 * POST送信 Bitmapタイプ
	 * 
	 * @param u
	 *            URL
	 * @param params
	 *            パラメータ
	 * @param callback
	 *            コールバック
	 */
	public static void postFormForBitmap(String u, HashMap params,
			ResultCallback callback) throws UnsupportedEncodingException {

		// URL
		HttpPost httpRequest = new HttpPost(u);

		// 定義
		final HttpClient httpClient = new DefaultHttpClient();
		// Unlike the other form methods, this one makes no network check and takes no Activity.
		// ImageLoader uses this method for content and frame images, calling it from its worker
		// thread.
		HttpParams httpParameters = httpClient.getParams();
		// addCommonParams is given a null context. If no version is cached yet,
		// context.getPackageManager() throws inside that helper's try, so appver is left out of
		// the request.
		List<NameValuePair> postData = new ArrayList<NameValuePair>();

		// パラメータ設定
		if (params != null) {
			Iterator it = params.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry param_values = (Map.Entry) it.next();
				postData.add(new BasicNameValuePair((String) param_values
						.getKey(), (String) param_values.getValue()));
			}
		}

		// 共通パラメータ追加
		addCommonParams(postData, null);

		// タイムアウトの設定
		int timeoutConnection = 5000; // 接続のタイムアウト
		int timeoutSocket = 10000; // データ取得のタイムアウト
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// 送信データ設定
		httpRequest.setEntity(new UrlEncodedFormEntity(postData));

		try {
			// リクエスト実行
			HttpResponse response = httpClient.execute(httpRequest);

			// ステータスコード取得
			int httpStatus = response.getStatusLine().getStatusCode();

			// --------------------------------------------------------
			// 通信成功なら処理
			if (httpStatus == HttpStatus.SC_OK) {
				// Bitmapへ変換
				HttpEntity httpEntity = response.getEntity();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first pass reads only the image size into options.outWidth and outHeight,
				// without allocating pixels. The whole body is buffered in bytes so that it can be
				// decoded a second time.
				options.inJustDecodeBounds = true;
				byte[] bytes = readAllBytes(httpEntity.getContent());
				BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

				// The sample size comes from the width alone. For example, a 640-pixel-wide image
				// gives 640/160+1 = 5; the decoder rounds that down to the power of two 4, so the
				// bitmap is 160 wide. An image under 160 pixels wide, or a failed first pass with
				// width 0, gives 1, which means full size.
				options.inSampleSize = options.outWidth / 160 + 1;
				options.inPurgeable = true;
				// RGB_565 uses 2 bytes per pixel and drops alpha, which halves memory compared
				// with ARGB_8888.
				options.inPreferredConfig = Config.RGB_565;
				options.inJustDecodeBounds = false;
				// The second pass decodes the pixels. It returns null when the bytes are not a
				// decodable image, and that case goes to onMessage below.
				Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
						bytes.length, options);

				// 戻り値を設定
				if (bitmap != null) {
					callback.onValue("成功", bitmap);
				} else {
					callback.onMessage("失敗");
				}
			} else {
				// The failure text joins the requested URL and the status with a colon, for
				// example "<url>:500".
				callback.onMessage(u + ":" + httpStatus);
			}

		} catch (Exception e) {
			e.printStackTrace();
			callback.onFinished();
		}
	}

	/**
	 * 画像ダウンロード
	 * 
	 * @param u
	 *            URL
	 * @param callback
	 */
	public static void downloadBitmap(String u, ResultCallback callback) {
		Bitmap bitmap;
		HttpURLConnection connection;
		try {
			// This method uses HttpURLConnection directly, with no network check, no parameters,
			// no timeouts and no downsampling. An error status makes getInputStream throw, and
			// that ends in onFinished.
			connection = (HttpURLConnection) new URL(u).openConnection();
			connection.setDoInput(true);
			connection.connect();
			InputStream theInputStream = connection.getInputStream();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Config.RGB_565;
			options.inPurgeable = true;
			// decodeStream returns null for a body that is not an image. That case reaches
			// onMessage, not onFinished.
			bitmap = BitmapFactory.decodeStream(theInputStream, null, options);
			theInputStream.close();
			connection.disconnect();
			if (bitmap != null) {
				callback.onValue("成功", bitmap);
			} else {
				callback.onMessage("失敗");
			}
		} catch (OutOfMemoryError e) {
			callback.onFinished();
		} catch (Exception e) {
			callback.onFinished();
		}

	}

	/**
	 * Appends the shared fields to postData in place: code, key, lang, appcl, appver, osver,
	 * latitude and longitude. Each one is skipped when its name is already present, so a value the
	 * caller gave takes precedence.
	 */
	private static void addCommonParams(List<NameValuePair> postData,
			Context context) {
		// 日時コードとキー
		String date = FrameUtils.getTodayDate();
		// code is the date text from FrameUtils.getTodayDate. key is checked on its own, so a
		// caller who gives only code still gets a key hashed from the local date, not from the
		// caller's code.
		if (!hasName(postData, "code")) {
			postData.add(new BasicNameValuePair("code", date));
		}
		if (!hasName(postData, "key")) {
			postData.add(new BasicNameValuePair("key",
					FrameUtils.sha256Hex(date)));
		}

		// 言語・クライアント種別
		if (!hasName(postData, "lang")) {
			postData.add(new BasicNameValuePair("lang",
					Locale.getDefault().getLanguage()));
		}
		if (!hasName(postData, "appcl")) {
			postData.add(new BasicNameValuePair("appcl", "Android"));
		}

		// Both catches swallow the failure. appver is then omitted and appVersion stays null, so
		// the next request tries the lookup again.
		if (!hasName(postData, "appver")) {
			PackageManager packageManager;
			try {
				// The package lookup runs only while nothing is cached, so later requests reuse
				// the first version name found.
				if (appVersion == null) {
					packageManager = context.getPackageManager();
					PackageInfo packageInfo = packageManager.getPackageInfo(
							context.getPackageName(),
							PackageManager.GET_ACTIVITIES);
					appVersion = packageInfo.versionName;
				}
				postData.add(new BasicNameValuePair("appver", appVersion));
			} catch (NameNotFoundException e1) {

			} catch (Exception e1) {

			}
		}

		// OSバージョン
		if (!hasName(postData, "osver")) {
			postData.add(new BasicNameValuePair("osver",
					Build.VERSION.RELEASE));
		}

		// 座標
		if (!hasName(postData, "latitude")) {
			// Only latitude is checked. A caller who sets latitude suppresses both coordinates,
			// while a caller who sets only longitude ends up with two longitude fields.
			double[] coord;
			try {
				// Any exception while getting or reading the coordinates is swallowed and ends
				// this step.
				coord = FrameUtils.getCoordinates(context);
				postData.add(new BasicNameValuePair("latitude",
						String.valueOf(coord[0])));
				postData.add(new BasicNameValuePair("longitude",
						String.valueOf(coord[1])));
			} catch (Exception e) {
			}

		}

	}

	/** Whether the caller already gave a field of this name. */
	private static boolean hasName(List<NameValuePair> postData, String name) {
		// Linear scan with an exact, case-sensitive match, so "Code" does not stop "code" from
		// being added.
		for (NameValuePair pair : postData) {
			if (pair.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds code, key, lang, appcl, appver and osver as UTF-8 text parts. It does not check for
	 * names the caller already gave, so such a name is sent twice. No coordinates are added here.
	 */
	private static void addCommonParts(MultipartEntity multipart,
			Context context) {
		// 日時コードとキー
		String date = FrameUtils.getTodayDate();
		// All the parts share one try. If the version lookup throws, appver and osver are skipped,
		// but code, key, lang and appcl have already been added and stay in the request.
		try {
			multipart.addPart("code", new StringBody(date,
					Charset.forName("UTF-8")));
			multipart.addPart("key", new StringBody(
					FrameUtils.sha256Hex(date),Charset.forName("UTF-8")));

			// 言語・クライアント種別
			multipart.addPart("lang", new StringBody(Locale
					.getDefault().getLanguage(),Charset.forName("UTF-8")));
			multipart.addPart("appcl", new StringBody(
					"Android",Charset.forName("UTF-8")));

			PackageManager packageManager;
			if (appVersion == null) {
				packageManager = context.getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(
						context.getPackageName(),
						PackageManager.GET_ACTIVITIES);
				appVersion = packageInfo.versionName;
			}
			multipart.addPart("appver", new StringBody(
					appVersion,Charset.forName("UTF-8")));

			String osVersion = Build.VERSION.RELEASE;
			multipart.addPart("osver", new StringBody(
					osVersion,Charset.forName("UTF-8")));
		} catch (NameNotFoundException e) {
		} catch (Exception e) {
		}

	}

	/**
	 * Returns true only when there is an active network and it reports itself connected.
	 * getActiveNetworkInfo returning null means there is no active network.
	 */
	public static boolean isNetworkAvailable(Activity context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null) {
			// There are no active networks.
			return false;
		} else
			return ni.isConnected();
	}

	/**
	 * Copies the stream one byte at a time through a buffer into memory. On an IOException it
	 * stops and returns whatever was read up to then, which may be an empty array.
	 */
	private static byte[] readAllBytes(InputStream inputStream) {

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		BufferedOutputStream bo = new BufferedOutputStream(byteStream);

		int c;
		try {
			while ((c = inputStream.read()) != -1) {
				bo.write(c);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The flush must happen before toByteArray; otherwise bytes still held in the
				// BufferedOutputStream buffer would be missing from the result.
				bo.flush();
				bo.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return byteStream.toByteArray();
	}

	/**
	 * Turns the data field into a list of maps from field name to text. An array gives one map per
	 * element, and a single object gives a one-element list. optString turns numbers, booleans and
	 * nested values into their text form.
	 */
	private static List parseDataList(JSONObject json) {
		List dataList = new ArrayList();
		JSONArray array = json.optJSONArray("data");
		if (array == null) {
			// dataが配列でなかったとき
			JSONObject object = json.optJSONObject("data");
			Map map = new HashMap();
			JSONArray itemJson = object.names();
			// names() returns null for an empty object. The loop condition covers that case and
			// yields an empty map.
			for (int i = 0; itemJson != null && i < itemJson.length(); i++) {
				String name = itemJson.optString(i);
				Object value = object.optString(name);
				map.put(name, value);
			}
			dataList.add(map);
		} else {
			for (int count = 0; count < array.length(); count++) {
				JSONObject object = array.optJSONObject(count);
				Map map = new HashMap();
				JSONArray itemJson = object.names();
				for (int i = 0; itemJson != null && i < itemJson.length(); i++) {
					String name = itemJson.optString(i);
					Object value = object.optString(name);
					map.put(name, value);
				}
				dataList.add(map);
			}
		}

		return dataList;
	}

	/**
	 * Applies the same per-object conversion as parseDataList to each element of dataJson.action,
	 * keeping the array order.
	 */
	private static List parseActions(JSONObject dataJson) {
		List actionList = new ArrayList();
		JSONArray actionsArray = dataJson.optJSONArray("action");
		for (int count = 0; count < actionsArray.length(); count++) {
			JSONObject actionJson = actionsArray.optJSONObject(count);
			Map action = new HashMap();
			JSONArray itemJson = actionJson.names();
			for (int i = 0; itemJson != null && i < itemJson.length(); i++) {
				String name = itemJson.optString(i);
				Object value = actionJson.optString(name);
				action.put(name, value);
			}
			actionList.add(action);
		}
		return actionList;
	}

	/**
	 * POST送信
	 * 
	 * @param u
	 *            URL
	 * @param params
	 *            パラメータ
	 * @param context
	 *            導線元Activity
	 * @param callback
	 *            コールバック
	 */
	public static void postFormLongTimeout(String u, HashMap params,
			Activity context, ResultCallback callback)
			throws UnsupportedEncodingException {

		if (!isNetworkAvailable(context)) {
			callback.onFinished();
			return;
		}

		// URL
		HttpPost httpRequest = new HttpPost(u);

		// 定義
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParameters = httpClient.getParams();
		List<NameValuePair> postData = new ArrayList<NameValuePair>();

		// パラメータ設定
		if (params != null) {
			Iterator it = params.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry param_values = (Map.Entry) it.next();
				postData.add(new BasicNameValuePair((String) param_values
						.getKey(), (String) param_values.getValue()));
			}
		}

		// 共通パラメータ追加
		addCommonParams(postData, context);

		// タイムアウトの設定
		int timeoutConnection = 5000; // 接続のタイムアウト
		// The read timeout here is 100000 ms, ten times postForm's, while the connect timeout
		// stays at 5000 ms.
		int timeoutSocket = 100000; // データ取得のタイムアウト
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		// 送信データ設定
		httpRequest.setEntity(new UrlEncodedFormEntity(postData));

		try {
			// リクエスト実行
			HttpResponse response = httpClient.execute(httpRequest);

			// ステータスコード取得
			int httpStatus = response.getStatusLine().getStatusCode();

			// --------------------------------------------------------
			// 通信成功なら処理
			if (httpStatus == HttpStatus.SC_OK) {
				InputStream isContent = response.getEntity().getContent();
				// The unread response stream is passed as the value. Nothing in this method reads
				// or closes it.
				callback.onValue("成功", isContent);
			} else {
				callback.onMessage(u + ":" + httpStatus);
			}

		} catch (Exception e) {
			e.printStackTrace();
			callback.onFinished();
		}
	}

	/**
	 * HTTP POST(Multipart)
	 * 
	 * @param u
	 *            URL
	 * @param params
	 *            設定値ｔ
	 * @param files
	 *            ファイル
	 * @param context
	 *            導線元Activity
	 * @param callback
	 *            コールバック
	 */
	public static void postMultipartNoData(String u, HashMap params, HashMap files,
			Activity context, ResultCallback callback)
			throws UnsupportedEncodingException {

		if (!isNetworkAvailable(context)) {
			callback.onFinished();
			return;
		}

		// The request is built exactly as in postMultipart; only the response handling below
		// differs.
		HttpPost httpPost = new HttpPost(u);

		// 設定値
		MultipartEntity multipart = new MultipartEntity();
		Iterator it = params.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry param_values = (Map.Entry) it.next();
			StringBody param = new StringBody((String) param_values
					.getValue(), Charset.forName("UTF-8"));
			multipart.addPart((String) param_values.getKey(), param);
		}

		// 共通パラメータ追加
		addCommonParts(multipart, context);
		

		// ファイル設定
		it = files.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry file_values = (Map.Entry) it.next();
			ByteArrayBody body = new ByteArrayBody((byte[]) file_values
					.getValue(), "application/octet-stream",
					(String) file_values.getKey());
			multipart.addPart((String) file_values.getKey(), body);
		}

		// httpPostにEntityを設定する。これでPOSTデータの送信準備が出来た
		httpPost.setEntity(multipart);

		// DefaultHttpClientを使いPOSTを実行。 POSTのレスポンスはHttpResopnseで返ってくる。
		HttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = null;
		try {
			httpResponse = httpClient.execute(httpPost);
		} catch (Exception e) {
			Log.d("HttpSampleActivity", "Error Execute");
			Log.d("HttpSampleActivity", String.valueOf(e.getMessage()));
			callback.onFinished();
			return;
		}

		// HTTPレスポンスステータスコードを取得
		int statusCode = httpResponse.getStatusLine().getStatusCode();

		// 通信成功
		if (HttpStatus.SC_OK == statusCode) {
			try {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				httpResponse.getEntity().writeTo(outputStream);

				// JSONデータ解析
				JSONObject json = new JSONObject(outputStream.toString());
				JSONObject metaDataJson = json.getJSONObject("meta");
				// The array is fetched only as a check. If data is missing or is not an array,
				// getJSONArray throws JSONException, and the result is onFinished even when result
				// is 1.
				json.getJSONArray("data");
				

				final int result = metaDataJson.getInt("result");
				final String message = metaDataJson.getString("message");

				// 結果により分岐
				if (result == 1) {
					// Success passes null as the value, so the caller receives only the message.
					callback.onValue(message, null);
				} else {
					callback.onMessage(message);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				callback.onFinished();
			} catch (Exception e) {
				Log.d("HttpSampleActivity", "Error");
				callback.onFinished();
			}

		} else {
			Log.d("HttpSampleActivity", "Status" + statusCode);
			callback.onFinished();
		}
	}
}
