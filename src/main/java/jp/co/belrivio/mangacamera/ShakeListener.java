/*
 * Receives a call from ShakeDetector each time an accelerometer reading passes its threshold.
 */
package jp.co.belrivio.mangacamera;

/**
 * ShakeDetector から端末が振られたことを受け取るリスナー
 */
public interface ShakeListener {

	void onShake();
}
