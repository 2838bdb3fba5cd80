/*
 * Saves a switch row's new checked state under the row's key as soon as the switch is toggled;
 * attach registers this object as the row's change listener.
 */
package net.seldatro.android.preference.controller;

import android.content.SharedPreferences;

import net.seldatro.android.preference.view.SwitchPreferenceView;

/**
 * スイッチの設定行が切り替えられた時に、その値を保存するクラスです。
 */
public class SwitchPreferenceEditor implements SwitchPreferenceView.OnPreferenceChangeListener {

    private final SharedPreferences preferences;

    public SwitchPreferenceEditor(final SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void attach(final SwitchPreferenceView view) {
        view.setOnPreferenceChangeListener(this);
    }

    @Override
    public void onPreferenceChange(final SwitchPreferenceView view, final boolean checked) {
        // apply commits in the background without blocking the UI thread.
        preferences.edit().putBoolean(view.getPreferenceKey(), checked).apply();
    }
}
