/*
 * Restore screen that gives the shared restore activity this app's classes through a new
 * DefaultScreenConfig on each call.
 */
package net.seldatro.android.voiceclock;

import net.seldatro.android.voiceclock.common.AlarmController.ComponentClasses;
import net.seldatro.android.voiceclock.service.RestoreActivity;

/**
 * 設定情報復元画面
 */
public class ImportScreen extends RestoreActivity {
    @Override
    public ComponentClasses getScreenConfig() {
        return new DefaultScreenConfig();
    }
}
