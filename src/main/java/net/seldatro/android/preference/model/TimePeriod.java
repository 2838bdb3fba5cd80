/*
 * A daily span between two times of day, held in four public fields. parse and toString convert it
 * to and from text, and contains tests membership by minutes since midnight.
 */
package net.seldatro.android.preference.model;

import java.util.Locale;

/**
 * 開始時刻から終了時刻までの期間(時報の抑止時間帯)を表すクラスです。<br/>
 * 終了時刻が開始時刻より前の場合は日付をまたぐ期間となります。<br/>
 * 保存形式は{@link #toString()}の "HH:mm-HH:mm" で、{@link #parse(String)}で読み戻します。
 */
public class TimePeriod {

    /** 開始時刻の時 */
    public int fromHour;

    /** 開始時刻の分 */
    public int fromMinute;

    /** 終了時刻の時 */
    public int toHour;

    /** 終了時刻の分 */
    public int toMinute;

    /**
     * "HH:mm-HH:mm" 形式の文字列から期間を生成します。
     *
     * @param text "HH:mm-HH:mm" 形式の文字列
     * @return 期間
     * @throws IllegalArgumentException text が null または形式・範囲が不正な場合
     */
    public static TimePeriod parse(final String text) {
        if (text == null) {
            throw new IllegalArgumentException("null");
        }
        // Splitting on '-' means each half must be a valid HH:mm on its own; a minus sign inside a
        // time adds a part, and the length check rejects it.
        final String[] parts = text.split("-");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Illegal period: " + text);
        }
        final int[] from = TimeOfDay.parseHourMinute(parts[0]);
        final int[] to = TimeOfDay.parseHourMinute(parts[1]);
        final TimePeriod period = new TimePeriod();
        period.fromHour = from[0];
        period.fromMinute = from[1];
        period.toHour = to[0];
        period.toMinute = to[1];
        return period;
    }

    /**
     * 指定された時刻が期間に含まれるかどうかを返します。<br/>
     * 開始時刻を含み、終了時刻を含みません。開始と終了が同じ場合はどの時刻も含みません。
     *
     * @param hour 時刻の時
     * @param minute 時刻の分
     * @return 期間に含まれる場合true
     */
    public boolean contains(final int hour, final int minute) {
        // Times become minutes since midnight. For example, 22:00-06:00 gives from 1320 and to
        // 360, so 23:30 (1410) and 05:59 (359) fall inside while 06:00 (360) does not.
        final int from = fromHour * 60 + fromMinute;
        final int to = toHour * 60 + toMinute;
        final int time = hour * 60 + minute;
        if (from <= to) {
            return from <= time && time < to;
        }
        // 日付をまたぐ期間
        return from <= time || time < to;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%02d:%02d-%02d:%02d", fromHour, fromMinute, toHour, toMinute);
    }
}
