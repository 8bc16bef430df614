/*
 * Tests the frame picker. setUp unpacks the bundled frames, pauses briefly, then unpacks a
 * downloaded content archive and records its parent directory, giving three frames in two
 * directories. Tests drive the grid and the directory list and check the chosen frame's path and
 * code in shared preferences. They also check the new-shop badge and whether returning from the
 * shop reloads the grid. frameRow builds extra frame rows a test inserts directly into the frame
 * table.
 */
package jp.co.belrivio.mangacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

import jp.co.belrivio.mangacamera.database.DatabaseHelper;
import jp.co.belrivio.mangacamera.util.FrameZipExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Frame selection. */
@RunWith(AppTestRunner.class)
public class FrameSelectActivityTest {

	private Context context;
	private SharedPreferences prefs;

	@Before
	public void frames() throws Exception {
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		FrameZipExtractor.extractFrameZip(context, context.getAssets().open("bundleframe.zip"), null, "defaultcode");
		// A short pause between the two extractions, so the downloaded content's frames sort ahead
		// of the bundled one in newest-first order.
		Thread.sleep(5);
		downloadShoujoFrames(context);
	}

	/** What ItemDetailActivity keeps of a downloaded content. */
	static void downloadShoujoFrames(Context context) throws IOException {
		// The archive is read by a relative path, so the tests must run with the project directory
		// as working directory.
		FrameZipExtractor.extractFrameZip(context, new FileInputStream("stubs/data/frames/c200.zip"), null, "d200");
		HashMap<String, String> parent = new HashMap<String, String>();
		parent.put("name", "Shoujo frames");
		parent.put("directory_code", "d200");
		new DatabaseHelper(context).saveMapByKey("mancame_parent", parent, "directory_code");
	}

	private static int frames(FrameSelectActivity activity) {
		// The grid adapter's count, which is the number of frames currently shown.
		return activity.gridView.getAdapter().getCount();
	}

	@Test
	public void listsFramesNewestFirstAndStoresTheChosenOne() {
		FrameSelectActivity activity = Robolectric.setupActivity(FrameSelectActivity.class);
		// Bundled frame 100 plus the two frames of content d200; position 0 holds a Bitmap, not a
		// path or code.
		assertEquals(3, frames(activity));
		assertTrue(activity.gridView.getAdapter().getItem(0) instanceof Bitmap);

		// Position 0 is the newest frame, 201 from the downloaded content.
		activity.gridView.performItemClick(null, 0, 0);

		String chosen = context.getFileStreamPath("frame") + "/c200/201/foreground.png";
		assertEquals(chosen, prefs.getString("select_frame", null));
		assertEquals("201", prefs.getString("select_frame_code", null));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());

		// the camera screen lays the chosen frame over its preview
		TestSupport.giveCameraWhiteBalance(0);
		// After the picker returns RESULT_OK the camera screen lays the chosen foreground over its
		// preview; pixel (2,2) is expected to hold that frame's red.
		MainActivity camera = Robolectric.setupActivity(MainActivity.class);
		camera.findViewById(R.id.gallery_btn).performClick();
		shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivity(), Activity.RESULT_OK, null);
		ImageView overlay = (ImageView) ((RelativeLayout) camera.findViewById(R.id.preview_container)).getChildAt(1);
		assertEquals(Color.rgb(200, 0, 0), ((BitmapDrawable) overlay.getDrawable()).getBitmap().getPixel(2, 2));
	}

	@Test
	public void directoryListFiltersTheFramesAndIsKept() throws Exception {
		final FrameSelectActivity activity = Robolectric.setupActivity(FrameSelectActivity.class);
		// The sort item shows the directory list: the all-frames choice plus one entry per saved
		// parent name, so the bundled directory, which has no parent row, gets none.
		shadowOf(activity).clickMenuItem(R.id.menu_sort);
		assertEquals(View.VISIBLE, activity.listView.getVisibility());
		assertEquals(2, activity.listView.getAdapter().getCount());
		assertEquals(activity.getString(R.string.AllSelect), activity.listView.getAdapter().getItem(0));
		assertEquals("Shoujo frames", activity.listView.getAdapter().getItem(1));

		// Kept to detect when the reload replaces the grid's adapter.
		BitmapAdapter shown = activity.frameAdapter;
		activity.listView.performItemClick(null, 1, 1);
		// a tap when the reload is done but not yet shown chooses from the grid that is shown
		for (int i = 0; activity.frameAdapter == shown && i < 2000; i++) {
			Thread.sleep(10);
		}
		// Position 2 of the old full grid is frame 100, so the tap picks from the old grid before
		// the filtered one is shown.
		activity.gridView.performItemClick(null, 2, 2);
		assertEquals("100", prefs.getString("select_frame_code", null));
		// The filtered grid holds d200's two frames; the directory code is stored, so a new screen
		// opens already filtered.
		TestSupport.waitFor(() -> frames(activity) == 2);
		assertEquals("d200", prefs.getString("directory_code", null));
		assertEquals(2, frames(Robolectric.setupActivity(FrameSelectActivity.class)));
	}

	@Test
	public void newBadgeShowsUntilTappedOrTheShopIsOpened() {
		FrameSelectActivity activity = Robolectric.setupActivity(FrameSelectActivity.class);
		// The badge starts visible here; tapping it hides it, and a new screen keeps it hidden.
		assertEquals(View.VISIBLE, activity.newImage.getVisibility());
		activity.newImage.performClick();
		assertEquals(View.INVISIBLE, activity.newImage.getVisibility());
		assertEquals(View.INVISIBLE, Robolectric.setupActivity(FrameSelectActivity.class).newImage.getVisibility());

		// Removing notice_new_shop brings the badge back, so opening the shop can be checked as
		// hiding it too.
		prefs.edit().remove("notice_new_shop").commit();
		activity = Robolectric.setupActivity(FrameSelectActivity.class);
		shadowOf(activity).clickMenuItem(R.id.menu_cart);
		assertEquals(ItemListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.INVISIBLE, activity.newImage.getVisibility());
	}

	@Test
	public void returnFromTheShopReloadsOnceWhenFramesWereAdded() throws Exception {
		final FrameSelectActivity activity = Robolectric.setupActivity(FrameSelectActivity.class);
		shadowOf(activity).clickMenuItem(R.id.menu_cart);
		Intent shop = shadowOf(activity).getNextStartedActivity();
		// A frame row added while the shop screen is open.
		new DatabaseHelper(context).insertMap("mancame_frame_list", frameRow("300", "c300", "d300"));

		// Without frame_reload the return does not reload: after the main looper is idled the grid
		// still shows 3.
		shadowOf(activity).receiveResult(shop, Activity.RESULT_CANCELED, null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(3, frames(activity));

		// With the flag set, the next return reloads in the background to 4 frames and removes the
		// flag.
		prefs.edit().putBoolean("frame_reload", true).commit();
		shadowOf(activity).receiveResult(shop, Activity.RESULT_CANCELED, null);
		TestSupport.waitFor(() -> frames(activity) == 4);
		assertFalse(prefs.contains("frame_reload"));
	}

	/**
	 * A frame table row with created set to the current epoch milliseconds.
	 */
	static HashMap<String, String> frameRow(String frame, String content, String directory) {
		HashMap<String, String> row = new HashMap<String, String>();
		row.put("frame_code", frame);
		row.put("content_code", content);
		row.put("directory_code", directory);
		row.put("created", String.valueOf(System.currentTimeMillis()));
		return row;
	}
}
