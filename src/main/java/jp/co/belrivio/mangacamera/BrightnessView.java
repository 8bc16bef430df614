/*
 * A vertical panel of three labelled sliders, built in the constructor; each getter turns its
 * slider's position into a signed offset.
 */
package jp.co.belrivio.mangacamera;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * 画像調整ダイアログのビュー: three sliders (lines, screentone, black areas) whose values are offsets
 * around 0, added to the converter's thresholds.
 */
public class BrightnessView extends LinearLayout {

	/**
	 * Sliders run from 0 to 2 × RANGE = 100 and start at 50, so each offset starts at 0 and spans
	 * -50 to +50.
	 */
	private static final int RANGE = 50;

	private final SeekBar firstBar;
	private final SeekBar secondBar;
	private final SeekBar thirdBar;

	public BrightnessView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		firstBar = addSlider(context, "Lines");
		secondBar = addSlider(context, "Screentone");
		thirdBar = addSlider(context, "Black");
	}

	/**
	 * Adds a label and then its bar, so the order of calls in the constructor sets the order on
	 * screen.
	 */
	private SeekBar addSlider(Context context, String label) {
		TextView text = new TextView(context);
		text.setText(label);
		addView(text);
		SeekBar bar = new SeekBar(context);
		bar.setMax(RANGE * 2);
		bar.setProgress(RANGE);
		addView(bar);
		return bar;
	}

	public int getFirstValue() {
		// Example: progress 80 gives 80 - 50 = 30, and progress 0 gives -50.
		return firstBar.getProgress() - RANGE;
	}

	public int getSecondValue() {
		return secondBar.getProgress() - RANGE;
	}

	public int getThirdValue() {
		return thirdBar.getProgress() - RANGE;
	}
}
