/*
 * Carries the four app widget display settings between stored preferences and a backup JSON
 * object. fromPreferences and fromJson each build a fresh instance, while saveToPreferences and
 * toJson write one out. An import therefore runs fromJson then saveToPreferences, and an export
 * runs fromPreferences then toJson.
 */
package net.seldatro.android.voiceclock.common.alarm;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import net.seldatro.android.res.R;

/**
 * アプリ ウィジェット 設定データ
 */
class AppWidgetPreferences {
    /** ウィジェットのラベル表示方法 */
    private String labelStyle;

    /** ウィジェット背景を無効にする場合は true。false は背景有効。 */
    private boolean backgroundDisabled;

    /** ウィジェットの各タイルに小さいアイコンを表示する場合は true。 */
    private boolean usingSmallIcon;

    /** ウィジェットを正確に更新する場合は true。 */
    private boolean updateExactly;

    /**
     * 設定ファイルから読み込んだ値を用いてインスタンスを生成する。
     * @param context context
     * @return 設定値のみ読み込んだインスタンス
     */
    static AppWidgetPreferences fromPreferences(Context context) {
        final AppWidgetPreferences prefs = new AppWidgetPreferences();
        prefs.labelStyle = MainPreferences.getWidgetLabelStyle(context);
        prefs.backgroundDisabled = MainPreferences.isWidgetBackgroundDisabled(context);
        prefs.usingSmallIcon = MainPreferences.isWidgetUsingSmallIcon(context);
        prefs.updateExactly = MainPreferences.isWidgetUpdateExactly(context);
        return prefs;
    }

    /**
     * JSON データからインスタンスを生成して返す
     * @param context context
     * @param json JSON データ
     * @return インスタンス
     */
    static AppWidgetPreferences fromJson(Context context, JSONObject json) {
        final AppWidgetPreferences prefs = new AppWidgetPreferences();

        // Any label style outside the four listed values, including JSON null, falls back to
        // "voiceclock"; a missing key yields the same default.
        prefs.labelStyle = PreferenceFileConverter.optStringInList(
                json,
                context.getString(R.string.pref_key_widget_label_style),
                "voiceclock",
                new String[]{
                        "voiceclock",
                        "time",
                        "time24",
                        "none"}
        );
        // Missing flags read as false: the background stays on, icons stay normal size and exact
        // updating is off.
        prefs.backgroundDisabled = json.optBoolean(context.getString(R.string.pref_key_disable_widget_background), false);
        prefs.usingSmallIcon = json.optBoolean(context.getString(R.string.pref_key_widget_using_small_icon), false);
        prefs.updateExactly = json.optBoolean(context.getString(R.string.pref_key_widget_update_exactly), false);

        return prefs;
    }

    /**
     * インスタンスの値を設定ファイルに保存する
     * @param context context
     * @param prefs 値を保存するインスタンス
     */
    static void saveToPreferences(Context context, AppWidgetPreferences prefs) {
        // Values coming from fromJson have already been checked against the allowed list, but
        // values from fromPreferences are passed back unchecked.
        MainPreferences.setWidgetLabelStyle(context, prefs.labelStyle);
        MainPreferences.setWidgetBackgroundDisabled(context, prefs.backgroundDisabled);
        MainPreferences.setWidgetUsingSmallIcon(context, prefs.usingSmallIcon);
        MainPreferences.setWidgetUpdateExactly(context, prefs.updateExactly);
    }

    /**
     * インスタンスの値を JSON 形式に変換します。
     * @param context context
     * @param prefs インスタンス
     * @param json JSON 形式値の格納先
     * @throws JSONException JSON 形式の値の生成に失敗した場合
     */
    static void toJson(Context context, AppWidgetPreferences prefs, JSONObject json) throws JSONException {
        // A null label style is written as JSON null, which fromJson then turns back into
        // "voiceclock".
        PreferenceFileConverter.putNullableString(json, context.getString(R.string.pref_key_widget_label_style), prefs.labelStyle);
        json.put(context.getString(R.string.pref_key_disable_widget_background), prefs.backgroundDisabled);
        json.put(context.getString(R.string.pref_key_widget_using_small_icon), prefs.usingSmallIcon);
        json.put(context.getString(R.string.pref_key_widget_update_exactly), prefs.updateExactly);
    }
}
