package net.seldatro.android.voiceclock.common.alarm;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import net.seldatro.android.util.FileUtil;
import net.seldatro.android.util.LogUtil;

/**
 * Exports the app settings to a JSON backup file and imports them back from one.
 */
public class PreferenceFileConverter {
    private final Context context;

    public PreferenceFileConverter(Context context) {
        this.context = context;
    }

    /**
     * 整数値を指定した範囲に制限して返す。
     * @param json jsonデータ
     * @param key キー
     * @param defaultValue 既定値
     * @param min 最小値
     * @param max 最大値
     * @return キーに対応する int 値。指定の範囲に入っているか既定値。
     */
    static int optIntInRange(JSONObject json, String key, int defaultValue, int min, int max) {
        // optInt also returns defaultValue for a missing or non-numeric key, and that default is
        // clamped too. For example, 20 in the range 1–15 becomes 15, and −5 becomes 1.
        final int value = json.optInt(key, defaultValue);
        return Math.max(Math.min(value, max), min);
    }

    /**
     * 文字列の既定値を null 可に対応させた optString("", null)
     * @param json JSON データ
     * @param key キー
     * @param defaultValue 既定値
     * @return キーに対応する値。または既定値。キーに対応した値が null または存在しない場合は null。
     */
    static String optStringValue(JSONObject json, String key, String defaultValue) {
        // With no list of allowed values, any string is accepted.
        return optStringInList(json, key, defaultValue, null);
    }

    /**
     * 文字列の既定値を null 可に対応させた optString("", null)
     * @param json JSON データ
     * @param key キー
     * @param defaultValue 既定値
     * @param acceptableValues 受付可能な値の列挙
     * @return キーに対応する値。受付可能な値の列挙が指定され、値がそれに含まれない場合は既定値。
     */
    static String optStringInList(JSONObject json, String key, String defaultValue, String[] acceptableValues) {
        // isNull is true both for a missing key and for JSON null, so both give null here.
        final String first = json.isNull(key) ? null : json.optString(key, defaultValue);
        if (acceptableValues != null) {
            for (String allowValue : acceptableValues) {
                // Comparing from the list side handles first being null, which never matches.
                if (allowValue.equals(first)) {
                    return first;
                }
            }
            return defaultValue;
        }
        else {
            return first;
        }
    }

    /**
     * ファイルから基本情報を読み込む。
     * @param file 読み込むファイル
     * @return ファイルの基本情報
     * @throws IOException ファイルの操作に失敗した場合
     * @throws JSONException JSON データ操作に失敗した場合
     */
    public static BackupMetaData loadFile(File file) throws IOException, JSONException {
        final JSONObject json = loadJsonObject(file);
        return parseFileInfo(json);
    }

    /**
     * バックアップファイルの JSON 形式データから、基本情報をインスタンスに設定する
     * @param json JSON 形式データ
     * @return インスタンス
     * @throws JSONException JSONの構文・形式などが不正な場合
     */
    private static BackupMetaData parseFileInfo(JSONObject json) throws JSONException {
        final BackupMetaData fileInfo = new BackupMetaData();

        // version and time_created are required, and getInt and getLong throw when they are
        // missing. A missing memo becomes "".
        fileInfo.version = json.getInt("version");
        fileInfo.timeCreated = json.getLong("time_created");
        fileInfo.memo = json.optString("memo");

        return fileInfo;
    }

    /**
     * 一般設定データを JSON 形式に変換して返す。
     * @return JSON データ
     * @throws JSONException JSON テキスト処理に失敗した場合
     */
    private JSONObject generalToJson() throws JSONException {
        final JSONObject json = new JSONObject();
        final GeneralPreferences generalPreferences = GeneralPreferences.fromPreferences(this.context);
        GeneralPreferences.toJson(context, generalPreferences, json);

        return json;
    }

    /**
     * バックアップファイルに保存する JSON データを生成する
     * @param json 生成先
     * @param fileInfo ファイルの基本情報
     * @throws JSONException JSON データ操作に失敗した場合
     */
    private void fillBackupJson(JSONObject json, BackupMetaData fileInfo) throws JSONException {
        json.put("version", fileInfo.version);
        json.put("time_created", fileInfo.timeCreated);
        json.put("memo", fileInfo.memo);

        // These section keys must match the keys read by generalFromJson, appWidgetFromJson,
        // timeSignalFromJson and alarmsFromJson.
        json.put("general", generalToJson());
        json.put("app_widget", appWidgetToJson());
        json.put("time_signal", timeSignalToJson());
        json.put("alarms", alarmsToJson());
    }

    private JSONObject appWidgetToJson() throws JSONException {
        final JSONObject json = new JSONObject();
        final AppWidgetPreferences prefs = AppWidgetPreferences.fromPreferences(context);
        AppWidgetPreferences.toJson(context, prefs, json);

        return json;
    }

    /**
     * JSON データから設定値をインポートします。
     * @param json JSON データ
     * @throws JSONException JSON データの読み取りに失敗した場合
     */
    private void importJson(JSONObject json) throws JSONException {
        LogUtil.debug("PreferenceFileConverter", "importJson: start");
        // Every section is parsed before anything is saved, so a JSONException while parsing
        // leaves the stored settings unchanged.
        final GeneralPreferences generalPrefs = generalFromJson(json);
        final AppWidgetPreferences appWidgetPrefs = appWidgetFromJson(json);
        final TimeSignalSettings timeSignalSettings = timeSignalFromJson(json);
        final AlarmPreferences[] alarms = alarmsFromJson(json);

        // 設定値の保存
        if (generalPrefs != null) {
            LogUtil.debug("PreferenceFileConverter", "importJson: GeneralPreferences");
            GeneralPreferences.saveToPreferences(context, generalPrefs);
        }
        if (appWidgetPrefs != null) {
            LogUtil.debug("PreferenceFileConverter", "importJson: AppWidgetPreferences");
            AppWidgetPreferences.saveToPreferences(context, appWidgetPrefs);
        }
        if (timeSignalSettings != null) {
            LogUtil.debug("PreferenceFileConverter", "importJson: TimeSignalPreferences");
            TimeSignalSettings.saveToPreferences(context, timeSignalSettings);
        }
        if (alarms != null) {
            // All 20 slots are rewritten. Slots beyond the file's alarm count get default values,
            // and alarms past the 20th are ignored.
            for (int i = 0; i < 20; i++) {
                LogUtil.debug("PreferenceFileConverter", "importJson: AlarmPreferences[" + i + "]");

                final AlarmPreferences alarmPreferences;
                if (i < alarms.length) {
                    // インポートファイルの値を保存
                    alarmPreferences = alarms[i];
                }
                else {
                    // 既定値を保存
                    alarmPreferences = new AlarmPreferences();
                }
                MainPreferences.saveAlarm(context, i, alarmPreferences);
            }
        }
    }

    /**
     * JSON データに null 可の文字列値を設定する
     * @param json JSON データ
     * @param key キー
     * @param value 値。null なら JSONObject.NULL を設定する
     */
    static void putNullableString(JSONObject json, String key, String value) throws JSONException {
        // JSON null keeps the key present, and optStringInList reads it back as null.
        if (value == null) {
            json.put(key, JSONObject.NULL);
        }
        else {
            json.put(key, value);
        }
    }

    /**
     * JSON データから一般設定データを読み込む。
     * @param json JSON データ
     * @return 一般設定データ。一般設定データが存在しない場合は null。
     */
    private GeneralPreferences generalFromJson(JSONObject json) {
        final JSONObject generalJson = json.optJSONObject("general");
        return generalJson != null ? GeneralPreferences.fromJson(context, generalJson) : null;
    }

    /**
     * 時刻お知らせ設定データを JSON 形式に変換して返す。
     * @return JSON データ
     * @throws JSONException JSON テキスト処理に失敗した場合
     */
    private JSONObject timeSignalToJson() throws JSONException {
        final JSONObject json = new JSONObject();
        final TimeSignalSettings timeSignalSettings = TimeSignalSettings.loadFromPreferences(context);
        TimeSignalSettings.toJson(context, timeSignalSettings, json);

        return json;
    }

    /**
     * ファイルから設定ファイルの JSON データを読み込む。
     * @param file ファイル
     * @return JSON データ
     * @throws IOException ファイルの取得に失敗した場合
     * @throws JSONException JSON の解釈に失敗した場合
     */
    private static JSONObject loadJsonObject(File file) throws IOException, JSONException {
        LogUtil.debug("PreferenceFileConverter", "loadJsonObject: start. path = " + file.getAbsolutePath());
        // ファイルの確認
        if (!file.exists() || !file.isFile()) {
            // A missing path and a directory are both reported as not found.
            throw new FileNotFoundException("File not found");
        }
        // The size check runs before any reading, so an oversized file is never loaded into
        // memory; 4 MB here is 4,194,304 bytes.
        if (file.length() == 0 || file.length() > 4 * 1024 * 1024) {
            // 0バイトまたは 4MB を超えるなら拒否
            throw new IOException("Unexpected file size");
        }

        // JSON パース
        final String text = FileUtil.readText(file, "UTF-8");
        // Throws JSONException if the text is not a single JSON object.
        return new JSONObject(text);
    }

    /**
     * JSON データから時刻お知らせ設定データを読み込む。
     * @param json JSON データ
     * @return 時刻お知らせ設定データ。設定データが存在しない場合は null。
     */
    private TimeSignalSettings timeSignalFromJson(JSONObject json) throws JSONException {
        final JSONObject timeSignalJson = json.optJSONObject("time_signal");
        return timeSignalJson != null ? TimeSignalSettings.fromJson(context, timeSignalJson) : null;
    }

    /**
     * アラーム設定を JSON 形式で返す。
     * @return JSON 配列
     * @throws JSONException JSON形式データの作成に失敗した場合
     */
    private JSONArray alarmsToJson() throws JSONException {
        // Each alarm's position in the array becomes the slot index used in its keys.
        final AlarmPreferences.AlarmNextTimeCalculator[] alarms = MainPreferences.getAlarms(context, false);
        final JSONArray array = new JSONArray();
        for (int i = 0; i < alarms.length; i++) {
            final AlarmPreferences alarm = alarms[i];

            final JSONObject json = new JSONObject();
            AlarmPreferences.toJson(context, alarm, i, json);

            array.put(json);
        }

        return array;
    }

    /**
     * JSON データからアプリ ウィジェット設定データを読み込む。
     * @param json JSON データ
     * @return アプリ ウィジェット設定データ。設定データが存在しない場合は null。
     */
    private AppWidgetPreferences appWidgetFromJson(JSONObject json) {
        final JSONObject appWidgetJson = json.optJSONObject("app_widget");
        return appWidgetJson != null ? AppWidgetPreferences.fromJson(context, appWidgetJson) : null;
    }

    /**
     * JSON データからアラーム設定データを読み込む。
     * @param json JSON データ
     * @return アラーム設定データ。設定データが存在しない場合はnull。
     * @throws JSONException JSONデータの操作に失敗した場合
     */
    private AlarmPreferences[] alarmsFromJson(JSONObject json) throws JSONException {
        final JSONArray array = json.optJSONArray("alarms");
        if (array == null) {
            return null;
        }
        final int count = array.length();
        final List<AlarmPreferences> alarmPreferencesList = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // getJSONObject throws if any entry is not an object, which aborts the whole import
            // before anything is saved.
            final JSONObject alarmJson = array.getJSONObject(i);
            // The array position is the slot index and matches the keys that alarmsToJson wrote.
            final AlarmPreferences alarm = AlarmPreferences.fromJson(context, alarmJson, i);
            alarmPreferencesList.add(alarm);
        }

        return alarmPreferencesList.toArray(new AlarmPreferences[alarmPreferencesList.size()]);
    }

    /**
     * 設定データをファイルに保存する。
     * @param dst 保存先のファイル
     * @param fileInfo ファイルの基本情報
     * @throws IOException ファイルの操作に失敗した場合
     * @throws JSONException JSON データ操作に失敗した場合
     */
    public void save(File dst, BackupMetaData fileInfo) throws IOException, JSONException {
        final JSONObject json = new JSONObject();
        // The whole JSON is built first, so a JSONException here leaves dst untouched.
        fillBackupJson(json, fileInfo);

        // A directory or other non-file at dst is refused.
        if (dst.exists() && !dst.isFile()) {
            throw new IOException("Not file");
        }
        if (!dst.exists()) {
            if (!dst.createNewFile()) {
                throw new IOException("Failed to create file");
            }
        }

        // Indents nested values by one space per level.
        FileUtil.writeText(dst, "UTF-8", json.toString(1));
    }

    /**
     * JSON ファイルから設定値をインポートします。
     * @param src 入力ファイル
     * @throws JSONException JSON データの読み取りに失敗した場合
     * @throws IOException JSON データの読み取りまたは入力データの構文解析に失敗した場合
     */
    public void importFile(File src) throws IOException, JSONException {
        // Existence and size checks happen before the file is parsed or anything is imported.
        final JSONObject json = loadJsonObject(src);
        importJson(json);
    }
}
