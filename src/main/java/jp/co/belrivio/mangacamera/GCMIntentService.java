/*
 * Handles GCM callbacks. It reports registration and unregistration through RegistrationUtil,
 * shows errors as notifications, and turns push messages into status bar notifications. A message
 * is dropped when keyPrefIsReceiveNotification is false, or when it arrives within 3 seconds of
 * the last shown notification, whose time is kept in default shared preferences. A shown
 * notification opens MainActivity with the message's url extra. It plays the raw sound named by
 * the snd extra when one exists, and otherwise the default sound.
 */
package jp.co.belrivio.mangacamera;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMBaseIntentService;
import com.welvemex.clientLibs.RegistrationUtil;

import java.util.Date;

import jp.co.belrivio.mangacamera.notification.NotificationHelper;

public class GCMIntentService extends GCMBaseIntentService {
	
	// GCMの送信者ID
	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	// コンストラクタ
	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	protected void onError(Context context, String errorId) {
		NotificationHelper.showNotification(context, getString(R.string.msg_cannot_register) + " (" + errorId + ")");
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		String keyPrefIsReceiveNotification = "keyPrefIsReceiveNotification";
		
		// Defaults to true, so notifications are on until the preference is set to false.
		if(settings.getBoolean(keyPrefIsReceiveNotification, true)){
			String msg = intent.getStringExtra("msg");
			String snd = intent.getStringExtra("snd");
			String url = intent.getStringExtra("url");
			
			// 前回通知から3秒経過するまでは新しい通知を行わない
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			long lastNotifyTime = pref.getLong("welvemexLastNotifiedDate", 0);
			Date now = new Date();
			// For example, last shown at 10000 ms and now at 12500 ms gives 2500 < 3000, so the
			// message is dropped; dropped messages leave the stored time unchanged.
			if ((now.getTime() - lastNotifyTime) < 3000) {
				return;
			}
			
			SharedPreferences.Editor editor = pref.edit();
			editor.putLong("welvemexLastNotifiedDate", now.getTime());
			editor.commit();
			
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			
			// Notification作成
			Notification notification = new Notification(R.drawable.ic_launcher, msg, System.currentTimeMillis());
			
			// 設定された拡張Intentを作成
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.putExtra("url", url);
			// The fixed request code 100 with FLAG_CANCEL_CURRENT replaces any earlier pending
			// intent, so the notification carries the latest url.
			PendingIntent contentIntent = PendingIntent.getActivity(this, 100, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			// 通知を選択した際の設定
			notification.setLatestEventInfo(this, this.getString(R.string.app_name), msg, contentIntent);
			
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
	
			// An empty name avoids passing null to getIdentifier, which returns 0 when no raw
			// resource matches.
			if (snd == null) {
				snd = "";
			}
	
			int soundId = getResources().getIdentifier(snd, "raw", this.getPackageName());
			if (soundId != 0) {
				notification.sound = Uri.parse("android.resource://" + this.getPackageName() + "/" + soundId);
			}
	
			// The sound is only set when a raw resource matched, so every other message falls back
			// to the default sound.
			if (notification.sound == null) {
				// 効果音も何も設定されていなければデフォルトで
				notification.defaults |= Notification.DEFAULT_SOUND;
			}
			
			notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
			// The fixed id 100 makes each new notification replace the previous one.
			nm.notify(100, notification);
		}
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		NotificationHelper.showNotification(context, getString(R.string.msg_cannot_register) + " (" + errorId + ")");
		// After the notification is shown, the retry decision is left to the base class.
		return super.onRecoverableError(context, errorId);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// The registration id is read back through GCMRegistrar rather than taken from the
		// registrationId argument.
		RegistrationUtil.sendRegistrationInfo(context, RegistrationUtil.SEND_TYPE_REGISTER);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		// The id GCM hands over: the stored one may be cleared by now.
		RegistrationUtil.sendRegistrationInfo(context, registrationId, RegistrationUtil.SEND_TYPE_UNREGISTER);
	}

}
