package net.seldatro.android.util;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 主にログ用のメッセージを出力するためのユーティリティ機能を提供するクラスです。<br/>
 * このクラスのメソッドはスレッドセーフです。
 *
 */
public class LogUtil {

    /**
     * 指定した時刻を表すミリ秒を「YYYY/MM/DD HH:MM:SS」形式の文字列へ変換します。
     *
     * @param millis 時刻を表すミリ秒
     * @return 「YYYY/MM/DD hh:mm:ss」形式文字列
     */
    public static String formatMillis(final long millis) {
        // Uses the default time zone. Locale.US yields a Gregorian calendar whatever the device
        // locale is. All methods are static and share no state, because each call builds its own
        // Calendar.
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
        calendar.setTimeInMillis(millis);
        return formatCalendar(calendar);
    }

    /**
     * 指定したCalendarの時刻を「YYYY/MM/DD HH:MM:SS」形式の文字列へ変換します。
     *
     * @param calendar 時刻を表すCalendar
     * @return 「YYYY/MM/DD hh:mm:ss」形式文字列
     */
    public static String formatCalendar(final Calendar calendar) {
        // Fails fast with a bare NullPointerException instead of producing partial output.
        if (calendar == null) {
            throw new NullPointerException();
        }
        final StringBuilder sb = new StringBuilder(32);
        // The year is not padded, but the other fields are padded to two digits, and Locale.US
        // keeps the digits ASCII. Calendar.MONTH is zero-based, so January (0) prints "01".
        // HOUR_OF_DAY runs 0–23, so 13 o'clock prints "13".
        sb.append(calendar.get(Calendar.YEAR)).append('/')
                .append(String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1)).append('/')
                .append(String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH))).append(' ')
                .append(String.format(Locale.US, "%02d", calendar.get(Calendar.HOUR_OF_DAY))).append(':')
                .append(String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE))).append(':')
                .append(String.format(Locale.US, "%02d", calendar.get(Calendar.SECOND)));
        return sb.toString();
    }

    /**
     * "Verbose"ログを出力します。
     *
     * @param tag ログタグ
     * @param message ログメッセージ
     */
    public static void verbose(final String tag, final String message) {
        android.util.Log.v(tag, message);
    }

    /**
     * 例外付きの"Verbose"ログを出力します。
     *
     * @param tag ログタグ
     * @param message ログメッセージ
     * @param throwable 出力する例外
     */
    public static void verbose(final String tag, final String message, final Throwable throwable) {
        android.util.Log.v(tag, message, throwable);
    }

    /**
     * 例外付きの"Verbose"ログを出力します。
     *
     * <p>
     * ログメッセージとして例外のtoString()が使用されます。
     * </p>
     *
     * @param tag ログタグ
     * @param throwable 出力する例外
     */
    public static void verbose(final String tag, final Throwable throwable) {
        // throwable must not be null. Its toString() becomes the message, e.g.
        // "java.io.IOException: closed".
        android.util.Log.v(tag, throwable.toString(), throwable);
    }

    /**
     * "Debug"ログを出力します。
     *
     * @param tag ログタグ
     * @param message ログメッセージ
     */
    public static void debug(final String tag, final String message) {
        android.util.Log.d(tag, message);
    }

    /**
     * 例外付きの"Debug"ログを出力します。
     *
     * @param tag ログタグ
     * @param message ログメッセージ
     * @param throwable 出力する例外
     */
    public static void debug(final String tag, final String message, final Throwable throwable) {
        android.util.Log.d(tag, message, throwable);
    }

    /**
     * 例外付きの"Debug"ログを出力します。
     *
     * <p>
     * ログメッセージとして例外のtoString()が使用されます。
     * </p>
     *
     * @param tag ログタグ
     * @param throwable 出力する例外
     */
    public static void debug(final String tag, final Throwable throwable) {
        // As in the verbose variant, a null throwable throws NullPointerException here before
        // anything is logged.
        android.util.Log.d(tag, throwable.toString(), throwable);
    }

    /**
     * "Info"ログを出力します。
     *
     * @param tag ログタグ
     * @param message ログメッセージ
     */
    public static void info(final String tag, final String message) {
        android.util.Log.i(tag, message);
    }

    /**
     * 例外のある"Info"ログを出力します。
     *
     * <p>
     * ログメッセージとして例外のtoString()が使用されます。
     * </p>
     *
     * @param tag ログタグ
     * @param throwable 出力する例外
     */
    public static void info(final String tag, final Throwable throwable) {
        android.util.Log.i(tag, throwable.toString(), throwable);
    }

    /**
     * 例外付きの"Info"ログを出力します。
     *
     * @param tag ログタグ
     * @param message ログメッセージ
     * @param throwable 出力する例外
     */
    public static void info(final String tag, final String message, final Throwable throwable) {
        android.util.Log.i(tag, message, throwable);
    }

    /**
     * 例外のある警告ログを出力します。
     *
     * @param tag ログタグ
     * @param throwable 出力する例外
     */
    public static void warn(final String tag, final Throwable throwable) {
        // Unlike the other throwable-only methods, the throwable goes straight to Log.w with no
        // message, so it is not dereferenced here.
        android.util.Log.w(tag, throwable);
    }

    /**
     * 警告ログを出力します。
     *
     * @param tag ログタグ
     * @param message ログメッセージ
     */
    public static void warn(final String tag, final String message) {
        android.util.Log.w(tag, message);
    }

    /**
     * 警告ログを出力します。
     *
     * @param tag ログタグ
     * @param message ログメッセージ
     * @param throwable 出力する例外
     */
    public static void warn(final String tag, final String message, final Throwable throwable) {
        android.util.Log.w(tag, message, throwable);
    }

    /**
     * 例外のあるエラーログを出力します。
     *
     * <p>
     * ログメッセージとして例外のtoString()が使用されます。
     * </p>
     *
     * @param tag ログタグ
     * @param throwable 出力する例外
     */
    public static void error(final String tag, final Throwable throwable) {
        // A null throwable throws NullPointerException before anything is logged.
        android.util.Log.e(tag, throwable.toString(), throwable);
    }

    /**
     * エラーログを出力します。
     *
     * @param tag ログタグ
     * @param message ログメッセージ
     */
    public static void error(final String tag, final String message) {
        android.util.Log.e(tag, message);
    }

    /**
     * エラーログを出力します。
     *
     * @param tag ログタグ
     * @param message ログメッセージ
     * @param throwable 出力する例外
     */
    public static void error(final String tag, final String message, final Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
