/*
 * Treats the device as silent unless the ringer mode is not silent and the ring stream volume is
 * nonzero. Any exception, including one from a null AudioManager, also yields true.
 */
package net.seldatro.android.util;

import android.content.Context;
import android.media.AudioManager;

/**
 * Android端末がサイレントモードか否かを判断するためのユーティリティクラスです。
 */
public class SilentModeChecker {

    /**
     * Android端末がサイレントモードか否かを返します。
     *
     * <p>
     * 着信音の音量が０、もしくはマナーモードにより着信音が無効の場合、
     * サイレントモードと判断されます。
     * </p>
     *
     * @param context コンテキスト
     * @return 着信音の音量が０、マナーモードによりサイレントになっている、もしくは判断に失敗した場合、true
     */
    public static boolean isSilent(final Context context) {
        boolean silent = true;
        try {
            final AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
            // Only RINGER_MODE_SILENT is excluded here; every other mode falls through to the
            // ring-volume test.
            if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                if(audioManager.getStreamVolume(AudioManager.STREAM_RING) != 0) {
                    silent = false;
                }
            }

        } catch(final Exception e) {
            // 取得に失敗した場合はサイレントとみなす
            silent = true;
        }
        return silent;
    }
}
