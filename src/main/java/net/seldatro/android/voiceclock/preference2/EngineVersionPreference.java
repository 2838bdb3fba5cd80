/*
 * Supplies the integer-list editor with its configuration for the player version setting: the
 * preference key and the allowed integer values, both read from resources each time initConfig
 * runs.
 */
package net.seldatro.android.voiceclock.preference2;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.app.Fragment;

import net.seldatro.android.app.R;
import net.seldatro.android.preference.controller.IntegerListPreferenceEditor;
import net.seldatro.android.preference.view.PreferenceView;

/**
 * プレーヤーバージョン選択 Preference を提供します
 */
public class EngineVersionPreference extends IntegerListPreferenceEditor {

    public EngineVersionPreference(Fragment fragment, SharedPreferences preferences, int requestCode) {
        super(fragment, preferences, requestCode);
    }

    @Override
    protected void initConfig(PreferenceView view) {
        Resources resources = fragment.getContext().getResources();
        // A fresh config replaces the previous one on every call, and the view argument is not
        // used here.
        config = new IntegerListConfig();
        config.key = resources.getString(R.string.pref_key_player_version);
        config.values = resources.getIntArray(R.array.pref_engine_version_values);
    }
}
