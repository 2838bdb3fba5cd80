/*
 * Edits a free-text preference. A click records the row's key and opens an input dialog prefilled
 * with the stored string, and an OK result writes the entered text back under that key. Only the
 * key is kept between click and result, and saveState and restoreState carry it across recreation.
 */
package net.seldatro.android.preference.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import net.seldatro.android.dialog.InputDialog;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.StringPreferenceView;

/**
 * 文字列を入力ダイアログで編集して保存するエディタです。空の文字列は削除として保存します。
 */
public class StringPreferenceEditor implements PreferenceView.OnPreferenceClickListener {

    private final Fragment fragment;

    private final SharedPreferences preferences;

    private final int requestCode;

    /** 編集中の設定のキー */
    private String key;

    public StringPreferenceEditor(final Fragment fragment, final SharedPreferences preferences, final int requestCode) {
        this.fragment = fragment;
        this.preferences = preferences;
        this.requestCode = requestCode;
    }

    public void attach(final StringPreferenceView view) {
        view.setOnPreferenceClickListener(this);
    }

    @Override
    public void onPreferenceClick(final PreferenceView view) {
        key = ((StringPreferenceView) view).getPreferenceKey();
        // A value that has never been stored prefills the dialog with an empty string.
        final String current = preferences.getString(key, "");
        // The anonymous subclass overrides buildBundle to put the current text into the dialog's
        // arguments under inputText; the result is read from an extra of the same name.
        new InputDialog.InputBuilder(fragment, requestCode) {
            @Override
            protected Bundle buildBundle() {
                final Bundle bundle = super.buildBundle();
                bundle.putString("inputText", current);
                return bundle;
            }
        }.setTitleText(view.getTitle())
                .setNegativeText(fragment.getString(android.R.string.cancel))
                .show();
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
        // key stays null until a click or restore; in that case the result is consumed without
        // being read.
        if (resultCode == Activity.RESULT_OK && key != null) {
            final String text = data.getStringExtra("inputText");
            // Putting null through SharedPreferences.Editor removes the key, so an empty or
            // missing entry clears the preference instead of storing an empty string.
            preferences.edit().putString(key, (text == null || text.length() == 0) ? null : text).apply();
        }
        return true;
    }

    public Parcelable saveState() {
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        return bundle;
    }

    public void restoreState(final Parcelable parcelable) {
        if (parcelable instanceof Bundle) {
            key = ((Bundle) parcelable).getString("key");
        }
    }
}
