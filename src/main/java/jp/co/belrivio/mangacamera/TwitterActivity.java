/*
 * Runs the Twitter sign-in inside this screen in three steps. onCreate configures the OAuth
 * endpoints, and a background thread fetches a request token; message 0 then loads its
 * authorization page in the WebView. When that page redirects to the callback URL, a second thread
 * exchanges the request token and the oauth_verifier for the access token and stores it.
 * requestToken is shared by both threads and handler. Message 0 is sent only after requestToken is
 * set, and the callback can only come from the page that message loads, so no step reads
 * requestToken before it exists. Every failure shows an error toast and closes the screen.
 */
package jp.co.belrivio.mangacamera;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;

import java.util.Properties;

import twitter4j.AccessToken;
import twitter4j.OAuthAuthorization;
import twitter4j.RequestToken;

/**
 * Twitter 連携 (OAuth 1.0a): the authorization page is shown in a WebView; the callback's verifier
 * is exchanged for the access token, which is stored with the account label.
 */
public class TwitterActivity extends SherlockActivity {

	private static final String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";

	private OAuthAuthorization oauth;
	private RequestToken requestToken;
	private WebView webView;

	/** 0: show the authorization page, 1: linked, other: failed */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == 0) {
				webView.loadUrl(requestToken.getAuthorizationURL());
				return;
			}
			if (msg.what == 1) {
				setResult(RESULT_OK);
			} else {
				Toast.makeText(TwitterActivity.this, R.string.notice_signin_error, Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);

		// The endpoint paths are appended to this base as they are, so it must end with "/"; for a
		// base B the request token URL is B + "oauth/request_token".
		String api = getString(R.string.url_twitter_api);
		Properties endpoints = new Properties();
		endpoints.setProperty("oauth.requestTokenURL", api + "oauth/request_token");
		endpoints.setProperty("oauth.authorizationURL", api + "oauth/authorize");
		endpoints.setProperty("oauth.accessTokenURL", api + "oauth/access_token");
		oauth = OAuthAuthorization.newBuilder().oAuthConsumer(CONSUMER_KEY, CONSUMER_SECRET).load(endpoints).build();

		webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// This is the callback passed with the request token below; other URLs load
				// normally.
				if (!url.startsWith(getString(R.string.url_twitter_callback))) {
					return false;
				}
				// The verifier is read from the callback's query and exchanged together with the
				// request token.
				final String verifier = Uri.parse(url).getQueryParameter("oauth_verifier");
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							AccessToken token = oauth.getOAuthAccessToken(requestToken, verifier);
							// The token, its secret and the account label are committed
							// synchronously before message 1 sets RESULT_OK.
							PreferenceManager.getDefaultSharedPreferences(TwitterActivity.this).edit()
									.putString(getString(R.string.twitter_token), token.getToken())
									.putString(getString(R.string.twitter_secret_token), token.getTokenSecret())
									.putString(getString(R.string.twitter_key), getString(R.string.twitter_account))
									.commit();
							handler.sendEmptyMessage(1);
						} catch (Exception e) {
							handler.sendEmptyMessage(2);
						}
					}
				}).start();
				// Returning true keeps the WebView from loading the callback URL.
				return true;
			}
		});
		setContentView(webView);

		// Fetching the request token needs network I/O, so it runs off the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					requestToken = oauth.getOAuthRequestToken(getString(R.string.url_twitter_callback));
					// Sent only after requestToken is assigned, so the handler can read it.
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
					// Any failure here, as in the token exchange, ends in the error toast and
					// finish.
					handler.sendEmptyMessage(2);
				}
			}
		}).start();
	}
}
