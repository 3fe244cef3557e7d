/*
 * Base for the app's Robolectric tests. Before each test it serves the test's temporary folder
 * over loopback HTTP and points the JVM's HTTP proxy at it, so the app's media URLs are answered
 * from that folder. Subclasses call launch, then read and tap the category and sound lists through
 * the helpers. After each test, closeApp destroys a still-open activity and stops the server.
 */
package com.weltemex.ggyy.wxapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.weltemex.ggyy.AppStart;
import com.weltemex.ggyy.R;

import java.util.ArrayList;
import java.util.List;

import mediaserver.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as AppStart does, with the media server stand-in serving a folder of the test's own. */
@RunWith(RobolectricTestRunner.class)
public abstract class ActivityCase {
	@Rule
	public TemporaryFolder media = new TemporaryFolder();
	protected MediaServer server;
	protected ActivityController<? extends Activity> controller;
	protected Activity activity;

	@Before
	public void serveMedia() throws Exception {
		// The server takes a free port, so the proxy port can only be read from it once it is
		// built.
		server = new MediaServer(media.getRoot());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@After
	public void closeApp() {
		// A test may already have called destroy, which clears controller, so a second pause, stop
		// and destroy is skipped.
		if (controller != null) {
			destroy();
		}
		server.stop();
	}

	protected void launch(Intent intent) throws Exception {
		controller = AppStart.launch(intent);
		activity = controller.get();
	}

	protected void launch() throws Exception {
		launch(AppStart.launcherIntent());
	}

	protected void destroy() {
		controller.pause().stop().destroy();
		// Clearing the field lets a test destroy and launch again, and tells closeApp there is
		// nothing left to destroy.
		controller = null;
	}

	protected ListView categories() {
		return activity.findViewById(R.id.list_categories);
	}

	protected ListView sounds() {
		return activity.findViewById(R.id.list_items);
	}

	protected static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(list.getAdapter().getItem(i).toString());
		}
		return names;
	}

	protected static void tap(ListView list, int position) {
		// getChildAt counts only visible rows, so the adapter position is shifted by the first
		// visible one; for example, position 7 with row 3 first visible is child 4. Idling
		// afterwards runs whatever the click posted.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
