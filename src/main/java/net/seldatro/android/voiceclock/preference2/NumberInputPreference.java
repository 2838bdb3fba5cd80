/*
 * Edits an integer preference through a number picker. The picker is bounded by the config's
 * minimum and maximum and starts at the stored value, or the default if none is stored. The picked
 * number is then written back under the same key.
 */
package net.seldatro.android.voiceclock.preference2;

import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import net.seldatro.android.dialog.NumberPickerDialog;
import net.seldatro.android.preference.controller.NumberPreferenceEditor;
import net.seldatro.android.preference.view.PreferenceView;

/**
 * 数値入力 Preference を提供します
 */
public class NumberInputPreference extends NumberPreferenceEditor {

    public NumberInputPreference(Fragment fragment, SharedPreferences preferences, int requestCode) {
            super(fragment, preferences, requestCode);
    }

    @Override
    protected void showDialog(PreferenceView view) {
        new NumberPickerDialog.NumberPickerBuilder(fragment, requestCode)
                .setTitleText(view.getTitle())
                .setMinValue(config.minValue)
                .setMaxValue(config.maxValue)
                .setValue(preferences.getInt(config.key, config.defaultValue))
                .show();
    }

    @Override
    protected void onInputResult(int requestCode, Intent data) {
        // If the result carries no inputValue extra, the config default is stored instead.
        int inputValue = data.getIntExtra("inputValue", config.defaultValue);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        preferences.edit().putInt(config.key, inputValue).apply();
    }
}
