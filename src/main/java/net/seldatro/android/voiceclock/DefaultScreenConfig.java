/*
 * Maps each component role the common code asks for to a concrete class in this package: the
 * control service, the player service, the alarm and details screens, the file browser and the
 * time signal screen.
 */
package net.seldatro.android.voiceclock;

import android.app.Activity;

import net.seldatro.android.voiceclock.common.AlarmController.ComponentClasses;
import net.seldatro.android.voiceclock.common.CtrlService;
import net.seldatro.android.voiceclock.service.FileBrowserScreenBase;
import net.seldatro.android.voiceclock.service.SingleFragmentActivity;

/**
 * クラスの参照情報
 */
class DefaultScreenConfig extends ComponentClasses {

    @Override
    public Class<? extends CtrlService> getCtrlServiceClass() {
        return ControllerService.class;
    }

    /**
     * The return type names the common PlayerService in full because the class returned, this
     * package's PlayerService, has the same simple name.
     */
    @Override
    public Class<? extends net.seldatro.android.voiceclock.common.PlayerService> getWakefulServiceClass() {
        return PlayerService.class;
    }

    @Override
    public Class<? extends Activity> getAlarmActivityClass() {
        return AlarmStopScreen.class;
    }

    @Override
    public Class<? extends Activity> getAlarmDetailsActivityClass() {
        return AlarmDetailsScreen.class;
    }

    @Override
    public Class<? extends FileBrowserScreenBase> getFileBrowserActivityClass() {
        return FileBrowserScreen.class;
    }

    @Override
    public Class<? extends SingleFragmentActivity> getTimeSignalActivityClass() {
        return TimeSignalPreferenceScreen.class;
    }
}
