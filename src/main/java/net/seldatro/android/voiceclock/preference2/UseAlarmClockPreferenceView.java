/*
 * A switch for the "use alarm clock" setting that stays disabled below API level 21 and otherwise
 * behaves like the base switch.
 */
package net.seldatro.android.voiceclock.preference2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.AttributeSet;

import net.seldatro.android.preference.view.SwitchPreferenceView;
import net.seldatro.android.util.LogUtil;

/**
 * Android 5.0以上でのみ選択可能な「アラーム時計を使用する」を設定するViewクラス
 */
public class UseAlarmClockPreferenceView extends SwitchPreferenceView {

    @SuppressWarnings("unused")
    public UseAlarmClockPreferenceView(Context context) {
        super(context);
    }

    @SuppressWarnings("unused")
    public UseAlarmClockPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @SuppressWarnings("unused")
    public UseAlarmClockPreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @SuppressWarnings("unused")
    @TargetApi(21)
    public UseAlarmClockPreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void updateViews(SharedPreferences sharedPreferences) {
        if (Build.VERSION.SDK_INT < 21) {
            // Android 5.0未満では選択不可
            LogUtil.debug("UseAlarmClockPrefView", "updateViews: disable with Android < 5.0");
            // On older devices super.updateViews is skipped, so the switch is never refreshed from
            // the preferences and is only disabled. This method never enables the switch again
            // itself.
            this.setEnabled(false);
        } else {
            // Android 5.0以上の場合は通常通り
            super.updateViews(sharedPreferences);
        }
    }
}
