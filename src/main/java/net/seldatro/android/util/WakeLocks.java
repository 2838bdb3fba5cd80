package net.seldatro.android.util;

import android.content.Context;
import android.os.PowerManager;

/**
 * {@link PowerManager.WakeLock}を生成するクラスです。
 *
 */
public class WakeLocks {
    /**
     * {@link PowerManager.WakeLock}を生成します。
     *
     * @param context コンテキスト
     * @param tag WakeLockのタグ
     * @return 生成されたPowerManager.WakeLock、acquireされていない
     */
    public static PowerManager.WakeLock newWakeLock(final Context context, final String tag) {
        // WakeLockを取得する
        return ((PowerManager)context.getSystemService(Context.POWER_SERVICE)).newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                tag);
    }
}
