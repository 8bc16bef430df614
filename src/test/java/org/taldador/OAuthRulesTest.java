/*
 * Checks the OAuth pieces the Path sign-in uses: PathApi's authorization URL and its callback
 * check, the JSON and form token extractors, and OAuthEncoder and ParameterList's
 * percent-encoding. The last test exchanges a code for a token against StubServer, which records
 * what was posted and can be told to fail the next request.
 */
package org.taldador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import jp.co.belrivio.mangacamera.stub.StubServer;

import org.junit.Test;
import org.taldador.api.PathApi;
import org.taldador.exception.OAuthException;
import org.taldador.extractor.FormTokenExtractor;
import org.taldador.extractor.JsonTokenExtractor;
import org.taldador.model.OAuthConfig;
import org.taldador.model.ParameterList;
import org.taldador.model.Verifier;
import org.taldador.service.Service;
import org.taldador.utils.OAuthEncoder;

/** The OAuth rules the Path sign-in rests on. */
public class OAuthRulesTest {

	@Test
	public void authorizationUrlEncodesAValidCallbackOnly() {
		// The callback is encoded whole, so ":", "/", "?", "=" and "&" become %3A, %2F, %3F, %3D
		// and %26 and cannot split the outer query.
		assertEquals("https://partner.path.com/oauth2/authenticate?client_id=id1&response_type=code"
				+ "&redirect_uri=myapp%3A%2F%2Fback%3Fa%3D1%26b%3D2",
				new PathApi().getAuthorizationUrl(new OAuthConfig("id1", "secret", "myapp://back?a=1&b=2")));
		// A callback that is not a URL, or is null, is refused with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> new PathApi().getAuthorizationUrl(new OAuthConfig("id", "s", "no url")));
		assertThrows(IllegalArgumentException.class, () -> new PathApi().getAuthorizationUrl(new OAuthConfig("id", "s", null)));
	}

	@Test
	public void tokensAreExtractedFromJsonAndFormBodies() {
		// The JSON extractor finds access_token after other keys and despite the space after its
		// colon.
		assertEquals("a1b2", new JsonTokenExtractor().extractToken("{\"token_type\":\"bearer\",\"access_token\": \"a1b2\"}").getToken());
		// The form value is URL-decoded: "a%20b" gives "a b".
		assertEquals("a b", new FormTokenExtractor().extractToken("expires=3600&access_token=a%20b&x=1").getToken());
		// Bodies carrying an error and no access_token throw OAuthException; blank or null bodies
		// throw IllegalArgumentException instead.
		assertThrows(OAuthException.class, () -> new JsonTokenExtractor().extractToken("{\"error\":\"invalid_grant\"}"));
		assertThrows(OAuthException.class, () -> new FormTokenExtractor().extractToken("error=denied"));
		assertThrows(IllegalArgumentException.class, () -> new JsonTokenExtractor().extractToken(" "));
		assertThrows(IllegalArgumentException.class, () -> new FormTokenExtractor().extractToken(null));
	}

	@Test
	public void parametersArePercentEncodedIntoQueryStrings() {
		// Space becomes %20 (not +), "*" becomes %2A, "~" stays, and é becomes its two UTF-8 bytes
		// C3 A9; decode reverses each step.
		assertEquals("a%20b%2A~%2B%26%C3%A9", OAuthEncoder.encode("a b*~+&\u00e9"));
		assertEquals("a b*~+&\u00e9", OAuthEncoder.decode("a%20b%2A~%2B%26%C3%A9"));
		ParameterList params = new ParameterList();
		// An empty list leaves the URL untouched, with no "?" added.
		assertEquals("http://x/y", params.appendQueryString("http://x/y"));
		params.addParameter("k", "v 1");
		// A repeated name is kept, not replaced, in the order it was added.
		params.addParameter("k", "=");
		assertEquals("k=v%201&k=%3D", params.toQueryString());
		// A URL that has a query already is joined with "&"; otherwise "?" is used.
		assertEquals("http://x/y?z=1&k=v%201&k=%3D", params.appendQueryString("http://x/y?z=1"));
		assertEquals("http://x/y?k=v%201&k=%3D", params.appendQueryString("http://x/y"));
	}

	@Test
	public void codeIsExchangedWithTheApisVerbAndExtractor() throws Exception {
		StubServer server = StubServer.start();
		Service service = new PathApi().createService(new OAuthConfig("id", "secret", "myapp://back"));
		// StubServer returns a random token, so only its presence is checked.
		assertTrue(service.getAccessToken(new Verifier("c0de")).getToken().length() > 0);
		// StubServer merges query-string and body fields, so these checks hold whichever way the
		// verb sends them.
		Map<String, String> sent = server.received("/oauth2/access_token").get(0).fields;
		assertEquals("c0de", sent.get("code"));
		assertEquals("id", sent.get("client_id"));
		assertEquals("myapp://back", sent.get("redirect_uri"));
		assertEquals("authorization_code", sent.get("grant_type"));

		// answerNext makes only the next exchange answer 400 with an error body, which must
		// surface as OAuthException.
		server.answerNext("/oauth2/access_token", 400, "{\"error\":\"invalid_grant\"}");
		assertThrows(OAuthException.class, () -> service.getAccessToken(new Verifier("used")));
	}
}
