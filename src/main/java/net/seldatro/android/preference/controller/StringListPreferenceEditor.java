/*
 * Lets the user pick one string value from a list dialog. A click has the subclass fill config
 * with the key and value list, then shows the dialog with labels and the stored value preselected.
 * The index chosen in the dialog is mapped back through config.values and saved as a string.
 */
package net.seldatro.android.preference.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import java.util.Arrays;

import net.seldatro.android.dialog.ListDialog;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.StringListPreferenceView;

/**
 * 文字列の一覧から選ばれた値を保存するエディタです。<br/>
 * キーと値の一覧は派生クラスが{@link #initConfig(PreferenceView)}で決めます。
 */
public abstract class StringListPreferenceEditor implements PreferenceView.OnPreferenceClickListener {

    protected final Fragment fragment;

    protected final SharedPreferences preferences;

    protected final int requestCode;

    /** 編集中の設定のキーと値の一覧 */
    protected StringListConfig config;

    public StringListPreferenceEditor(final Fragment fragment, final SharedPreferences preferences, final int requestCode) {
        this.fragment = fragment;
        this.preferences = preferences;
        this.requestCode = requestCode;
    }

    /**
     * 編集する設定のキーと値の一覧({@link #config})を設定します。
     */
    protected abstract void initConfig(PreferenceView view);

    /**
     * 選択ダイアログに表示する項目名を返します。
     */
    protected String[] getLabels(final StringListPreferenceView view) {
        // Subclasses can override this to show other labels; labels and config.values are matched
        // by position.
        return view.getEntries(preferences);
    }

    /**
     * 選択ダイアログを表示します。
     */
    protected void showDialog(final PreferenceView view) {
        final StringListPreferenceView listView = (StringListPreferenceView) view;
        // The preselected index is the stored value's position in config.values, or -1 if absent,
        // so labels must line up one-to-one with config.values.
        new ListDialog.ListBuilder(fragment, requestCode)
                .setTitleText(view.getTitle())
                .setItems(getLabels(listView))
                .setSelection(Arrays.asList(config.values).indexOf(listView.getValue(preferences)))
                .show();
    }

    @Override
    public void onPreferenceClick(final PreferenceView view) {
        initConfig(view);
        showDialog(view);
    }

    /**
     * ダイアログの結果を処理します。
     *
     * @return このエディタのリクエストコードの場合true
     */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK && config != null) {
            // -1 is the fallback when the extra is missing, and the range check below rejects it;
            // an index past the end of config.values is ignored too.
            final int which = data.getIntExtra("DialogBase.which", -1);
            if (which >= 0 && which < config.values.length) {
                preferences.edit().putString(config.key, config.values[which]).apply();
            }
        }
        return true;
    }

    public static class StringListConfig {
        public String key;
        public String[] values;
    }
}
