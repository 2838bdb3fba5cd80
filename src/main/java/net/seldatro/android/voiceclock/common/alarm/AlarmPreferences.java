/*
 * Holds one alarm's settings and works out when it next fires. AlarmPreferences carries the
 * schedule, snooze and sound fields. fromJson and toJson move those fields to and from a JSON
 * object whose keys are built from a per-field format resource plus the alarm index; numbers are
 * clamped into fixed ranges on the way in. AlarmNextTimeCalculator adds a ring state:
 * getNextStartTime finds the next scheduled start, and while ringing or snoozing
 * getPreviousStartTime anchors the snooze series that getNextSnoozeTime steps through. Weekly
 * repeats follow either the single dayOfWeek or, when it is 7, the repeatByDayOfWeek flags.
 */
package net.seldatro.android.voiceclock.common.alarm;

import android.content.Context;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import net.seldatro.android.preference.model.TimeOfDay;
import net.seldatro.android.res.R;
import net.seldatro.android.util.ArrayUtil;
import net.seldatro.android.util.LogUtil;

/**
 * アラーム設定データ
 */
public class AlarmPreferences {
    /**
     * アラーム設定データ
     */
    public static class AlarmPreferenceData extends AlarmPreferences {
        /** アラームのスロット・インデックス */
        public int slotIndex;
    }

    /**
     * 次回アラーム時刻算出実行者
     */
    public static class AlarmNextTimeCalculator extends AlarmPreferenceData {
        /** ステータス(0: 停止中、1: 鳴動中、2: スヌーズ待機中) */
        public int state = 0;

        /** リスト順 */
        int listOrder;

        /**
         * 次に電源ONのアラームがセットされている時刻(ミリ秒)を返す
         * @param baseTime 基準時刻(ミリ秒)
         * @return アラーム鳴動時刻(ミリ秒)
         */
        private long getNextStartTime(long baseTime) {
            // 次の開始日時を算出する
            final Calendar c = Calendar.getInstance();
            // The date comes from baseTime; only the time of day is replaced, and seconds and
            // milliseconds are cleared so the result falls exactly on the minute.
            c.setTimeInMillis(baseTime);
            c.set(Calendar.HOUR_OF_DAY, startHour);
            c.set(Calendar.MINUTE, startMinute);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            // 開始日時が基準時刻より前なら翌日を開始日時にする
            if (c.getTimeInMillis() < baseTime) {
                // A start exactly at baseTime is not earlier, so it stays on today. For example, a
                // base of 08:30 with an alarm at 07:00 gives tomorrow 07:00.
                c.add(Calendar.DATE, 1);
            }

            // 繰り返し設定をチェック(2: 毎週)
            if (repeatType == 2) {
                // Only the weekly type adjusts the day; any other repeatType returns the daily
                // result as it is. dayOfWeek 0..6 picks a single day, and 7 switches to the flag
                // array.
                if (dayOfWeek >= 7) {
                    // 曜日指定が無効
                    // repeatByDayOfWeek に従って算出する
                    int count = 0;
                    // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting
                    // one gives the index into repeatByDayOfWeek, where [0] is Sunday. Seven
                    // one-day steps cover the whole week, so an eighth step without a match means
                    // no flag is set.
                    while (!repeatByDayOfWeek[c.get(Calendar.DAY_OF_WEEK) - 1]) {
                        c.add(Calendar.DATE, 1);
                        count++;
                        if (count > 7) {
                            // 7日以上ループ → 全ての曜日指定が無い → 例外とする
                            throw new IllegalStateException("No day of week is set but repeatType == REPEAT_TYPE_WEEKLY");
                        }
                    }
                }
                else {
                    // 曜日指定が有効
                    // dayOfWeek に従って算出する
                    final int targetDay = dayOfWeek + 1;
                    // dayOfWeek 0 (Sunday) maps to Calendar.SUNDAY = 1. For example, dayOfWeek 1
                    // targets Monday, and from a Saturday candidate the loop adds two days. Each
                    // DATE step keeps the hour and minute set above.
                    while (c.get(Calendar.DAY_OF_WEEK) != targetDay) {
                        c.add(Calendar.DATE, 1);
                    }
                }
            }

            // 算出結果を返す
            return c.getTimeInMillis();
        }

        /**
         * 直前に電源ONのアラームがセットされている時刻(ミリ秒)を返す
         * @param baseTime 基準時刻(ミリ秒)
         * @return アラーム鳴動時刻(ミリ秒)
         */
        private long getPreviousStartTime(long baseTime) {
            // This mirrors getNextStartTime but searches backwards. It returns the latest
            // scheduled start at or before baseTime, which is the anchor of the snooze series.
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(baseTime);
            c.set(Calendar.HOUR_OF_DAY, startHour);
            c.set(Calendar.MINUTE, startMinute);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);

            // 開始日時が基準時刻より後なら前日を開始日時にする
            if (c.getTimeInMillis() > baseTime) {
                // A start exactly at baseTime is kept. For example, a base of 07:03 with an alarm
                // at 07:00 stays on today, while a base of 06:50 goes back to yesterday 07:00.
                c.add(Calendar.DATE, -1);
            }

            // 繰り返し設定をチェック(2: 毎週)
            if (repeatType == 2) {
                if (dayOfWeek >= 7) {
                    // 曜日指定が無効
                    // repeatByDayOfWeek に従って算出する
                    int count = 0;
                    // Uses the same Sunday-based index as the forward search, stepping back to the
                    // most recent flagged day. Eight steps without a match mean no day is flagged.
                    while (!repeatByDayOfWeek[c.get(Calendar.DAY_OF_WEEK) - 1]) {
                        c.add(Calendar.DATE, -1);
                        count++;
                        if (count > 7) {
                            // 7日以上ループ → 全ての曜日指定が無い → 例外とする
                            throw new IllegalStateException("No day of week is set but repeatType == REPEAT_TYPE_WEEKLY");
                        }
                    }
                }
                else {
                    // 曜日指定が有効
                    // dayOfWeek に従って算出する
                    final int targetDay = dayOfWeek + 1;
                    // Steps back to the most recent target weekday, so the snooze anchor is the
                    // last real occurrence of the weekly alarm.
                    while (c.get(Calendar.DAY_OF_WEEK) != targetDay) {
                        c.add(Calendar.DATE, -1);
                    }
                }
            }

            // 算出結果を返す
            return c.getTimeInMillis();
        }

        /**
         * 次のスヌーズがセットされている時刻(ミリ秒)を返す
         * @param baseTime 基準時刻(ミリ秒)
         * @return スヌーズ時刻(ミリ秒)。スヌーズが無い場合は0。
         */
        private long getNextSnoozeTime(long baseTime) {
            // Snoozes are counted from the most recent start, not the next one, because an alarm
            // that is ringing or snoozing started in the past.
            final long normalStartTime = getPreviousStartTime(baseTime);
            LogUtil.debug("AlarmPref.WS", "AP#getNextSnoozeTime: NormalStartTime = " + LogUtil.formatMillis(normalStartTime));
            // Both values are raised to at least 1, so the step is never zero and the loop below
            // always advances.
            final int interval = Math.max(snoozeInterval, 1) * 60000;
            // Worked example: a start of 07:00 with interval 5 and max 3 gives a last snooze at
            // 07:15.
            final long finalSnoozeTime = normalStartTime + Math.max(snoozeMaxTimes, 1) * interval;
            LogUtil.debug("AlarmPref.WS", "AP#getNextSnoozeTime: finalSnooze = " + LogUtil.formatMillis(finalSnoozeTime));
            // Once baseTime has reached the last snooze, nothing is left and 0 is returned.
            if (finalSnoozeTime > baseTime) {
                // 次回のスヌーズ時刻を算出する
                long time = normalStartTime;
                // Steps from the start in whole intervals to the first snooze at or after
                // baseTime. With the numbers above and a base of 07:06, it goes 07:00, 07:05,
                // 07:10 and returns 07:10.
                while (time < baseTime) {
                    time += interval;
                }
                LogUtil.debug("AlarmPref.WS", "AP#getNextSnoozeTime: nextSnooze = " + LogUtil.formatMillis(time));
                return time;
            }

            return 0;
        }

        /**
         * 次回のアラーム鳴動時刻(ミリ秒)を返す
         * @param baseTime 基準時刻(ミリ秒)
         * @return アラーム鳴動時刻(ミリ秒)
         */
        public long getNextTime(long baseTime) {
            // 当日を基準とする次回通常アラーム時刻を算出する
            final long timeBase = baseTime - 1;
            // Moving the base back one millisecond makes a snooze that falls exactly on baseTime
            // count as upcoming, because the snooze search only skips times strictly before its
            // base.
            LogUtil.debug("AlarmPref.WS", "AP#getNextTime: current = " + LogUtil.formatMillis(timeBase));
            // 通常のアラーム開始時刻
            long time = getNextStartTime(timeBase);
            // The scheduled start is the result for a stopped alarm, and the fallback whenever no
            // snooze remains.
            LogUtil.debug("AlarmPref.WS", "AP#getNextTime: nextStart = " + LogUtil.formatMillis(time));

            // 通常アラーム時刻を基準に実際のアラーム時刻を算出
            switch (state) {
                case 0:
                    // 停止中
                    LogUtil.debug("AlarmPref.WS", "AP#getNextTime: Stopped. NextTime = " + LogUtil.formatMillis(time));
                    break;

                case 1:
                    // 鳴動中
                    LogUtil.debug("AlarmPref.WS", "AP#getNextTime: Ring.");
                    // While ringing, a snooze replaces the scheduled start only when snooze is
                    // enabled. getNextSnoozeTime returns 0 once the series has run out.
                    if (snoozeEnabled) {
                        // 次回のスヌーズがあればそれを採用
                        final long time2 = getNextSnoozeTime(timeBase);
                        LogUtil.debug("AlarmPref.WS", "AP#getNextTime: NextSnoozeTime = " + LogUtil.formatMillis(time2));
                        if (time2 != 0) {
                            time = time2;
                        }
                    }
                    else {
                        LogUtil.debug("AlarmPref.WS", "AP#getNextTime: Snooze disabled. nextTime = " + LogUtil.formatMillis(time));
                    }
                    break;

                // While waiting on a snooze, the series is used without checking snoozeEnabled.
                // After the last snooze it falls back to the scheduled start.
                case 2:
                    // スヌーズ中
                    final long time2 = getNextSnoozeTime(timeBase);
                    LogUtil.debug("AlarmPref.WS", "AP#getNextTime: Snooze. NextSnoozeTime = " + LogUtil.formatMillis(time2));
                    if (time2 != 0) {
                        time = time2;
                    }
                    break;

                default:
                    // States outside 0..2 end here.
                    throw new IllegalStateException();
            }

            // 結果を返す
            return time;
        }

        /**
         * 次回のアラームがスヌーズかどうかを判断する
         * @param baseTime 基準時刻(ミリ秒)
         * @return 次回のアラームがスヌーズならtrue
         */
        public boolean isNextSnooze(long baseTime) {
            // Uses the opposite boundary to getNextTime: a snooze exactly at baseTime counts as
            // already passed. For example, with snoozes every 5 minutes from 07:00, asking at
            // 07:05 searches from 07:05.001 and finds 07:10.
            final Calendar c = Calendar.getInstance();
            // 1ミリ秒後の時刻を基準とする
            c.setTimeInMillis(baseTime + 1);
            LogUtil.verbose("AlarmPref.WS", "nextIsSnooze: current = " + LogUtil.formatCalendar(c));

            // 停止中以外は、次回のスヌーズ時刻の有無で判断する
            switch (state) {
                // A stopped alarm never reports a snooze. Every other state, including values
                // outside 0..2, asks whether a snooze remains after the base.
                case 0:
                    return false;

                case 1:
                case 2:
                default:
                    //　次回スヌーズ
                    return getNextSnoozeTime(c.getTimeInMillis()) != 0;
            }
        }
    }

    /** アラームを有効にする場合は true。 */
    public boolean enabled = false;

    /** アラームを鳴らす時 */
    public int startHour = 0;

    /** アラームを鳴らす分 */
    public int startMinute = 0;

    /** 繰り返しタイプ(2 なら毎週繰り返す) */
    public int repeatType = 0;

    /** 毎週繰り返す曜日(0 が日曜…6 が土曜)。7 なら repeatByDayOfWeek に従う。 */
    public int dayOfWeek = 0;

    /** 曜日選択繰り返しが有効な場合、繰り返す曜日の配列。[0]が日曜、[1]が月曜…[6]が土曜に対応します。 */
    public final boolean[] repeatByDayOfWeek = new boolean[7];

    /** スヌーズを有効にする場合は true。 */
    public boolean snoozeEnabled = false;

    /** スヌーズを再セットする間隔（分）。 */
    int snoozeInterval = 1;

    /** スヌーズを実行する最大回数 */
    int snoozeMaxTimes = 5;

    /**
     * アラーム発報時の鳴動音の種類
     */
    public int ringType = 0;

    /**
     * 最大鳴動時間
     */
    public int ringDuration = 59;

    /**
     * 鳴動音の種類
     */
    public int soundType = 0;

    /** 鳴動音の外部サウンドファイルパス */
    public String soundExtPath = null;

    /**
     * 鳴動音の外部サウンドファイル名
     */
    public String soundExtFileName = null;

    /**
     * アラームの名称
     */
    public String label = null;

    /**
     * JSON データからインスタンスを生成して返す
     * @param context context
     * @param json JSON データ
     * @param index アラームのインデックス
     * @return インスタンス
     */
    static AlarmPreferences fromJson(Context context, JSONObject json, int index) {
        // Returns an AlarmPreferenceData with slotIndex left at 0. Each key is built from the same
        // format resource and index that toJson uses, so a round trip reads back the keys it
        // wrote.
        final AlarmPreferenceData prefs = new AlarmPreferenceData();
        prefs.enabled = json.optBoolean(MainPreferences.formatKey(context, R.string.pref_key_alarm_enabled_format, index), false);
        prefs.label = PreferenceFileConverter.optStringValue(json, MainPreferences.formatKey(context, R.string.pref_key_alarm_label_format, index), null);
        // Any exception while reading or parsing the time falls back to 0:00 instead of failing
        // the whole import.
        try {
            final TimeOfDay time = TimeOfDay.parse(PreferenceFileConverter.optStringValue(json,
                    MainPreferences.formatKey(context, R.string.pref_key_alarm_time_format, index), null));
            prefs.startHour = time.getHour();
            prefs.startMinute = time.getMinute();
        }
        catch (Exception e) {
            // 時刻が読み取れない場合は 0:00 とする
            prefs.startHour = 0;
            prefs.startMinute = 0;
        }
        // optIntInRange clamps rather than rejects: a stored repeatType of 5 becomes 2, -1 becomes
        // 0, and a missing key gives the default.
        prefs.repeatType = PreferenceFileConverter.optIntInRange(json, MainPreferences.formatKey(context, R.string.pref_key_alarm_repeat_type_format, index), 0, 0, 2);
        // 7 is allowed here and means the weekly days come from the flag array.
        prefs.dayOfWeek = PreferenceFileConverter.optIntInRange(json, MainPreferences.formatKey(context, R.string.pref_key_alarm_day_of_week_format, index), 0, 0, 7);
        final boolean[] days = MainPreferences.parseDaysOfWeek(PreferenceFileConverter.optStringValue(json,
                MainPreferences.formatKey(context, R.string.pref_key_alarm_repeat_by_day_of_week_format, index), ""));
        // Copies into the existing final array, since the field itself cannot be reassigned.
        System.arraycopy(days, 0, prefs.repeatByDayOfWeek, 0, days.length);
        // 曜日選択が無いのに曜日選択繰り返しが指定されている場合は日曜とする
        if (ArrayUtil.countTrue(days) == 0 && prefs.dayOfWeek == 7) {
            // Without this, a weekly alarm with dayOfWeek 7 and no flagged day would make
            // getNextStartTime throw after its eight-step search.
            prefs.dayOfWeek = 0;
        }
        prefs.snoozeEnabled = json.optBoolean(MainPreferences.formatKey(context, R.string.pref_key_alarm_snooze_enabled_format, index), false);
        // Interval and count are both held to 1..15. A missing interval reads as 3 and a missing
        // count as 5.
        prefs.snoozeInterval = PreferenceFileConverter.optIntInRange(json, MainPreferences.formatKey(context, R.string.pref_key_alarm_snooze_interval_format, index), 3, 1, 15);
        prefs.snoozeMaxTimes = PreferenceFileConverter.optIntInRange(json, MainPreferences.formatKey(context, R.string.pref_key_alarm_snooze_max_times_format, index), 5, 1, 15);
        // ringType is held to 0..1 (default 1), ringDuration to 10..59 (default 30) and soundType
        // to 0..3 (default 0).
        prefs.ringType = PreferenceFileConverter.optIntInRange(json, MainPreferences.formatKey(context, R.string.pref_key_alarm_ring_type_format, index), 1, 0, 1);
        prefs.ringDuration = PreferenceFileConverter.optIntInRange(json, MainPreferences.formatKey(context, R.string.pref_key_alarm_ring_duration_format, index), 30, 10, 59);
        prefs.soundType = PreferenceFileConverter.optIntInRange(json, MainPreferences.formatKey(context, R.string.pref_key_alarm_sound_type_format, index), 0, 0, 3);
        prefs.soundExtPath = PreferenceFileConverter.optStringValue(json, MainPreferences.formatKey(context, R.string.pref_key_alarm_sound_ext_path_format, index), null);
        return prefs;
    }

    /**
     * インスタンスの値を JSON 形式に変換します。
     * @param context context
     * @param prefs インスタンス
     * @param index アラームのインデックス
     * @param json JSON 形式値の格納先
     * @throws JSONException JSON 形式の値の生成に失敗した場合
     */
    static void toJson(Context context, AlarmPreferences prefs, int index, JSONObject json) throws JSONException {
        // Writes the fields fromJson reads under the same index-formatted keys. The label and the
        // external sound path go through putNullableString, so a null becomes JSONObject.NULL
        // instead of removing the key.
        json.put(MainPreferences.formatKey(context, R.string.pref_key_alarm_enabled_format, index), prefs.enabled);
        PreferenceFileConverter.putNullableString(json, MainPreferences.formatKey(context, R.string.pref_key_alarm_label_format, index), prefs.label);
        // Hour and minute travel as a single TimeOfDay string, which fromJson parses back.
        final TimeOfDay time = new TimeOfDay();
        time.setHour(prefs.startHour);
        time.setMinute(prefs.startMinute);
        json.put(MainPreferences.formatKey(context, R.string.pref_key_alarm_time_format, index), time.toString());
        json.put(MainPreferences.formatKey(context, R.string.pref_key_alarm_day_of_week_format, index), prefs.dayOfWeek);
        json.put(MainPreferences.formatKey(context, R.string.pref_key_alarm_repeat_by_day_of_week_format, index), MainPreferences.serializeDaysOfWeek(prefs.repeatByDayOfWeek));
        json.put(MainPreferences.formatKey(context, R.string.pref_key_alarm_repeat_type_format, index), prefs.repeatType);
        json.put(MainPreferences.formatKey(context, R.string.pref_key_alarm_snooze_enabled_format, index), prefs.snoozeEnabled);
        json.put(MainPreferences.formatKey(context, R.string.pref_key_alarm_snooze_interval_format, index), prefs.snoozeInterval);
        json.put(MainPreferences.formatKey(context, R.string.pref_key_alarm_snooze_max_times_format, index), prefs.snoozeMaxTimes);
        json.put(MainPreferences.formatKey(context, R.string.pref_key_alarm_ring_type_format, index), prefs.ringType);
        json.put(MainPreferences.formatKey(context, R.string.pref_key_alarm_ring_duration_format, index), prefs.ringDuration);
        json.put(MainPreferences.formatKey(context, R.string.pref_key_alarm_sound_type_format, index), prefs.soundType);
        PreferenceFileConverter.putNullableString(json, MainPreferences.formatKey(context, R.string.pref_key_alarm_sound_ext_path_format, index), prefs.soundExtPath);
    }
}
