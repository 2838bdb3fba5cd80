package net.seldatro.android.voiceclock.player2;

import android.content.Context;
import android.widget.Toast;

import net.seldatro.android.res.R;
import net.seldatro.android.util.SilentModeChecker;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;

/**
 * Helper class for using silent mode.<br>
 */
public class SilentModeUtil {

    /**
     * Checks whether auto silent mode is enabled and device is in silent mode.
     *
     * @param context context
     * @return is silent mode active
     */
    public static boolean isSilentModeActive(Context context) {
        // Both must hold. With auto silent mode off, a silenced device still gives false, and the
        // device state is then not queried.
        return MainPreferences.isAutoSilentMode(context) && SilentModeChecker.isSilent(context);
    }

    /**
     * Shows toast to notify that silent mode is active.
     *
     * @param context context
     */
    public static void showSilentModeToast(Context context) {
        Toast.makeText(context, R.string.is_silent_mode_toast_message, Toast.LENGTH_LONG).show();
    }
}
