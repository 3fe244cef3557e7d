/*
 * Supplies the sound catalog from a bundled SQLite database, a most-recently-played list, and the
 * paths of cached mp3 files on external storage. One instance is shared through getInstance, and
 * its constructor creates the cache folder and loads the recent list from SharedPreferences JSON.
 * touch must be called before queries. On first run it copies the raw resource into the database
 * file on a background thread; otherwise it opens the file directly, and then it calls
 * onDBTouched. Until then, getCategories returns null, and getSrcRecords returns null for every
 * category except the recent one (-1). markRecord reorders the recent list in memory, and close
 * writes it back, closes the database and clears the singleton.
 */
package com.weltemex.ggyy;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SoundRes {
	private final static String TAG = "SoundRes";
	private final static String RECENT_LIST_KEY = "recent-list";
	private final static String DB_VERSION_KEY = "db-version";
	private final static String DB_NAME = "jjyy.db";

	public static final String TABLE_CATEGORIES = "type";
	public static final String CATEGORIES_ID = "id";
	public static final String CATEGORIES_NAME = "name";
	public static final String FOLDER_NAME = "f_name";

	public static final String TABLE_SOUND_RECORDS = "jjyy";
	/**
	 * This column holds the category id that getSrcRecords filters on.
	 */
	public static final String SOUND_CATEGORY = "type";
	public static final String SOUND_ID = "id";
	public static final String SOUND_NAME = "title";
	public static final String SOUND_URL = "url";

	public static final String ID = "id";

	/**
	 * Cap for the recent list; markRecord drops the oldest entry beyond it.
	 */
	private static final int MAX_RECENT_RECORDS = 20;

	private String DB_PATH = null;

	private Context mContext = null;

	/**
	 * Computed once when the class loads.
	 */
	private static final String CACHE_FOLDER_NAME = Environment.getExternalStorageDirectory().getPath() + "/weltemex/.cache/jjyy";

	public interface OnDBTouchListener {
		public void onDBTouched();
	}

	// ================== SrcRecord ==================
	public static final class SrcRecord {
		public final long id;
		public final String name;
		public final String url;

		public SrcRecord(long aId, String aName, String aUrl) {
			id = aId;
			name = aName;
			url = aUrl;
		}

		public SrcRecord(Cursor cursor, String folder) {
			id = cursor.getLong(cursor.getColumnIndex(SOUND_ID));
			name = cursor.getString(cursor.getColumnIndex(SOUND_NAME));
			// The URL is MEDIA_URI_BASE + folder + "/" + the url column. For example, folder "a"
			// and column "b.mp3" give MEDIA_URI_BASE + "a/b.mp3".
			url = Constants.MEDIA_URI_BASE + folder + "/" + cursor.getString(cursor.getColumnIndex(SOUND_URL));
		}

		@Override
		public boolean equals(Object other) {
			SrcRecord rd = (SrcRecord) other;
			// Identity is the id alone, so markRecord's remove matches an earlier entry with the
			// same id even if its name differs.
			return (rd.id == this.id);
		}

		public String toString() {
			return name;
		}
	}

	// ================== SrcCategory ================
	public static final class SrcCategory {
		public final long id;
		public final String name;
		public final String folder;

		public SrcCategory(long aId, String aName, String aFolder) {
			id = aId;
			name = aName;
			folder = aFolder;
		}

		public SrcCategory(Cursor cursor) {
			id = cursor.getLong(cursor.getColumnIndex(ID));
			name = cursor.getString(cursor.getColumnIndex(CATEGORIES_NAME));
			folder = cursor.getString(cursor.getColumnIndex(FOLDER_NAME));
		}

		public String toString() {
			return name;
		}
	}

	// ==================== SoundRes =================
	private SoundRes(Context ctx) {
		mContext = ctx;

		// The directory of the database file, with a trailing slash, so DB_PATH + DB_NAME is the
		// file the first-run copy writes.
		DB_PATH = mContext.getDatabasePath(DB_NAME).getParent() + "/";

		checkfilefolders();
		// Loads mRecentList up front so markRecord always has a list to update.
		getRecentSrcRecords();
	}

	private static SoundRes mInstance = null;

	/**
	 * The first context passed is kept until close clears the instance; later contexts are
	 * ignored.
	 */
	public static SoundRes getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new SoundRes(ctx);
		}

		return mInstance;
	}

	// TODO:: close all pipeline
	public void close() {
		saveRecentList();

		if (mDB != null) {
			mDB.close();
		}

		// The next getInstance builds a new instance, which reloads the recent list from
		// preferences.
		mInstance = null;
	}

	private List<SrcRecord> mRecentList = null;

	private SQLiteDatabase mDB = null;

	private OnDBTouchListener mListener = null;

	public void touch(OnDBTouchListener l) {
		this.mListener = l;

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		// -1 means the bundled database has never been fully copied.
		int currentversion = pref.getInt(DB_VERSION_KEY, -1);

		if (currentversion == -1) {
			// First run: copy the bundled database
			LoadDBThread.start();
		} else {
			// TODO:: Add check version
			mDB = mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			// On this path onDBTouched runs on the caller's thread; on the first-run path it runs
			// on LoadDBThread.
			mListener.onDBTouched();
		}
	}

	/**
	 * Copies R.raw.jjyy to DB_PATH + DB_NAME in 512-byte chunks, then opens the database and
	 * notifies the listener.
	 */
	private Thread LoadDBThread = new Thread(new Runnable() {
		public void run() {
			// Copy data from res <= check db-version?
			File file = new File(DB_PATH);

			// create the database folder if it does not exist
			if (!file.exists()) {
				file.mkdir();
			}

			// open streams
			FileOutputStream fos = null;
			InputStream is = null;

			try {
				fos = new FileOutputStream(DB_PATH + DB_NAME);
			} catch (FileNotFoundException fne) {
				Log.e(TAG, "Error:" + fne.toString());
				// If the output file cannot be created, the thread ends without opening the
				// database or calling the listener.
				return;
			}

			is = mContext.getResources().openRawResource(R.raw.jjyy);

			byte[] buffer = new byte[512];

			try {
				int count = 0;

				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
					fos.flush();
				}

				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
				// The version is stored only when the whole file is copied, so a failed copy runs
				// again on the next start.
				editor.putInt(DB_VERSION_KEY, 1);
				editor.commit();
			} catch (IOException ioe) {
				Log.e(TAG, "Error:" + ioe.toString());
			}

			try {
				is.close();
				fos.close();
			} catch (IOException ioe) {
				Log.e(TAG, "Error:" + ioe.toString());
			}

			mDB = mContext.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
			mListener.onDBTouched();
		}
	});

	public List<SrcCategory> getCategories() {
		List<SrcCategory> retList = null;

		if (mDB != null) {
			retList = new ArrayList<SrcCategory>();

			Cursor c = mDB.query(true, TABLE_CATEGORIES, new String[] { ID, CATEGORIES_NAME, FOLDER_NAME }, null,
					null, null, null, null, null);

			if (c != null) {
				while (c.moveToNext()) {
					retList.add(new SrcCategory(c));
				}

				c.close();
			} else {
				Log.e(TAG, "Invalid cursor object returned");
			}

			// Index 0 is a pseudo category with id -1 and a null folder, which getSrcRecords maps
			// to the recent list.
			retList.add(0, new SrcCategory(-1, mContext.getResources().getString(R.string.recent_category), null));
		}

		return retList;
	}

	/**
	 * The list is built once and then returned as the same object, so callers of getSrcRecords(-1)
	 * see later markRecord changes.
	 */
	private List<SrcRecord> getRecentSrcRecords() {
		if (mRecentList != null) {
			return mRecentList;
		}

		mRecentList = new ArrayList<SrcRecord>();

		String jsonstring = PreferenceManager.getDefaultSharedPreferences(mContext).getString(RECENT_LIST_KEY, null);

		if (jsonstring == null) {
			return mRecentList;
		}

		try {
			JSONArray jsonArray = new JSONArray(jsonstring);

			for (int i = 0; i < jsonArray.length(); i++) {
				// Stored entries already hold the full URL, so they use the plain constructor
				// rather than the cursor one.
				mRecentList.add(new SrcRecord(jsonArray.getJSONObject(i).getLong(SOUND_ID), jsonArray.getJSONObject(i)
						.getString(SOUND_NAME), jsonArray.getJSONObject(i).getString(SOUND_URL)));
			}
		} catch (JSONException je) {
			// On a parse error, the entries read before it are kept.
			Log.e(TAG, "Error:" + je.toString());
		}

		return mRecentList;
	}

	private void saveRecentList() {
		if (mRecentList == null) {
			return;
		}

		// Entries are saved in list order, newest first, which getRecentSrcRecords restores
		// unchanged.
		JSONArray jsonArray = new JSONArray();

		for (SrcRecord record : mRecentList) {
			JSONObject jsonObject = new JSONObject();

			try {
				jsonObject.put(SOUND_ID, record.id);
				jsonObject.put(SOUND_NAME, record.name);
				jsonObject.put(SOUND_URL, record.url);
				jsonArray.put(jsonObject);
			} catch (JSONException je) {
				Log.e(TAG, "Error:" + je.toString());
			}
		}

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();

		editor.putString(RECENT_LIST_KEY, jsonArray.toString());
		editor.commit();
	}

	public void markRecord(SrcRecord record) {
		if (record == null) {
			return;
		}

		if (mRecentList != null) {
			// Moves an existing entry to the front. For example, marking B in [A,B,C] gives
			// [B,A,C], while a new record on a full list of 20 makes 21 and the last is dropped.
			mRecentList.remove(record);
			mRecentList.add(0, record);

			if (mRecentList.size() > MAX_RECENT_RECORDS) {
				mRecentList.remove(mRecentList.size() - 1);
			}
		}
	}

	public List<SrcRecord> getSrcRecords(long category, String categoryName) {
		List<SrcRecord> retList = null;

		if (category == -1) {
			retList = getRecentSrcRecords();
		} else if (mDB != null) {
			retList = new ArrayList<SrcRecord>();

			Cursor c = mDB.query(true, TABLE_SOUND_RECORDS, new String[] { SOUND_ID, SOUND_NAME, SOUND_URL },
					SOUND_CATEGORY + " = " + category, null, null, null, null, null);

			if (c != null) {
				while (c.moveToNext()) {
					// categoryName becomes the folder segment of each record's URL.
					retList.add(new SrcRecord(c, categoryName));
				}

				c.close();
			} else {
				Log.e(TAG, "Invalid cursor object returned");
			}
		}

		return retList;
	}

	/**
	 * Returns the cache path only when external storage is available and the file already exists.
	 */
	public String getCachePathName(long id, String name) {
		checkfilefolders();

		if (hasSDcard()) {
			File datafile = new File(getCacheFileName(id, name));

			if (datafile.exists()) {
				return getCacheFileName(id, name);
			}
		}

		return null;
	}

	public static String getCacheFileName(long id, String name) {
		// For example, id 7 and name "x" give CACHE_FOLDER_NAME + "/x7.mp3".
		return CACHE_FOLDER_NAME + "/" + name + id + ".mp3";
	}

	private void checkfilefolders() {
		if (hasSDcard()) {
			File cacheFolder = new File(CACHE_FOLDER_NAME);

			if (!cacheFolder.exists()) {
				cacheFolder.mkdirs();
			}
		}
	}

	public boolean hasSDcard() {
		boolean blhave = true;

		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// When storage is not mounted, the check falls back to whether the relative path
			// "sdcard/" exists, resolved against the process working directory.
			File sdcardFolder = new File("sdcard/");
			blhave = sdcardFolder.exists();
		}

		return blhave;
	}
}
