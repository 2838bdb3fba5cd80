/*
 * Holds an hour and a minute and converts them to and from text. parse leaves the splitting and
 * range checks to parseHourMinute, which TimePeriod also uses, and toString pads both fields to
 * two digits.
 */
package net.seldatro.android.preference.model;

import java.util.Locale;

/**
 * 時刻(時:分)を表すクラスです。<br/>
 * 保存形式は{@link #toString()}の "HH:mm" で、{@link #parse(String)}で読み戻します。
 */
public class TimeOfDay {

    private int hour = 0;

    private int minute = 0;

    /**
     * "HH:mm" 形式の文字列から時刻を生成します。
     *
     * @param text "HH:mm" 形式の文字列
     * @return 時刻
     * @throws IllegalArgumentException text が null または形式・範囲が不正な場合
     */
    public static TimeOfDay parse(final String text) {
        final int[] values = parseHourMinute(text);
        final TimeOfDay time = new TimeOfDay();
        time.setHour(values[0]);
        time.setMinute(values[1]);
        return time;
    }

    /**
     * "HH:mm" 形式の文字列を時と分に分けます。
     *
     * @param text "HH:mm" 形式の文字列
     * @return [0]が時(0～23)、[1]が分(0～59)
     * @throws IllegalArgumentException text が null または形式・範囲が不正な場合
     */
    static int[] parseHourMinute(final String text) {
        if (text == null) {
            throw new IllegalArgumentException("null");
        }
        // trim allows surrounding spaces: " 7:05 " splits into ["7", "05"], giving hour 7 and
        // minute 5. Text without exactly one colon, such as "7:05:00", is rejected.
        final String[] parts = text.trim().split(":");
        if (parts.length != 2) {
            throw new IllegalArgumentException("Illegal time: " + text);
        }
        // For non-numeric parts parseInt throws NumberFormatException, which is itself an
        // IllegalArgumentException.
        final int hour = Integer.parseInt(parts[0]);
        final int minute = Integer.parseInt(parts[1]);
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
            throw new IllegalArgumentException("Illegal time: " + text);
        }
        return new int[]{hour, minute};
    }

    public int getHour() {
        return hour;
    }

    public void setHour(final int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(final int minute) {
        this.minute = minute;
    }

    @Override
    public String toString() {
        // Locale.US keeps ASCII digits whatever the device locale, so parse can read the text
        // back.
        return String.format(Locale.US, "%02d:%02d", hour, minute);
    }
}
