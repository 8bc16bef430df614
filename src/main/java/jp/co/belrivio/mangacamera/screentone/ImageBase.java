package jp.co.belrivio.mangacamera.screentone;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class ImageBase {
	protected int width = 640;
	protected int height = 480;
	protected int maxWidth = 640;
	protected int maxHeight = 480;
	protected Bitmap bitmap;
	protected Context context;
	protected boolean invert = true;

	public ImageBase(Context context, Bitmap bitmap) {
		this.context = context;
		this.bitmap = bitmap;
		this.fitSize();
	}
	/**
	 * Examples: 1280x720 gives 640x360. A portrait image is stored with its sides swapped, the
	 * longer one as width: 300x400 gives width 400, height 300, and 720x1280 gives width 640,
	 * height 360. A null bitmap keeps 640x480.
	 */
	private void fitSize(){
		if (this.bitmap != null) {
			int width = this.bitmap.getWidth();
			int height = this.bitmap.getHeight();

			if (width > height) {
				if(height < this.maxWidth){
					this.width = width;
					this.height = height;
				}else{
					this.width = this.maxWidth;
					this.height = (int)(this.width * ((double)height / (double)width));
				}
			} else {
				if (width < this.maxWidth) {
					this.width = height;
					this.height = width;
				}else{
					this.width = this.maxWidth;
					this.height = (int)(this.width * ((double)width / (double)height));
				}
			}
		}
	}
	public final void setBitmap(Bitmap bitmap){
		this.bitmap = bitmap;
		this.fitSize();
	}
	public final Bitmap getBitmap(){
		return this.bitmap;
	}

	public final byte[] toJpegBytes(){
		ByteArrayOutputStream jpegDataByteStream = new ByteArrayOutputStream();//ByteArrayStream作成
		// JPEG at quality 100. Closing a ByteArrayOutputStream has no effect, so its exception is
		// ignored.
		this.bitmap.compress(Bitmap.CompressFormat.JPEG, 100, jpegDataByteStream);//JPEGデータ作成
		byte[] jpegDataByte = jpegDataByteStream.toByteArray();//書き込んだByteデータ読み込み
		try {
			jpegDataByteStream.close();
		} catch (IOException e) {}

		return jpegDataByte;
	}
}
