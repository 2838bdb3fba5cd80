/*
 * Holds one snapshot of the time-signal settings and moves it between the app's preferences,
 * through MainPreferences, and a JSONObject. loadFromPreferences and fromJson each build a new
 * instance, and saveToPreferences and toJson write one back out. Suppression periods are matched
 * by position: entry i always uses the preference keys that MainPreferences returns for index i.
 * In JSON those entries sit under "suppression_list" as an array of objects, one per index.
 */
package net.seldatro.android.voiceclock.common.alarm;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.seldatro.android.preference.model.TimePeriod;
import net.seldatro.android.resource.R;
import net.seldatro.android.voiceclock.common.Codes;

class TimeSignalSettings {

    /**
     * 時報の有効/無効
     */
    private boolean timeSignal;

    /**
     * 時報の間隔 単位:ミリ秒
     */
    private int interval;

    /**
     * スリープモード中は時報を行わないか?
     */
    private boolean disableOnSleepMode;

    /**
     * 通話中も時報を行うか?
     */
    private boolean enableOnCall;

    /**
     * (時報の)読み上げ禁止時間帯のリスト
     * 対応関係はMainPreferences.getSuppressionTimeKey/getSuppressionTimeEnabledKey参照
     */
    private SuppressionEntry[] suppressionList;

    /**
     * 読み上げ禁止時間帯を設定するクラス
     */
    private static class SuppressionEntry {
        /**
         * 読み上げ禁止時間帯が有効かどうかを示すフラグ
         */
        boolean enabled = false;

        /**
         * 読み上げ禁止時間の設定値
         */
        TimePeriod preference = null;
    }

    /**
     * Reads every value from the current preferences, so the result always has exactly
     * Codes.SUPPRESSION_COUNT suppression entries, one per index.
     */
    static TimeSignalSettings loadFromPreferences(Context context) {
        final TimeSignalSettings settings = new TimeSignalSettings();
        settings.timeSignal = MainPreferences.isTimeSignalEnabled(context);
        settings.interval = MainPreferences.getTimeSignalInterval(context);
        settings.disableOnSleepMode = MainPreferences.isTimeSignalDisabledOnSleepMode(context);
        settings.enableOnCall = MainPreferences.isTimeSignalEnabledOnCall(context);

        final ArrayList<SuppressionEntry> suppressionArray = new ArrayList<>(Codes.SUPPRESSION_COUNT);
        for (int i = 0; i < Codes.SUPPRESSION_COUNT; i++) {
            final SuppressionEntry entry = new SuppressionEntry();
            entry.enabled = MainPreferences.isSuppressionTimeEnabled(context, i);
            entry.preference = MainPreferences.getSuppressionTime(context, i);
            suppressionArray.add(entry);
        }

        // Passing a zero-length array lets toArray allocate an array of the list's exact size.
        settings.suppressionList = suppressionArray.toArray(new SuppressionEntry[0]);

        return settings;
    }

    /**
     * JSONObjectから当クラスのインスタンスを復元する
     *
     * @param context Context
     * @param jo      JSONObject
     * @return 復元した当オブジェクト
     * @throws JSONException 復元処理中にエラーが発生した場合
     */
    static TimeSignalSettings fromJson(Context context, JSONObject jo) throws JSONException {
        // Missing boolean keys fall back to false, so a partial JSON object still yields a
        // complete instance.
        final TimeSignalSettings instance = new TimeSignalSettings();

        // Boolean型
        instance.timeSignal = jo.optBoolean(context.getString(R.string.pref_key_time_signal), false);
        instance.disableOnSleepMode = jo.optBoolean(context.getString(R.string.pref_key_time_signal_disable_on_sleep_mode), false);
        instance.enableOnCall = jo.optBoolean(context.getString(R.string.pref_key_time_signal_enable_on_call), false);
        // 値の範囲を指定する
        instance.interval = PreferenceFileConverter.optIntInRange(jo, context.getString(R.string.pref_key_time_signal_interval), 1800000, 60000, 24 * 60 * 60 * 1000);

        // When the array is missing or empty, suppressionList stays null. saveToPreferences and
        // toJson then skip suppression entirely, so the stored suppression periods are left as
        // they were.
        final JSONArray ja = jo.optJSONArray("suppression_list");
        if (ja != null && ja.length() > 0) {
            final int count = Codes.SUPPRESSION_COUNT;
            final ArrayList<SuppressionEntry> suppressionArray = new ArrayList<>(count);
            // The result always has SUPPRESSION_COUNT entries whatever the JSON length. Extra
            // array items are ignored, and missing ones are padded. For example, with a count of 3
            // and a 2-item array, index 2 gets a default entry.
            for (int i = 0; i < count; i++) {
                if (i < ja.length()) {
                    // If an item is not an object, getJSONObject throws JSONException, which
                    // aborts the whole fromJson call.
                    final JSONObject jo2 = ja.getJSONObject(i);
                    final SuppressionEntry entry = new SuppressionEntry();
                    entry.enabled = jo2.optBoolean(MainPreferences.getSuppressionTimeEnabledKey(context, i), false);
                    // Any failure while reading or parsing the period only clears this entry's
                    // period, so one bad value does not stop the import.
                    try {
                        // Nullable String型
                        entry.preference = TimePeriod.parse(PreferenceFileConverter.optStringValue(jo2, MainPreferences.getSuppressionTimeKey(context, i), null));
                    } catch (Exception e) {
                        entry.preference = null;
                    }
                    suppressionArray.add(entry);
                } else {
                    // A default entry is disabled and has a null period.
                    suppressionArray.add(new SuppressionEntry());
                }
            }

            instance.suppressionList = suppressionArray.toArray(new SuppressionEntry[0]);
        }

        return instance;
    }

    /**
     * 時報の設定値をSharedPreferenceに保存する
     *
     * @param context        Context
     * @param timeSignalSettings 保存する時報の設定値
     */
    static void saveToPreferences(Context context, TimeSignalSettings timeSignalSettings) {
        // Each call writes one value straight to preferences, so a failure partway leaves the
        // earlier values already saved.
        MainPreferences.setTimeSignalEnabled(context, timeSignalSettings.timeSignal);
        // 時報の間隔はString型で渡す
        MainPreferences.setTimeSignalInterval(context, String.valueOf(timeSignalSettings.interval));
        MainPreferences.setTimeSignalDisabledOnSleepMode(context, timeSignalSettings.disableOnSleepMode);
        MainPreferences.setTimeSignalEnabledOnCall(context, timeSignalSettings.enableOnCall);

        // A null list, such as one from a JSON import without suppression data, writes no
        // suppression keys.
        if (timeSignalSettings.suppressionList != null && timeSignalSettings.suppressionList.length > 0) {
            for (int i = 0; i < timeSignalSettings.suppressionList.length; i++) {
                final SuppressionEntry entry = timeSignalSettings.suppressionList[i];
                MainPreferences.setSuppressionTimeEnabled(context, i, entry.enabled);
                // The enabled flag is always written, but a null period leaves the stored period
                // for that index unchanged.
                if (entry.preference != null) {
                    MainPreferences.setSuppressionTime(context, i, entry.preference);
                }
            }
        }
    }

    /**
     * 当オブジェクトをJSON形式に変換する
     *
     * @param context        Context
     * @param timeSignalSettings 変換対象の時報の設定値
     * @param jo             JSONObjectへの変換結果の格納先
     * @throws JSONException 保存中にエラーが発生した場合
     */
    static void toJson(Context context, TimeSignalSettings timeSignalSettings, JSONObject jo) throws JSONException {
        // Boolean型
        jo.put(context.getString(R.string.pref_key_time_signal), timeSignalSettings.timeSignal);
        // "jo.put()"をInteger型で行う
        jo.put(context.getString(R.string.pref_key_time_signal_interval), timeSignalSettings.interval);
        jo.put(context.getString(R.string.pref_key_time_signal_disable_on_sleep_mode), timeSignalSettings.disableOnSleepMode);
        jo.put(context.getString(R.string.pref_key_time_signal_enable_on_call), timeSignalSettings.enableOnCall);

        // A null or empty list leaves "suppression_list" out entirely, which fromJson treats as no
        // suppression data.
        if (timeSignalSettings.suppressionList != null && timeSignalSettings.suppressionList.length > 0) {
            final JSONArray ja = new JSONArray();
            for (int i = 0; i < timeSignalSettings.suppressionList.length; i++) {
                final SuppressionEntry entry = timeSignalSettings.suppressionList[i];
                final JSONObject jo2 = new JSONObject();
                jo2.put(MainPreferences.getSuppressionTimeEnabledKey(context, i), entry.enabled);

                // Nullable String型
                final String value = entry.preference != null ? entry.preference.toString() : null;
                // A null period is written through putNullableString, and fromJson reads it back
                // with a null default.
                PreferenceFileConverter.putNullableString(jo2, MainPreferences.getSuppressionTimeKey(context, i), value);
                ja.put(jo2);
            }

            // This key must match the one that fromJson reads.
            jo.put("suppression_list", ja);
        }
    }
}
