/*
 * Checks the recent-plays list in category 0. The latest play comes first, a replayed sound
 * appears only once, the list survives a restart, and marking more than 20 records keeps only the
 * 20 newest.
 */
package com.weltemex.ggyy.wxapi;

import static org.junit.Assert.*;

import com.weltemex.ggyy.SoundRes;
import com.weltemex.ggyy.SoundRes.SrcRecord;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Recent plays. */
public class RecentPlaysTest extends ActivityCase {

	@Test
	public void playedSoundComesFirstOnceAndSurvivesARestart() throws Exception {
		launch();
		tap(sounds(), 1);
		tap(sounds(), 0);
		tap(sounds(), 1);

		tap(categories(), 0);
		List<String> recent = Arrays.asList("一段很长很长的经典广...", "早上好");
		// Plays went 1, 0, 1, so sound 1 leads and sound 0 follows, with no duplicate.
		assertEquals(recent, names(sounds()));

		destroy();
		launch();
		tap(categories(), 0);
		assertEquals(recent, names(sounds()));
	}

	@Test
	public void recentListKeepsThe20Latest() throws Exception {
		launch();
		SoundRes soundRes = SoundRes.getInstance(activity);
		for (int id = 1; id <= 21; id++) {
			// Records with ids 1 to 21 are marked directly, one more than the list keeps.
			soundRes.markRecord(new SrcRecord(id, "sound" + id, "url" + id));
		}

		// With -1 and null the call returns the recent records newest first: 21 leads, and 1, the
		// oldest, has dropped out.
		List<SrcRecord> recent = soundRes.getSrcRecords(-1, null);
		assertEquals(20, recent.size());
		assertEquals(21, recent.get(0).id);
		assertEquals(2, recent.get(19).id);
	}
}
