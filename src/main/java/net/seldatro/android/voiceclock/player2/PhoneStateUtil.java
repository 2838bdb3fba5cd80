package net.seldatro.android.voiceclock.player2;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Utility class for checking telephone calling state.<br>
 *
 */
public class PhoneStateUtil {

    /**
     * Checks that device is NOT calling.
     *
     * @param context context
     * @return is device not calling
     */
    public static boolean isCallIdle(Context context) {
        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing and off-hook both count as not idle, so this is false during an incoming or
        // active call.
        return manager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }
}
