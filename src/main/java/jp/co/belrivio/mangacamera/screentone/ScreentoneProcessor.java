/*
 * Turns a photo into a manga-style picture with OpenCV. process() does the whole job on the
 * calling thread: it scales the bitmap, turns non-square input a quarter turn and center-crops to
 * a 3:4 portrait frame, then makes it gray. It then builds a tone layer from a pattern asset, a
 * dark-area mask and inverted Canny lines, picks a background through a mask made from dilated
 * edges, and lays a foreground over the result. Thresholds come from default SharedPreferences
 * plus offsets set by the setters beforehand. run() splits the tone, block and line steps over up
 * to three threads that pass results through fields and this object's monitor, and it needs
 * process() to have set sourceMat, width and height first.
 */
package jp.co.belrivio.mangacamera.screentone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import jp.co.belrivio.mangacamera.BitmapProcessor;
import jp.co.belrivio.mangacamera.ImageUtils;
import jp.co.belrivio.mangacamera.Labeling;
import jp.co.belrivio.mangacamera.R;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public final class ScreentoneProcessor extends ImageBase implements Runnable {

	private String cachePath = null;
	private String backgroundPath = null;
	private String foregroundPath = null;

	/**
	 * Defaults for the preference values that process() reads; run() uses whatever values these
	 * fields hold at the time.
	 */
	private int blockThreshold = 50;
	private int screentoneThreshold = 105;
	private int lineCannyThreshold1 = 77;
	private int lineCannyThreshold2 = 120;
	private int maskCannyThreshold1 = 20;
	private int maskCannyThreshold2 = 105;
	/**
	 * process() crops to aspectWidth:aspectHeight, a 3:4 portrait frame.
	 */
	private int aspectWidth = 3;
	private int aspectHeight = 4;

	/**
	 * Added to the preference thresholds by process() only; run() ignores them.
	 */
	private int cannyOffset = 0;
	private int screentoneOffset = 0;
	private int blockOffset = 0;

	/**
	 * Decoded once in the constructor; run() step 1 reads it and step 3 writes its result into it.
	 */
	private Bitmap screentoneBitmap = null;
	Mat bufferMat = null;
	Mat sourceMat = null;
	long startTime = 0;
	Mat screentoneMat = null;
	Mat kuroMat = null;
	Mat senMat = null;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message message) {
		}
	};

	static {
		// Loaded once at class initialization so the OpenCV Java classes can reach their native
		// code before any Mat is created.
		System.loadLibrary("gnustl_shared");
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	public ScreentoneProcessor(Context context, Bitmap bitmap, boolean invert) {
		this(context, bitmap);
		// invert sets the rotation direction in process(): clockwise when true, counterclockwise
		// when false; ImageBase starts it at true.
		this.invert = invert;
	}
	private ScreentoneProcessor(Context context, Bitmap bitmap) {
		super(context, bitmap);
		// super has already run fitSize, so the decode below is scaled against the fitted width
		// and height. On IOException the trace is printed and screentoneBitmap stays null.
		AssetManager mng = this.context.getResources().getAssets();
		InputStream is = null;
		try {
			is = mng.open("image/screentone_01.png");
			this.screentoneBitmap = this.decodeFromStream(is);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Only the shorter side sets the factor. A 1280x960 asset against 640x480 gives
		// round(960/480) = 2, and a 600x400 one skips the check and gives 1. A 2000x100 one gives
		// round(100/480) = 0, which BitmapFactory treats as 1.
		if (height > reqHeight || width > reqWidth) {

			if (width > height) {
				inSampleSize = Math.round((float) height / (float) reqHeight);
			} else {
				inSampleSize = Math.round((float) width / (float) reqWidth);
			}
		}
		return inSampleSize;
	}
	/** Reads an asset stream twice (bounds, then pixels) and closes it. */
	private Bitmap decodeFromStream(InputStream is) throws IOException {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// 画像サイズを取得
		options.inJustDecodeBounds = true;
		// Fills only outWidth and outHeight; no pixel memory is allocated.
		BitmapFactory.decodeStream(is, null, options);
		// the bounds pass has read into the stream: back to its start for the pixels
		is.reset();
		// リサイズ比の計算
		options.inSampleSize = calculateInSampleSize(options, this.width, this.height);
		options.inPurgeable = true;
		options.inJustDecodeBounds = false;
		// ARGB_8888 makes Utils.bitmapToMat produce a four-channel RGBA Mat.
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// 画像の読み込み
		Bitmap decoded = BitmapFactory.decodeStream(is, null, options);
		is.close();
		return decoded;
	}

	private Bitmap decodeFromPath(String path){
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// 画像サイズを取得
		options.inJustDecodeBounds = true;
		// decodeFile reopens the file on each call, so the two passes need no reset; a file it
		// cannot decode gives null.
		BitmapFactory.decodeFile(path, options);
		// リサイズ比の計算
		options.inSampleSize = calculateInSampleSize(options, this.width, this.height);
		options.inPurgeable = true;
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		// 画像の読み込み
		return BitmapFactory.decodeFile(path, options);
	}
	public final Bitmap process(){
		try {
			// Thresholds are re-read from preferences on every call, falling back to the field
			// defaults.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
			this.blockThreshold = preferences.getInt(this.context.getString(R.string.BlockThreshold), 50);
			this.screentoneThreshold = preferences.getInt(this.context.getString(R.string.ScreentoneThreshold), 105);
			this.lineCannyThreshold1 = preferences.getInt(this.context.getString(R.string.LineCannyThreshold1), 77);
			this.lineCannyThreshold2 = preferences.getInt(this.context.getString(R.string.LineCannyThreshold2), 120);
			this.maskCannyThreshold1 = preferences.getInt(this.context.getString(R.string.MaskCannyThreshold1), 20);
			this.maskCannyThreshold2 = preferences.getInt(this.context.getString(R.string.MaskCannyThreshold2), 105);

			// Original size, kept so portrait input can still be recognized after the fields are
			// swapped and scaled.
			int initWidth = this.bitmap.getWidth();
			int initHeight = this.bitmap.getHeight();
			// fitSize stores the longer side as width; for a portrait bitmap the pair is swapped
			// back so scaling keeps its orientation.
			if (this.bitmap.getWidth() < this.bitmap.getHeight()) {
				int tmp = this.height;
				this.height = this.width;
				this.width = tmp;
			}

			BitmapProcessor bp = new BitmapProcessor();
			bp.setBitmap(this.bitmap);
			this.bitmap = bp.scale(this.width, this.height).getBitmap();

			AssetManager mng = this.context.getResources().getAssets();
			Mat decodedMat = new Mat();
			Mat sourceMat = new Mat();
			Utils.bitmapToMat(this.bitmap, sourceMat);
			// Example: 720x1280 is scaled to 360x640, rotated, and the size becomes width 640,
			// height 360; a landscape image is rotated the same way and leaves a portrait Mat.
			if (initWidth < initHeight) {
				if(invert){
					sourceMat = ImageUtils.rotateClockwise(sourceMat);
				}else{
					sourceMat = ImageUtils.rotateCounterClockwise(sourceMat);
				}
				int t = this.width;
				this.width = this.height;
				this.height = t;
			} else if (this.width > this.height) {
				if(invert) {
					sourceMat = ImageUtils.rotateClockwise(sourceMat);
				}else{
					sourceMat = ImageUtils.rotateCounterClockwise(sourceMat);
				}
				int t = this.height;
				this.height = this.width;
				this.width = t;
			}

			// Example: 1280x720 is fitted to 640x360, rotated to width 360 and height 640, and
			// cropped with unit = 180 / 3 = 60 to columns 0-360 and rows 80-560, a 360x480 Mat. A
			// 400x300 photo becomes 300x400, already 3:4, and is not cropped. Portrait input
			// always takes the crop.
			if((float)this.width / this.height != (float)this.aspectWidth / this.aspectHeight || initWidth < initHeight){
				// crop around the center to the aspect ratio
				int offsetX = this.width / 2;
				int offsetY = this.height / 2;
				int unit;
				if(this.width * this.aspectHeight >= this.height * this.aspectWidth){
					unit =  offsetY / this.aspectHeight;
				}else{
					unit =  offsetX / this.aspectWidth;
				}
				offsetX = offsetX - (unit * this.aspectWidth);
				offsetY = offsetY - (unit * this.aspectHeight);

				// colRange and rowRange exclude their end and share the source's pixels. For the
				// 720x1280 case, width 640 and height 360 give unit 45 and a 270x360 window
				// starting at column 185.
				sourceMat = sourceMat.colRange((offsetX), (offsetX+(2 * unit * this.aspectWidth))).rowRange((offsetY), (offsetY+(2 * unit * this.aspectHeight)));
				this.width = sourceMat.width();
				this.height = sourceMat.height();
			}

			Mat screentoneMat = new Mat();

			// The pattern asset is decoded again, scaled for the current size. this.bitmap serves
			// as scratch for each decoded image and is recycled once its pixels have been copied
			// into a Mat.
			this.bitmap = this.decodeFromStream(mng.open("image/screentone_01.png"));
			Utils.bitmapToMat(this.bitmap, screentoneMat);

			File file = null;
			if(this.backgroundPath != null){
				file = new File(this.backgroundPath);
			}
			Mat backgroundMat = new Mat();
			this.bitmap.recycle();

			// A user file is used only if a path was set and the file exists; otherwise the
			// bundled default asset is decoded.
			if (file != null && file.exists()){
				this.bitmap = this.decodeFromPath(this.backgroundPath);
			}else{
				this.bitmap = this.decodeFromStream(mng.open("def_background.png"));
			}
			Utils.bitmapToMat(this.bitmap, decodedMat);
			decodedMat.convertTo(backgroundMat, CvType.CV_8UC4);
			Mat backgroundMatRgb = new Mat();
			// Alpha is dropped so the background matches the three-channel tone image it is
			// combined with.
			Imgproc.cvtColor(backgroundMat, backgroundMatRgb, Imgproc.COLOR_RGBA2RGB);

			file = null;
			if (this.foregroundPath != null){
				file = new File(this.foregroundPath);
			}
			Mat foregroundMat = new Mat();
			this.bitmap.recycle();
			if (file != null && file.exists()){
				this.bitmap = this.decodeFromPath(this.foregroundPath);
			}else{
				this.bitmap = this.decodeFromStream(mng.open("def_foreground.png"));
			}
			Utils.bitmapToMat(this.bitmap, decodedMat);
			decodedMat.convertTo(foregroundMat, CvType.CV_8UC4);

			// All inputs are brought to the same width and height so the masks line up pixel for
			// pixel.
			sourceMat = ImageUtils.resize(sourceMat, this.width, this.height);
			screentoneMat = ImageUtils.resize(screentoneMat, this.width, this.height);
			backgroundMatRgb = ImageUtils.resize(backgroundMatRgb, this.width, this.height);

			foregroundMat = ImageUtils.resize(foregroundMat, this.width, this.height);

			Mat grayMat = ImageUtils.toGray(sourceMat);
			// run()'s steps work on the same gray picture
			this.sourceMat = grayMat;

			// Tone layer: the pattern and a white canvas are combined through a THRESHOLD_DARK
			// mask of the gray image at screentoneThreshold plus its offset, 105 with the
			// defaults.
			Mat screentoneMat2 = ImageUtils.copyMasked(screentoneMat, new Mat(new Size(this.width, this.height), CvType.CV_8UC4, new Scalar(255, 255, 255, 255)), ImageUtils.threshold(grayMat, ImageUtils.THRESHOLD_DARK, this.screentoneThreshold + this.screentoneOffset));

			screentoneMat2 = ImageUtils.toGray(screentoneMat2);
			// Threshold at blockThreshold + 5 + blockOffset, 55 with the defaults, whereas run()
			// step 2 uses blockThreshold alone.
			Mat blackMat = ImageUtils.threshold(grayMat, ImageUtils.THRESHOLD_BRIGHT, this.blockThreshold + 5 + this.blockOffset);
			screentoneMat2 = ImageUtils.bitwiseAnd(screentoneMat2, blackMat);
			// Line edges at 77 and 120 by default; cannyOffset shifts both thresholds by the same
			// amount, and the inverted edge map is ANDed in next.
			blackMat = ImageUtils.cannyEdges(grayMat, this.lineCannyThreshold1 + this.cannyOffset, this.lineCannyThreshold2  + this.cannyOffset);
			blackMat = ImageUtils.invert(blackMat);

			screentoneMat2 = ImageUtils.bitwiseAnd(screentoneMat2, blackMat);

			Mat screentoneRgbMat = new Mat();
			Imgproc.cvtColor(screentoneMat2, screentoneRgbMat, Imgproc.COLOR_GRAY2RGB);

			// A second Canny pass with the lower mask thresholds, 20 and 105 by default, feeds the
			// background mask.
			Mat fgmask =  ImageUtils.cannyEdges(grayMat, this.maskCannyThreshold1 + this.cannyOffset, this.maskCannyThreshold2 + this.cannyOffset);

			Mat fgDestination = new Mat();
			Mat kernel = new Mat();
			// An empty kernel makes OpenCV use a 3x3 rectangle centred on the anchor; five
			// iterations widen each edge by about five pixels on each side.
			Imgproc.dilate(fgmask, fgDestination, kernel, new Point(-1,-1), 5);
			kernel.release();

			fgDestination = ImageUtils.invert(fgDestination);

			// grayMat now refers to the mask, so the gray picture held in this.sourceMat is not
			// released below and stays available to run().
			grayMat = Labeling.createBackgroundMask(fgDestination);
			grayMat = Labeling.removeNoise(grayMat);

			// The tone image, the background and the Labeling mask go to copyMasked to form the
			// picture that the foreground is laid over.
			Mat maskedMat = ImageUtils.copyMasked(screentoneRgbMat, backgroundMatRgb, grayMat);

			// Mat data lives in native memory, so intermediates are released here rather than left
			// to garbage collection.
			screentoneMat.release();
			sourceMat.release();
			grayMat.release();
			backgroundMatRgb.release();
			decodedMat.release();
			backgroundMat.release();
			screentoneRgbMat.release();
			fgmask.release();
			fgDestination.release();

			// Each buffer holds a whole image as rows of interleaved channels, width x height x
			// channels bytes, copied by get from row 0, column 0; overwriteImage is given the
			// masked image's size and channel count.
			byte[] foregroundBytes = new byte[foregroundMat.width()*foregroundMat.height()*foregroundMat.channels()];
			foregroundMat.get(0, 0, foregroundBytes);
			byte[] maskedBytes = new byte[maskedMat.width()*maskedMat.height()*maskedMat.channels()];
			maskedMat.get(0, 0, maskedBytes);
			Mat savedMat = Labeling.overwriteImage(foregroundBytes, maskedBytes, maskedMat.width(), maskedMat.height(), maskedMat.channels());
			maskedMat.release();

			// 描画画像の作成 このbitmapはNativeコードで生成された描画画像用のインスタンス
			this.bitmap = Bitmap.createBitmap(savedMat.width(), savedMat.height(), Bitmap.Config.ARGB_8888);
			// matToBitmap needs the bitmap to match the Mat's size, which the createBitmap call
			// above ensures.
			Utils.matToBitmap(savedMat, this.bitmap);
			savedMat.release();
			foregroundMat.release();
			return this.bitmap;
		} catch (IOException e) {
			// An IOException from opening an asset leaves through rethrow as itself, even though
			// process() does not declare it.
			throw ScreentoneProcessor.<RuntimeException>rethrow(e);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// T is erased, so the cast does nothing at runtime and the original exception is thrown.
		// The call site fixes T as RuntimeException, so the compiler asks for no throws clause.
		// The return type only lets callers write throw; the method never returns.
		throw (T) thrown;
	}

	/**
	 * Offsets are read only by process(), so they must be set before it is called.
	 */
	public final void setCannyOffset(int cannyOffset){
		this.cannyOffset = cannyOffset;
	}
	/**
	 * Whether the file exists is checked only when process() runs.
	 */
	public final void setBackgroundPath(String backgroundPath){
		this.backgroundPath = backgroundPath;
	}
	public final void setScreentoneOffset(int screentoneOffset){
		this.screentoneOffset = screentoneOffset;
	}
	public final void setForegroundPath(String foregroundPath){
		this.foregroundPath = foregroundPath;
	}
	public final void setBlockOffset(int blockOffset){
		this.blockOffset = blockOffset;
	}
	/**
	 * Counts this instance's run() calls: the first three do steps 1, 2 and 3, one each, whichever
	 * thread gets there first; any later call matches no case.
	 */
	private int stepCounter = 0;
	/**
	 * Meant to run on up to three threads sharing one instance after process() has set sourceMat,
	 * width and height. Each thread takes the next step number, steps 2 and 3 wait on this
	 * object's monitor for the previous step's field, and step 3 writes the final mask into the
	 * pattern bitmap.
	 */
	@Override
	public final void run() {
		Mat screentoneMat = new Mat();
		Mat blockMat = new Mat();

		int step;
		synchronized (this) {
			// Incremented under the lock so no two threads get the same step.
			step = ++this.stepCounter;
		}

		switch (step) {
			case 1: {
				Log.d("mangacamera", "screen tone start");

				Mat bufferMat = new Mat();
				// this.bitmap now points at the pattern bitmap, which step 3 later overwrites with
				// its result.
				this.bitmap = this.screentoneBitmap;
				Utils.bitmapToMat(this.bitmap, bufferMat);

				blockMat = ImageUtils.threshold(this.sourceMat, ImageUtils.THRESHOLD_DARK, this.screentoneThreshold);

				// The white canvas is this.width x this.height, the size process() left;
				// thresholds here carry no offsets.
				screentoneMat = ImageUtils.copyMasked(bufferMat, new Mat(new Size(this.width, this.height), CvType.CV_8UC4, new Scalar(255, 255, 255, 255)), blockMat);

				// Setting this field is what ends step 2's wait loop; the notifyAll below wakes
				// step 2 to recheck it.
				this.screentoneMat = ImageUtils.toGray(screentoneMat);

				synchronized (this) {
					// Wakes steps 2 and 3; each waits again until its own input is set.
					this.notifyAll();
				}
				Log.d("mangacamera", "screen tone end");
				break;
			}
			case 2:{
				Log.d("mangacamera", "kuro tone start");

				// Computed before waiting, so this work can overlap with step 1.
				blockMat = ImageUtils.threshold(this.sourceMat, ImageUtils.THRESHOLD_BRIGHT, this.blockThreshold);

				// Step 2 needs step 1's screentoneMat and waits under the lock until it is set.
				if (this.screentoneMat != null){
					this.kuroMat = ImageUtils.bitwiseAnd(this.screentoneMat, blockMat);
				}else{
					synchronized (this) {
						try {
							Log.d("mangacamera", "kuro tone wait");
							// The loop rechecks the field because step 1's notifyAll also wakes
							// step 3, and a wait may return without any notification.
							while (this.screentoneMat == null) {
								this.wait();
							}
							this.kuroMat = ImageUtils.bitwiseAnd(this.screentoneMat, blockMat);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				Log.d("mangacamera", "kuro tone end");
				synchronized (this) {
					// Wakes step 3, which waits for kuroMat.
					this.notifyAll();
				}
				break;
			}
			case 3:{
				Log.d("mangacamera", "sen tone start");
				// Edges are computed before waiting, so this work overlaps the earlier steps.
				Mat edges = ImageUtils.cannyEdges(this.sourceMat, this.lineCannyThreshold1, this.lineCannyThreshold2);
				edges = ImageUtils.invert(edges);

				if (this.kuroMat != null){
					this.senMat = ImageUtils.bitwiseAnd(this.kuroMat, edges);
				}else{
					synchronized (this) {
						try {
							Log.d("mangacamera", "sen tone wait");
							while (this.kuroMat == null) {
								this.wait();
							}
							this.senMat = ImageUtils.bitwiseAnd(this.kuroMat, edges);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				Log.d("mangacamera", "sen tone end");

				// Copies the final mask into the bitmap step 1 assigned; matToBitmap needs the Mat
				// and the bitmap to be the same size.
				Utils.matToBitmap(this.senMat, this.bitmap);
				Log.d("mangacamera", "time:" + (System.currentTimeMillis() - this.startTime));
				break;
			}

		}
	}

}
