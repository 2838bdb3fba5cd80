/*
 * Keeps a set of preference rows in step with SharedPreferences. Registered as a change listener,
 * it forwards each changed key to every row, and refresh pushes all current values at once.
 * setPreferenceViews replaces the row array as a whole, and release empties it.
 */
package net.seldatro.android.preference.controller;

import android.content.SharedPreferences;

import net.seldatro.android.preference.view.PreferenceView;

/**
 * 設定行の一覧を SharedPreferences の変更に合わせて更新するクラスです。
 */
public class PreferenceViewUpdater implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The array starts empty, so refresh and change callbacks made before setPreferenceViews
     * simply do nothing.
     */
    private PreferenceView[] views = new PreferenceView[0];

    public void setPreferenceViews(final PreferenceView[] views) {
        this.views = views;
    }

    /**
     * 設定値の変更の監視を始めます。
     */
    public void register(final SharedPreferences preferences) {
        preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * 設定値の変更の監視を止めます。
     */
    public void unregister(final SharedPreferences preferences) {
        preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * すべての設定行に設定値を反映します。
     */
    public void refresh(final SharedPreferences preferences) {
        for (final PreferenceView view : views) {
            view.updateViews(preferences);
        }
    }

    /**
     * 設定行の一覧を破棄します。
     */
    public void release() {
        views = new PreferenceView[0];
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences preferences, final String key) {
        for (final PreferenceView view : views) {
            view.onPreferenceChange(preferences, key);
        }
    }
}
