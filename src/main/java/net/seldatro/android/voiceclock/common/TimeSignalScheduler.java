/*
 * Cancels any pending time-signal alarm and, while the time signal is enabled, arms one broadcast
 * for the next multiple of the configured interval. The broadcast carries the package-scoped
 * TimeSignal action. When the alarm-clock preference is on and the device runs Lollipop or later,
 * setAlarmClock is used, with the given activity as the screen to show; otherwise AlarmCompat sets
 * an RTC_WAKEUP alarm. Any exception is logged and swallowed, so callers never see a failure.
 */
package net.seldatro.android.voiceclock.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import net.seldatro.android.util.AlarmCompat;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;
import net.seldatro.android.voiceclock.service.SingleFragmentActivity;

public class TimeSignalScheduler {
    public static void scheduleNext(final Context context,
                                   Class<? extends SingleFragmentActivity> mainActivityClass) {
        LogUtil.verbose("TimeSignalController", "setupNext: start");

        try {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(IntentActions.buildActionName(context, IntentActions.ACTION_TIME_SIGNAL));
            intent.setPackage(context.getPackageName());

            // 時報用PendingIntentをキャンセルします。
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 3, intent, 0);
            alarmManager.cancel(pendingIntent);

            if (!MainPreferences.isTimeSignalEnabled(context)) {
                LogUtil.verbose("TimeSignalController", "setupNext: disabled");
                return;
            }

            // 次の時報の時間を計算します。
            final long interval = MainPreferences.getTimeSignalInterval(context);
            // The extra 100 ms moves a call made at or just before a boundary on to the next one.
            // With an interval of 3,600,000 ms, a current time of 7,199,950 becomes 7,200,050,
            // which leaves a remainder of 50, so next is 10,800,000 instead of 7,200,000.
            // Boundaries are multiples of the interval counted from the epoch.
            long current = System.currentTimeMillis() + 100;
            long next = current + interval - (current % interval);

            PendingIntent operation = PendingIntent.getBroadcast(context, 3, intent, 0);

            if (MainPreferences.isTimeSignalUseAlarmClock(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Lollipop以降で AlarmClock を使う場合
                Intent activityIntent = new Intent(context, mainActivityClass);
                PendingIntent activityPendingIntent = PendingIntent.getActivity(context, 7, activityIntent, 0);

                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(next, activityPendingIntent);
                alarmManager.setAlarmClock(info, operation);
            } else {
                // 次の時刻に時報を設定します。
                AlarmCompat.setAlarm(alarmManager, AlarmManager.RTC_WAKEUP, next, operation, null);
            }

            LogUtil.verbose("TimeSignalController", "setupNext: complete");
        } catch (Exception e) {
            LogUtil.error("TimeSignalController", e);
        }
    }
}
