/*
 * Runs the Path sign-in inside this screen. onCreate builds the OAuth service from the client
 * credentials and the callback URL, then loads its authorization URL in a WebView. When the page
 * redirects to the callback URL, the code is read and exchanged for a token on a background
 * thread. The result goes to handler, which sets RESULT_OK on success or shows an error toast, and
 * closes the screen in both cases.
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

import org.taldador.api.PathApi;
import org.taldador.model.OAuthConfig;
import org.taldador.model.Token;
import org.taldador.model.Verifier;
import org.taldador.service.Service;

/**
 * Path 連携 (OAuth 2.0): PathApi's authorization page in a WebView; the redirect's code is
 * exchanged for the access token, which is stored with the code and the account label.
 */
public class SnsPathActivity extends SherlockActivity {

	private static final String CLIENT_ID = "YOUR_PATH_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_PATH_CLIENT_SECRET";

	private Service service;

	/** 1: linked, other: failed */
	private Handler handler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
			if (msg.what == 1) {
				setResult(RESULT_OK);
			} else {
				Toast.makeText(SnsPathActivity.this, R.string.notice_signin_error, Toast.LENGTH_SHORT).show();
			}
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);

		final String callback = getString(R.string.url_sns_path_callback);
		// The same callback string is sent as the redirect URI and used below to recognise the
		// redirect.
		service = new PathApi().createService(new OAuthConfig(CLIENT_ID, CLIENT_SECRET, callback));

		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Any other URL loads normally in the WebView.
				if (!url.startsWith(callback)) {
					return false;
				}
				final String code = Uri.parse(url).getQueryParameter("code");
				// The token exchange does network I/O, so it runs off the main thread, and handler
				// brings the result back.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Token token = service.getAccessToken(new Verifier(code));
							// commit writes synchronously, so the stored values are in place
							// before RESULT_OK reaches the caller.
							PreferenceManager.getDefaultSharedPreferences(SnsPathActivity.this).edit()
									.putString(getString(R.string.sns_path_access_token), token.getToken())
									.putString(getString(R.string.sns_path_code), code)
									.putString(getString(R.string.sns_path_key), getString(R.string.sns_path_account))
									.commit();
							handler.sendEmptyMessage(1);
						} catch (RuntimeException e) {
							handler.sendEmptyMessage(2);
						}
					}
				}).start();
				// Returning true keeps the WebView from loading the callback URL itself.
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl(service.getAuthorizationUrl());
	}
}
