/*
 * Stores and reads the voice clock's settings in the application's default SharedPreferences
 * through static methods locked on the class: time-signal switches, interval and suppression
 * windows, audio stream, widget look, voice delays, player choice, notice sound, and twenty
 * numbered alarm slots. Per-slot keys are built from string resources, by String.format for
 * suppression slots and by replacing "#ID#" for alarm slots, so a writer and its reader must use
 * the same key helper. Most getters catch exceptions and return a fixed default, while setters
 * write through an editor and apply(). Alarm slots carry a list position that initAlarmListOrder
 * seeds, moveAlarmOrder swaps and getAlarms sorts by, and a separate comma-separated pending list
 * tracks slots awaiting execution.
 */
package net.seldatro.android.voiceclock.common.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.seldatro.android.preference.model.TimeOfDay;
import net.seldatro.android.preference.model.TimePeriod;
import net.seldatro.android.preference.util.TimePeriodUtil;
import net.seldatro.android.resource.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.Codes;

/**
 * アプリケーションの設定値を Preferences に保存する
 */
public class MainPreferences {

    /**
     * Maps the notice sound type strings "1" and "2" to raw audio resources; filled once by the
     * static block below and afterwards only read, by getNoticeSoundResourceId, which returns 0
     * for any other key.
     */
    private static final HashMap<String, Integer> noticeSoundResourceIds = new HashMap<String, Integer>();
    static{
        noticeSoundResourceIds.put("1", R.raw.notice1);
        noticeSoundResourceIds.put("2", R.raw.notice2);
    }

    /**
     * SharedPreferencesを返す
     * @param context コンテキスト
     * @return SharedPreferences
     */
    private static SharedPreferences getPreferences(Context context){
        // Every accessor here goes through this one default preference file of the application, so
        // keys from all sections share one namespace and must not collide;
        // isSuppressionTimeEnabled calls PreferenceManager directly but reaches the same store.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * 機種に合わせたデフォルトの読み上げ遅延時間(ミリ秒)を返す
     * @return デフォルトの読み上げ遅延時間(ミリ秒)
     */
    public static synchronized int getDefaultVoiceDelay(){
        // Chooses by Android API level: levels below 5 get 50 ms, levels 5 through 8 get 150 ms,
        // and later levels 0 ms. getVoiceDelay uses this as its fallback when no delay has been
        // stored.
        if (Build.VERSION.SDK_INT < 5){
            return 50;
        }
        else if (Build.VERSION.SDK_INT <= 8){
            return 150;
        }
        return 0;
    }

    /**
     * 時報機能を使用するかを設定する
     * @param context コンテキスト
     * @param enabled 時報機能を使用する場合はtrue
     */
    static synchronized void setTimeSignalEnabled(Context context, boolean enabled) {
        // Failures while writing are logged at debug level and swallowed, so the caller gets no
        // signal that the value was not stored.
        try{
            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.putBoolean(context.getString(R.string.pref_key_time_signal), enabled);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a getter called right after this sees the new value.
            editor.apply();
        }
        catch(Exception e){
            LogUtil.debug("MainPref", "setTimeSignalIsEnabled: Exception", e);
        }
    }

    /**
     * 時報機能を使用するかを取得する
     * @param context コンテキスト
     * @return true:時報機能を使用する, false:時報機能を使用しない
     */
    public static synchronized boolean isTimeSignalEnabled(Context context){
        // An absent key reads as false, and any exception, for example a non-boolean value stored
        // under the key, also yields false, so the time signal stays off until it is explicitly
        // enabled.
        try{
            SharedPreferences pref = getPreferences(context);
            return pref.getBoolean(context.getString(R.string.pref_key_time_signal), false);
        }
        catch(Exception e){
            return false;
        }
    }

    /**
     * スリープモード時に時報を無効化するかを設定する
     * @param context コンテキスト
     * @param disabled スリープモード時に時報を無効化する場合はtrue
     */
    static synchronized void setTimeSignalDisabledOnSleepMode(Context context, boolean disabled) {
        try{
            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.putBoolean(context.getString(R.string.pref_key_time_signal_disable_on_sleep_mode), disabled);
            editor.apply();
        }
        catch(Exception e){
            LogUtil.debug("MainPref", "setTimeSignalIsDisabledOnSleepMode: Exception", e);
        }
    }

    /**
     * スリープモード時に時報を無効化するかを取得する
     * @param context コンテキスト
     * @return true:スリープモード時に時報を無効化する, false:なにもしない
     */
    public static synchronized boolean isTimeSignalDisabledOnSleepMode(Context context){
        // Missing or unreadable values mean the sleep-mode override is off, so the signal is not
        // disabled in sleep mode unless this was set.
        try{
            SharedPreferences pref = getPreferences(context);
            return pref.getBoolean(context.getString(R.string.pref_key_time_signal_disable_on_sleep_mode), false);
        }
        catch(Exception e){
            return false;
        }
    }

    /**
     * 時報にアラームクロックを使用するかを取得する
     * @param context コンテキスト
     * @return true:アラームクロックを使用する, false:使用しない
     */
    public static synchronized boolean isTimeSignalUseAlarmClock(Context context){
        try{
            SharedPreferences pref = getPreferences(context);
            // Read with false as the default both for a missing key and on error, so the alarm
            // clock path is only used once the setting is stored as true.
            return pref.getBoolean(context.getString(R.string.pref_key_time_signal_use_alarm_clock), false);
        }
        catch(Exception e){
            return false;
        }
    }

    /**
     * 時報機能利用時の、通話中での時報の有効性を設定する
     * @param context コンテキスト
     * @param enabled 時報を有効化する場合はtrue
     */
    static synchronized void setTimeSignalEnabledOnCall(Context context, boolean enabled) {
        // Same write pattern as the other time-signal setters: errors are logged at debug level
        // and the value is silently not stored.
        try{
            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.putBoolean(context.getString(R.string.pref_key_time_signal_enable_on_call), enabled);
            editor.apply();
        }
        catch(Exception e){
            LogUtil.debug("MainPref", "setTimeSignalIsEnabledOnCall: Exception", e);
        }
    }

    /**
     * 時報機能利用時に、通話中での時報の有効性を取得する
     * @param context コンテキスト
     * @return true:時報を有効化する, false:なにもしない
     */
    public static synchronized boolean isTimeSignalEnabledOnCall(Context context){
        // Absent or unreadable means the signal is not turned on during a call.
        try{
            SharedPreferences pref = getPreferences(context);
            return pref.getBoolean(context.getString(R.string.pref_key_time_signal_enable_on_call), false);
        }
        catch(Exception e){
            return false;
        }
    }

    /**
     * 時報機能を使用する間隔を設定する
     * @param context コンテキスト
     * @param interval 時報機能を使用する間隔(ミリ秒)
     */
    static synchronized void setTimeSignalInterval(Context context, String interval) {
        // The interval is stored as a string of milliseconds, not as an int, because
        // getTimeSignalInterval parses it with Integer.valueOf; a value written here must be a
        // decimal integer or the reader falls back to 30 minutes.
        try{
            SharedPreferences.Editor editor = getPreferences(context).edit();
            editor.putString(context.getString(R.string.pref_key_time_signal_interval), interval);
            editor.apply();
        }
        catch(Exception e){
            LogUtil.warn("MainPref", e);
        }
    }

    /**
     * 時報機能を使用する間隔を取得する
     * @param context コンテキスト
     * @return 時報機能を使用する間隔(ミリ秒)
     */
    public static synchronized int getTimeSignalInterval(Context context){
        try{
            SharedPreferences pref = getPreferences(context);
            // The "-1" default marks a missing key: it parses to a negative number and triggers
            // the fallback below. A stored "600000" returns 600000 (ten minutes); a stored "abc"
            // throws NumberFormatException and lands in the catch, which returns the same 1800000
            // ms.
            int interval = Integer.valueOf(pref.getString(context.getString(R.string.pref_key_time_signal_interval), "-1"));
            if (interval < 0){
                // 未設定の場合は30分
                interval = 1800000;
            }
            return interval;
        }
        catch(Exception e){
            return 1800000;
        }
    }

    /**
     * 時報の抑止時間を設定する
     * @param context コンテキスト
     * @param index 設定インデックス(0～2)
     * @param time 時報の抑止設定
     */
    static synchronized void setSuppressionTime(Context context, int index, TimePeriod time){
        // Unlike most getters this method has no try block, so a failed resource lookup reaches
        // the caller, and time must be non-null because toString() is called on it. The stored
        // string must be a form that TimePeriod.parse and TimePeriodUtil.isInPeriod can read back.
        String key = getSuppressionTimeKey(context, index);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(key, time.toString());
        editor.apply();
    }

    /**
     * 時報の抑止時間設定の有効化設定
     * @param context コンテキスト
     * @param index 設定インデックス(0～2)
     * @param enabled true:時報の抑止設定を有効化する false:時報の抑止設定を無効化する
     */
    static synchronized void setSuppressionTimeEnabled(Context context, int index, boolean enabled){
        // The enabled flag and the period live under separate keys, so a slot can keep a period
        // while disabled; isTimeSignalSuppressed ignores the period of a disabled slot.
        String key = getSuppressionTimeEnabledKey(context, index);
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(key, enabled);
        editor.apply();
    }

    /**
     * 時報の抑止時間設定の有効化設定を取得する
     * @param context コンテキスト
     * @param index 設定インデックス(0～2)
     * @return true:時報の抑止設定を有効化する false:時報の抑止設定を無効化する
     */
    static synchronized boolean isSuppressionTimeEnabled(Context context, int index){
        // A missing key or an error reads as not enabled.
        try{
            String key = getSuppressionTimeEnabledKey(context, index);
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            return pref.getBoolean(key, false);
        }
        catch(Exception e){
            return false;
        }
    }

    /**
     * 時報の抑止時間を取得する
     * @param context コンテキスト
     * @param index 設定インデックス(0～2)
     * @return 時報の抑止設定。未設定の場合は null を返す。
     */
    static synchronized TimePeriod getSuppressionTime(Context context, int index){
        try{
            String key = getSuppressionTimeKey(context, index);
            SharedPreferences pref = getPreferences(context);
            // A missing key gives null, which is returned as is; if TimePeriod.parse throws on the
            // stored string, the error is logged and null is returned too, so callers must handle
            // null in both cases.
            String timeString = pref.getString(key, null);
            if (timeString != null){
                return TimePeriod.parse(timeString);
            }
        }
        catch (Exception e){
            LogUtil.warn("MainPref", e);
        }
        return null;
    }

    /**
     * 時報の抑止時間設定のキーを返す
     * @param context コンテキスト
     * @param index 設定インデックス(0～2)
     * @return 時報の抑止時刻のキー
     */
    static String getSuppressionTimeKey(Context context, int index){
        // The resource must be a java.util.Formatter pattern with an integer conversion such as
        // %d, since the index goes through String.format; alarm keys use the different "#ID#"
        // scheme of formatKey.
        return String.format(context.getString(R.string.pref_key_time_signal_suppression_time_format), index);
    }

    /**
     * 時報の抑止時間設定の有効化設定のキーを返す
     * @param context コンテキスト
     * @param index 設定インデックス(0～2)
     * @return 時報の抑止設定の有効化設定のキー
     */
    static String getSuppressionTimeEnabledKey(Context context, int index){
        // Paired with getSuppressionTimeKey: the same index must address both the period key and
        // the enabled key of one suppression slot.
        return String.format(context.getString(R.string.pref_key_time_signal_suppression_time_enabled_format), index);
    }

    /**
     * 時報の抑止時間設定に基づいて、当該時刻に時報を抑止すべきかを判定する
     * @param context コンテキスト
     * @param hour 当該時刻
     * @param minute 当該時刻
     * @return true:時報を抑止する, false:実行する
     */
    public static synchronized boolean isTimeSignalSuppressed(Context context, int hour, int minute) {
        SharedPreferences pref = getPreferences(context);
        // Checks slots 0 through Codes.SUPPRESSION_COUNT - 1 in order and returns on the first
        // enabled slot whose period contains hour:minute; a disabled slot's period is never read.
        // With no enabled slots, or none matching, the signal is not suppressed. Unlike most
        // getters here, exceptions are not caught.
        for(int i = 0; i < Codes.SUPPRESSION_COUNT; i++){
            String enabledKey = getSuppressionTimeEnabledKey(context, i);
            if (pref.getBoolean(enabledKey, false)){
                // TimePeriodUtil.isInPeriod takes the preferences and the key rather than a parsed
                // TimePeriod, so it reads the stored period string itself.
                if (TimePeriodUtil.isInPeriod(pref, getSuppressionTimeKey(context, i), hour, minute)){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 時報機能で使用するストリームタイプを設定する
     * @param context コンテキスト
     * @param streamType ストリームタイプ(1:ALARM 2:NOTIFICATION 3:RING それ以外:MUSIC)
     */
    static synchronized void setClockStreamType(Context context, int streamType){
        // Stored as an int code; the codes with a meaning are those toAudioStreamType maps, and
        // any other value later plays on the music stream.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(context.getString(R.string.pref_key_clock_stream_type), streamType);
        editor.apply();
    }

    /**
     * 時報機能で使用するストリームタイプを取得する
     * @param context コンテキスト
     * @return ストリームタイプ(1:ALARM 2:NOTIFICATION 3:RING それ以外:MUSIC)
     */
    static synchronized int getClockStreamType(Context context){
        try{
            SharedPreferences pref = getPreferences(context);
            // 0 when the key is missing or unreadable, which toAudioStreamType maps to
            // STREAM_MUSIC.
            return pref.getInt(context.getString(R.string.pref_key_clock_stream_type), 0);
        }
        catch(Exception e){
            return 0;
        }
    }

    /**
     * clockStreamType値と対応する AudioManager のストリームタイプを返す
     * @param clockStreamType clockStreamType(1:ALARM 2:NOTIFICATION 3:RING それ以外:MUSIC)
     * @return AudioManager のストリームタイプ
     */
    public static int toAudioStreamType(int clockStreamType){
        // Example: 2 maps to STREAM_NOTIFICATION, while 0, a negative value or 7 all fall to the
        // default branch and give STREAM_MUSIC.
        switch (clockStreamType){
            case 1:
                return AudioManager.STREAM_ALARM;
            case 2:
                return AudioManager.STREAM_NOTIFICATION;
            case 3:
                return AudioManager.STREAM_RING;
            case 0:
            default:
                return AudioManager.STREAM_MUSIC;
        }
    }

    /**
     * 時報機能で使用するストリームタイプを返す
     * @param context コンテキスト
     * @return AudioManager のストリームタイプ
     */
    public static synchronized int getAudioStreamType(Context context){
        // Combines the stored code with the mapping, so callers get an AudioManager stream
        // constant they can hand to audio APIs directly.
        return toAudioStreamType(getClockStreamType(context));
    }

    /**
     * ウィジットのラベル変更スタイルを設定する
     * @param context コンテキスト
     * @param labelStyle ラベル変更スタイル(voiceclock,time,time24,none)
     */
    static synchronized void setWidgetLabelStyle(Context context, String labelStyle) {
        // 引数エラー補正
        if (! "voiceclock".equals(labelStyle) && ! "time".equals(labelStyle)
                && ! "time24".equals(labelStyle) && ! "none".equals(labelStyle)){
            // Any other value, including null (equals(null) is false for each literal), is
            // replaced by "voiceclock", so only the four known styles are ever stored.
            labelStyle = "voiceclock";
        }

        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString(context.getString(R.string.pref_key_widget_label_style), labelStyle);
        editor.apply();
    }

    /**
     * ウィジットのラベル変更スタイルを取得する
     * @param context コンテキスト
     * @return ラベル変更スタイル(voiceclock,time,time24,none)
     */
    public static synchronized String getWidgetLabelStyle(Context context){
        try{
            SharedPreferences pref = getPreferences(context);
            // A missing key yields "time", while an exception while reading yields "voiceclock",
            // so the two fallbacks differ.
            return pref.getString(context.getString(R.string.pref_key_widget_label_style), "time");
        }
        catch(Exception e){
            return "voiceclock";
        }
    }

    /**
     * ウィジットの背景無効化の設定を取得する
     * @param context コンテキスト
     * @return true:背景を無効化する, false:背景を表示する
     */
    public static synchronized boolean isWidgetBackgroundDisabled(Context context){
        try{
            SharedPreferences pref = getPreferences(context);
            return pref.getBoolean(context.getString(R.string.pref_key_disable_widget_background), false);
        }
        catch(Exception e){
            return false;
        }
    }

    /**
     * ウィジットの背景無効化の設定を変更する
     * @param context コンテキスト
     * @param disableBackground true:背景を無効化する, false:背景を表示する
     */
    static synchronized void setWidgetBackgroundDisabled(Context context, boolean disableBackground) {
        // This and the other widget setters have no try block, so exceptions reach the caller,
        // unlike the time-signal setters above which log and swallow them.
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.pref_key_disable_widget_background), disableBackground);
        editor.apply();
    }

    /**
     * ウィジットの小アイコン使用の設定を取得する
     * @param context コンテキスト
     * @return true:小アイコンを使用する, false:使用しない
     */
    public static synchronized boolean isWidgetUsingSmallIcon(Context context){
        try{
            SharedPreferences pref = getPreferences(context);
            return pref.getBoolean(context.getString(R.string.pref_key_widget_using_small_icon), false);
        }
        catch(Exception e){
            return false;
        }
    }

    /**
     * ウィジットの小アイコン使用の設定を変更する
     * @param context コンテキスト
     * @param useSmallIcon true:小アイコンを使用する, false:使用しない
     */
    static synchronized void setWidgetUsingSmallIcon(Context context, boolean useSmallIcon) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.pref_key_widget_using_small_icon), useSmallIcon);
        editor.apply();
    }

    /**
     * ウィジット更新のより厳密な実施の有効化設定を取得する
     * @param context コンテキスト
     * @return true:ウィジット更新をより厳密に実施する, false:最小限に抑える
     */
    public static synchronized boolean isWidgetUpdateExactly(Context context){
        try{
            SharedPreferences pref = getPreferences(context);
            // False when absent or unreadable, so widget updates stay minimal unless this is set.
            return pref.getBoolean(context.getString(R.string.pref_key_widget_update_exactly), false);
        }
        catch(Exception e){
            return false;
        }
    }

    /**
     * ウィジット更新のより厳密な実施の有効化設定を変更する
     * @param context コンテキスト
     * @param exactly true:ウィジット更新をより厳密に実施する, false:最小限に抑える
     */
    static synchronized void setWidgetUpdateExactly(Context context, boolean exactly) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.pref_key_widget_update_exactly), exactly);
        editor.apply();
    }

    /**
     * 自動サイレントモードの有効化設定を取得する
     * @param context コンテキスト
     * @return true:自動サイレントモードを使用する, false:使用しない
     */
    public static synchronized boolean isAutoSilentMode(Context context){
        try{
            SharedPreferences pref = getPreferences(context);
            // Defaults to true both when the key is absent and on error, so automatic silent mode
            // is on until the user turns it off.
            return pref.getBoolean(context.getString(R.string.pref_key_auto_silent_mode), true);
        }
        catch(Exception e){
            return true;
        }
    }

    /**
     * 自動サイレントモードの有効化設定を変更する
     * @param context コンテキスト
     * @param autoSilentMode true:自動サイレントモードを使用する, false:使用しない
     */
    static synchronized void setAutoSilentMode(Context context, boolean autoSilentMode) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putBoolean(context.getString(R.string.pref_key_auto_silent_mode), autoSilentMode);
        editor.apply();
    }

    /**
     * 時計読み上げモードを取得する
     * @param context コンテキスト
     * @return 時計読み上げモード
     */
    public static synchronized int getClockReadingMode(Context context){
        SharedPreferences pref = getPreferences(context);
        // No try block: if a value of another type sits under this key, getInt throws
        // ClassCastException to the caller instead of returning 0.
        return pref.getInt(context.getString(R.string.pref_key_clock_reading_mode), 0);
    }

    /**
     * 時計読み上げモードを設定する
     * @param context コンテキスト
     * @param readingMode 時計読み上げモード
     */
    static synchronized void setClockReadingMode(Context context, int readingMode) {
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt(context.getString(R.string.pref_key_clock_reading_mode), readingMode);
        editor.apply();
    }

    /**
     * 声の追加読み上げ遅延時間(ミリ秒)を設定する
     * @param context コンテキスト
     * @param voiceDelay 読み上げ遅延時間(ミリ秒)
     */
    public static synchronized void setVoiceDelay(Context context, int voiceDelay){
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Once written, the stored value replaces the per-device default of getDefaultVoiceDelay
        // in getVoiceDelay.
        editor.putInt(context.getString(R.string.pref_key_voice_delay), voiceDelay);
        editor.apply();
    }

    /**
     * 声の追加読み上げ遅延時間(ミリ秒)を取得する
     * @param context コンテキスト
     * @return 声の追加読み上げ遅延時間(ミリ秒)
     */
    public static synchronized int getVoiceDelay(Context context){
        try{
            SharedPreferences pref = getPreferences(context);
            // The default is computed on every call; calling another synchronized static method
            // here is fine because the class lock is reentrant.
            return pref.getInt(context.getString(R.string.pref_key_voice_delay), getDefaultVoiceDelay());
        }
        catch(Exception e){
            return getDefaultVoiceDelay();
        }
    }

    /**
     * 声の追加読み上げ遅延時間(ミリ秒)を設定する
     * @param context コンテキスト
     * @param voiceDelay 読み上げ遅延時間(ミリ秒)
     */
    public static synchronized void setVoiceDelay2(Context context, int voiceDelay){
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Kept under its own key, independent of the first delay; its default is 0 rather than the
        // per-device value.
        editor.putInt(context.getString(R.string.pref_key_voice_delay_2), voiceDelay);
        editor.apply();
    }

    /**
     * 声の追加読み上げ遅延時間(ミリ秒)を取得する
     * @param context コンテキスト
     * @return 声の追加読み上げ遅延時間(ミリ秒)
     */
    public static synchronized int getVoiceDelay2(Context context){
        try{
            SharedPreferences pref = getPreferences(context);
            return pref.getInt(context.getString(R.string.pref_key_voice_delay_2), 0);
        }
        catch(Exception e){
            return 0;
        }
    }

    /**
     * 音声プレイヤーのバージョンを設定する
     * @param context コンテキスト
     * @param version 0:旧バージョンのプレイヤー 1:新バージョンのプレイヤー
     */
    static synchronized void setPlayerVersion(Context context, int version){
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Codes 0 and 1 select the older or newer player as read back by getPlayerVersion.
        editor.putInt(context.getString(R.string.pref_key_player_version), version);
        editor.apply();
    }

    /**
     * 音声プレイヤーのバージョンを取得する
     * @param context コンテキスト
     * @return 0:旧バージョンのプレイヤー 1:新バージョンのプレイヤー
     */
    public static synchronized int getPlayerVersion(Context context){
        // Devices below API level 9 default to the older player (0) and later ones to the newer
        // (1); a stored value wins when present, and an exception while reading gives 1 regardless
        // of API level.
        int defaultVersion = (Build.VERSION.SDK_INT < 9) ? 0 : 1;
        try{
            SharedPreferences pref = getPreferences(context);
            return pref.getInt(context.getString(R.string.pref_key_player_version), defaultVersion);
        }
        catch(Exception e){
            return 1;
        }
    }

    /**
     * アラーム状態を設定する
     * @param context コンテキスト
     * @param index アラームのインデックス(0～19)
     * @param state アラーム状態
     */
    public static synchronized void setAlarmState(Context context, int index, int state){
        try{
            SharedPreferences pref = getPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            // State keys come from formatKey with "#ID#", so index 4 writes the key made from the
            // state format resource with "4" substituted; getAlarmIdsByState and getAlarm read
            // that same key.
            editor.putInt(formatKey(context, R.string.pref_key_alarm_state_format, index), state);
            editor.apply();
        }
        catch(Exception e){
            LogUtil.warn("MainPref", e);
        }
    }

    /**
     * アラーム状態を取得する
     * @param context コンテキスト
     * @param index インデックス(0～19)
     * @return アラーム状態
     */
    public static synchronized int getAlarmState(Context context, int index){
        try{
            SharedPreferences pref = getPreferences(context);
            // 0 when the slot never had a state written or when reading fails.
            return pref.getInt(formatKey(context, R.string.pref_key_alarm_state_format, index), 0);
        }
        catch(Exception e){
            LogUtil.warn("MainPref", e);
            return 0;
        }
    }

    /**
     * アラーム状態が一致するアラーム番号を取得する
     * @param context コンテキスト
     * @param state アラーム状態
     * @return アラーム状態がstateのアラーム番号
     */
    public static synchronized int[] getAlarmIdsByState(Context context, int state){
        int[] result;
        try{
            ArrayList<Integer> store = new ArrayList<Integer>(20);
            SharedPreferences pref = getPreferences(context);
            // Scans the fixed 20 slots in ascending order, so the result is sorted. Because
            // missing keys read as 0, a query for state 0 also returns every slot never given a
            // state. Example: if only slots 3 and 7 hold state 2, a query for 2 returns [3, 7].
            for(int i = 0; i < 20; i++){
                if (state == pref.getInt(formatKey(context, R.string.pref_key_alarm_state_format, i), 0)){
                    store.add(i);
                }
            }
            // Copied into a primitive array; an exception during the scan discards any partial
            // result and yields an empty array.
            result = new int[store.size()];
            for(int i = 0; i < result.length; i++){
                result[i] = store.get(i);
            }
        }
        catch(Exception e){
            LogUtil.warn("MainPref", e);
            result = new int[0];
        }

        return result;
    }

    /**
     * アラームのリスト順を1つ前または後ろへ移動する
     * @param context コンテキスト
     * @param index アラームのインデックス(0～19)
     * @param forwardDirection true:前へ移動する, false:後ろへ移動する
     */
    public static synchronized void moveAlarmOrder(Context context, int index, boolean forwardDirection){
        try{
            SharedPreferences pref = getPreferences(context);

            // The current position defaults to the slot index, matching getAlarm. Position 0
            // cannot move forward and position 19 cannot move backward, so those requests return
            // without writing.
            int order = pref.getInt(formatKey(context, R.string.pref_key_alarm_list_order_format, index), index);
            if(order==0 && forwardDirection || order==19 && !forwardDirection)
                return;	// 範囲外の場合は移動処理なし

            int swapOrder = forwardDirection ? order-1 : order+1;
            // findAlarmIndexByOrder only matches order values actually stored, since its default
            // is -1, so the neighbouring slot is found only once the order keys exist, which
            // initAlarmListOrder ensures.
            int swapIndex = findAlarmIndexByOrder(context, swapOrder);
            SharedPreferences.Editor editor = pref.edit();
            // Both positions are swapped in one editor and applied together. Example: slot 5 at
            // position 3 moving forward gets position 2, and the slot that held position 2 gets 3.
            editor.putInt(formatKey(context, R.string.pref_key_alarm_list_order_format, index), swapOrder);
            editor.putInt(formatKey(context, R.string.pref_key_alarm_list_order_format, swapIndex), order);
            editor.apply();
        }
        catch(Exception e){
            LogUtil.warn("MainPref", e);
        }
    }

    /**
     * アラームリストの順番号が未初期化の場合は、未定義の順番号をアラーム番号で初期化する。
     * @param context コンテキスト
     */
    public static synchronized void initAlarmListOrder(Context context){
        try{
            SharedPreferences pref = getPreferences(context);
            // The flag makes this a one-time pass: later calls do nothing, even if order keys are
            // removed afterwards.
            if (! pref.getBoolean("AlarmListOrderIsInitialized", false)){
                SharedPreferences.Editor editor = pref.edit();
                for(int i = 0; i < 20; i++){
                    String key = formatKey(context, R.string.pref_key_alarm_list_order_format, i);
                    // Only missing keys, read as -1, are filled with their slot index; positions
                    // already stored are kept, so an earlier reordering survives.
                    int order = pref.getInt(key, -1);
                    if (order == -1){
                        editor.putInt(key, i);
                    }
                }
                // The flag is set in the same editor as the positions, so both become visible
                // together on apply.
                editor.putBoolean("AlarmListOrderIsInitialized", true);
                editor.apply();
            }
        }
        catch(Exception e){
            LogUtil.warn("MainPref", e);
        }
    }

    /**
     * アラームリストの順番号からアラーム番号を検索する
     * @param context コンテキスト
     * @param order 順番号(0～19)
     * @return アラーム番号。見つからない場合は-1
     */
    private static synchronized int findAlarmIndexByOrder(Context context, int order){
        try{
            SharedPreferences pref = getPreferences(context);
            // Returns the lowest slot whose stored order equals order; if two slots share a
            // position, the higher one is never found. Returns -1 when nothing matches or on
            // error.
            for(int i = 0; i < 20; i++){
                if (order == pref.getInt(formatKey(context, R.string.pref_key_alarm_list_order_format, i), -1)){
                    return i;
                }
            }
        }
        catch(Exception e){
            LogUtil.warn("MainPref", e);
        }
        return -1;
    }

    /**
     * アラームの設定情報をまとめて取得する
     * @param context コンテキスト
     * @param onlyEnabled trueの場合は有効なアラームのみ, falseの場合はすべてのアラーム
     * @return アラームの設定(リスト順の昇順)
     */
    public static synchronized AlarmPreferences.AlarmNextTimeCalculator[] getAlarms(Context context, boolean onlyEnabled) {
        // Every slot is loaded with getAlarm, including unused ones, which come back with
        // defaults; onlyEnabled drops those whose enabled flag is false.
        final int alarmCount = 20;
        ArrayList<AlarmPreferences.AlarmNextTimeCalculator> alarms = new ArrayList<AlarmPreferences.AlarmNextTimeCalculator>();
        for(int i = 0; i < alarmCount; i++){
            AlarmPreferences.AlarmNextTimeCalculator pref = getAlarm(context, i);
            if (onlyEnabled){
                if (pref.enabled){
                    alarms.add(pref);
                }
            }
            else{
                alarms.add(pref);
            }
        }
        // リスト順の昇順に並べ替える
        ArrayList<AlarmPreferences.AlarmNextTimeCalculator> store = new ArrayList<AlarmPreferences.AlarmNextTimeCalculator>(alarms);
        // listOrder is read from the list order key in getAlarm. Values stay within 0 to 19, so the
        // subtraction cannot overflow. Collections.sort is stable, so alarms with equal order
        // values keep ascending slot order.
        Collections.sort(store, new Comparator<AlarmPreferences.AlarmNextTimeCalculator>(){
            // Ascending by listOrder: a negative result puts lhs first. Example: listOrder 2
            // against 5 gives -3, so the alarm at position 2 comes first.
            public int compareAlarms(AlarmPreferences.AlarmNextTimeCalculator lhs, AlarmPreferences.AlarmNextTimeCalculator rhs) {
                return lhs.listOrder - rhs.listOrder;
            }

            @Override
            public int compare(AlarmPreferences.AlarmNextTimeCalculator lhs, AlarmPreferences.AlarmNextTimeCalculator rhs){
                return compareAlarms(lhs, rhs);
            }

        });
        // toArray fills the pre-sized array with the sorted alarms; with onlyEnabled and no
        // enabled alarm, the array is empty.
        AlarmPreferences.AlarmNextTimeCalculator[] result = new AlarmPreferences.AlarmNextTimeCalculator[store.size()];
        result = store.toArray(result);
        return result;
    }

    /**
     * 指定されたスロットに保存されているアラーム機能の設定をロードする
     * @param context コンテキスト
     * @param slotIndex スロットインデックス(0～19)
     * @return 指定されたスロットに保存されているアラーム機能の設定
     */
    public static synchronized AlarmPreferences.AlarmNextTimeCalculator getAlarm(Context context, int slotIndex){
        // Created before the try so each read below overwrites a constructor default; the defaults
        // given to the getters (snooze interval 3, at most 5 snoozes, ring type 1, ring duration
        // 30, and so on) are what an unsaved slot reports.
        AlarmPreferences.AlarmNextTimeCalculator alarmPreferences = new AlarmPreferences.AlarmNextTimeCalculator();
        try{
            SharedPreferences pref = getPreferences(context);
            alarmPreferences.enabled = pref.getBoolean(formatKey(context, R.string.pref_key_alarm_enabled_format, slotIndex), false);
            alarmPreferences.label = pref.getString(formatKey(context, R.string.pref_key_alarm_label_format, slotIndex), null);
            String startTimeString = pref.getString(formatKey(context, R.string.pref_key_alarm_time_format, slotIndex), null);
            try{
                // Any exception while parsing the stored start time, such as from a malformed
                // string, is caught here, so only the time falls back to 0:00 and the remaining
                // fields still load.
                TimeOfDay timeSetting = TimeOfDay.parse(startTimeString);
                alarmPreferences.startHour = timeSetting.getHour();
                alarmPreferences.startMinute = timeSetting.getMinute();
            }
            catch(Exception e){
                alarmPreferences.startHour = 0;
                alarmPreferences.startMinute = 0;
            }
            alarmPreferences.dayOfWeek = pref.getInt(formatKey(context, R.string.pref_key_alarm_day_of_week_format, slotIndex), 0);
            // Copies into the existing repeatByDayOfWeek array instead of replacing it, taking as
            // many elements as that array holds from the 7-element array parseDaysOfWeek returns.
            System.arraycopy(getRepeatDaysOfWeek(context, pref, slotIndex),
                    0, alarmPreferences.repeatByDayOfWeek, 0, alarmPreferences.repeatByDayOfWeek.length);
            alarmPreferences.repeatType = pref.getInt(formatKey(context, R.string.pref_key_alarm_repeat_type_format, slotIndex), 0);
            alarmPreferences.snoozeEnabled = pref.getBoolean(formatKey(context, R.string.pref_key_alarm_snooze_enabled_format, slotIndex), false);
            alarmPreferences.snoozeInterval = pref.getInt(formatKey(context, R.string.pref_key_alarm_snooze_interval_format, slotIndex), 3);
            alarmPreferences.snoozeMaxTimes = pref.getInt(formatKey(context, R.string.pref_key_alarm_snooze_max_times_format, slotIndex), 5);
            alarmPreferences.ringType = pref.getInt(formatKey(context, R.string.pref_key_alarm_ring_type_format, slotIndex), 1);
            alarmPreferences.ringDuration = pref.getInt(formatKey(context, R.string.pref_key_alarm_ring_duration_format, slotIndex), 30);
            alarmPreferences.soundType = pref.getInt(formatKey(context, R.string.pref_key_alarm_sound_type_format, slotIndex), 0);
            alarmPreferences.soundExtPath = pref.getString(formatKey(context, R.string.pref_key_alarm_sound_ext_path_format, slotIndex), null);
            alarmPreferences.soundExtFileName = pref.getString(formatKey(context, R.string.pref_key_alarm_sound_ext_file_name_format, slotIndex), null);
            // The list order defaults to the slot index, the same default moveAlarmOrder uses, so an
            // alarm that was never reordered sorts by its slot number.
            alarmPreferences.listOrder = pref.getInt(formatKey(context, R.string.pref_key_alarm_list_order_format, slotIndex), slotIndex);
            // State and list order are loaded here but are written by setAlarmState and
            // moveAlarmOrder, not by saveAlarm.
            alarmPreferences.state = pref.getInt(formatKey(context, R.string.pref_key_alarm_state_format, slotIndex), 0);
            // slotIndex is set last, so an exception above skips it and the catch returns a fresh
            // object instead, whose fields are all constructor defaults.
            alarmPreferences.slotIndex = slotIndex;
            return alarmPreferences;
        }
        catch(Exception e){
            LogUtil.warn("MainPref", e);
            return new AlarmPreferences.AlarmNextTimeCalculator();
        }
    }

    /**
     * formatの "#ID#" を slotIndex で置換した文字列を返す
     * @param context コンテキスト
     * @param formatId フォーマット文字列のリソースID
     * @param slotIndex スロットインデックス(0～19)
     * @return formatの "#ID#" を slotIndex で置換した文字列
     */
    public static String formatKey(Context context, int formatId, int slotIndex){
        // Replaces every occurrence of "#ID#" with the decimal slot number; for a format such as
        // "x#ID#" and slot 12 the key is "x12". A format without "#ID#" yields the same key for
        // all slots.
        String format = context.getString(formatId);
        return format.replace("#ID#", String.valueOf(slotIndex));
    }

    /**
     * 指定されたスロットにアラーム機能の設定を保存する
     * @param context コンテキスト
     * @param slotIndex スロットインデックス(0～19)
     * @param alarmPreferences アラーム機能の設定
     */
    static synchronized void saveAlarm(Context context, int slotIndex, AlarmPreferences alarmPreferences){
        try{
            SharedPreferences pref = getPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            // All fields go into one editor and a single apply(), so the slot's settings change
            // together. listOrder and state are not written, so saving an alarm keeps its list
            // position and its state.
            editor.putBoolean(formatKey(context, R.string.pref_key_alarm_enabled_format, slotIndex), alarmPreferences.enabled);
            editor.putString(formatKey(context, R.string.pref_key_alarm_label_format, slotIndex), alarmPreferences.label);
            // The start time is stored as a TimeOfDay string, the form getAlarm reads back with
            // TimeOfDay.parse.
            TimeOfDay timeSetting = new TimeOfDay();
            timeSetting.setHour(alarmPreferences.startHour);
            timeSetting.setMinute(alarmPreferences.startMinute);
            editor.putString(formatKey(context, R.string.pref_key_alarm_time_format, slotIndex), timeSetting.toString());
            editor.putInt(formatKey(context, R.string.pref_key_alarm_day_of_week_format, slotIndex), alarmPreferences.dayOfWeek);
            // Repeat days go through serializeDaysOfWeek into a comma list under their own key, in
            // the same editor as the other fields.
            putRepeatDaysOfWeek(context, editor, slotIndex, alarmPreferences.repeatByDayOfWeek);
            editor.putInt(formatKey(context, R.string.pref_key_alarm_repeat_type_format, slotIndex), alarmPreferences.repeatType);
            editor.putBoolean(formatKey(context, R.string.pref_key_alarm_snooze_enabled_format, slotIndex), alarmPreferences.snoozeEnabled);
            editor.putInt(formatKey(context, R.string.pref_key_alarm_snooze_interval_format, slotIndex), alarmPreferences.snoozeInterval);
            editor.putInt(formatKey(context, R.string.pref_key_alarm_snooze_max_times_format, slotIndex), alarmPreferences.snoozeMaxTimes);
            editor.putInt(formatKey(context, R.string.pref_key_alarm_ring_type_format, slotIndex), alarmPreferences.ringType);
            editor.putInt(formatKey(context, R.string.pref_key_alarm_ring_duration_format, slotIndex), alarmPreferences.ringDuration);
            editor.putInt(formatKey(context, R.string.pref_key_alarm_sound_type_format, slotIndex), alarmPreferences.soundType);
            editor.putString(formatKey(context, R.string.pref_key_alarm_sound_ext_path_format, slotIndex), alarmPreferences.soundExtPath);
            editor.putString(formatKey(context, R.string.pref_key_alarm_sound_ext_file_name_format, slotIndex), alarmPreferences.soundExtFileName);
            editor.apply();
        }
        catch(Exception e){
            // An exception before apply() means none of the slot's fields are stored; the error is
            // only logged.
            LogUtil.warn("MainPref", e);
        }
    }

    /**
     * 設定が持つスロットインデックスのスロットにアラーム機能の設定を保存する
     * @param context コンテキスト
     * @param alarmPreferences アラーム機能の設定
     */
    public static synchronized void saveAlarmSetting(Context context, AlarmPreferences.AlarmPreferenceData alarmPreferences){
        // Uses the slot stored in the object itself, so the data must carry the slot it belongs
        // to; AlarmPreferenceData is accepted where saveAlarm expects AlarmPreferences.
        saveAlarm(context, alarmPreferences.slotIndex, alarmPreferences);
    }

    /**
     * アラームの曜日ごとの繰り返し設定を保存する
     * @param context コンテキスト
     * @param editor エディタ (編集状態)
     * @param slotIndex アラームID(0～19)
     * @param repeatByDayOfWeek 曜日ごとの繰り返し設定
     */
    public static void putRepeatDaysOfWeek(Context context, SharedPreferences.Editor editor, int slotIndex, boolean[] repeatByDayOfWeek){
        String repeatDays = serializeDaysOfWeek(repeatByDayOfWeek);
        // Only puts into the caller's editor; nothing is stored until the caller applies or
        // commits that editor.
        editor.putString(formatKey(context, R.string.pref_key_alarm_repeat_by_day_of_week_format, slotIndex), repeatDays);
    }

    /**
     * Boolean型配列で true である要素のインデックスを、カンマ区切りの文字列に変換する
     * @param repeatByDayOfWeek Boolean型配列
     * @return シリアル化された文字列
     */
    static String serializeDaysOfWeek(boolean[] repeatByDayOfWeek){
        StringBuilder builder = new StringBuilder();
        // Writes the index of each true element, comma separated and ascending. Example: true at 1
        // and 3 gives "1,3"; all false gives an empty string.
        for(int i=0; i < repeatByDayOfWeek.length; i++){
            if (repeatByDayOfWeek[i]){
                if (builder.length() > 0){
                    builder.append(",");
                }
                builder.append(i);
            }
        }
        return builder.toString();
    }

    /**
     * 保存された曜日ごとの繰り返し設定を取得する
     * @param context コンテキスト
     * @param pref SharedPreferences
     * @param slotIndex アラームID(0～19)
     * @return 曜日ごとの繰り返し設定(要素数7)
     */
    public static boolean[] getRepeatDaysOfWeek(Context context, SharedPreferences pref, int slotIndex){
        // A missing key reads as "", which parses to all seven days false.
        String repeatDays = pref.getString(formatKey(context, R.string.pref_key_alarm_repeat_by_day_of_week_format, slotIndex), "");
        return parseDaysOfWeek(repeatDays);
    }

    /**
     * 「2,4」のように、有効である曜日のインデックスをカンマ区切りにした文字列を、Boolean型配列に変換する
     * @param daysOfWeek 有効である曜日のインデックスをカンマ区切りにした文字列
     * @return Boolean型配列 (要素数7)
     */
    static boolean[] parseDaysOfWeek(String daysOfWeek){
        // The result always has seven elements. Example: "2,4" sets elements 2 and 4 and leaves
        // the rest false.
        boolean[] repeatByLoginOrder = new boolean[7];
        int daysOfWeekCount = repeatByLoginOrder.length;
        for(int i=0; i < daysOfWeekCount; i++) repeatByLoginOrder[i] = false;
        if (daysOfWeek != null){
            // Empty pieces, as from "" or ",,", are skipped. A piece that is not a number, or a
            // number outside 0 to 6, throws, is logged and skipped, so "2,9" still sets element 2.
            String[] splitedDaysOfWeek = daysOfWeek.split(",");
            for(String repeatDay : splitedDaysOfWeek){
                if (repeatDay.length() > 0){
                    try{
                        repeatByLoginOrder[Integer.valueOf(repeatDay)] = true;
                    }
                    catch(Exception e){
                        LogUtil.warn("MainPref", e);
                    }
                }
            }
        }
        return repeatByLoginOrder;
    }


    /**
     * 指定されたスロットのアラーム機能の設定の有効/無効を設定する
     * @param context コンテキスト
     * @param slotIndex スロットインデックス(0～19)
     * @param enabled trueの場合は有効にする
     */
    public static synchronized void setAlarmEnabled(Context context, int slotIndex, boolean enabled){
        try{
            SharedPreferences pref = getPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            // Only the enabled flag is written; the slot's other fields are left as they are.
            editor.putBoolean(formatKey(context, R.string.pref_key_alarm_enabled_format, slotIndex), enabled);
            editor.apply();
        }
        catch(Exception e){
            LogUtil.warn("MainPref", e);
        }
    }

    /**
     * 指定されたスロットのアラーム機能の設定の有効/無効を取得する
     * @param context コンテキスト
     * @param slotIndex スロットインデックス(0～19)
     * @return trueの場合は有効
     */
    public static synchronized boolean isAlarmEnabled(Context context, int slotIndex){
        final SharedPreferences pref = getPreferences(context);
        // No try block here; a missing key reads as disabled.
        return pref.getBoolean(formatKey(context, R.string.pref_key_alarm_enabled_format, slotIndex), false);
    }

    /**
     * 実行要求を待機中のスロットインデックスを追加する
     * @param context コンテキスト
     * @param slotIndexes 実行要求を待機中のスロットインデックス(0～19)一覧
     */
    public static synchronized void addPendingAlarms(Context context, int[] slotIndexes){
        // Read-modify-write of the comma-separated list; the class lock keeps add and remove from
        // interleaving. The set drops duplicates: stored "3,5" plus [5, 7] saves 3, 5 and 7 once
        // each.
        SharedPreferences pref = getPreferences(context);
        Set<Integer> slots = getPendingAlarmIds(pref);
        for(int slotIndex : slotIndexes){
            slots.add(slotIndex);
        }
        savePendingAlarms(pref, slots);
    }

    /**
     * 実行要求を待機中のスロットインデックスを削除する
     * @param context コンテキスト
     * @param slotIndexes 実行要求を待機中のスロットインデックス(0～19)一覧
     */
    public static synchronized void removePendingAlarms(Context context, int[] slotIndexes){
        SharedPreferences pref = getPreferences(context);
        Set<Integer> slots = getPendingAlarmIds(pref);
        for(int slotIndex : slotIndexes){
            // Indexes that are not in the stored list are ignored.
            slots.remove(slotIndex);
        }
        savePendingAlarms(pref, slots);
    }

    /**
     * 実行要求を待機中のスロットインデックスをすべて削除する
     * @param context コンテキスト
     */
    public static synchronized void clearPendingAlarms(Context context){
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        // Writes an empty string rather than removing the key; getPendingAlarmIds reads that as an
        // empty set.
        editor.putString("PendingAlarmList", "");
        editor.apply();
    }

    /**
     * 実行要求を待機中のスロットインデックス一覧をセットとして取得する
     * @param pref Preferences
     * @return ソートされていないセット: 実行要求を待機中のスロットインデックス一覧
     */
    private static Set<Integer> getPendingAlarmIds(SharedPreferences pref){
        // Splitting "" yields one empty element, which the length check skips, so an empty stored
        // list gives an empty set. Entries that are not integers are logged and dropped.
        String[] slots = pref.getString("PendingAlarmList", "").split(",");
        Set<Integer> intSlots = new HashSet<Integer>(slots.length);
        for(String v : slots){
            if (v.length() != 0){
                try{
                    intSlots.add(Integer.valueOf(v));
                }
                catch (Exception e){
                    LogUtil.warn("MainPref", e);
                }
            }
        }
        return intSlots;
    }

    /**
     * 実行要求を待機中のスロットインデックス一覧を取得する
     * @param context コンテキスト
     * @return 実行要求を待機中のスロットインデックス一覧
     */
    public static synchronized int[] getPendingAlarmIdArray(Context context){
        SharedPreferences pref = getPreferences(context);
        Set<Integer> intSlotSet = getPendingAlarmIds(pref);
        // The array follows HashSet iteration order and is not sorted.
        Integer[] intSlots = intSlotSet.toArray(new Integer[intSlotSet.size()]);
        int[] result = new int[intSlots.length];
        for(int i = 0; i < result.length; i++){
            result[i] = intSlots[i];
        }
        return result;
    }

    /**
     * 実行要求を待機中のスロットインデックスを保存する
     * @param pref Preferences
     * @param slots 実行要求を待機中のスロットインデックス一覧
     */
    private static void savePendingAlarms(SharedPreferences pref, Set<Integer> slots){
        // Joins with commas in the set's iteration order, so the stored order carries no meaning;
        // an empty set stores "", the same value clearPendingAlarms writes.
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for(Integer value : slots){
            if (first){
                first = false;
            }
            else{
                builder.append(",");
            }
            builder.append((int)value);
        }
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("PendingAlarmList", builder.toString());
        editor.apply();
    }

    /**
     * 通知音を鳴らすかを設定する
     * @param context コンテキスト
     * @param noticeSound 通知音を鳴らす場合はtrue
     */
    public static synchronized void setNoticeSound(Context context, boolean noticeSound){
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(context.getString(R.string.pref_key_notice_sound), noticeSound);
        editor.apply();
    }

    /**
     * 通知音を鳴らすかを取得する
     * @param context コンテキスト
     * @return 通知音を鳴らす場合はtrue
     */
    public static synchronized boolean isNoticeSound(Context context){
        try{
            SharedPreferences pref = getPreferences(context);
            // An absent key gives true, but an exception while reading gives false.
            return pref.getBoolean(context.getString(R.string.pref_key_notice_sound), true);
        }
        catch(Exception e){
            return false;
        }
    }

    /**
     * 通知音のタイプを設定する
     * @param context コンテキスト
     * @param type 通知音のタイプ
     */
    static synchronized void setNoticeSoundType(Context context, String type){
        SharedPreferences pref = getPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(context.getString(R.string.pref_key_notice_sound_type), type);
        editor.apply();
    }

    /**
     * 通知音のタイプを取得する
     * @param context コンテキスト
     * @return 通知音のタイプ
     */
    public static synchronized String getNoticeSoundType(Context context){
        SharedPreferences pref = getPreferences(context);
        // Defaults to "2", one of the two keys in noticeSoundResourceIds, so an unset type still
        // resolves to a sound.
        return pref.getString(context.getString(R.string.pref_key_notice_sound_type), "2");
    }

    /**
     * 通知音のタイプに対応するリソースIDを取得する
     * @param soundType 通知音のタイプ
     * @return 通知音のリソースID。該当なしの場合は0
     */
    public static synchronized int getNoticeSoundResourceId(String soundType){
        int resourceId = 0;
        try{
            // Any type not in the map, including null (a HashMap lookup of null returns null when
            // no null key is stored), yields 0.
            Integer value = noticeSoundResourceIds.get(soundType);
            if (value == null){
                resourceId = 0;
            }
            else{
                resourceId = value;
            }
        }
        catch(Exception e){
            LogUtil.verbose("MainPref", "getNoticeSoundResourceId(" + soundType + "): ERROR", e);
        }
        return resourceId;
    }

    /**
     * 現在設定されている通知音のリソースIDを取得する
     * @param context コンテキスト
     * @return 通知音のリソースID。該当なしの場合は0
     */
    public static synchronized int getCurrentNoticeSoundResourceId(Context context){
        int resourceId = 0;
        try{
            // The initial 0 is returned only when reading the type throws; otherwise the lookup's
            // own result, which may also be 0, is returned.
            String soundType = getNoticeSoundType(context);
            return MainPreferences.getNoticeSoundResourceId(soundType);
        }
        catch(Exception e){
            LogUtil.verbose("MainPref", e);
        }
        return resourceId;
    }
}
