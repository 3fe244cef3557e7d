/*
 * Checks the category list and its sounds on the first launch, on a later launch over the already
 * copied database, and when the first copy fails. The tests read row backgrounds and text sizes
 * from the inflated children and compare names taken from the adapters. They write to and break
 * the app's jjyy.db file directly.
 */
package com.weltemex.ggyy.wxapi;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.util.TypedValue;
import android.widget.ListView;
import android.widget.TextView;

import com.weltemex.ggyy.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Start the app and browse its categories. */
public class BrowseTest extends ActivityCase {

	private static int background(ListView list, int position) {
		// Returns the drawable resource the row's background was inflated from; the tests tell the
		// selected category from the others by it.
		return shadowOf(list.getChildAt(position).getBackground()).getCreatedFromResId();
	}

	private float soundTextSizeSp(int position) {
		TextView name = sounds().getChildAt(position).findViewById(R.id.txtv_sound_name);
		// Converts the text size from pixels to sp by dividing by the pixel size of 1 sp under the
		// current display metrics; for example, 42 px at a scaled density of 2 gives 21 sp.
		return name.getTextSize() / TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1, activity.getResources().getDisplayMetrics());
	}

	@Test
	public void firstStartShowsEveryCategoryAndTheSoundsOfPosition1() throws Exception {
		launch();

		assertEquals(Arrays.asList("最近播放", "经典广告", "搞笑广告", "食品饮料", "汽车广告", "手机数码", "家用电器", "电视购物", "童年回忆", "节日祝福"),
				names(categories()));
		for (int i = 0; i < categories().getChildCount(); i++) {
			// On first start only position 1 is drawn selected; position 0 is the recent-plays
			// list.
			assertEquals(i == 1 ? R.drawable.ic_category_selected : R.drawable.ic_category_normal, background(categories(), i));
		}
		// The long name is cut short with an ellipsis and shown in smaller text, 17 sp against 21
		// sp for the short one.
		assertEquals(Arrays.asList("早上好", "一段很长很长的经典广..."), names(sounds()));
		assertEquals(21, soundTextSizeSp(0), 0.01);
		assertEquals(17, soundTextSizeSp(1), 0.01);

		tap(categories(), 2);
		assertEquals(Arrays.asList("哈哈哈哈", "搞笑的广告配音"), names(sounds()));
		assertEquals(R.drawable.ic_category_selected, background(categories(), 2));
		assertEquals(R.drawable.ic_category_normal, background(categories(), 1));
	}

	@Test
	public void laterStartOpensTheCopiedDatabaseWithoutCopyingIt() throws Exception {
		launch();
		destroy();
		// Writes straight into the file the first launch left behind, so the next launch shows the
		// new row only if it opens that file instead of copying a fresh one over it.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("jjyy.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		db.execSQL("INSERT INTO type (id, name, f_name) VALUES (?, ?, ?)", new Object[] { 10, "新的分类", "new" });
		db.close();

		launch();
		// Index 10 is the eleventh entry, right after the ten categories shown on the first start.
		assertEquals("新的分类", names(categories()).get(10));
	}

	@Test
	public void firstStartThatCannotWriteTheDatabaseCopiesItOnTheNextStart() throws Exception {
		File db = RuntimeEnvironment.getApplication().getDatabasePath("jjyy.db");
		// A folder where the database file should go, so the first copy cannot create it.
		db.mkdirs();
		List<Throwable> crashes = new ArrayList<Throwable>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Collects any uncaught throwable from any thread during launch, so the test can assert
		// there was none; the previous handler is put back even if launch throws.
		Thread.setDefaultUncaughtExceptionHandler((Thread thread, Throwable crash) -> crashes.add(crash));
		try {
			launch();
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
		assertEquals(new ArrayList<Throwable>(), crashes);
		// The failed copy leaves an empty list rather than a crash, and launch returns once its
		// wait gives up.
		assertEquals(0, categories().getAdapter().getCount());

		destroy();
		// Removing the folder lets the next launch create the file and copy in all ten categories.
		db.delete();
		launch();
		assertEquals(10, categories().getAdapter().getCount());
	}
}
