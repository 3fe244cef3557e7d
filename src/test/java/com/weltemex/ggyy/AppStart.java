/*
 * Launches the app under Robolectric the way its launcher would, then prints the two lists it
 * shows. launcherIntent resolves the package's launch intent. launch mounts external storage and
 * gives every media source a fixed length. It then builds the activity named by the intent and
 * pumps the main looper until the category list has rows. The start test reads both lists back
 * from that controller, and ActivityCase reuses both static methods.
 */
package com.weltemex.ggyy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as its host does (run with mvn test -Dtest=AppStart): external storage mounted,
 * media info for whatever is played, and the manifest's launcher intent creating the activity.
 * It prints what the screen shows once the database is open.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	public static Intent launcherIntent() {
		Context context = RuntimeEnvironment.getApplication();
		return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
	}

	public static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every data source reports a 1000 ms length with no preparation delay, so a play can run
		// to completion once the looper idles.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The activity class is taken from the intent's component, so an intent with extra values
		// added still starts the launcher activity.
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
		ListView categories = controller.get().findViewById(R.id.list_categories);
		// Sleeping lets work on other threads go on, and idling runs whatever it posted to the
		// main looper. This repeats up to 500 rounds of 10 ms, about five seconds. The controller
		// is returned even if the list stays empty, as it does when the database cannot be
		// written.
		for (int i = 0; i < 500 && categories.getChildCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return controller;
	}

	@Test
	public void start() throws Exception {
		Activity activity = launch(launcherIntent()).get();
		ListView categories = activity.findViewById(R.id.list_categories);
		System.out.println("Categories:");
		for (int i = 0; i < categories.getAdapter().getCount(); i++) {
			View row = categories.getAdapter().getView(i, null, categories);
			// A row counts as selected when its background was inflated from the selected-category
			// drawable, and it is then printed with a leading star.
			boolean selected = shadowOf(row.getBackground()).getCreatedFromResId() == R.drawable.ic_category_selected;
			System.out.println((selected ? " * " : "   ") + ((TextView) row).getText());
		}
		ListView sounds = activity.findViewById(R.id.list_items);
		System.out.println("Sounds:");
		// Sounds are printed from the adapter's items rather than inflated rows; the tests compare
		// those items' toString with the names on screen.
		for (int i = 0; i < sounds.getAdapter().getCount(); i++) {
			System.out.println("   " + sounds.getAdapter().getItem(i));
		}
	}
}
