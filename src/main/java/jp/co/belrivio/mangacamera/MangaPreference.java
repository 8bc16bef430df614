/*
 * A settings screen that loads its entries from an XML resource and wires them to two shared
 * listeners and to onActivityResult. Three account entries (Twitter, Facebook, SNS Path) toggle:
 * with no stored key a tap starts a login activity under request code 10, 20 or 30, and with a
 * stored key a tap deletes the stored credentials. onActivityResult matches those codes to refresh
 * summaries, and for Facebook it stores the returned tokens itself. A brightness list writes a
 * preset of six image-processing thresholds, and a random-frame checkbox checks the network
 * location provider. Every path writes through the one editor created in onCreate, which must run
 * before any listener fires.
 */
package jp.co.belrivio.mangacamera;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import jp.co.belrivio.mangacamera.util.ApiClient;

public class MangaPreference extends SherlockPreferenceActivity {
	/**
	 * Set in onCreate and shared by both listeners and onActivityResult; the single editor is
	 * reused, and each write path ends with its own commit.
	 */
	SharedPreferences preferences = null;
	SharedPreferences.Editor preferencesEditor = null;
	PreferenceScreen twitterScreen;
	PreferenceScreen facebookScreen;
    PreferenceScreen snsPathScreen;
	private PreferenceScreen faqScreen;
	private PreferenceScreen policyScreen;
	private PreferenceScreen copyrightScreen;
	private CheckBoxPreference randomFrameCheckBox;
	private ListPreference brightnessList;
	
	/**
	 * Shared by all six clickable screens and dispatched on the preference key. For the account
	 * entries, whether a value is stored under the key decides between linking and unlinking.
	 */
	private Preference.OnPreferenceClickListener clickListener = new Preference.OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			boolean ret = false;
			String key = preference.getKey();
			if (key.equals(getString(R.string.twitter_key))) {
				// Twitter
				if (preferences.getString(getString(R.string.twitter_key), null) == null) {
					// The login activity is started only when ApiClient reports a network;
					// otherwise a toast is shown and nothing is stored.
					if (ApiClient.isNetworkAvailable(MangaPreference.this)) {
						startActivityForResult(new Intent(MangaPreference.this, TwitterActivity.class), 10);
					} else {
						Toast.makeText(MangaPreference.this, R.string.notice_network_no, Toast.LENGTH_SHORT).show();
					}
				} else {
					// Unlinking removes the token, the secret token and the key in one commit, so
					// the next tap takes the login branch again.
					preferencesEditor.remove(getString(R.string.twitter_token));
					preferencesEditor.remove(getString(R.string.twitter_secret_token));
					preferencesEditor.remove(getString(R.string.twitter_key));
					preferencesEditor.commit();
					twitterScreen.setSummary(getString(R.string.no_twitter_account));
				}
				ret = true;
			} else if (key.equals(getString(R.string.facebook_key))) {
				// Facebook
				if (preferences.getString(getString(R.string.facebook_key), null) == null) {
					if (ApiClient.isNetworkAvailable(MangaPreference.this)) {
						// The extras configure the login activity; its result extras
						// "access_token", "code" or "error" are read back in onActivityResult
						// under request code 20.
						Intent intent = new Intent(MangaPreference.this, FBLoginActivity.class);
						intent.putExtra("client_id", "YOUR_FACEBOOK_APP_ID");
						intent.putExtra("scope", "publish_actions");
						startActivityForResult(intent, 20);
					} else {
						Toast.makeText(MangaPreference.this, R.string.notice_network_no, Toast.LENGTH_SHORT).show();
					}
				} else {
					preferencesEditor.remove(getString(R.string.facebook_access_token));
					preferencesEditor.remove(getString(R.string.facebook_code));
					preferencesEditor.remove(getString(R.string.facebook_key));
					preferencesEditor.commit();
					facebookScreen.setSummary(getString(R.string.no_facebook_account));
				}
				ret = true;
			} else if (key.equals(getString(R.string.sns_path_key))) {
                // SNS Path
                if (preferences.getString(getString(R.string.sns_path_key), null) == null) {
                    if (ApiClient.isNetworkAvailable(MangaPreference.this)) {
                        // Request code 30 is matched in onActivityResult to refresh this entry's
                        // summary.
                        startActivityForResult(new Intent(MangaPreference.this, SnsPathActivity.class), 30);
                    } else {
                        Toast.makeText(MangaPreference.this, R.string.notice_network_no, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    preferencesEditor.remove(getString(R.string.sns_path_access_token));
                    preferencesEditor.remove(getString(R.string.sns_path_code));
                    preferencesEditor.remove(getString(R.string.sns_path_key));
                    preferencesEditor.commit();
                    snsPathScreen.setSummary(getString(R.string.no_sns_path_account));
                }
                ret = true;
            } else if (key.equals(getString(R.string.faq_key))) {
				Uri uri = Uri.parse("http://faq.app.example/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				ret = true;
			} else if (key.equals(getString(R.string.policy_key))) {
				Uri uri = Uri.parse("http://app.example/terms");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				ret = true;
			} else if (key.equals(getString(R.string.copyright_key))) {
				Uri uri = Uri.parse("http://vendor.example/");
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				ret = true;
			}
			// False for any key not matched above, leaving the click to default handling.
			return ret;
		}
	};
	
	/**
	 * Returning true lets the preference framework persist newValue; both handled keys return
	 * true, so neither change is ever rejected.
	 */
	private Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean ret = false;
			String key = preference.getKey();
			if (key.equals(getString(R.string.brightness_key))) {
				// 輝度調整
				String brightness = (String)newValue;
				// The list value is a numeric string used as an index into brightness_v, so it
				// must lie within that array; for example "2" shows array[2] as the summary and
				// selects the case 2 preset.
				int index = Integer.parseInt(brightness);
				String[] array = getResources().getStringArray(R.array.brightness_v);
				preference.setSummary(array[index]);
				// 画像処理画面から呼ばれた場合
				if (getCallingActivity().getShortClassName().equals(".PictureActivity")) {
					// The flag is staged on the editor and saved by the same commit as the
					// thresholds below.
					preferencesEditor.putBoolean("isPreferenceChange", true);
				}
				// Three presets: index 0 gives lower block and screentone thresholds (39, 59) with
				// Canny pairs 77/178 and 42/140; index 2 gives 60 and 118; any other index,
				// including 1, falls to the default 50 and 105. LineCannyThreshold1 is 77 in all
				// three.
				switch (index) {
					case 0:
						preferencesEditor.putInt(getString(R.string.BlockThreshold), 39);
						preferencesEditor.putInt(getString(R.string.ScreentoneThreshold), 59);
						preferencesEditor.putInt(getString(R.string.LineCannyThreshold1), 77);
						preferencesEditor.putInt(getString(R.string.LineCannyThreshold2), 178);
						preferencesEditor.putInt(getString(R.string.MaskCannyThreshold1), 42);
						preferencesEditor.putInt(getString(R.string.MaskCannyThreshold2), 140);
						break;
					case 2:
						preferencesEditor.putInt(getString(R.string.BlockThreshold), 60);
						preferencesEditor.putInt(getString(R.string.ScreentoneThreshold), 118);
						preferencesEditor.putInt(getString(R.string.LineCannyThreshold1), 77);
						preferencesEditor.putInt(getString(R.string.LineCannyThreshold2), 120);
						preferencesEditor.putInt(getString(R.string.MaskCannyThreshold1), 20);
						preferencesEditor.putInt(getString(R.string.MaskCannyThreshold2), 105);
						break;
					default:
						preferencesEditor.putInt(getString(R.string.BlockThreshold), 50);
						preferencesEditor.putInt(getString(R.string.ScreentoneThreshold), 105);
						preferencesEditor.putInt(getString(R.string.LineCannyThreshold1), 77);
						preferencesEditor.putInt(getString(R.string.LineCannyThreshold2), 120);
						preferencesEditor.putInt(getString(R.string.MaskCannyThreshold1), 20);
						preferencesEditor.putInt(getString(R.string.MaskCannyThreshold2), 105);
						break;
				}
				preferencesEditor.commit();
				ret = true;
			} else if (key.equals(getString(R.string.randomframe_key))) {
				// ランダムフレーム設定
				boolean isRandomFrame = Boolean.parseBoolean(newValue.toString());
				// Only turning the option on triggers the location check; turning it off is
				// accepted without one.
				if (isRandomFrame) {
					LocationManager manager =
							(LocationManager)MangaPreference.this.getSystemService(Context.LOCATION_SERVICE);
					// If the network location provider is off, a cancelable dialog offers to open
					// the system location settings, and its cancel button does nothing; the
					// checkbox change is accepted either way.
					if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MangaPreference.this);
						AlertDialog dialog = builder.create();
						dialog.setCancelable(true);
						dialog.setMessage(getString(R.string.notice_location_setting));
						dialog.setButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						});
						dialog.setButton2(getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						dialog.show();
					}
				}
				ret = true;
			}
			return ret;
		}
	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Twitter stores its own credentials, so case 10 only refreshes the summary when a key is
		// now present, whatever the result code. Facebook returns its tokens in the intent, so
		// case 20 saves them here.
		switch (requestCode) {
			case 10: // twitter
				if (preferences.getString(getString(R.string.twitter_key), null) != null) {
					twitterScreen.setSummary(getString(R.string.twitter_account));
				}
				break;
			case 20: // facebook
				if (resultCode == RESULT_OK) {
					String error = data.getStringExtra("error");
					// When the login reports an error, nothing is stored and the summary keeps its
					// not-linked text.
					if (error == null) {
						preferencesEditor.putString(getString(R.string.facebook_access_token),
								data.getStringExtra("access_token"));
						preferencesEditor.putString(getString(R.string.facebook_code),
								data.getStringExtra("code"));
						// The key receives the account label string, which onCreate later shows
						// directly as the summary.
						preferencesEditor.putString(getString(R.string.facebook_key), getString(R.string.facebook_account));
						preferencesEditor.commit();
						facebookScreen.setSummary(getString(R.string.facebook_account));
					}
				}
				break;
            case 30: // SNS Path
                if (resultCode == RESULT_OK) {
                    if (preferences.getString(getString(R.string.sns_path_key), null) != null) {
                        // Like Twitter, the summary changes only if the child activity stored a
                        // key, and here also only on RESULT_OK.
                        snsPathScreen.setSummary(getString(R.string.sns_path_account));
                    }
                }
                break;
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is set before super.onCreate so that it applies to the window being created.
		setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		 
		// アクションバーに戻るボタンを表示
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferencesEditor = preferences.edit();
		
		// Each account summary shows the stored key value, which is the account label, or the
		// not-linked text when nothing is stored.
		twitterScreen = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.twitter_key));
		twitterScreen.setOnPreferenceClickListener(clickListener);
		String twitter_key = preferences.getString(getString(R.string.twitter_key), getString(R.string.no_twitter_account));
		twitterScreen.setSummary(twitter_key);
		
		facebookScreen = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.facebook_key));
		facebookScreen.setOnPreferenceClickListener(clickListener);
		String facebook_key = preferences.getString(getString(R.string.facebook_key), getString(R.string.no_facebook_account));
		facebookScreen.setSummary(facebook_key);

        snsPathScreen = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.sns_path_key));
        snsPathScreen.setOnPreferenceClickListener(clickListener);
        String sns_key = preferences.getString(getString(R.string.sns_path_key), getString(R.string.no_sns_path_account));
        snsPathScreen.setSummary(sns_key);
		
		randomFrameCheckBox = (CheckBoxPreference)getPreferenceScreen().findPreference(getString(R.string.randomframe_key));
		randomFrameCheckBox.setOnPreferenceChangeListener(changeListener);
		
		brightnessList = (ListPreference)getPreferenceScreen().findPreference(getString(R.string.brightness_key));
		brightnessList.setOnPreferenceChangeListener(changeListener);
		String[] array = getResources().getStringArray(R.array.brightness_v); 
		// The stored value is parsed as an index to choose the summary text, and setValue keeps
		// the list's selection in line with the stored value.
		String defaultKey = array[1];
		String value = preferences.getString(getString(R.string.brightness_key), defaultKey);
		brightnessList.setSummary(array[Integer.parseInt(value)]);
		brightnessList.setValue(value);
		
		faqScreen = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.faq_key));
		faqScreen.setOnPreferenceClickListener(clickListener);
		faqScreen.setSummary("");
		
		policyScreen = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.policy_key));
		policyScreen.setOnPreferenceClickListener(clickListener);
		policyScreen.setSummary("");
		
		copyrightScreen = (PreferenceScreen)getPreferenceScreen().findPreference(getString(R.string.copyright_key));
		copyrightScreen.setOnPreferenceClickListener(clickListener);
		copyrightScreen.setSummary("©EXAMPLE VENDOR 2012 All rights reserved");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no menu items; only the action bar home button is handled.
		return super.onCreateOptionsMenu(menu);
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // The home button closes the screen and returns to the calling activity; any result
            // set on that path is not shown here.
            finish();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onResume() {
		// No refresh is done on resume; summaries change only in onCreate, in the click listener
		// and in onActivityResult.
		super.onResume();
	}
	
}
