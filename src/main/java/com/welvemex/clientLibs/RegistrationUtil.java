/*
 * Reports this install's GCM registration to a remote HTTP endpoint so the server can register or
 * unregister the device. A per-install UUID is created the first time it is needed and kept in
 * default shared preferences, so every report from the same install carries the same UUID. The
 * two-argument sender reads the registration id from GCMRegistrar and passes it to the
 * three-argument sender, which posts a UTF-8 form and blocks the calling thread. The background
 * variant runs that same path on an AsyncTask worker thread.
 */
package com.welvemex.clientLibs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class RegistrationUtil {
	// pushmaker側のAPIのURL
	private static final String WELVEMEX_API_URL = "https://welvemex.com/app/RegDevice_android.php";
	// 登録/登録解除区分
	public static final String SEND_TYPE_REGISTER = "1";
	public static final String SEND_TYPE_UNREGISTER = "2";
	
	// 保存先のキー名
	private static final String KEY_UUID = "welvemexKeyUUID";
	
	// UUIDの取得
	public static String getUUID(Context context) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String uuid = pref.getString(KEY_UUID, null);
		// Null only when nothing is stored under KEY_UUID yet, so after the first call every later
		// call returns the stored value.
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(KEY_UUID, uuid);
			// commit writes synchronously, so the new UUID is stored before it is returned and
			// sent.
			editor.commit();
		}
		return uuid;
	}
	
	// GCMのデバイスIDと関連パラメータをPushMakerに送信する(同期処理)
	public static void sendRegistrationInfo(Context context, String sendType) {
		String deviceId = GCMRegistrar.getRegistrationId(context);
		// When the id is null no request is made, and the caller gets no signal of that.
		if (deviceId != null) {
			RegistrationUtil.sendRegistrationInfo(context, deviceId, sendType);
		}
	}
	
	// GCMのデバイスIDと関連パラメータをPushMakerに送信する(同期処理)
	public static void sendRegistrationInfo(Context context, String deviceId, String sendType) {
		// Blocks until the server answers, so callers run this off the main thread, as the
		// AsyncTask below does.
		HttpClient httpClient = new DefaultHttpClient();
		HttpPost post = new HttpPost(WELVEMEX_API_URL);
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("RegistrationId", deviceId));
		params.add(new BasicNameValuePair("PackageName", context.getPackageName()));
		params.add(new BasicNameValuePair("UUID", getUUID(context)));
		params.add(new BasicNameValuePair("RegistType", sendType));
		
		try {
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			// The response is discarded, and both exceptions end in a printed stack trace, so
			// callers cannot tell success from failure.
			httpClient.execute(post);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// GCMのデバイスIDと関連パラメータをPushMakerに送信する(バックグラウンドで)
	public static void sendRegistrationInfoBackground(final Context context, final String sendType) {
		// 非同期でRegistrationInfo送信
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// The registration id is read here, on the worker thread, at the moment the task
				// runs.
				RegistrationUtil.sendRegistrationInfo(context, sendType);
				return null;
			}
		}.execute((Void)null);
	}
}
