/*
 * Reads a period from SharedPreferences and tests a time against it, falling back to a default
 * TimePeriod when the stored text is absent or unreadable.
 */
package net.seldatro.android.preference.util;

import android.content.SharedPreferences;

import net.seldatro.android.preference.model.TimePeriod;

/**
 * Preferenceに保存された期間({@link TimePeriod})を扱うクラスです．
 */
public class TimePeriodUtil {

	/**
	 * 現在Preferenceに設定されている期間をロードします．<br />
	 * 設定値が不正である場合，既定の期間を返します．
	 * 
	 * @param preferences
	 *            SharedPreferencesのインスタンス
	 * @param key
	 *            Preferenceのキー
	 * @return 設定された期間
	 */
	public static TimePeriod loadFromPreferences(
			final SharedPreferences preferences, final String key) {
		// A missing key passes null to parse. Any exception from parsing yields a default
		// TimePeriod, so callers never receive null.
		final String s = preferences.getString(key, null);
		TimePeriod tp;
		try {
			// Catching Exception also covers the NumberFormatException that parseHourMinute can
			// raise.
			tp = TimePeriod.parse(s);
		} catch (Exception ex) {
			// A default TimePeriod has every field at 0, that is 00:00-00:00, which contains
			// treats as holding no time, so isInPeriod then returns false.
			tp = new TimePeriod();
		}
		return tp;
	}
	
	/**
	 * 指定された時刻が設定された期間に含まれるかどうかについて返します．
	 * 
	 * @param preferences
	 *            SharedPreferencesのインスタンス
	 * @param key
	 *            Preferenceのキー
	 * @param hour
	 *            時刻の時
	 * @param minute
	 *            時刻の分
	 * @return 指定された時刻が期間に含まれる場合true
	 */
	public static boolean isInPeriod(final SharedPreferences preferences, final String key, int hour, int minute) {
		return loadFromPreferences(preferences, key).contains(hour, minute);
	}

}
