/*
 * Turns each accelerometer event into a magnitude in units of gravity and calls the listener
 * whenever that magnitude is above the threshold; several events during one shake each call
 * onShake.
 */
package jp.co.belrivio.mangacamera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * 加速度センサーで端末のシェイクを検出する。The acceleration, in units of gravity, has to pass
 * SHAKE_THRESHOLD for a shake.
 */
public class ShakeDetector implements SensorEventListener {

	private static final float SHAKE_THRESHOLD = 2.5f;

	private ShakeListener shakeListener = null;

	public void setShakeListener(ShakeListener listener) {
		shakeListener = listener;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// Events are dropped until a listener is set, and events from other sensor types are
		// ignored.
		if (shakeListener == null || event.sensor.getType() != Sensor.TYPE_ACCELEROMETER) {
			return;
		}
		float x = event.values[0] / SensorManager.GRAVITY_EARTH;
		float y = event.values[1] / SensorManager.GRAVITY_EARTH;
		float z = event.values[2] / SensorManager.GRAVITY_EARTH;
		// Example: values (0, 9.81, 24.5) m/s² give about (0, 1, 2.5) g and a magnitude near 2.69,
		// which passes 2.5; a phone lying still gives about 1.
		if (Math.sqrt(x * x + y * y + z * z) > SHAKE_THRESHOLD) {
			shakeListener.onShake();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
