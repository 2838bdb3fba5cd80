/*
 * Reacts to shared-preference changes on the settings screen. After the base updater has handled a
 * change, a change to the time signal, its interval or the alarm-clock option reschedules the next
 * time signal. A change to the alarm-clock option also notifies an optional listener. Every
 * change, whatever its key, ends with a backup. The three keys are resolved from string resources
 * once, in the constructor, and compared with the changed key on each call.
 */
package net.seldatro.android.voiceclock.preference2;

import android.content.Context;
import android.content.SharedPreferences;

import net.seldatro.android.app.R;
import net.seldatro.android.preference.controller.PreferenceViewUpdater;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.common.TimeSignalScheduler;
import net.seldatro.android.voiceclock.player2.BackupHelper;

/**
 * アラームに影響する設定が変更された場合に最新の設定値をもとにアラーム更新を行うための Listener を提供します
 */
public class AlarmPrefViewUpdater extends PreferenceViewUpdater {

    private final Context context;
    private final AlarmController.ComponentClasses clockSettings;
    private final String timeSignalKey;
    private final String intervalKey;
    private final String useAlarmClockKey;
    /**
     * Optional: while null, nobody is told about alarm-clock option changes.
     * setOnUseAlarmClockListener replaces any earlier listener rather than adding another.
     */
    private OnUseAlarmClockListener listener = null;

    public AlarmPrefViewUpdater(Context context, AlarmController.ComponentClasses clockSettings) {
        this.context = context;
        this.clockSettings = clockSettings;
        // Resolved once here, so the keys compared in onSharedPreferenceChanged stay fixed for the
        // lifetime of this instance.
        timeSignalKey = context.getString(R.string.pref_key_time_signal);
        intervalKey = context.getString(R.string.pref_key_time_signal_interval);
        useAlarmClockKey = context.getString(R.string.pref_key_time_signal_use_alarm_clock);
        LogUtil.debug("AlarmPrefViewUpdater", "__construct: enableKey = " + timeSignalKey);
    }

    /**
     * useAlarmClock の preference が変更された場合の listener を設定します
     * @param listener 登録する listener
     */
    public void setOnUseAlarmClockListener(OnUseAlarmClockListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        LogUtil.debug("AlarmPrefViewUpdater", "onSharedPreferenceChanged: key = " + key);
        super.onSharedPreferenceChanged(sharedPreferences, key);

        // The changed key is passed as the argument of equals on these fields, so a null key
        // matches none of them and skips rescheduling.
        if (this.timeSignalKey.equals(key) || intervalKey.equals(key) || useAlarmClockKey.equals(key)) {
            TimeSignalScheduler.scheduleNext(context, clockSettings.getTimeSignalActivityClass());
        }

        if (useAlarmClockKey.equals(key)) { // アラームクロック使用設定の変更
            if (listener != null) {
                // A listener failure is logged and swallowed, so the backup below still runs.
                try {
                    listener.onUseAlarmClockChanged();
                } catch (Exception ex) {
                    LogUtil.error("AlarmPrefViewUpdater", "onSharedPreferenceChanged: Exception at Listener#onUpdateUseAlarmClock", ex);
                }
            }
        }

        // Runs for every changed key, including keys unrelated to alarms.
        BackupHelper.backup(context);
    }

    /**
     * アラームクロック使用設定が変更された事を通知します
     */
    public interface OnUseAlarmClockListener {
        void onUseAlarmClockChanged();
    }

}
