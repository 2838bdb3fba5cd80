/*
 * Base for the clock screens, giving them the host activity's screen configuration as the
 * component classes that AlarmController calls need.
 */
package net.seldatro.android.voiceclock.fragment;

import android.support.v4.app.FragmentActivity;

import net.seldatro.android.fragment.BaseFragment;
import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.service.ScreenConfigProvider;

public class ClockBaseFragment extends BaseFragment {

    /**
     * The object from getActivity() must implement ScreenConfigProvider; otherwise this throws
     * IllegalStateException instead of returning null.
     */
    protected AlarmController.ComponentClasses getAlarmClassProvider() {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof ScreenConfigProvider)) {
            throw new IllegalStateException("An activity implements AlarmClassProvider is not attached.");
        }
        // The host's screen configuration serves as the component classes, so screens name no
        // classes of their own.
        return ((ScreenConfigProvider) activity).getScreenConfig();
    }
}
