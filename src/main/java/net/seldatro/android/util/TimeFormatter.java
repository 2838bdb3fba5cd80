/*
 * Builds a display string for an hour and minute by filling the #HOUR# and #MINUTE# placeholders,
 * plus #AMPM# in 12-hour mode, in a template read from string resources. The 24-hour and 12-hour
 * paths each use their own template.
 */
package net.seldatro.android.util;

import android.content.Context;

import net.seldatro.android.res.R;

/**
 * 時刻を表示用の文字列にするクラスです。
 */
public class TimeFormatter {

	/**
	 * Minutes are always zero-padded. In 12-hour mode, 13:07 gives hour 1, minute "07" and PM,
	 * while 12:30 gives hour 0 and PM.
	 */
	public static String formatTime(final Context context, final int hour, final int minute, final boolean format24h){
		final String r;
		if(format24h){
			r = context.getString(R.string.time_format_24).replaceAll("#HOUR#", String.valueOf(hour)).
					replaceAll("#MINUTE#", String.format("%02d", minute));
		}else{
			final String ampm;
			final int actualHour;
			if(hour < 12){
				ampm = context.getString(R.string.time_am);
				actualHour = hour;
			}else{
				ampm = context.getString(R.string.time_pm);
				actualHour = hour - 12;
			}
			// Only the 12-hour template receives the AM/PM word. The 24-hour path never replaces
			// #AMPM#.
			r = context.getString(R.string.time_format).replaceAll("#HOUR#", String.valueOf(actualHour)).
					replaceAll("#MINUTE#", String.format("%02d", minute)).
					replaceAll("#AMPM#", ampm);
		}

		return r;
	}
}
