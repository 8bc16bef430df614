/*
 * Tests MangaPreference, the settings screen, and the sign-in activities it starts, against a
 * local StubServer that records requests and answers the token endpoints. setupWithCaller sets the
 * calling activity before the lifecycle runs, so the screen sees the caller it would have had in
 * the app. Each sign-in is driven by feeding a redirect URL to the WebView's client. The sign-in
 * activity's result is then handed back to the settings screen with receiveResult, after which
 * stored tokens in the default SharedPreferences and the preference summaries are checked.
 */
package jp.co.belrivio.mangacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ToggleButton;

import jp.co.belrivio.mangacamera.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Settings and account linking. */
@RunWith(AppTestRunner.class)
public class SettingsTest {

	private StubServer server;
	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static MangaPreference setupWithCaller(Class<? extends Activity> caller) {
		// buildActivity only creates the controller; the calling activity must be set before
		// setup() runs onCreate and the rest of the start-up.
		org.robolectric.android.controller.ActivityController<MangaPreference> controller = Robolectric.buildActivity(MangaPreference.class);
		shadowOf(controller.get()).setCallingActivity(new ComponentName(controller.get(), caller));
		return controller.setup().get();
	}

	private static Preference pref(MangaPreference activity, int key) {
		// Preference keys are strings, so the resource id is turned into its text before the
		// lookup.
		return activity.getPreferenceScreen().findPreference(activity.getString(key));
	}

	/** A tap on the preference, as its list does it. */
	private static void tap(MangaPreference activity, int key) {
		// Passing the preference screen takes the same path as a tap in the list, so the
		// preference's click handling runs as on a device.
		pref(activity, key).performClick(activity.getPreferenceScreen());
	}

	private static WebView webView(Activity activity) {
		// The WebView is expected as the first child of the content view; any other view there
		// fails with ClassCastException.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void brightnessPresetIsWrittenAndThePictureProcessedAgain() throws Exception {
		final PictureActivity picture = PictureActivityTest.start(TestSupport.jpeg(640, 480), true);
		shadowOf(picture).clickMenuItem(R.id.menu_setting);
		Intent request = shadowOf(picture).getNextStartedActivity();
		assertEquals(MangaPreference.class.getName(), request.getComponent().getClassName());

		MangaPreference activity = setupWithCaller(PictureActivity.class);
		ListPreference brightness = (ListPreference) pref(activity, R.string.brightness_key);
		assertEquals("Normal", brightness.getSummary());
		// Calls the change listener directly instead of going through the list dialog; returning
		// true lets the value be stored, and "0" selects the Dark preset.
		assertTrue(brightness.getOnPreferenceChangeListener().onPreferenceChange(brightness, "0"));
		assertEquals("Dark", brightness.getSummary());
		int[] keys = { R.string.BlockThreshold, R.string.ScreentoneThreshold, R.string.LineCannyThreshold1,
				R.string.LineCannyThreshold2, R.string.MaskCannyThreshold1, R.string.MaskCannyThreshold2 };
		// Expected Dark values, in the same order as keys; each is read back with default 0.
		int[] dark = { 39, 59, 77, 178, 42, 140 };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(dark[i], prefs.getInt(context.getString(keys[i]), 0));
		}
		assertTrue(prefs.getBoolean("isPreferenceChange", false));

		android.graphics.Bitmap before = PictureActivityTest.shown(picture);
		// Even a cancelled result makes the picture process again, and the flag is then cleared;
		// reading it with default true means a missing key also fails.
		shadowOf(picture).receiveResult(request, Activity.RESULT_CANCELED, null);
		PictureActivityTest.waitForNewResult(picture, before);
		assertFalse(prefs.getBoolean("isPreferenceChange", true));
	}

	@Test
	public void randomFrameAsksForLocationAndLinksOpen() {
		MangaPreference activity = setupWithCaller(MainActivity.class);
		LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// With the network provider off, turning on random frames must ask the user to open
		// location settings.
		shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Preference random = pref(activity, R.string.randomframe_key);
		assertTrue(random.getOnPreferenceChangeListener().onPreferenceChange(random, true));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.notice_location_setting), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the dialog button posted, before the started
		// activity is checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		int[] links = { R.string.faq_key, R.string.policy_key, R.string.copyright_key };
		// One expected page per link, in the same order as links; each tap must start a view
		// intent with that data.
		String[] urls = { "http://faq.app.example/", "http://app.example/terms", "http://vendor.example/" };
		for (int i = 0; i < links.length; i++) {
			tap(activity, links[i]);
			assertEquals(urls[i], shadowOf(activity).getNextStartedActivity().getDataString());
		}
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void twitterSignInLinksAndASecondTapUnlinks() throws Exception {
		MangaPreference activity = setupWithCaller(MainActivity.class);
		tap(activity, R.string.twitter_key);
		Intent request = shadowOf(activity).getNextStartedActivity();
		final TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, request).setup().get();
		// The request token is fetched in the background, so the test waits until the WebView has
		// loaded the authorize page.
		TestSupport.waitFor(() -> shadowOf(webView(twitter)).getLastLoadedUrl() != null);
		assertEquals(1, server.received("/twitter/oauth/request_token").size());
		assertTrue(shadowOf(webView(twitter)).getLastLoadedUrl().startsWith("http://localhost:18080/twitter/oauth/authorize?oauth_token="));

		// Simulates the callback redirect; the activity must exchange verifier v1 at the
		// access-token endpoint, store both tokens and finish with RESULT_OK.
		shadowOf(webView(twitter)).getWebViewClient().shouldOverrideUrlLoading(webView(twitter), "mangacamera://twitter?oauth_token=x&oauth_verifier=v1");
		TestSupport.waitFor(() -> twitter.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(twitter).getResultCode());
		assertEquals("v1", server.received("/twitter/oauth/access_token").get(0).fields.get("oauth_verifier"));
		assertTrue(prefs.getString("twitter_token", "").length() > 0);
		assertTrue(prefs.getString("twitter_secret_token", "").length() > 0);
		// The summary is checked only after the result reaches the settings screen.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
		assertEquals(context.getString(R.string.twitter_account), pref(activity, R.string.twitter_key).getSummary());

		// the share screen now offers Twitter
		Intent share = new Intent(context, ShareActivity.class).putExtra("image", TestSupport.jpeg(48, 64)).putExtra("share_type", 60);
		ShareActivity shareActivity = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
		assertTrue(((ToggleButton) shareActivity.findViewById(R.id.share_twitter)).isEnabled());

		// A second tap on a linked account unlinks it: the stored token is gone, no twitter_key
		// value is stored, and the summary reads no account again.
		tap(activity, R.string.twitter_key);
		assertNull(prefs.getString("twitter_token", null));
		assertNull(prefs.getString("twitter_key", null));
		assertEquals(context.getString(R.string.no_twitter_account), pref(activity, R.string.twitter_key).getSummary());
	}

	@Test
	public void facebookSignInStoresTheRedirectsTokensButNotAnError() {
		MangaPreference activity = setupWithCaller(MainActivity.class);
		tap(activity, R.string.facebook_key);
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals("YOUR_FACEBOOK_APP_ID", request.getStringExtra("client_id"));

		FBLoginActivity denied = Robolectric.buildActivity(FBLoginActivity.class, request).setup().get();
		// An error redirect returns a result, but handing it back to the settings screen must
		// store no token.
		shadowOf(webView(denied)).getWebViewClient().shouldOverrideUrlLoading(webView(denied),
				"http://localhost:18080/facebook/login_success?error=access_denied");
		shadowOf(activity).receiveResult(request, shadowOf(denied).getResultCode(), shadowOf(denied).getResultIntent());
		assertNull(prefs.getString("facebook_access_token", null));

		FBLoginActivity login = Robolectric.buildActivity(FBLoginActivity.class, request).setup().get();
		assertTrue(shadowOf(webView(login)).getLastLoadedUrl().contains("client_id=YOUR_FACEBOOK_APP_ID"));
		shadowOf(webView(login)).getWebViewClient().shouldOverrideUrlLoading(webView(login),
				"http://localhost:18080/facebook/login_success?code=CD#access_token=AT&expires_in=60");
		assertTrue(login.isFinishing());
		shadowOf(activity).receiveResult(request, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		assertEquals("AT", prefs.getString("facebook_access_token", null));
		assertEquals("CD", prefs.getString("facebook_code", null));
		assertEquals(context.getString(R.string.facebook_account), pref(activity, R.string.facebook_key).getSummary());
	}

	@Test
	public void pathSignInExchangesTheCodeAtPathsTokenEndpoint() throws Exception {
		MangaPreference activity = setupWithCaller(MainActivity.class);
		tap(activity, R.string.sns_path_key);
		Intent request = shadowOf(activity).getNextStartedActivity();
		final SnsPathActivity path = Robolectric.buildActivity(SnsPathActivity.class, request).setup().get();
		// The authorize URL carries the client id, response_type=code and the URL-encoded local
		// callback as redirect_uri.
		assertEquals("https://partner.path.com/oauth2/authenticate?client_id=YOUR_PATH_CLIENT_ID&response_type=code"
				+ "&redirect_uri=http%3A%2F%2Flocalhost%3A18080%2Fpath%2Fcallback", shadowOf(webView(path)).getLastLoadedUrl());

		// Feeding the callback with code abc makes SnsPathActivity post the code to the token
		// endpoint, store the code and an access token, and finish.
		shadowOf(webView(path)).getWebViewClient().shouldOverrideUrlLoading(webView(path), "http://localhost:18080/path/callback?code=abc");
		TestSupport.waitFor(() -> path.isFinishing());
		assertEquals("abc", server.received("/oauth2/access_token").get(0).fields.get("code"));
		assertEquals("abc", prefs.getString("sns_path_code", null));
		assertTrue(prefs.getString("sns_path_access_token", "").length() > 0);
		shadowOf(activity).receiveResult(request, shadowOf(path).getResultCode(), null);
		assertEquals(context.getString(R.string.sns_path_account), pref(activity, R.string.sns_path_key).getSummary());
	}

	@Test
	public void signInWithoutNetworkSaysSo() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means sign-in starts no activity and only shows the no-network
		// toast.
		shadowOf(cm).setActiveNetworkInfo(null);
		MangaPreference activity = setupWithCaller(MainActivity.class);
		tap(activity, R.string.sns_path_key);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(context.getString(R.string.notice_network_no), ShadowToast.getTextOfLatestToast());
	}
}
