/*
 * Tests the frame shop against a local StubServer. ItemListActivity fetches and shows the list;
 * ItemDetailActivity shows one content and downloads it into the app's frame folder, database
 * tables and preferences. loadedList waits because the list arrives in the background. detail taps
 * the row with a given content_code and builds the detail screen from the intent that tap started.
 * Downloads are checked three ways: the server's recorded requests, files under "frame", and row
 * counts through DatabaseHelper.
 */
package jp.co.belrivio.mangacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.belrivio.mangacamera.database.DatabaseHelper;
import jp.co.belrivio.mangacamera.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The frame shop: its list and detail screens. */
@RunWith(AppTestRunner.class)
public class ShopTest {

	private StubServer server;
	private Context context;

	@Before
	public void startServer() throws Exception {
		server = StubServer.start();
		context = RuntimeEnvironment.getApplication();
	}

	private static ItemListActivity loadedList() throws InterruptedException {
		final ItemListActivity activity = Robolectric.setupActivity(ItemListActivity.class);
		// The adapter stays null until the server's list has been handled, so its presence marks a
		// loaded list.
		TestSupport.waitFor(() -> activity.listView.getAdapter() != null);
		return activity;
	}

	/** The detail screen of the list's entry with this content code. */
	private static ItemDetailActivity detail(String contentCode) throws InterruptedException {
		ItemListActivity list = loadedList();
		for (int i = 0; i < list.items.size(); i++) {
			if (contentCode.equals(((Map) list.items.get(i)).get("content_code"))) {
				// If no row has the code, nothing is clicked and getNextStartedActivity returns
				// null, failing on the next line.
				list.listView.performItemClick(null, i, i);
				break;
			}
		}
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(ItemDetailActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ItemDetailActivity.class, intent).setup().get();
	}

	@Test
	public void listShowsItemsWithACopyOfEachBannerAfterTheTopBanners() throws Exception {
		ItemListActivity activity = loadedList();
		// Drops the banner copies, leaving the entries as the server sent them, so the same list
		// can be fed back in below.
		List fromServer = new ArrayList();
		for (Object item : activity.items) {
			if (!isCopy((Map) item)) {
				fromServer.add(item);
			}
		}
		assertEquals(4, fromServer.size());
		// Feeding the same list 30 times re-runs the random placement of the copies; each time
		// there must be 6 rows (4 from the server plus 2 copies), with the originals b1 and b2 on
		// top.
		for (int run = 0; run < 30; run++) { // the copies' places are random
			List items = activity.items;
			assertEquals(6, items.size());
			assertEquals("b1", ((Map) items.get(0)).get("content_code"));
			assertEquals("b2", ((Map) items.get(1)).get("content_code"));
			assertFalse(isCopy((Map) items.get(0)) || isCopy((Map) items.get(1)));
			// Hands the list to the same callback that handles the server's answer, so the list is
			// rebuilt from it.
			activity.callback.onValue("ok", fromServer);
		}

		// the rows show the banner and content images
		ListView list = activity.listView;
		// Asking the adapter for row 0's view starts loading its banner image, which must be
		// fetched once.
		final ImageView banner = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_image);
		TestSupport.waitFor(() -> banner.getDrawable() != null);
		assertEquals(1, server.received("/images/banner1.png").size());

		// a banner opens its link
		list.performItemClick(null, 0, 0);
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://localhost:18080/campaign/summer", link.getDataString());
	}

	/**
	 * A copy has an empty banner image URL but keeps a non-empty link URL.
	 */
	private static boolean isCopy(Map item) {
		return "".equals(item.get("banner_image_url")) && !"".equals(item.get("banner_link_url"));
	}

	@Test
	public void noNetworkAsksNothing() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		// With no active network the list is never requested and the no-network toast is shown.
		Robolectric.setupActivity(ItemListActivity.class);
		assertEquals(context.getString(R.string.notice_network_no), ShadowToast.getTextOfLatestToast());
		assertTrue(server.received("/api/list").isEmpty());
	}

	@Test
	public void freeContentIsDownloadedIntoFramesAndDirectories() throws Exception {
		final ItemDetailActivity activity = detail("c200");
		assertEquals("Shoujo frames", ((TextView) activity.findViewById(R.id.detail_name)).getText().toString());
		assertEquals("Two frames with flowers", ((TextView) activity.findViewById(R.id.detail_description)).getText().toString());
		assertEquals("Free", ((TextView) activity.findViewById(R.id.detail_value_text)).getText().toString());
		final ImageView image = (ImageView) activity.findViewById(R.id.detail_image);
		TestSupport.waitFor(() -> image.getDrawable() != null);

		// Tapping get on free content downloads it and finishes the screen once done.
		activity.findViewById(R.id.get_btn).performClick();
		TestSupport.waitFor(() -> activity.isFinishing());

		assertEquals("c200", server.received("/api/download").get(0).fields.get("content_code"));
		// The archive's files land under frame/c200, e.g. frame 202's background.
		assertTrue(new java.io.File(context.getFileStreamPath("frame"), "c200/202/background.png").isFile());
		DatabaseHelper db = new DatabaseHelper(context);
		// The download records two frames under directory d200, one content row and one parent row
		// named after the content, and sets frame_reload.
		assertEquals(2, db.countRows("SELECT * FROM mancame_frame_list WHERE directory_code = 'd200'"));
		assertEquals(1, db.countRows("SELECT * FROM mancame_content WHERE content_code = 'c200'"));
		assertEquals(1, db.countRows("SELECT * FROM mancame_parent WHERE directory_code = 'd200' AND name = 'Shoujo frames'"));
		assertTrue(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("frame_reload", false));

		// the frame screen lists them under their directory
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("directory_code", "d200").commit();
		FrameSelectActivity frames = Robolectric.setupActivity(FrameSelectActivity.class);
		assertEquals(2, frames.gridView.getAdapter().getCount());
		assertNotNull(frames.gridView.getAdapter().getItem(1));
	}

	@Test
	public void paidContentIsNotDownloadedUnpaid() throws Exception {
		ItemDetailActivity activity = detail("c300");
		// Paid content gives the unpaid toast, keeps the screen open and sends no download
		// request.
		activity.findViewById(R.id.get_btn).performClick();
		assertEquals(context.getString(R.string.notice_unpaid), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertTrue(server.received("/api/download").isEmpty());
	}

	@Test
	public void serverErrorLeavesFramesAsTheyWere() throws Exception {
		final ItemDetailActivity activity = detail("c200");
		// The next download is answered with status 500 and an empty body; the test waits for the
		// progress dialog to close.
		server.answerNext("/api/download", 500, "");
		activity.findViewById(R.id.get_btn).performClick();
		TestSupport.waitFor(() -> !activity.progressDialog.isShowing());

		assertEquals(context.getString(R.string.notice_download_error), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// After the failure no c200 folder exists and the content table is empty.
		assertFalse(new java.io.File(context.getFileStreamPath("frame"), "c200").exists());
		assertEquals(0, new DatabaseHelper(context).countRows("SELECT * FROM mancame_content"));
	}
}
