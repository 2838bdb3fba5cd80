/*
 * Application base that runs startup work in the main process only. It first repairs the stored
 * voice delay setting, then clears pending alarms and calls AlarmController.snoozeOrStopAlarms.
 * Each step sits in its own try block, so a failure is logged without stopping the next step.
 */
package net.seldatro.android.voiceclock;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.util.ProcessUtil;
import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;

/**
 * アプリケーション基底クラス
 */
public abstract class VoiceClockAppBase extends Application {

    /**
     * 音声再生遅延時間設定値を初期化する
     */
    private void initVoiceDelayPreference() {
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final String key = getString(R.string.pref_key_voice_delay);

        boolean isBroken = false;
        int prefDelay;
        try {
            // getInt throws when the key holds a value of another type, such as a string, and that
            // sends control to the string fallback.
            prefDelay = pref.getInt(key, -1);
        } catch (Exception e) {
            // intで取得できない場合は文字列として読み込む
            try {
                // Example: a stored string "500" parses to 500 and marks the entry as broken,
                // while text that is not a number leaves -1 with the flag unset.
                prefDelay = Integer.valueOf(pref.getString(key, "-1"));
                isBroken = true;
            } catch (Exception e2) {
                // 文字列として読み込めない場合
                prefDelay = -1;
            }
        }
        if (isBroken) {
            // 修復のため、一度keyを削除する
            SharedPreferences.Editor editor = pref.edit();
            // The entry of the wrong type is removed first and is then written again as an int
            // below.
            editor.remove(key);
            editor.apply();
        }

        if ((prefDelay == -1) || isBroken) {
            // まだ値が設定されていない場合 or Integerの設定値を読み込めなかった場合
            SharedPreferences.Editor editor = pref.edit();
            try {
                // Keeps a migrated value that is neither -1 nor 0 and is not above 1000, so "500"
                // is stored as 500, while "2000", "0" or a missing key get
                // MainPreferences.getDefaultVoiceDelay().
                if ((prefDelay != -1) && (prefDelay <= 1000) && (prefDelay != 0)) {
                    // 既存の文字列設定値をIntegerに移行する
                    editor.putInt(key, prefDelay);
                } else {
                    // 有効な既存の設定値が無いので既定値を設定する
                    editor.putInt(key, MainPreferences.getDefaultVoiceDelay());
                }
                editor.apply();
            } catch (Exception e) {
                LogUtil.warn("APP", e);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Other processes of the app skip both steps.
        if (ProcessUtil.isMainProcess(this)) {
            // メインプロセスのみが対象
            try {
                initVoiceDelayPreference();
            } catch (Exception e) {
                LogUtil.warn("APP", e);
            }
            // This block has its own try, so a failed preference repair still lets the alarm
            // cleanup run.
            try {
                MainPreferences.clearPendingAlarms(this);
                AlarmController.snoozeOrStopAlarms(this, null, true);
            } catch (Exception ex) {
                LogUtil.warn("APP", ex);
            }
        }
    }
}
