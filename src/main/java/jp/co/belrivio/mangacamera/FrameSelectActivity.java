/*
 * Shows frame thumbnails in a grid, filtered by a directory picked from a slide-in list, and hands
 * the chosen frame back through default shared preferences. onCreate builds the directory list and
 * the first thumbnail set on the UI thread. Later reloads, after a list tap or a return that left
 * frame_reload set, run loadFrames on a worker thread through run. The Handler then swaps the new
 * paths, codes and adapter into the grid on the UI thread. A grid tap stores the chosen frame's
 * foreground path and code, sets RESULT_OK and finishes.
 */
package jp.co.belrivio.mangacamera;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.belrivio.mangacamera.database.DatabaseHelper;
import jp.co.belrivio.mangacamera.util.BitmapCache;

/**
 * Runnable lets the activity itself be the body of each reload thread.
 */
public class FrameSelectActivity extends SherlockActivity implements OnItemClickListener, Runnable {
	private SharedPreferences prefs = null;
	SharedPreferences.Editor prefsEditor = null;
	GridView gridView = null;
	ListView listView = null;
	ImageView newImage = null;	
	/**
	 * True while the directory list is slid open; only toggleSidebar flips it.
	 */
	boolean drawerOpen = false;
	BitmapAdapter frameAdapter = null;
	private ArrayAdapter listAdapter = null;
	private DatabaseHelper frameDb = null;
	private String[] thumbnailPaths;
	private String[] frameCodes;
	/** The lists loadFrames built last; the grid takes them over with its new adapter. */
	private String[] loadedPaths;
	private String[] loadedCodes;
	/**
	 * Rows keep the same order as the list entries after the leading "all" row, so list position N
	 * maps to parentList entry N-1.
	 */
	List parentList = null;
	/**
	 * An empty string means no filter; otherwise it is a prefix matched against directory_code,
	 * and it is persisted under "directory_code".
	 */
	String directoryCode = "";

	// 読み込んだフレームをグリッドに反映
	private Handler handler = new Handler() {
		// Runs on the thread that created the Handler during activity construction, so touching
		// the grid is allowed here.
		final public void handleMessage(Message msg) {
			thumbnailPaths = loadedPaths;
			frameCodes = loadedCodes;
			gridView.setAdapter(frameAdapter);
			gridView.invalidateViews();
		}
	};
	
	/**
	 * Builds loadedPaths and loadedCodes in query order. The bitmap list follows the same order, so
	 * grid position N maps to row N in both arrays once the grid shows those bitmaps.
	 */
	private ArrayList loadFrames() {
		// フレーム一覧を取得
		DatabaseHelper db = new DatabaseHelper(FrameSelectActivity.this);		
		// With no filter, rows are grouped by frame_code and listed newest first. Otherwise a LIKE
		// prefix on directory_code is used, with single quotes doubled so a code such as a'b
		// becomes 'a''b%' and stays inside the literal.
		List frameList = db.queryList("".equals(directoryCode) ? "SELECT * FROM mancame_frame_list GROUP BY frame_code ORDER BY created desc,id asc" : "SELECT * FROM mancame_frame_list WHERE directory_code like '"+directoryCode.replace("'", "''")+"%' GROUP BY frame_code ORDER BY id asc");
		ArrayList bitmaps = new ArrayList();
		String framesPath = getFileStreamPath(getResources().getString(R.string.frame_folder)).getAbsolutePath();

		String[] thumbnailPaths = new String[frameList.size()];
		String[] frameCodes = new String[frameList.size()];
		BitmapFactory.Options opt;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Zero means the scale is not computed yet; the first thumbnail that misses the cache sets
		// it, and every later miss reuses it.
		int inSampleSize = 0;

		for(int index = 0;index < frameList.size();index++){
			Bundle frameData = (Bundle)frameList.get(index);
			thumbnailPaths[index] = framesPath+"/"+frameData.getString("content_code")+"/"+frameData.getString("frame_code")+"/thumbnail.png";
			frameCodes[index] = frameData.getString("frame_code");
			if (BitmapCache.getBitmap(thumbnailPaths[index]) != null) {
				bitmaps.add(BitmapCache.getBitmap(thumbnailPaths[index]));
			} else {								
				opt = new BitmapFactory.Options();
				// For example, a 1080 px wide screen gives 1080/4 = 270, and a 600 px thumbnail
				// gives 600/270 + 1 = 3, so thumbnails decode near a quarter of the screen width.
				if (inSampleSize == 0 ){
					// 表示サイズをオプションに設定
					opt.inJustDecodeBounds = true;						
					// A bounds-only decode returns no bitmap and only fills outWidth and
					// outHeight.
					BitmapFactory.decodeFile(thumbnailPaths[index], opt);				

			        // スケールを計算
					inSampleSize = opt.outWidth / (metrics.widthPixels/4) + 1;
				}
		        // 計算したスケールをオプションに設定して
		        opt.inSampleSize = inSampleSize;
		        // 実際に読み込みます。 		
				opt.inPurgeable = true;
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				// Reset here because the same options object may have just done the bounds-only
				// pass, which would make the real decode return no bitmap.
				opt.inJustDecodeBounds = false;
				
				Bitmap bmp = BitmapFactory.decodeFile(thumbnailPaths[index], opt);
				// Keyed by the full thumbnail path, so a later reload of the same frame is served
				// from the cache at the check above.
				BitmapCache.putBitmap(thumbnailPaths[index], bmp);
				bitmaps.add(bmp);
			}
		}
		// Set only after the whole loop, so both arrays match the returned bitmap list in length
		// and order.
		loadedPaths = thumbnailPaths;
		loadedCodes = frameCodes;
		return bitmaps;
	}
	final void toggleSidebar() {
		WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
		// The grid slides by 80% of the display width.
		int displayWidth = (int)(wm.getDefaultDisplay().getWidth() * 0.8);

		// split view
		TranslateAnimation translate;
		AnimationSet animationSet = new AnimationSet(false);
		// Opening shows the list at once and disables the grid. Closing re-enables the grid but
		// hides the list only when the animation ends, so the list stays visible while the grid
		// slides back.
		if (!drawerOpen) {
			translate = new TranslateAnimation(0, displayWidth,0,0);
			drawerOpen = true;

			listView.setVisibility(View.VISIBLE);
			gridView.setEnabled(false);
		} else {
			translate = new TranslateAnimation(displayWidth,0,0,0);
			drawerOpen = false;

			gridView.setEnabled(true);
			animationSet.setAnimationListener(new Animation.AnimationListener(){

				public final void onAnimationEnd(Animation anim) {
					listView.setVisibility(View.INVISIBLE);
				}

				public final void onAnimationRepeat(Animation anim) {
				}

				public final void onAnimationStart(Animation anim) {
				}

			});
		}
		animationSet.addAnimation(translate);
		animationSet.setDuration(300);
		animationSet.setZAdjustment(Animation.ZORDER_TOP);

		// fillAfter keeps the grid drawn at its end offset after the 300 ms run, so it stays
		// shifted while the drawer is open.
		animationSet.setFillAfter(true);
		animationSet.setFillEnabled(false);
		gridView.startAnimation(animationSet);
	}

	/**
	 * switchView is false only on the call from onCreate, which must look up listView; with true
	 * the existing view is reused and redrawn.
	 */
	private void refreshDirectoryList(boolean switchView) {
		// ディレクトリ一覧を取得
		parentList = frameDb.queryList("SELECT * FROM mancame_parent");			
		List items = new ArrayList();
		// ディレクトリごとの表示データを作成 グループ直下のディレクトリ
		items.add(getString(R.string.AllSelect));
		// With an empty table the list holds only the "all" entry.
		if(!parentList.isEmpty()){
			Iterator itr = parentList.iterator();
			while(itr.hasNext()) {
				Bundle parentData = (Bundle)itr.next();
				items.add(parentData.getString("name"));
			}
		}
		if(!switchView){
			listView = (ListView)findViewById(R.id.list_view);
		}
		listAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, items);
		listView.setAdapter(listAdapter);
		if(switchView){
			listView.invalidateViews();
		}
	}
	
	/**
	 * requestCode and resultCode are ignored; only the frame_reload preference decides whether to
	 * reload.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 戻ってきたらフレーム一覧をリロード
		boolean isReloadedFrames = prefs.getBoolean("frame_reload", false);
		// The flag is removed after it is read, so a later return without a new flag does not
		// reload again.
		if (isReloadedFrames) {
			refreshDirectoryList(true);
			prefsEditor.remove("frame_reload");
			prefsEditor.commit();
			// フレーム一覧を読み直す
			new Thread(this).start();
		}
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // The theme is set before super.onCreate so it applies to the inflated layout.
	    setTheme(R.style.Theme_Sherlock_Light_DarkActionBar);		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.frame_select);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);		
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
	   
	    newImage = (ImageView)findViewById(R.id.new_image);
	    // The badge shows until the user taps it or opens the shop menu item, because both set
	    // notice_new_shop to true.
	    if(!prefs.getBoolean("notice_new_shop", false)){
	    	newImage.setVisibility(View.VISIBLE);
	    }
	    newImage.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				prefsEditor.putBoolean("notice_new_shop",true);
				prefsEditor.commit();
				newImage.setVisibility(View.INVISIBLE);
			}
		});
	    
	    // Restores the last chosen directory, so the grid opens on the same filter.
	    directoryCode = prefs.getString("directory_code", "");	

	    frameDb = new DatabaseHelper(FrameSelectActivity.this);			
		// Must run before the listener below, because this call assigns listView.
		refreshDirectoryList(false);
     
		listView.setOnItemClickListener(new OnItemClickListener() {
			public final void onItemClick(AdapterView parent, View view, int pos, long id){
				// Position 0 is the "all" row; every other row is offset by one into parentList.
				if (pos == 0) {
					directoryCode = "";
				} else {
					directoryCode = ((Bundle)parentList.get(pos-1)).getString("directory_code");
				}
				prefsEditor.putString("directory_code",directoryCode);
				prefsEditor.commit();
				if (drawerOpen) {
					toggleSidebar();
				}
				// The reload runs off the UI thread through run, which posts to the handler when
				// it is done.
				new Thread(FrameSelectActivity.this).start();
			}
		});
		// Stays hidden until toggleSidebar opens the drawer.
		listView.setVisibility(View.INVISIBLE);
	    
		// フレームの画像を読み込み
		ArrayList bitmaps = loadFrames();
		// This first load runs on the UI thread, and its arrays are copied so onItemClick can
		// index them before any reload.
		thumbnailPaths = loadedPaths;
		frameCodes = loadedCodes;
		
		frameAdapter = new BitmapAdapter(getApplicationContext(), bitmaps);
		gridView = (GridView) this.findViewById(R.id.gridView1);
		gridView.setAdapter(frameAdapter);
		gridView.setOnItemClickListener(this);
			
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.select_view, menu);
	    return super.onCreateOptionsMenu(menu);	    	
	}

	@Override
	public void onItemClick(AdapterView adapter, View view, int pos, long id) {
		Resources res = getResources();
		
		// pos indexes the arrays in the adapter's order; for example, .../C/F/thumbnail.png
		// becomes .../C/F/foreground.png in the same frame folder.
		String foregroundPath = thumbnailPaths[pos].replace("thumbnail.png", "foreground.png");
		prefsEditor.putString(res.getString(R.string.select_frame), foregroundPath);
		prefsEditor.putString("select_frame_code", frameCodes[pos]);
		prefsEditor.commit();

		// No intent data is returned; the caller reads the selection from the preferences
		// committed above.
		this.setResult(RESULT_OK, null);
		finish();
	}

	@Override
	public boolean onMenuItemSelected (int featureId, MenuItem item) {
		// Returns true whatever the super call returns.
		super.onMenuItemSelected (featureId, item);	   
		return true;
	}

	/**
	 * menu_sort toggles the directory drawer. menu_cart clears the new badge and opens
	 * ItemListActivity with request code 10, and its return comes back through onActivityResult.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		    finish();
		    break;
		case R.id.menu_sort:
			toggleSidebar();
		    break;
		case R.id.menu_cart:
		    if(!prefs.getBoolean("notice_new_shop", false)){
		    	prefsEditor.putBoolean("notice_new_shop",true);
		    	prefsEditor.commit();
		    	newImage.setVisibility(View.INVISIBLE);
		    }
		    Intent intent = new Intent(this, ItemListActivity.class);
			startActivityForResult(intent, 10);
			break;
		default:
			break;
		}
		// super is called after the switch for every item, including the handled ones.
		return super.onOptionsItemSelected(item);
	}
	
	public void onTapButton(View v) {
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void run() {
		// Serialises overlapping reloads, since list taps and returns from the shop can each start
		// a thread. The grid keeps its adapter, paths and codes until the handler swaps them.
		synchronized(this) {
			ArrayList bitmaps = loadFrames();
			frameAdapter = new BitmapAdapter(getApplicationContext(), bitmaps);
		}
		// Sent outside the lock after each reload, so each reload ends with one grid swap on the
		// UI thread.
		handler.sendEmptyMessage(0);
	}

}
