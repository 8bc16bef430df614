package jp.co.belrivio.mangacamera;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;

/**
 * Facebook ログイン: the sign-in dialog for the "client_id" and "scope" extras in a WebView. The
 * redirect's access_token and code (or error) are returned as extras with RESULT_OK.
 */
public class FBLoginActivity extends SherlockActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);

		final String redirect = getString(R.string.url_facebook_redirect);
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (!url.startsWith(redirect)) {
					return false;
				}
				// the values come in the query or in the fragment
				Uri uri = Uri.parse(redirect + "?" + url.substring(redirect.length()).replaceAll("^[?#]", "").replace('#', '&'));
				Intent result = new Intent();
				for (String name : new String[] { "access_token", "code", "error" }) {
					if (uri.getQueryParameter(name) != null) {
						result.putExtra(name, uri.getQueryParameter(name));
					}
				}
				setResult(RESULT_OK, result);
				finish();
				return true;
			}
		});
		setContentView(webView);

		Intent intent = getIntent();
		webView.loadUrl(Uri.parse(getString(R.string.url_facebook_oauth)).buildUpon()
				.appendQueryParameter("client_id", intent.getStringExtra("client_id"))
				.appendQueryParameter("scope", intent.getStringExtra("scope"))
				.appendQueryParameter("redirect_uri", redirect)
				.appendQueryParameter("response_type", "code token").build().toString());
	}
}
