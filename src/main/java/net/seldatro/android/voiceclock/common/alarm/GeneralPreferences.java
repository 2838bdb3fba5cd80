/*
 * Moves the general voice clock settings (audio stream, reading mode, voice delays, silent-mode
 * handling and notice sound) between stored preferences and a backup JSON object. Instances are
 * built only by fromPreferences or fromJson. saveToPreferences writes one to storage and toJson
 * writes one into a JSON object, so importing pairs fromJson with saveToPreferences and exporting
 * pairs fromPreferences with toJson. JSON input is clamped or checked against fixed value sets
 * before it can reach storage.
 */
package net.seldatro.android.voiceclock.common.alarm;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import net.seldatro.android.res.R;

class GeneralPreferences {
    /** ストリーム・タイプ */
    private int streamType;

    /** 時刻読み上げモード */
    private int readingMode;

    /** プレイヤー バージョン */
    private int playerVersion;

    /** 音声再生遅延時間 */
    private int voiceDelay;

    /** 音声再生遅延時間2 */
    private int voiceDelayOffset;

    /** サイレントモード 自動解除モード */
    private boolean autoSilentMode;

    /** 動作音ON/OFF */
    private boolean noticeSound;

    /** 動作音の種類("", "1", "2") */
    private String noticeSoundType;

    /**
     * 設定ファイルから読み込んだ値を用いてインスタンスを生成する。
     * @param context context
     * @return 設定値のみ読み込んだインスタンス
     */
    static GeneralPreferences fromPreferences(Context context) {
        final GeneralPreferences prefs = new GeneralPreferences();
        prefs.streamType = MainPreferences.getClockStreamType(context);
        prefs.readingMode = MainPreferences.getClockReadingMode(context);
        prefs.playerVersion = MainPreferences.getPlayerVersion(context);
        prefs.voiceDelay = MainPreferences.getVoiceDelay(context);
        // voiceDelayOffset is stored through the VoiceDelay2 accessors, and its JSON key is the
        // voice_delay_2 resource.
        prefs.voiceDelayOffset = MainPreferences.getVoiceDelay2(context);
        prefs.autoSilentMode = MainPreferences.isAutoSilentMode(context);
        prefs.noticeSound = MainPreferences.isNoticeSound(context);
        prefs.noticeSoundType = MainPreferences.getNoticeSoundType(context);

        return prefs;
    }

    /**
     * JSON データからインスタンスを生成して返す
     * @param context context
     * @param json JSON データ
     * @return インスタンス
     */
    static GeneralPreferences fromJson(Context context, JSONObject json) {
        final GeneralPreferences prefs = new GeneralPreferences();

        // Each integer is clamped into its range; for example, a stream type of 7 becomes 3.
        // Missing keys take the default, which is 1 for player version and 0 for the others.
        prefs.streamType = PreferenceFileConverter.optIntInRange(json, context.getString(R.string.pref_key_clock_stream_type), 0, 0, 3);
        prefs.readingMode = PreferenceFileConverter.optIntInRange(json, context.getString(R.string.pref_key_clock_reading_mode), 0, 0, 2);
        prefs.playerVersion = PreferenceFileConverter.optIntInRange(json, context.getString(R.string.pref_key_player_version), 1, 0, 1);
        prefs.voiceDelay = PreferenceFileConverter.optIntInRange(json, context.getString(R.string.pref_key_voice_delay), 0, 0, 1000);
        // Only the offset may be negative, from -200 to 200, while the base delay runs from 0 to
        // 1000.
        prefs.voiceDelayOffset = PreferenceFileConverter.optIntInRange(json, context.getString(R.string.pref_key_voice_delay_2), 0, -200, 200);
        // Unlike the widget and alarm flags, missing silent-mode and notice-sound flags default to
        // true.
        prefs.autoSilentMode = json.optBoolean(context.getString(R.string.pref_key_auto_silent_mode), true);
        prefs.noticeSound = json.optBoolean(context.getString(R.string.pref_key_notice_sound), true);
        // Only "", "1" or "2" are accepted; anything else, including JSON null, becomes "2".
        prefs.noticeSoundType = PreferenceFileConverter.optStringInList(
                json,
                context.getString(R.string.pref_key_notice_sound_type),
                "2",
                new String[]{"", "1", "2"}
        );

        return prefs;
    }

    /**
     * インスタンスの値を設定ファイルに保存する
     * @param context context
     * @param prefs 値を保存するインスタンス
     */
    static void saveToPreferences(Context context, GeneralPreferences prefs) {
        MainPreferences.setClockStreamType(context, prefs.streamType);
        MainPreferences.setClockReadingMode(context, prefs.readingMode);
        MainPreferences.setPlayerVersion(context, prefs.playerVersion);
        MainPreferences.setVoiceDelay(context, prefs.voiceDelay);
        MainPreferences.setVoiceDelay2(context, prefs.voiceDelayOffset);
        MainPreferences.setAutoSilentMode(context, prefs.autoSilentMode);
        MainPreferences.setNoticeSound(context, prefs.noticeSound);
        // A null type is stored as the empty string, so storage never receives null.
        if (prefs.noticeSoundType != null) {
            MainPreferences.setNoticeSoundType(context, prefs.noticeSoundType);
        }
        else {
            MainPreferences.setNoticeSoundType(context, "");
        }
    }

    /**
     * インスタンスの値を JSON 形式に変換します。
     * @param context context
     * @param prefs インスタンス
     * @param json JSON 形式値の格納先
     * @throws JSONException JSON 形式の値の生成に失敗した場合
     */
    static void toJson(Context context, GeneralPreferences prefs, JSONObject json) throws JSONException {
        json.put(context.getString(R.string.pref_key_clock_stream_type), prefs.streamType);
        json.put(context.getString(R.string.pref_key_clock_reading_mode), prefs.readingMode);
        json.put(context.getString(R.string.pref_key_player_version), prefs.playerVersion);
        json.put(context.getString(R.string.pref_key_voice_delay), prefs.voiceDelay);
        json.put(context.getString(R.string.pref_key_voice_delay_2), prefs.voiceDelayOffset);
        json.put(context.getString(R.string.pref_key_auto_silent_mode), prefs.autoSilentMode);
        json.put(context.getString(R.string.pref_key_notice_sound), prefs.noticeSound);
        // Uses the same null handling as saveToPreferences, so the exported key is always present
        // and never JSON null.
        if (prefs.noticeSoundType != null) {
            json.put(context.getString(R.string.pref_key_notice_sound_type), prefs.noticeSoundType);
        }
        else {
            json.put(context.getString(R.string.pref_key_notice_sound_type), "");
        }
    }
}
