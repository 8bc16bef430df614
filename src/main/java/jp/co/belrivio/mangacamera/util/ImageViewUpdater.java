/*
 * Applies a loader's bitmap to its view on the handler's thread, only while the view has no tag,
 * then tags it with loader.tag.
 */
package jp.co.belrivio.mangacamera.util;

import android.os.Handler;
import android.os.Message;

final class ImageViewUpdater extends Handler {

	final ImageLoader loader;

	ImageViewUpdater(ImageLoader loader) {
		this.loader = loader;
	}

	@Override
	public void handleMessage(Message msg) {
		if (loader.imageView.getTag() == null) {
			loader.imageView.setImageBitmap(loader.bitmap);
			loader.imageView.setTag(loader.tag);
			loader.imageView.invalidate();
		}
	}
}
