/*
 * Builds the file name of the app's default SharedPreferences; for example, package a.b gives
 * "a.b_preferences".
 */
package net.seldatro.android.util;

import android.content.Context;

/**
 * SharedPreferences に関するクラスです。
 */
public class PreferenceUtil {
    /**
     * デフォルトの SharedPreferences のファイル名を返します。
     *
     * @param context コンテキスト
     * @return ファイル名(パッケージ名 + "_preferences")
     */
    public static String getDefaultSharedPreferencesName(final Context context) {
        return context.getPackageName() + "_preferences";
    }
}
