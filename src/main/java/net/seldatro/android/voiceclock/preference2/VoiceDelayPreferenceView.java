/*
 * Shows the delay before the voice message, choosing which of two stored delay settings to display
 * from the player version. It redraws when the player version or either delay key changes.
 * updateViews reads the version and the delay through MainPreferences with the application
 * context, not from the preferences passed in.
 */
package net.seldatro.android.voiceclock.preference2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;

import java.util.Arrays;

import net.seldatro.android.preference.view.NumberAndUnitPreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;

/**
 * 音声メッセージ遅延時間選択Viewクラス
 */
public class VoiceDelayPreferenceView extends NumberAndUnitPreferenceView {

    /**
     * Final and filled at construction, so every constructor calls createKeys after super.
     */
    private final String[] keys;

    public VoiceDelayPreferenceView(Context context) {
        super(context);
        keys = createKeys(context);
    }

    public VoiceDelayPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        keys = createKeys(context);
    }

    public VoiceDelayPreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        keys = createKeys(context);
    }

    @TargetApi(21)
    public VoiceDelayPreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        keys = createKeys(context);
    }

    private String[] createKeys(Context context) {
        // The player version key is included because a change of version switches which delay is
        // displayed.
        return new String[]{
                context.getString(R.string.pref_key_player_version),
                context.getString(R.string.pref_key_voice_delay),
                context.getString(R.string.pref_key_voice_delay_2)
        };
    }

    @Override
    public boolean onPreferenceChange(SharedPreferences sharedPreferences, String key) {
        // リスナに渡されたキーチェック
        boolean result = key != null && Arrays.asList(keys).contains(key);
        // A null key is rejected before the list lookup, so it never triggers a redraw.
        if (result) {
            updateViews(sharedPreferences);
        }
        return result;
    }

    @Override
    public void updateViews(SharedPreferences sharedPreferences) {
        LogUtil.debug("VoiceDelayPrefView", "updateViews: start");
        // ステート情報を取得
        Context context = getContext().getApplicationContext();

        NumberAndUnitPreferenceView.NumberState state = (NumberAndUnitPreferenceView.NumberState) this.state;
        // Example: version 1 shows getVoiceDelay2 with its own summary; version 0, 2 or any other
        // value shows getVoiceDelay.
        int playerVersion = MainPreferences.getPlayerVersion(context);
        int messageId;
        switch (playerVersion) {
            case 1:
                // プレイヤーバージョンが1の場合の表示文章を準備
                state.value = MainPreferences.getVoiceDelay2(context);
                messageId = R.string.pref_summary_voice_delay_2;
                break;
            default:
                // それ以外の場合の表示文章を準備
                state.value = MainPreferences.getVoiceDelay(context);
                messageId = R.string.pref_summary_voice_delay;
                break;
        }

        // Title, value and summary are all rewritten on each call, and the summary is made visible
        // every time.
        titleView.setText(R.string.pref_title_voice_delay);
        valueView.setText(String.valueOf(state.value));
        summaryView.setText(messageId);
        summaryView.setVisibility(View.VISIBLE);
    }
}
