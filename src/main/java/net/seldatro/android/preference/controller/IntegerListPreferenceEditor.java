/*
 * Variant of the int list editor whose key and value list come from a subclass rather than the
 * clicked row: setupState calls initConfig and then adopts config as the shared state.
 */
package net.seldatro.android.preference.controller;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import net.seldatro.android.preference.view.BasePreferenceView;
import net.seldatro.android.preference.view.PreferenceView;

/**
 * キーと値の一覧を派生クラスが{@link #initConfig(PreferenceView)}で決める、整数一覧のエディタです。
 */
public abstract class IntegerListPreferenceEditor extends IntListPreferenceEditor {

    protected IntegerListConfig config;

    public IntegerListPreferenceEditor(final Fragment fragment, final SharedPreferences preferences, final int requestCode) {
        super(fragment, preferences, requestCode);
    }

    /**
     * 編集する設定のキーと値の一覧({@link #config})を設定します。
     */
    protected abstract void initConfig(PreferenceView view);

    @Override
    protected void setupState(final BasePreferenceView pv) {
        initConfig(pv);
        // state and config now refer to the same object, so the parent's saveState stores the
        // subclass's key and values.
        state = config;
    }

    public static class IntegerListConfig extends ListState {
    }
}
