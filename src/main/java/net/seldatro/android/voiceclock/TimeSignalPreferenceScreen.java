package net.seldatro.android.voiceclock;

import net.seldatro.android.voiceclock.service.SingleFragmentActivity;

/**
 * 報時機能設定画面
 */
public class TimeSignalPreferenceScreen extends SingleFragmentActivity {
}
