/*
 * Reacts to preference changes for one alarm. After the base class handling, turning the alarm's
 * enabled key on resets its stored alarm state to 0, and turning it off disables the alarm. Every
 * change, whatever its key, then triggers a settings backup and a reschedule of all alarms. The
 * enabled key is built once in the constructor, so an instance serves a single alarm id.
 */
package net.seldatro.android.voiceclock.preference2;

import android.content.Context;
import android.content.SharedPreferences;

import net.seldatro.android.preference.controller.PreferenceViewUpdater;
import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;
import net.seldatro.android.voiceclock.player2.BackupHelper;

/**
 * アラーム個別設定のView更新Updaterクラス
 */
public class AlarmPrefUpdater extends PreferenceViewUpdater {
    private final Context context;
    private final AlarmController.ComponentClasses alarmInfo;
    private final int alarmId;
    private final String enableKey;

    public AlarmPrefUpdater(Context context, int alarmId, AlarmController.ComponentClasses alarmInfo) {
        this.context = context;
        this.alarmId = alarmId;
        this.alarmInfo = alarmInfo;
        this.enableKey = MainPreferences.formatKey(context, R.string.pref_key_alarm_enabled_format, this.alarmId);

        LogUtil.debug("AlarmPrefViewUpdater", "__construct: alarmId = " + alarmId +
                ", enableKey = " + enableKey);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        LogUtil.debug("AlarmPrefViewUpdater", "onSharedPreferenceChanged: key = " + key);
        super.onSharedPreferenceChanged(preferences, key);

        if (enableKey.equals(key)) {
            // A missing key reads as false, which takes the disable branch.
            boolean enable = preferences.getBoolean(key, false);
            if (enable) {
                MainPreferences.setAlarmState(context, alarmId, 0);
            } else {
                AlarmController.disableAlarm(context, alarmInfo, alarmId);
            }
        }

        // 設定バックアップ
        BackupHelper.backup(context);

        // アラーム再設定
        AlarmController.resetAlarms(context, alarmInfo);
    }


}
