/*
 * Starts the app as its host here would: the stand-in server up, MainActivity launched under
 * Robolectric (README: "Start the app"). It prints what the camera screen shows.
 */
package jp.co.belrivio.mangacamera;

import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.co.belrivio.mangacamera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

@RunWith(AppTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		StubServer server = StubServer.start();
		TestSupport.giveCameraWhiteBalance(0);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		RelativeLayout preview = (RelativeLayout) activity.findViewById(R.id.preview_container);
		ImageView frame = (ImageView) preview.getChildAt(1);
		System.out.println("MainActivity started: " + activity.getTitle());
		System.out.println("  preview: " + preview.getChildAt(0).getClass().getSimpleName());
		System.out.println("  frame over it: " + PreferenceManager.getDefaultSharedPreferences(activity).getString("select_frame", null)
				+ " (" + ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth() + " px wide)");
		// the host starts the service that GCM's registration intent names
		Robolectric.buildIntentService(GCMIntentService.class, Shadows.shadowOf(activity).getNextStartedService()).create().handleIntent();
		System.out.println("  push registration sent: " + server.received("/app/RegDevice_android.php").get(0).fields);
	}
}
