/*
 * Alarm stop screen that binds the shared stop screen to this app's classes by returning a new
 * DefaultScreenConfig on each call.
 */
package net.seldatro.android.voiceclock;

import net.seldatro.android.voiceclock.common.AlarmController.ComponentClasses;
import net.seldatro.android.voiceclock.service.StopScreenBase;

/**
 * アラーム呼び出し画面
 */
public class AlarmStopScreen extends StopScreenBase {

    @Override
    public ComponentClasses getScreenConfig() {
        return new DefaultScreenConfig();
    }
}
