/*
 * Edits the notice sound type as a string-list preference, showing its own selection dialog
 * instead of the default one. Key and allowed values come from resources in initConfig, and
 * showDialog relies on that config being set before it reads config.values. After a result the
 * base class returns true for, the separate notice-sound flag is set to match whether a sound type
 * is now stored.
 */
package net.seldatro.android.voiceclock.preference2;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.app.Fragment;

import java.util.Arrays;

import net.seldatro.android.app.R;
import net.seldatro.android.preference.controller.StringListPreferenceEditor;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.StringListPreferenceView;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;
import net.seldatro.android.voiceclock.preference.NoticeSoundTypeFragment;

/**
 * 通知効果音の種類を設定する Preference を提供します
 */
public class NoticeSoundTypePreference extends StringListPreferenceEditor {

    public NoticeSoundTypePreference(Fragment fragment, SharedPreferences preferences, int requestCode) {
        super(fragment, preferences, requestCode);
    }

    @Override
    protected void initConfig(PreferenceView view) {
        Resources resources = fragment.getContext().getResources();
        config = new StringListConfig();
        config.key = resources.getString(R.string.pref_key_notice_sound_type);
        config.values = resources.getStringArray(R.array.pref_notice_sound_type_values);
    }

    @Override
    protected void showDialog(PreferenceView view) {
        // The dialog gets the same key as config, so its choice is stored where initConfig reads
        // it. Its entries are built from the view with the current preferences, and the stored
        // value is preselected.
        NoticeSoundTypeFragment.NoticeSoundTypeSetting settingDialog = new NoticeSoundTypeFragment.NoticeSoundTypeSetting(fragment, requestCode);

        // The preselected index is the position of the stored value in config.values. A stored
        // value that is not in that array gives indexOf's -1.
        settingDialog.setItems(((StringListPreferenceView) view).getEntries(preferences))
                .setSelectedValue(Arrays.asList(config.values).indexOf(((StringListPreferenceView) view).getValue(preferences)))
                .setTag(config.key)
                .show();
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = super.onActivityResult(requestCode, resultCode, data);
        // Only a result the base class returns true for touches the flag, so results meant for
        // other editors leave it as it was.
        if (result) {
            Context context = fragment.getContext();
            // The type is read back through MainPreferences after the base class has handled the
            // result. The flag becomes true only when that stored type has at least one character.
            MainPreferences.setNoticeSound(context, MainPreferences.getNoticeSoundType(context).length() > 0);
        }
        return result;
    }
}
