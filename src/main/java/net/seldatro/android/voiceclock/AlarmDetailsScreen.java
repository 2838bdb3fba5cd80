/*
 * Alarm details screen that hands the shared screen base this app's class config, as a new
 * DefaultScreenConfig on each call.
 */
package net.seldatro.android.voiceclock;

import net.seldatro.android.voiceclock.common.AlarmController.ComponentClasses;
import net.seldatro.android.voiceclock.service.ScreenBase;

/**
 * アラーム詳細設定画面
 */
public class AlarmDetailsScreen extends ScreenBase {

    @Override
    public ComponentClasses getScreenConfig() {
        return new DefaultScreenConfig();
    }
}
