/*
 * Receiver base that points the shared receiver at this app's classes through a new
 * DefaultScreenConfig on each call.
 */
package net.seldatro.android.voiceclock;

import net.seldatro.android.voiceclock.common.AlarmController.ComponentClasses;
import net.seldatro.android.voiceclock.common.VoiceClockReceiver;

/**
 * 各種メッセージ受信クラス
 */
public class AppReceiverBase extends VoiceClockReceiver {
    @Override
    protected ComponentClasses getTargetClass() {
        return new DefaultScreenConfig();
    }
}
