package jp.co.belrivio.mangacamera;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import jp.co.belrivio.mangacamera.util.ImageLoader;

/**
 * ショップ一覧の行: a banner row shows its banner image, a content row its name and image.
 */
public class ListRowAdapter extends BaseAdapter {

	private final Context context;
	private final List items;

	public ListRowAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row each time: ImageLoader only fills a view that has no tag yet.
		View row = LayoutInflater.from(context).inflate(R.layout.list_row, parent, false);
		Map item = (Map) items.get(position);
		ImageView imageView = (ImageView) row.findViewById(R.id.row_image);
		TextView nameView = (TextView) row.findViewById(R.id.row_name);
		ImageLoader loader = new ImageLoader(context, imageView, item, position);
		Object banner = item.get("banner_image_url");
		if (banner != null && !"".equals(banner)) {
			nameView.setVisibility(View.GONE);
			loader.loadBannerImage();
		} else {
			nameView.setText((String) item.get("name"));
			loader.loadContentImage();
		}
		return row;
	}
}
