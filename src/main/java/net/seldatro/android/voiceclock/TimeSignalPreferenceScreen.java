/*
 * Time signal settings screen; as a ScreenConfigProvider it returns a new DefaultScreenConfig on
 * each call, so shared code can reach this app's classes.
 */
package net.seldatro.android.voiceclock;

import net.seldatro.android.voiceclock.common.AlarmController.ComponentClasses;
import net.seldatro.android.voiceclock.service.ScreenConfigProvider;
import net.seldatro.android.voiceclock.service.SingleFragmentActivity;

/**
 * 報時機能設定画面
 */
public class TimeSignalPreferenceScreen extends SingleFragmentActivity implements ScreenConfigProvider {

    @Override
    public ComponentClasses getScreenConfig() {
        return new DefaultScreenConfig();
    }
}
