package jp.co.belrivio.mangacamera;

/**
 * ApiClient の結果通知: onValue on success, onMessage for a server or status message, onFinished
 * for no network or a failure.
 */
public interface ResultCallback {

	void onValue(String message, Object value);

	void onMessage(String message);

	void onFinished();
}
