/*
 * Tests the picture and share screens against a local StubServer. setUp starts the server, unpacks
 * the bundled frame archive and selects frame "100" in shared preferences. picture() builds
 * PictureActivity with a wrapping handler that records each handled message code. It then waits
 * for the campaign answer (code 0), so the menu and frameData already reflect that answer. share()
 * builds ShareActivity from a JPEG, a frame data bundle and an integer share type. Each test then
 * reads server.received(path) for the posted fields, and checks toasts, dialogs and started
 * intents for the outcome.
 */
package jp.co.belrivio.mangacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.belrivio.mangacamera.database.DatabaseHelper;
import jp.co.belrivio.mangacamera.stub.StubServer;
import jp.co.belrivio.mangacamera.util.BitmapCache;
import jp.co.belrivio.mangacamera.util.FrameZipExtractor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Campaign check, sharing, location contents and the Kakao share. */
@RunWith(AppTestRunner.class)
public class CampaignAndShareTest {

	/**
	 * Started fresh in each setUp; tests read the requests it recorded by path and can queue a
	 * reply with answerNext before the request is made.
	 */
	private StubServer server;
	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Unpacks the bundled frames so that the foreground path written by selectFrame points at
		// an existing file.
		FrameZipExtractor.extractFrameZip(context, context.getAssets().open("bundleframe.zip"), null, "defaultcode");
		selectFrame("100");
	}

	/**
	 * Writes both the code the screens send to the server and the foreground path; the path is
	 * always the bundled frame 100's, so only the code differs between frames.
	 */
	private void selectFrame(String code) {
		prefs.edit().putString("select_frame_code", code)
				.putString("select_frame", context.getFileStreamPath("frame") + "/bundleframe/100/foreground.png").commit();
	}

	/** What the picture screen's infoHandler has handled: 0 campaign, 10/20 location content. */
	private final List<Integer> handled = Collections.synchronizedList(new ArrayList<Integer>());

	/** The picture screen started as the app starts it, once its campaign check has been answered. */
	private PictureActivity picture() throws Exception {
		return picture(false);
	}

	/** answerFirst: the campaign answer is handled right after onCreate, before the menu is made. */
	private PictureActivity picture(boolean answerFirst) throws Exception {
		// Set before the activity is built because the intent carries no image; the picture screen
		// starts from this 640x480 JPEG.
		BitmapCache.bytes = TestSupport.jpeg(640, 480);
		ActivityController<PictureActivity> controller = Robolectric.buildActivity(PictureActivity.class,
				new Intent(context, PictureActivity.class).putExtra("isBackCamera", true));
		// get() returns the instance before onCreate has run, so the handler can be swapped before
		// any message is posted to it.
		final PictureActivity activity = controller.get();
		final Handler app = activity.infoHandler;
		// The wrapper runs the app's own handler first and records the code afterwards, so a code
		// in handled means its handling has already finished.
		activity.infoHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message message) {
				app.handleMessage(message);
				handled.add(message.what);
			}
		};
		// Cleared on every call because earlier calls in the same test leave their codes behind.
		handled.clear();
		// Driving the lifecycle by hand lets the campaign answer be handled before the options
		// menu exists; setup() runs all steps in one go and the answer is handled whenever the
		// server replies.
		if (answerFirst) {
			controller.create();
			TestSupport.waitFor(() -> handled.contains(0));
			controller.start().postCreate(null).resume().visible();
		} else {
			controller.setup();
		}
		// Also waits for processing to go false before the assertions read the menu and frameData.
		TestSupport.waitFor(() -> handled.contains(0) && !activity.processing);
		return activity;
	}

	/**
	 * Sets up the share screen completely with a 480x640 JPEG, the given frame data bundle and the
	 * share type as an int extra.
	 */
	private ShareActivity share(int type, Bundle frameData) {
		Intent intent = new Intent(context, ShareActivity.class).putExtra("image", TestSupport.jpeg(480, 640))
				.putExtra("frame_data", frameData).putExtra("share_type", type);
		return Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
	}

	/**
	 * Pairs consecutive arguments as key and value; an odd count makes the last key read past the
	 * array and throw ArrayIndexOutOfBoundsException.
	 */
	private static Bundle frameData(String... keysAndValues) {
		Bundle bundle = new Bundle();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
		}
		return bundle;
	}

	@Test
	public void activeCampaignShowsTheCampaignMenu() throws Exception {
		PictureActivity activity = picture();
		assertEquals("100", server.received("/api/campaign_check").get(0).fields.get("frame_code"));
		assertEquals("Post your manga picture", activity.optionsMenu.findItem(R.id.menu_campaign).getTitle());
		assertEquals("http://localhost:18080/campaign/100", activity.frameData.getString("link"));
		assertFalse(activity.frameData.containsKey("cp_kind"));

		// picture(true) checks that an answer handled before the menu exists still gives the
		// campaign title and kind data.
		selectFrame("201");
		activity = picture(true);
		assertEquals("Flower contest", activity.optionsMenu.findItem(R.id.menu_campaign).getTitle());
		assertEquals("1", activity.frameData.getString("cp_kind"));
		assertEquals("http://localhost:18080/api/cp_post", activity.frameData.getString("cp_post_link"));

		selectFrame("202");
		activity = picture();
		// Without a campaign only the campaign item is missing; the default share item stays.
		assertNull(activity.optionsMenu.findItem(R.id.menu_campaign));
		assertNotNull(activity.optionsMenu.findItem(R.id.menu_share_default));

		// a new frame's answer comes after the menu is made and still rebuilds it
		shadowOf(activity).clickMenuItem(R.id.menu_picture);
		// Returning RESULT_OK from the frame screen with a new code selected makes the picture
		// screen ask again, so handled is cleared first to wait for that new answer.
		selectFrame("100");
		handled.clear();
		shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, null);
		// A final copy, since the lambda cannot capture the reassigned activity variable.
		final PictureActivity changed = activity;
		TestSupport.waitFor(() -> handled.contains(0) && !changed.processing);
		assertEquals("Post your manga picture", activity.optionsMenu.findItem(R.id.menu_campaign).getTitle());
	}

	@Test
	public void shareMenusStartTheShareScreenWithTheirType() throws Exception {
		PictureActivity activity = picture();
		// Pairs of menu item and the share_type it must put in the intent; the campaign item
		// starts the same type as the default share item.
		int[][] menus = { { R.id.menu_share_default, 45 }, { R.id.menu_twitter, 30 }, { R.id.menu_facebook, 40 }, { R.id.menu_campaign, 45 } };
		for (int[] menu : menus) {
			shadowOf(activity).clickMenuItem(menu[0]);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(ShareActivity.class.getName(), intent.getComponent().getClassName());
			assertEquals(menu[1], intent.getIntExtra("share_type", 0));
			byte[] jpeg = intent.getByteArrayExtra("image");
			// The JPEG handed on is 480 wide, although the screen was given a 640x480 picture.
			assertEquals(480, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
			assertEquals("100", ((Bundle) intent.getParcelableExtra("frame_data")).getString("frame_code"));
		}
	}

	@Test
	public void shareEnablesLinkedServicesAndPostsTheirTokens() throws Exception {
		// Stored tokens mark a service as linked; on opening, only that service's toggle is
		// enabled and checked, and the other two are disabled.
		prefs.edit().putString("twitter_token", "tw").putString("twitter_secret_token", "tws").commit();
		final ShareActivity activity = share(60, frameData("frame_code", "100"));
		ToggleButton twitter = (ToggleButton) activity.findViewById(R.id.share_twitter);
		assertTrue(twitter.isEnabled() && twitter.isChecked());
		assertFalse(activity.findViewById(R.id.share_facebook).isEnabled());
		assertFalse(activity.findViewById(R.id.share_path).isEnabled());

		twitter.performClick(); // off, and kept
		assertFalse(prefs.getBoolean("use_share_twitter", true));
		// With no service checked the click shows a notice and sends nothing, which is why the
		// first recorded frame_post below is the one with the message.
		activity.findViewById(R.id.share_btn).performClick();
		assertEquals(context.getString(R.string.notice_select_share), ShadowToast.getTextOfLatestToast());

		twitter.performClick();
		activity.messageEdit.setText("Look at this");
		activity.findViewById(R.id.share_btn).performClick();
		// Posting runs in the background and the screen finishes after the answer is handled, so
		// the recorded request is complete once isFinishing is true.
		TestSupport.waitFor(() -> activity.isFinishing());

		Map<String, String> fields = server.received("/api/frame_post").get(0).fields;
		assertEquals("Look at this", fields.get("message"));
		assertEquals("2", fields.get("type"));
		assertEquals("tw", fields.get("tw_token"));
		assertEquals("tws", fields.get("tw_token_secret"));
		assertEquals("100", fields.get("frame_code"));
		assertEquals("Android", fields.get("appcl"));
		assertEquals("1.0", fields.get("appver"));
		// This share type sends no campaign_flag; the campaign test below sends "1".
		assertFalse(fields.containsKey("campaign_flag"));
		// The picture goes up as a multipart file named image, not as a field.
		assertTrue(server.received("/api/frame_post").get(0).files.get("image").length > 0);
		assertEquals("Posted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void campaignShareSendsTheFlagAndARefusalShowsItsMessage() throws Exception {
		prefs.edit().putString("facebook_access_token", "fb").putString("sns_path_access_token", "pa").commit();
		// Share type 45 with campaign text and link in the frame data shows the campaign area.
		final ShareActivity activity = share(45, frameData("frame_code", "100", "text", "Post it", "link", "http://x"));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.campaign_area).getVisibility());
		// Queued before the click so the first frame_post answer has result 0 and a message; the
		// screen still finishes and shows that message as a toast.
		server.answerNext("/api/frame_post", 200, "{\"meta\":{\"result\":0,\"message\":\"Refused\"},\"data\":[]}");
		activity.findViewById(R.id.share_btn).performClick();
		TestSupport.waitFor(() -> activity.isFinishing());

		Map<String, String> fields = server.received("/api/frame_post").get(0).fields;
		assertEquals("5", fields.get("type")); // Facebook 1 + Path 4
		assertEquals("pa", fields.get("path_token"));
		assertEquals("1", fields.get("campaign_flag"));
		assertEquals("Refused", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void campaignOfAKindPostsToItsLinkAndShowsTheResult() throws Exception {
		// With cp_kind and cp_post_link present, the service checkboxes are hidden and the upload
		// goes to the given post link.
		final ShareActivity activity = share(45, frameData("frame_code", "201", "cp_kind", "1",
				"cp_post_link", "http://localhost:18080/api/cp_post", "cp_link_text", "About", "cp_link_text2", "Terms"));
		assertEquals(View.GONE, activity.findViewById(R.id.share_check_area).getVisibility());
		activity.findViewById(R.id.share_btn).performClick();
		// the progress dialog is an AlertDialog too: wait for the result's
		TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));

		// Exactly one upload reached the kind's post link, with the image attached as a file.
		assertEquals(1, server.received("/api/cp_post").size());
		assertTrue(server.received("/api/cp_post").get(0).files.containsKey("image"));
		assertEquals("Entered the campaign", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Pressing the positive button of the result dialog opens a result page under the campaign
		// address in another app.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().startsWith("http://localhost:18080/campaign/result/"));
	}

	@Test
	public void shareWithoutNetworkFinishes() {
		// Removing the active network makes the share screen finish during setup and show the
		// no-network notice.
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(share(60, frameData("frame_code", "100")).isFinishing());
		assertEquals(context.getString(R.string.notice_network_no), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void randomModeShowsTheNearbyContentUnlessOwned() throws Exception {
		// Random mode makes the picture screen ask list_location and show a nearby content notice
		// once the answer arrives.
		prefs.edit().putBoolean("randomframe_key", true).commit();
		PictureActivity activity = picture();
		TestSupport.waitFor(() -> !server.received("/api/list_location").isEmpty());
		final PictureActivity shown = activity;
		TestSupport.waitFor(() -> shown.infoFrame.getVisibility() == View.VISIBLE);
		assertEquals("Tokyo Tower frames can be had near here", activity.infoLabel.getText().toString());
		// Tapping the notice hides it.
		activity.infoFrame.performClick();
		assertEquals(View.GONE, activity.infoFrame.getVisibility());

		HashMap<String, String> owned = new HashMap<String, String>();
		owned.put("content_code", "c300");
		// Recording c300 as owned in mancame_content; after the next lookup the notice for it
		// stays hidden.
		new DatabaseHelper(context).insertMap("mancame_content", owned);
		activity = picture();
		// Waits for location code 20 to be handled, so the GONE check runs after the answer rather
		// than before it.
		TestSupport.waitFor(() -> handled.contains(20));
		assertEquals(View.GONE, activity.infoFrame.getVisibility());
	}

	@Test
	public void kakaoShareHandsTheSavedPictureToTheChatApp() throws Exception {
		// Both stored chat-app tokens make the chat-app share item appear in the menu.
		prefs.edit().putString("kakao_clientToken", "ct").putString("kakao_serverToken", "st").commit();
		PictureActivity activity = picture();
		assertNotNull(activity.optionsMenu.findItem(R.id.menu_kakao));

		shadowOf(activity).clickMenuItem(R.id.menu_kakao); // no app takes it
		assertNull(shadowOf(activity).getNextStartedActivity());
		// When no app resolves the send intent nothing starts, and the tokens are kept.
		assertEquals("ct", prefs.getString("kakao_clientToken", null));

		ResolveInfo chatApp = new ResolveInfo();
		chatApp.activityInfo = new ActivityInfo();
		chatApp.activityInfo.packageName = "com.kakao.talk";
		chatApp.activityInfo.name = "Chat";
		// Registers an app for ACTION_SEND of image/jpeg so the next click resolves to it.
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), chatApp);
		shadowOf(activity).clickMenuItem(R.id.menu_kakao);
		Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals("ct", link.getStringExtra("clientToken"));
		// The picture is saved to a file and passed as EXTRA_STREAM; its path is read back to
		// check it is the 480-wide JPEG.
		File jpeg = new File(((Uri) link.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(480, BitmapFactory.decodeFile(jpeg.getPath()).getWidth());
		// After a handoff both tokens are removed and the menu no longer offers the item.
		assertFalse(prefs.contains("kakao_clientToken") || prefs.contains("kakao_serverToken"));
		assertNull(activity.optionsMenu.findItem(R.id.menu_kakao));
	}
}
