/*
 * Maps the screen state to 1 for on and -1 for off. It returns 0 when the reflective check is
 * unavailable or throws, and logs the exception as a warning.
 */
package net.seldatro.android.util;

import android.content.Context;

public class ScreenStateHelper {

    /**
     * 画面のON/OFFを取得します。
     * @param context コンテキスト
     * @return 画面がOFF=-1、ON=1、判断できない=0
     */
    public static int getScreenState(final Context context){
        int result = 0;
        if (ScreenOnReflection.isSupported()) {
            try {
                final boolean screenOn = ScreenOnReflection.isScreenOn(context);
                result = screenOn ? 1 : -1;
            } catch (Exception e) {
                LogUtil.warn("ScreenState", e);
            }
        }
        return result;
    }
}
