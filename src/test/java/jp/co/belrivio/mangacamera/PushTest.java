/*
 * Exercises push handling against a local StubServer: registration when MainActivity starts, the
 * device report posted to the registration path, message notifications with a three-second
 * throttle and an opt-out, and registration errors with retry. The system never runs
 * GCMIntentService here. runService builds it with Robolectric and calls handleIntent on the test
 * thread, and runNextService takes the next service intent the app queued. StubServer records
 * requests by path, so tests count posts and read their form fields.
 */
package jp.co.belrivio.mangacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.List;

import jp.co.belrivio.mangacamera.stub.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.google.android.gcm.GCMRegistrar;

/** Push registration and notifications. */
@RunWith(AppTestRunner.class)
public class PushTest {

	/**
	 * Endpoint for both registering and unregistering; the RegistType field tells them apart, "1"
	 * on registration and "2" on unregistration in the posts checked below.
	 */
	private static final String REGISTER_PATH = "/app/RegDevice_android.php";

	private StubServer server;
	private Context context;
	private SharedPreferences prefs;
	private NotificationManager notifications;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		context = RuntimeEnvironment.getApplication();
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		TestSupport.giveCameraWhiteBalance(0);
	}

	/** Runs the service that an intent started, as the system would. */
	private static void runService(Intent intent) {
		// Checks the target first, so a wrongly queued service fails with a clear message rather
		// than running the wrong code.
		assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
		// create() then handleIntent() runs the handler synchronously, so its notifications,
		// preferences and posts can be asserted as soon as this returns.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
	}

	private void runNextService() {
		// getNextStartedService removes the intent from the queue; if none is queued it returns
		// null and runService fails with NullPointerException.
		runService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	/**
	 * Builds the RECEIVE intent as a push delivers it, with msg, snd and url extras; a null snd
	 * means no sound name.
	 */
	private static Intent message(String msg, String snd) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg", msg).putExtra("snd", snd)
				.putExtra("url", "http://localhost:18080/news").setClassName(RuntimeEnvironment.getApplication(), GCMIntentService.class.getName());
	}

	private static Intent registrationError(String error) {
		return new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("error", error)
				.setClassName(RuntimeEnvironment.getApplication(), GCMIntentService.class.getName());
	}

	@Test
	public void firstStartRegistersAndLaterStartsReportTheSameDevice() throws Exception {
		// The first start queues the registration service; running it must give a non-empty id and
		// exactly one post carrying that id.
		Robolectric.setupActivity(MainActivity.class);
		runNextService();
		String regId = GCMRegistrar.getRegistrationId(context);
		assertTrue(regId.length() > 0);
		List<StubServer.Received> posts = server.received(REGISTER_PATH);
		assertEquals(1, posts.size());
		assertEquals(regId, posts.get(0).fields.get("RegistrationId"));
		assertEquals("jp.co.belrivio.mangacamera", posts.get(0).fields.get("PackageName"));
		assertEquals("1", posts.get(0).fields.get("RegistType"));
		String uuid = posts.get(0).fields.get("UUID");
		assertNotNull(uuid);

		// registered already: reported again, in the background, without registering
		Robolectric.setupActivity(MainActivity.class);
		// Once registered, a start queues no service; the report is sent off the test thread,
		// hence the wait for the second post, and its UUID matching the first shows the id is kept
		// between starts.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		TestSupport.waitFor(() -> server.received(REGISTER_PATH).size() == 2);
		assertEquals(regId, server.received(REGISTER_PATH).get(1).fields.get("RegistrationId"));
		assertEquals(uuid, server.received(REGISTER_PATH).get(1).fields.get("UUID"));

		// Unregistering queues the service again; running it posts RegistType "2" with the same
		// UUID and clears the stored id to "".
		GCMRegistrar.unregister(context);
		runNextService();
		StubServer.Received unregistered = server.received(REGISTER_PATH).get(2);
		assertEquals("2", unregistered.fields.get("RegistType"));
		assertEquals(uuid, unregistered.fields.get("UUID"));
		assertEquals("", GCMRegistrar.getRegistrationId(context));
	}

	@Test
	public void messageIsNotifiedAtMostOnceInThreeSeconds() {
		// An unknown sound name still yields DEFAULT_SOUND; notification id 100 is used for
		// messages and 101 for registration errors.
		runService(message("Hello", "nosuchsound"));
		Notification notification = shadowOf(notifications).getNotification(100);
		assertEquals(context.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals("Hello", shadowOf(notification).getContentText());
		assertTrue((notification.defaults & Notification.DEFAULT_SOUND) != 0);
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("http://localhost:18080/news", open.getStringExtra("url"));

		// A message right after the last one is dropped, so notification 100 still reads "Hello".
		runService(message("Too soon", null));
		assertEquals("Hello", shadowOf(shadowOf(notifications).getNotification(100)).getContentText());

		// either side of the throttle: 2 s and just over 3 s after the last one shown
		prefs.edit().putLong("welvemexLastNotifiedDate", System.currentTimeMillis() - 2000).commit();
		runService(message("Still too soon", null));
		assertEquals("Hello", shadowOf(shadowOf(notifications).getNotification(100)).getContentText());
		prefs.edit().putLong("welvemexLastNotifiedDate", System.currentTimeMillis() - 3001).commit();
		runService(message("Later", null));
		assertEquals("Later", shadowOf(shadowOf(notifications).getNotification(100)).getContentText());
	}

	@Test
	public void optedOutUserGetsNoNotification() {
		// With the receive flag false, no notification of any kind is posted.
		prefs.edit().putBoolean("keyPrefIsReceiveNotification", false).commit();
		runService(message("Hello", null));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void registrationErrorsAreNotifiedAndRecoverableOnesRetried() {
		// ACCOUNT_MISSING is shown but queues no retry, while SERVICE_NOT_AVAILABLE below is shown
		// and queues one.
		runService(registrationError("ACCOUNT_MISSING"));
		Notification error = shadowOf(notifications).getNotification(101);
		assertEquals(context.getString(R.string.msg_cannot_register) + " (ACCOUNT_MISSING)", shadowOf(error).getContentText());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		runService(registrationError("SERVICE_NOT_AVAILABLE"));
		assertEquals(context.getString(R.string.msg_cannot_register) + " (SERVICE_NOT_AVAILABLE)",
				shadowOf(shadowOf(notifications).getNotification(101)).getContentText());
		// Running the queued retry registers and makes the first and only post to the registration
		// path.
		runNextService(); // the retry
		assertTrue(GCMRegistrar.getRegistrationId(context).length() > 0);
		assertEquals(1, server.received(REGISTER_PATH).size());
	}
}
