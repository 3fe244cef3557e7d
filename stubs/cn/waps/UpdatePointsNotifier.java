/*
 * Stand-in for the Waps offer-wall SDK, an ad service that cannot be had here. It answers unpaid:
 * the points balance is 0 unless a test sets it, and the offer-wall switch is on.
 */
package cn.waps;

public interface UpdatePointsNotifier {
	void getUpdatePoints(String currencyName, int points);

	void getUpdatePointsFailed(String error);
}
