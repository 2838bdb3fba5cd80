/*
 * Edits the audio stream used for spoken time as an int chosen from a fixed list, reusing the
 * IntListEditor flow. setupState sets the list state's key and allowed values from resources.
 * showDialog opens the stream type dialog with the stored value selected and the key as its tag,
 * so setupState must run before showDialog.
 */
package net.seldatro.android.voiceclock.preference2;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.app.Fragment;

import net.seldatro.android.preference.controller.IntListEditor;
import net.seldatro.android.preference.view.BasePreferenceView;
import net.seldatro.android.preference.view.IntListPreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.preference.ClockStreamTypeFragment;

/**
 * 音声読み上げ時のオーディオストリーム設定のUpdaterクラス
 */
public class ClockStreamTypeUpdater extends IntListEditor {

    /**
     * コンストラクタ
     * @param fragment 呼び出し元
     * @param preference Preference
     * @param requestCode 識別用のリクエストコード
     */
    public ClockStreamTypeUpdater(Fragment fragment,
            SharedPreferences preference, int requestCode) {
        super(fragment, preference, requestCode);
    }

    @Override
    protected void setupState(BasePreferenceView pv) {
        Resources resources = fragment.getContext().getResources();

        // 必要な情報を作成
        this.state = new IntListEditor.ListState();
        this.state.key = resources.getString(R.string.pref_key_clock_stream_type);
        this.state.values = resources.getIntArray(R.array.pref_clock_stream_type_values);
    }

    @Override
    protected void showDialog(BasePreferenceView pv) {
        IntListPreferenceView preferenceView = (IntListPreferenceView) pv;
        // Uses requestCode(), which returns the code given to the constructor unless a subclass
        // overrides it.
        new ClockStreamTypeFragment.ClockStreamTypeSetting(this.fragment, requestCode())
                .setSelectedValue(preferenceView.getValue(this.preferences))
                .setTag(this.state.key)
                .show();
    }
}
