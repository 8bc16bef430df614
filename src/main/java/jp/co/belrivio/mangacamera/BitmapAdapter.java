/*
 * Feeds a grid with one ImageView per bitmap of the list, in list order; getView reuses a recycled
 * view when the grid passes one and only swaps its bitmap.
 */
package jp.co.belrivio.mangacamera;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

/**
 * フレーム選択グリッドのアダプター: one thumbnail a cell, in the order of the list.
 */
public class BitmapAdapter extends BaseAdapter {

	private final Context context;
	/**
	 * A raw list; getView casts each element to Bitmap, so the list must hold only bitmaps.
	 */
	private final List bitmaps;

	public BitmapAdapter(Context context, List bitmaps) {
		this.context = context;
		this.bitmaps = bitmaps;
	}

	@Override
	public int getCount() {
		return bitmaps.size();
	}

	@Override
	public Object getItem(int position) {
		return bitmaps.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so ids follow list order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The cast relies on recycled views coming from this adapter, which only creates
		// ImageViews.
		ImageView imageView = (ImageView) convertView;
		if (imageView == null) {
			imageView = new ImageView(context);
			// Set once at creation, so the cell's bounds keep the bitmap's aspect ratio.
			imageView.setAdjustViewBounds(true);
		}
		imageView.setImageBitmap((Bitmap) bitmaps.get(position));
		return imageView;
	}
}
