/*
 * Robolectric tests that drive ApiClient against a StubServer started before each test and record
 * which ResultCallback method fired. postFormBranches covers the default list reply, the form
 * fields sent, object and empty-object data, a result of 0, an HTTP error and a body that is not
 * JSON. multipartBranches covers a file upload and two replies to postMultipartNoData that both
 * end in onFinished. noNetworkSendsNothing removes the active network. Each outcome is asserted as
 * soon as its call returns, so the tests expect ApiClient to call back before returning.
 */
package jp.co.belrivio.mangacamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.belrivio.mangacamera.stub.StubServer;
import jp.co.belrivio.mangacamera.util.ApiClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** ApiClient's branches against the stand-in server. */
@RunWith(AppTestRunner.class)
public class ApiClientTest {

	private static final String URL = "http://localhost:18080/api/list";

	private StubServer server;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		server = StubServer.start();
		activity = Robolectric.setupActivity(Activity.class);
	}

	/** What the callback was told: "value:", "message:" or "finished". */
	private static final class Outcome implements ResultCallback {
		/**
		 * Only the last callback is kept; a later call overwrites what.
		 */
		String what;
		Object value;

		@Override
		public void onValue(String message, Object value) {
			what = "value:" + message;
			this.value = value;
		}

		@Override
		public void onMessage(String message) {
			what = "message:" + message;
		}

		@Override
		public void onFinished() {
			what = "finished";
		}
	}

	/**
	 * When answer is null, no reply is queued and the stub gives its own reply for /api/list;
	 * status is used only together with an answer.
	 */
	private Outcome postForm(String answer, int status) throws Exception {
		if (answer != null) {
			server.answerNext("/api/list", status, answer);
		}
		Outcome outcome = new Outcome();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("content_code", "c200");
		ApiClient.postForm(URL, params, activity, outcome);
		return outcome;
	}

	@Test
	public void postFormBranches() throws Exception {
		// The stub's own reply is a success with the message "ok" and four rows.
		Outcome list = postForm(null, 200);
		assertEquals("value:ok", list.what);
		assertEquals(4, ((List) list.value).size());
		// ApiClient adds appcl and key to the caller's fields; for key, only the length is
		// checked.
		Map<String, String> sent = server.received("/api/list").get(0).fields;
		assertEquals("c200", sent.get("content_code"));
		assertEquals("Android", sent.get("appcl"));
		assertEquals(64, sent.get("key").length());

		Outcome object = postForm("{\"meta\":{\"result\":1,\"message\":\"one\"},\"data\":{\"status\":1}}", 200);
		assertEquals("value:one", object.what);
		// Object data comes back as a one-element list, and the number 1 comes back as the string
		// "1".
		assertEquals("1", ((Map) ((List) object.value).get(0)).get("status"));
		Outcome empty = postForm("{\"meta\":{\"result\":1,\"message\":\"none\"},\"data\":{}}", 200);
		assertEquals("value:none", empty.what);
		// An empty object still gives one element, an empty map.
		assertTrue(((Map) ((List) empty.value).get(0)).isEmpty());

		// A result of 0 goes to onMessage with meta's message.
		assertEquals("message:busy", postForm("{\"meta\":{\"result\":0,\"message\":\"busy\"},\"data\":[]}", 200).what);
		// A non-200 status reaches onMessage as the status code's text.
		assertEquals("message:404", postForm("{}", 404).what);
		// A 200 body that is not JSON ends in onFinished.
		assertEquals("finished", postForm("not json", 200).what);
	}

	@Test
	public void multipartBranches() throws Exception {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("message", "hi");
		HashMap<String, byte[]> files = new HashMap<String, byte[]>();
		files.put("image", new byte[] { 1, 2, 3 });
		Outcome posted = new Outcome();
		// No reply is queued, so the stub's own campaign reply comes back.
		ApiClient.postMultipart("http://localhost:18080/api/cp_post", params, files, activity, posted);
		assertEquals("value:Entered the campaign", posted.what);
		assertTrue(((Map) ((List) posted.value).get(0)).get("link").toString().startsWith("http://"));
		// All three bytes of the file reach the server under the field name "image".
		assertEquals(3, server.received("/api/cp_post").get(0).files.get("image").length);

		// An HTTP 500 from postMultipartNoData ends in onFinished, not in onMessage as postForm's
		// 404 does.
		server.answerNext("/api/frame_post", 500, "");
		Outcome refused = new Outcome();
		ApiClient.postMultipartNoData("http://localhost:18080/api/frame_post", params, files, activity, refused);
		assertEquals("finished", refused.what);

		// A success whose data is an object rather than an array also ends in onFinished for this
		// method.
		server.answerNext("/api/frame_post", 200, "{\"meta\":{\"result\":1,\"message\":\"ok\"},\"data\":{}}");
		Outcome noArray = new Outcome();
		ApiClient.postMultipartNoData("http://localhost:18080/api/frame_post", params, files, activity, noArray);
		assertEquals("finished", noArray.what);
	}

	@Test
	public void noNetworkSendsNothing() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, ApiClient calls onFinished and sends nothing.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals("finished", postForm(null, 200).what);
		assertTrue(server.received("/api/list").isEmpty());
	}
}
