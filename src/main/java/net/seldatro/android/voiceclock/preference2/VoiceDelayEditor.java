/*
 * Opens a number picker for the voice delay when its preference view is clicked, and stores the
 * picked value when the matching result comes back. The player version sets the picker's range and
 * starting value, and chooses which of two stored delays is written. Version 1 uses -200 to 200
 * and the second delay; every other version uses 0 to 1000 and the first delay. Results reach this
 * class only if the host passes them to onActivityResult, where the request code given to the
 * constructor is matched.
 */
package net.seldatro.android.voiceclock.preference2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;

/**
 * 音声の遅延時間を調整する UI を提供します
 */
public class VoiceDelayEditor implements PreferenceView.OnPreferenceClickListener {

    private final Fragment fragment;
    private final int requestCode;

    /**
     * コンストラクタ
     * @param fragment 編集 UI を表示する画面
     * @param requestCode リクエストコード。呼び出し元の onActivityResult() の結果がこのクラスが対処すべき対象のものかを判定します
     */
    public VoiceDelayEditor(Fragment fragment, int requestCode) {
        this.fragment = fragment;
        this.requestCode = requestCode;
    }

    @Override
    public void onPreferenceClick(PreferenceView preference) {
        // The cast requires the clicked view to be a VoiceDelayPreferenceView. Any other view
        // throws ClassCastException.
        VoiceDelayPreferenceView voiceDelay = (VoiceDelayPreferenceView) preference;
        Context context = fragment.getContext().getApplicationContext();

        int minValue;
        int maxValue;
        int initValue;

        // Range and initial value must come from the same branch as the setter chosen in
        // onActivityResult, so both switches read the same player version.
        switch (MainPreferences.getPlayerVersion(context)) {
            case 1:
                minValue = -200;
                maxValue = 200;
                initValue = MainPreferences.getVoiceDelay2(context);
                break;
            default:
                minValue = 0;
                maxValue = 1000;
                initValue = MainPreferences.getVoiceDelay(context);
                break;
        }

        new net.seldatro.android.dialog.NumberPickerDialog.NumberPickerBuilder(fragment, requestCode)
                .setTitleText(voiceDelay.getTitle())
                .setMinValue(minValue).setMaxValue(maxValue)
                .setValue(initValue)
                .show();
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true for this editor's request code even when the picker was cancelled or
        // returned no data, so the host treats the result as consumed.
        boolean ret = (requestCode == this.requestCode);
        if (ret) { // 当ダイアログから呼び出されたものだった場合の処理
            if (resultCode == Activity.RESULT_OK && data != null) {
                LogUtil.debug("VoiceDelayEditor", "onActivityResult: tag = " + data.getStringExtra("DialogBase.tag") + " requestCode = " + requestCode);
                Context context = fragment.getContext().getApplicationContext();
                // A missing inputValue extra stores 0, which lies inside both ranges.
                int delay = data.getIntExtra("inputValue", 0);
                switch (MainPreferences.getPlayerVersion(context)) {
                    case 1:
                        MainPreferences.setVoiceDelay2(context, delay);
                        break;
                    default:
                        MainPreferences.setVoiceDelay(context, delay);
                        break;
                }
            }
        }
        return ret;
    }
}
