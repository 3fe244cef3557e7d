/*
 * Plays sounds through ShadowMediaPlayer against files served from the test's media folder. The
 * tests check the loading indicator, the pulse animation, the streamed URL, the cached file and
 * the release on pause. serveAndLaunch writes one file under the served path, launches, and keeps
 * the latest created MediaPlayer in player. cached polls for the cache file the app writes while
 * streaming.
 */
package com.weltemex.ggyy.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;

import com.weltemex.ggyy.R;
import com.weltemex.ggyy.SoundRes;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** Play a sound, streaming the first play while the file is cached. */
public class PlayTest extends ActivityCase {
	private MediaPlayer player;
	private Object[] midPlay;

	private void serveAndLaunch(String path, String content) throws Exception {
		File file = new File(media.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		launch();
		// The listener is set after launch, so player holds the MediaPlayer made by the latest
		// tap, which the later assertions read.
		ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> player = mp);
	}

	private static File cached(long id, String name) throws InterruptedException {
		File file = new File(SoundRes.getCacheFileName(id, name));
		// Checks up to 500 times, 10 ms apart, and returns the file whether or not it appeared, so
		// callers check exists or read it.
		for (int i = 0; i < 500 && !file.exists(); i++) {
			Thread.sleep(10);
		}
		return file;
	}

	@Test
	public void firstPlayStreamsWhileCachingThenPlaysFromTheFile() throws Exception {
		serveAndLaunch("jjyy/classic/a1.mp3", "sound a1");
		View row = sounds().getChildAt(0);
		View loading = row.findViewById(R.id.ly_loading);
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
		// At 500 ms, halfway through the 1000 ms sound, the event records the indicator's
		// visibility and the row's animation, because both change again by the end.
		info.scheduleEventAtOffset(500, (MediaPlayer mp, ShadowMediaPlayer shadow) -> midPlay = new Object[] { loading.getVisibility(), row.getAnimation() });
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> info);

		sounds().performItemClick(row, 0, 0);
		// The indicator shows right after the click, before idle lets preparation and playback
		// run.
		assertEquals(View.VISIBLE, loading.getVisibility());
		// The first play streams from the media URL, which the proxy settings send to the local
		// server.
		assertEquals(DataSource.toDataSource("http://storage.aliyun.com/jjyy/classic/a1.mp3"), shadowOf(player).getDataSource());
		idle();
		assertEquals(View.GONE, midPlay[0]);
		assertNotNull("the row pulses while it plays", midPlay[1]);
		assertEquals(State.PLAYBACK_COMPLETED, shadowOf(player).getState());
		assertNull("the pulse stops at the end", row.getAnimation());

		// The cache file is named from the sound's id, 1, and its name.
		File cache = cached(1, "早上好");
		assertEquals("sound a1", new String(Files.readAllBytes(cache.toPath()), StandardCharsets.UTF_8));
		tap(sounds(), 0);
		// The second tap plays the cached file's path instead of the URL.
		assertEquals(DataSource.toDataSource(cache.getPath()), shadowOf(player).getDataSource());

		controller.pause();
		// Pausing the activity releases the player, leaving it in END.
		assertEquals(State.END, shadowOf(player).getState());
	}

	@Test
	public void soundTheServerLacksStillPlaysAndLeavesNoCacheFile() throws Exception {
		serveAndLaunch("jjyy/funny/b1.mp3", "sound b1");
		// Only b1 is served, so the second classic sound, a2, gets a 404. Its name is read before
		// switching category changes the adapter.
		String missingName = sounds().getAdapter().getItem(1).toString();

		tap(sounds(), 1);
		// The play still streams and completes even though the server has no file at this path.
		assertEquals(DataSource.toDataSource("http://storage.aliyun.com/jjyy/classic/a2.mp3"), shadowOf(player).getDataSource());
		assertEquals(State.PLAYBACK_COMPLETED, shadowOf(player).getState());

		// Downloads run in order, so once b1 is cached the download of a2 is over.
		tap(categories(), 2);
		tap(sounds(), 0);
		assertTrue(cached(3, "哈哈哈哈").exists());
		// The 404 left no file under a2's cache name.
		assertFalse(new File(SoundRes.getCacheFileName(2, missingName)).exists());
	}

	@Test
	public void playThatCannotStartHidesTheLoadingIndicator() throws Exception {
		launch();
		// Preparing this URL throws, and the app must still hide the indicator it showed on the
		// tap.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://storage.aliyun.com/jjyy/classic/a1.mp3"), new IOException("unreachable"));
		tap(sounds(), 0);
		assertEquals(View.GONE, sounds().getChildAt(0).findViewById(R.id.ly_loading).getVisibility());

		File cache = new File(SoundRes.getCacheFileName(2, sounds().getAdapter().getItem(1).toString()));
		// With a cache file present the app plays the file path, so the exception is registered
		// for that path and not the URL.
		Files.write(cache.toPath(), "not a sound".getBytes(StandardCharsets.UTF_8));
		ShadowMediaPlayer.addException(DataSource.toDataSource(cache.getPath()), new IOException("unreadable"));
		tap(sounds(), 1);
		cache.delete();
		assertEquals(View.GONE, sounds().getChildAt(1).findViewById(R.id.ly_loading).getVisibility());
	}
}
