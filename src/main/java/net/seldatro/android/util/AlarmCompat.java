/*
 * Schedules a one-shot alarm through the most capable AlarmManager call the running Android
 * version offers.
 */
package net.seldatro.android.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.Build;

/**
 * OSのバージョンに合わせて{@link AlarmManager}にアラームを設定するクラスです。
 */
public class AlarmCompat {
    /**
     * アラームを設定します。<br/>
     * API 21 以降で showIntent がある場合はアラームクロックとして、API 19 以降は正確な時刻に、
     * それより前は{@link AlarmManager#set}で設定します。
     *
     * @param alarmManager AlarmManager
     * @param type アラームの種別(RTC_WAKEUP など)
     * @param triggerAtMillis 発報時刻(ミリ秒)
     * @param operation 発報時に実行する PendingIntent
     * @param showIntent アラームクロックの表示用 PendingIntent。null の場合はアラームクロックにしない
     */
    public static void setAlarm(final AlarmManager alarmManager, final int type, final long triggerAtMillis,
                                final PendingIntent operation, final PendingIntent showIntent) {
        // The checks run in order. An alarm clock needs both a showIntent and API 21; with a
        // showIntent on API 19 or 20 the call falls through to setExact and the showIntent is not
        // used. On the alarm-clock path, the type argument is not passed on.
        if (showIntent != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            alarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(triggerAtMillis, showIntent), operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(type, triggerAtMillis, operation);
        } else {
            alarmManager.set(type, triggerAtMillis, operation);
        }
    }
}
