/*
 * Uploads the picture passed in the intent's "image" bytes, along with the typed message, frame
 * code, location and language, and shows a smaller preview while the user picks where to share.
 * The "share_type" extra picks the flow: postShare sends only one service's tokens for 30 and 40,
 * and the toggled services' tokens for 60 and 45, with 45 marked as a campaign post. Any other
 * type closes the screen. The ordinary share button runs run() on a worker thread, which calls
 * postShare and then signals finishHandler to toast resultMessage and close. When frame data holds
 * "cp_kind", the button instead posts to the campaign link and reports through resultMap and
 * resultHandler, which show a dialog and keep the screen open.
 */
package jp.co.belrivio.mangacamera;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.belrivio.mangacamera.util.ApiClient;
import jp.co.belrivio.mangacamera.util.FrameUtils;

public class ShareActivity extends SherlockActivity implements OnClickListener, Runnable {

	/**
	 * Default shared preferences, read for the stored service tokens, the saved toggle states and
	 * the selected frame code.
	 */
	SharedPreferences prefs = null;
	private SharedPreferences.Editor prefsEditor = null;
	private Bitmap bitmap = null;
	private int shareType = 0;
	
	/**
	 * Full-size bytes from the intent; both upload paths send these, not the subsampled preview
	 * bitmap.
	 */
	byte[] imageBytes = null;
	EditText messageEdit = null;
	
	ProgressDialog progressDialog = null;
	/**
	 * Text shown by finishHandler; the postShare callbacks set it on the worker thread.
	 */
	String resultMessage = "";
	
	private LinearLayout checkArea = null;
	private ToggleButton twitterToggle = null;
	private ToggleButton facebookToggle = null;
	private ToggleButton pathToggle = null;
	
	private LinearLayout campaignArea = null;
	private TextView campaignExplain = null;
	private TextView campaignAgreement = null;
	
	private CheckBox checkBox = null;

	/**
	 * Bundle from the "frame_data" extra; for share type 45 its keys decide the campaign layout
	 * and links, so it must be present then.
	 */
	Bundle frameData = null;
	
	/**
	 * Built while the activity is constructed, so it handles messages on the main thread; run()
	 * signals it from the worker thread to dismiss the dialog, toast and close.
	 */
	private Handler finishHandler = new Handler() {
		@Override
		public final void handleMessage(Message message) {
			progressDialog.dismiss();
			Toast.makeText(ShareActivity.this, resultMessage, Toast.LENGTH_SHORT).show();
			finish();
		}
	};

	@Override
	public void run() {
		postShare();
		
		// Sent only after postShare returns, so the toast shows whatever resultMessage held at
		// that moment.
		finishHandler.sendEmptyMessage(0);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Without a network the screen closes at once and none of the set-up below runs.
        if (!ApiClient.isNetworkAvailable(this)) {
			Toast.makeText(this, R.string.notice_network_no, Toast.LENGTH_SHORT).show();
        	finish();
        } else {
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			prefsEditor = prefs.edit();
			
			Intent intent = getIntent();
	        imageBytes = intent.getByteArrayExtra("image");
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes a subsampled preview to save memory; the upload still sends the full
			// imageBytes.
			options.inSampleSize = 3;
			bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
			shareType = intent.getIntExtra("share_type", 0);
			
			((Button)findViewById(R.id.share_btn)).setOnClickListener(this);
			
			ImageView imageView = (ImageView)findViewById(R.id.imageView);
			imageView.setImageBitmap(bitmap);
			imageView.invalidate();
			
			messageEdit = (EditText)findViewById(R.id.editText1);

			checkArea = (LinearLayout)findViewById(R.id.share_check_area);
	        twitterToggle = (ToggleButton)findViewById(R.id.share_twitter);
			twitterToggle.setOnClickListener(this);
			
			facebookToggle = (ToggleButton)findViewById(R.id.share_facebook);
			facebookToggle.setOnClickListener(this);

			pathToggle = (ToggleButton)findViewById(R.id.share_path);
			pathToggle.setOnClickListener(this);

			// Each toggle is enabled only when that service's token is stored, and then restores
			// its last saved state, defaulting to checked.
			if (prefs.getString(getString(R.string.twitter_token), null) != null) {
				twitterToggle.setEnabled(true);
				twitterToggle.setChecked(prefs.getBoolean(getString(R.string.use_share_twitter), true));
			} else {
				twitterToggle.setEnabled(false);
			}
			if (prefs.getString(getString(R.string.facebook_access_token), null) != null) {
				facebookToggle.setEnabled(true);
				facebookToggle.setChecked(prefs.getBoolean(getString(R.string.use_share_facebook), true));
			} else {
		        facebookToggle.setEnabled(false);
			}
			if (prefs.getString(getString(R.string.sns_path_access_token), null) != null) {
				pathToggle.setEnabled(true);
				pathToggle.setChecked(prefs.getBoolean(getString(R.string.use_share_path), true));
			} else {
		        pathToggle.setEnabled(false);
			}
			
			frameData = (Bundle)intent.getParcelableExtra("frame_data");

			campaignArea = (LinearLayout)findViewById(R.id.campaign_area);
			campaignExplain = (TextView)findViewById(R.id.campaign_explain);
			campaignAgreement = (TextView)findViewById(R.id.campaign_agreement);
			
			checkBox = (CheckBox)findViewById(R.id.check_box);
			
			switch (shareType) {
			case 45:
				campaignArea.setVisibility(View.VISIBLE);

				// Campaign frames with "cp_kind" hide the service toggles and replace the share
				// button's listener, so this path posts only to the campaign link and skips the
				// toggle check in onClick.
				if (frameData.containsKey("cp_kind")) {
					checkArea.setVisibility(View.GONE);

					Button btnShare = (Button)findViewById(R.id.share_btn);
					btnShare.setOnClickListener(null);
					btnShare.setOnClickListener(new OnClickListener() {
						
						@Override
						public final void onClick(View view) {
							// The dialog is built once and reused on later taps.
							if (progressDialog == null) {
								progressDialog = new ProgressDialog(ShareActivity.this);
								progressDialog.setTitle(getString(R.string.dialog_title_communication));
								progressDialog.setMessage("Now Loading...");
								progressDialog.setCancelable(false);
								progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							}
							progressDialog.show();

							new Thread(new Runnable() {
								@Override
								public final void run() {
									// Runs off the main thread and posts to the endpoint held in
									// frameData's "cp_post_link", filling resultMap for
									// resultHandler.
									final String uri = frameData.getString("cp_post_link");
									
									HashMap<String, String> paramMap = new HashMap<String, String>();
									paramMap.put("message", messageEdit.getText().toString());
									// Falls back to frame code "100" when none has been selected.
									paramMap.put("frame_code", prefs.getString("select_frame_code", "100"));
									// Latitude is read from index 0 and longitude from index 1,
									// and both are sent as decimal strings.
									double[] c = FrameUtils.getCoordinates(ShareActivity.this);
									paramMap.put("latitude", String.valueOf(c[0]));
									paramMap.put("longitude", String.valueOf(c[1]));
									paramMap.put("no_name", "1");
							        paramMap.put("type", "0");
							        HashMap<String, byte[]> fileMap = new HashMap<String, byte[]>();
							        fileMap.put("image", imageBytes);
						            try {
							            ApiClient.postMultipart(uri, paramMap, fileMap, ShareActivity.this, new ResultCallback() {
							            	@Override
											public final void onValue(String message, Object values) {
												// Only the first link entry is used; an empty list
												// records result "0" with the server message.
												List<Map<String, String>> linkList = (List<Map<String, String>>)values;
												resultMap.clear();
												if (linkList.size() > 0) {
													String link = linkList.get(0).get("link");
													String text = linkList.get(0).get("text");
													resultMap.put("result", "1");
													resultMap.put("message", message);
													resultMap.put("link", link);
													resultMap.put("link_text", text);
												} else {
													resultMap.put("result", "0");
													resultMap.put("message", message);
												}
											}
											
											@Override
											public final void onMessage(String message) {
												resultMap.put("result", "0");
												resultMap.put("message", message);
											}
											
											@Override
											public final void onFinished() {
												// Stores a fixed post-error text and marks the
												// result as failed.
												resultMessage = getString(R.string.dialog_mosaic_post_error);
												resultMap.put("result", "0");
												resultMap.put("message", resultMessage);
											}
										});
									} catch (IOException e) {
										e.printStackTrace();
										// A failed request is reported through the same resultMap,
										// so resultHandler finds a "result" of "0".
										resultMap.put("result", "0");
										resultMap.put("message", getString(R.string.dialog_mosaic_post_error));
									}

									// Sent after the request returns or throws, handing resultMap
									// to resultHandler on the main thread.
									resultHandler.sendEmptyMessage(0);
								}
							}).start();
						}
					});
					// The agreement link takes its text from "cp_link_text2" and its target from
					// "cp_link2", and is underlined to look like a link.
					campaignAgreement.setVisibility(View.VISIBLE);
					campaignAgreement.setText(frameData.getString("cp_link_text2"));
					campaignAgreement.getPaint().setUnderlineText(true);
					campaignAgreement.setOnClickListener(new OnClickListener() {
						
						@Override
						public final void onClick(View view) {
							Uri uri = Uri.parse(frameData.getString("cp_link2"));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});

					campaignExplain.setText(frameData.getString("cp_link_text"));
					campaignExplain.getPaint().setUnderlineText(true);
					campaignExplain.setOnClickListener(new OnClickListener() {
						
						@Override
						public final void onClick(View view) {
							Uri uri = Uri.parse(frameData.getString("cp_link"));
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
						}
					});
				} else {
					// Without "cp_kind" only one link is shown, with text from "text"; onClick's
					// campaign_explain case handles the tap and opens "link".
					campaignAgreement.setVisibility(View.GONE);

					campaignExplain.setText(frameData.getString("text"));
					campaignExplain.getPaint().setUnderlineText(true);
					campaignExplain.setOnClickListener(this);
				}
				
				checkBox.setChecked(true);
				break;
			// Types 40, 30 and 60 need no extra layout; they differ only in what postShare sends.
			case 40:
				break;
			case 30:
				break;
			case 60:
				break;
			default :
				finish();
			}
			
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	            // From Honeycomb on, this lifts the StrictMode thread limits for the main thread,
	            // so the policy does not block network calls made on it.
	            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
	        }

			// Started here, before either upload path reads getCoordinates.
			FrameUtils.requestLocation(this);
        }
        
	}

	/**
	 * Raw map shared between the campaign worker thread and resultHandler, with keys "result" ("1"
	 * or "0"), "message" and, on success, "link" and "link_text"; only onValue clears it.
	 */
	final HashMap resultMap = new HashMap();
	Handler resultHandler = new Handler() {
		@Override
		public final void handleMessage(Message message) {
			progressDialog.dismiss();
			// Success shows the server message with a button labelled by link_text that opens
			// link, plus a cancel button. Anything else shows the message with a single dismiss
			// button. The screen stays open in both cases.
			if (((String)resultMap.get("result")).equals("1")) {
				Builder dialogBuilder = new AlertDialog.Builder(ShareActivity.this);
				dialogBuilder.setMessage((CharSequence)resultMap.get("message"));
				dialogBuilder.setPositiveButton((CharSequence)resultMap.get("link_text"), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse((String)resultMap.get("link"));
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				});
				dialogBuilder.setNegativeButton(getString(R.string.dialog_mosaic_cancel), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
					    dialog.cancel();
					}
				});
				AlertDialog dialog = dialogBuilder.create();
				// Requested before show(), since window features must be set before the dialog's
				// content is created.
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.show();
			} else {
				Builder dialogBuilder = new AlertDialog.Builder(ShareActivity.this);
				dialogBuilder.setMessage((CharSequence)resultMap.get("message"));
				dialogBuilder.setNegativeButton(getString(R.string.dialog_mosaic_alert_button), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
					    dialog.dismiss();
					}
				});
				AlertDialog dialog = dialogBuilder.create();
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.show();
			}
		}
	};
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 10 and 30 close the screen only when the result is not OK. Code 20 also saves the
		// returned facebook access token, code and account key, and closes on failure.
		switch (requestCode) {
		case 10:
			if (resultCode != RESULT_OK) {
				finish();
			}
			break;
		case 20:
			if (resultCode == RESULT_OK) {
				prefsEditor.putString(getString(R.string.facebook_access_token), data.getStringExtra("access_token"));
				prefsEditor.putString(getString(R.string.facebook_code), data.getStringExtra("code"));
				prefsEditor.putString(getString(R.string.facebook_key), getString(R.string.facebook_account));
				prefsEditor.commit();
			} else {
				finish();
			}
			break;
		case 30:
			if (resultCode != RESULT_OK) {
				finish();
			}
			break;
		}
	}


	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		super.onMenuItemSelected(featureId, item);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates nothing, so the bar offers only the up arrow enabled in onCreate.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The up arrow simply closes this screen.
		case android.R.id.home:
			finish();
			break;
			
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds the form for the frame-post URL and sends it with the image; the outcome lands in
	 * resultMessage through the callback, and the return value is always null.
	 */
	private String postShare()  {
		HashMap<String, String> paramMap = new HashMap<String, String>();
		// code is today's date from FrameUtils, and key is its SHA-256 hex digest; both are sent
		// together.
		String code = FrameUtils.getTodayDate();
		paramMap.put("code", code);
        paramMap.put("key", FrameUtils.sha256Hex(code));
        paramMap.put("message", this.messageEdit.getText().toString());
        paramMap.put("no_name", "1");
        
        // type is a bit set: 1 for facebook tokens, 2 for twitter and 4 for path. With the twitter
        // and path toggles on, type = 2 | 4 = 6.
        int type = 0;
        boolean campaign = false;
        switch (shareType) {
        case 40:
        	type = Integer.parseInt("1", 10);
			paramMap.put("fb_token", prefs.getString(getString(R.string.facebook_access_token), ""));
			paramMap.put("fb_token_secret", prefs.getString(getString(R.string.facebook_code), ""));
        	break;
        case 30:
        	type = Integer.parseInt("2", 10);
			paramMap.put("tw_token", prefs.getString(getString(R.string.twitter_token), ""));
			paramMap.put("tw_token_secret", prefs.getString(getString(R.string.twitter_secret_token), ""));
        	break;
        // Type 45 only raises the campaign flag, then falls through to 60 with no break.
        case 45:
        	campaign = true;
        	// a campaign post is also shared to the selected services
        case 60:
        	if (twitterToggle.isChecked()) {
	        	type |= Integer.parseInt("2", 10);
				paramMap.put("tw_token", prefs.getString(getString(R.string.twitter_token), ""));
				paramMap.put("tw_token_secret", prefs.getString(getString(R.string.twitter_secret_token), ""));
        	}
        	if (facebookToggle.isChecked()) {
	        	type |= Integer.parseInt("1", 10);
				paramMap.put("fb_token", prefs.getString(getString(R.string.facebook_access_token), ""));
				paramMap.put("fb_token_secret", prefs.getString(getString(R.string.facebook_code), ""));
        	}
        	if (pathToggle.isChecked()) {
	        	type |= Integer.parseInt("4", 10);
				paramMap.put("path_token", prefs.getString(getString(R.string.sns_path_access_token), ""));
				paramMap.put("path_token_secret", prefs.getString(getString(R.string.sns_path_code), ""));
        	}
			break;
        // Unknown types send type 0 and no tokens.
        default:
        	type = 0;
        }
		paramMap.put("type", Integer.toString(type));
        
        // Language code of the device's default locale, such as "ja".
        paramMap.put("lang", Locale.getDefault().getLanguage());
        {
	        double[] c = FrameUtils.getCoordinates(this);
			paramMap.put("latitude", String.valueOf(c[0]));
			paramMap.put("longitude", String.valueOf(c[1]));
        }
        paramMap.put("frame_code", this.prefs.getString("select_frame_code", "100"));

        HashMap<String, byte[]> fileMap = new HashMap<String, byte[]>();
        fileMap.put("image", imageBytes);
        
        // campaign_flag is sent only for type 45; other types omit the key.
        if (campaign) {
        	paramMap.put("campaign_flag", "1");
        }
        
        try {
            // Each callback just stores its text in resultMessage, and onFinished stores a fixed
            // error literal, as does the IOException branch below.
            ApiClient.postMultipartNoData(getString(R.string.url_frame_post), paramMap, fileMap, this, new ResultCallback() {
				@Override
				public final void onValue(String message, Object values) {
					resultMessage = message;
				}
				
				@Override
				public final void onMessage(String message) {
					resultMessage = message;
				}
				
				@Override
				public final void onFinished() {
					resultMessage = "エラー";
				}
			});
        } catch (IOException e) {
			e.printStackTrace();
			resultMessage = "エラー";
        }
        
        return null;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.share_btn:
			// At least one toggle must be on; otherwise a toast asks the user to pick one and
			// nothing is sent. Types 30 and 40 still send only their own tokens in postShare,
			// whatever the toggles show.
			boolean isSelect = facebookToggle.isChecked() || twitterToggle.isChecked() || pathToggle.isChecked();
			
			if (isSelect) {
				if (progressDialog == null) {
					progressDialog = new ProgressDialog(this);
					progressDialog.setTitle(getString(R.string.dialog_title_communication));
					progressDialog.setMessage("Now Loading...");
					progressDialog.setCancelable(false);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				}
				progressDialog.show();
				// Uses this activity as the Runnable, so run() does the upload off the main
				// thread.
				new Thread(this).start();
			} else {
				Toast.makeText(ShareActivity.this, R.string.notice_select_share, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.share_twitter :
			// Each toggle tap saves its new state at once, and onCreate restores it on the next
			// visit.
			prefsEditor.putBoolean(getString(R.string.use_share_twitter), twitterToggle.isChecked());
			prefsEditor.commit();
			break;
		case R.id.share_facebook :
			prefsEditor.putBoolean(getString(R.string.use_share_facebook), facebookToggle.isChecked());
			prefsEditor.commit();
			break;
		case R.id.share_path :
			prefsEditor.putBoolean(getString(R.string.use_share_path), pathToggle.isChecked());
			prefsEditor.commit();
			break;
		case R.id.campaign_explain:
			// Reached only in the campaign layout without "cp_kind", the one case that registers
			// this activity as campaign_explain's listener.
			Uri uri = Uri.parse(frameData.getString("link"));
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			break;
		}
	}
}
