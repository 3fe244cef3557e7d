/*
 * Stand-in for the Waps offer-wall SDK, an ad service that cannot be had here. It answers unpaid:
 * the points balance is 0 unless a test sets it, and the offer-wall switch is on.
 */
package cn.waps;

import android.content.Context;
import android.util.Log;

public class AppConnect {
	public static final String TAG = "AppConnect";
	/** The offer-wall switch; "1" keeps the points check in force. */
	private static final String OFFER_WALL_KEY = "appChina";

	private static AppConnect sInstance = null;

	private int mPoints = 0;

	public static AppConnect getInstance(String appId, String channel, Context context) {
		return getInstance(context);
	}

	public static AppConnect getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AppConnect();
		}
		return sInstance;
	}

	public String getConfig(String key, String defaultValue) {
		return OFFER_WALL_KEY.equals(key) ? "1" : defaultValue;
	}

	public void getPoints(UpdatePointsNotifier notifier) {
		notifier.getUpdatePoints("积分", mPoints);
	}

	/** For tests only: the balance that getPoints reports. */
	public void setPoints(int points) {
		mPoints = points;
	}

	public void showOffers(Context context) {
		Log.i(TAG, "showOffers");
	}

	/** Ends this instance; the next getInstance makes a new one. */
	@Override
	public void finalize() {
		if (sInstance == this) {
			sInstance = null;
		}
	}
}
