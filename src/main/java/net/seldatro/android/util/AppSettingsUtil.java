/*
 * Opens the system app-details settings screen for the caller's own package.
 */
package net.seldatro.android.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * システムのアプリ設定画面を扱うクラスです。
 */
public class AppSettingsUtil {
    /**
     * このアプリの「アプリ情報」画面を開きます。
     *
     * @param activity 呼び出し元のActivity
     */
    public static void openAppSettings(final Activity activity) {
        // The data URI is "package:" followed by the package name, which is how this settings
        // action identifies the app to show.
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(intent);
    }
}
