/*
 * Checks the points lock with the offer-wall class, whose balance starts at 0 unless a test sets
 * it. With no points, tapping category 7 opens a dialog titled with the balance, and neither
 * button changes the sound list. With 100 points the category opens and no dialog appears.
 */
package com.weltemex.ggyy.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import cn.waps.AppConnect;

import com.weltemex.ggyy.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Categories from position 7 are locked behind offer-wall points. */
public class PointsLockTest extends ActivityCase {

	private AlertDialog tapLockedCategory() {
		tap(categories(), 7);
		// Returns the newest alert dialog shown so far, or null when none has been shown.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void withoutPointsALockedCategoryAsksForThem() throws Exception {
		launch();
		List<String> selectedSounds = names(sounds());

		AlertDialog dialog = tapLockedCategory();
		assertEquals("当前积分：0", shadowOf(dialog).getTitle().toString());
		// Back leaves the dialog open, so only its buttons close it.
		dialog.onBackPressed();
		assertTrue(dialog.isShowing());
		assertEquals(selectedSounds, names(sounds()));
		dialog.findViewById(R.id.cancle).performClick();
		assertFalse(dialog.isShowing());
		// Cancel must not open the offer wall, which would log under the class's tag.
		assertTrue(ShadowLog.getLogsForTag(AppConnect.TAG).isEmpty());

		dialog = tapLockedCategory();
		dialog.findViewById(R.id.get_score).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("showOffers", ShadowLog.getLogsForTag(AppConnect.TAG).get(0).msg);
		assertEquals(selectedSounds, names(sounds()));
	}

	@Test
	public void with100PointsALockedCategoryOpens() throws Exception {
		launch();
		AppConnect.getInstance(activity).setPoints(100);
		// Pausing and resuming the activity makes it read the new balance before the tap.
		controller.pause().resume();

		assertNull(tapLockedCategory());
		assertEquals(Arrays.asList("电视购物开始啦"), names(sounds()));
	}
}
