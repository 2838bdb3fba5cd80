/*
 * Edits an int preference by letting the user pick from a list of values. A click on a preference
 * view first calls setupState to fill state with the key and the candidate values, then calls
 * showDialog. The host must forward onActivityResult, which maps the returned index to a value and
 * saves it. An index outside state.values writes nothing.
 */
package net.seldatro.android.preference.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import net.seldatro.android.preference.view.BasePreferenceView;
import net.seldatro.android.preference.view.PreferenceView;

/**
 * 整数の一覧から選ばれた値を保存するエディタの基底クラスです。<br/>
 * ダイアログは選ばれた項目のインデックスを "DialogBase.which" で返します。
 */
public abstract class IntListEditor implements PreferenceView.OnPreferenceClickListener {

    protected final Fragment fragment;

    protected final SharedPreferences preferences;

    private final int requestCode;

    /** 編集中の設定のキーと値の一覧 */
    protected ListState state;

    public IntListEditor(final Fragment fragment, final SharedPreferences preference, final int requestCode) {
        this.fragment = fragment;
        this.preferences = preference;
        this.requestCode = requestCode;
    }

    protected int requestCode() {
        return requestCode;
    }

    /**
     * 編集する設定のキーと値の一覧({@link #state})を設定します。
     */
    protected abstract void setupState(BasePreferenceView pv);

    /**
     * 選択ダイアログを表示します。
     */
    protected abstract void showDialog(BasePreferenceView pv);

    @Override
    public void onPreferenceClick(final PreferenceView view) {
        // setupState must run before showDialog, because the result handler depends on state.
        setupState((BasePreferenceView) view);
        showDialog((BasePreferenceView) view);
    }

    /**
     * ダイアログの結果を処理します。
     *
     * @return このエディタのリクエストコードの場合true
     */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returns false for other codes so that the caller can try other handlers.
        if (requestCode != requestCode()) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && state != null) {
            final int which = data.getIntExtra("DialogBase.which", -1);
            // For example values {10, 20, 30} and index 1 store 20; a missing extra gives -1 and
            // is ignored.
            if (which >= 0 && which < state.values.length) {
                preferences.edit().putInt(state.key, state.values[which]).apply();
            }
        }
        // A matching code is consumed even when it is cancelled or the index is out of range.
        return true;
    }

    public static class ListState {
        public String key;
        public int[] values;
    }
}
