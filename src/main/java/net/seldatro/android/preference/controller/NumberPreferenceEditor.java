/*
 * Base for number editors. A click copies the clicked row's key, minimum, maximum and default into
 * a new NumberConfig, then asks the subclass to show its input dialog. The host forwards activity
 * results through onActivityResult, which claims only this editor's request code and passes OK
 * results to onInputResult. saveState packs the config into a Bundle as a key string plus a
 * three-int array, and restoreState rebuilds it after recreation.
 */
package net.seldatro.android.preference.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import net.seldatro.android.preference.view.NumberPreferenceView;
import net.seldatro.android.preference.view.PreferenceView;

/**
 * 数値の設定を編集するエディタの基底クラスです。<br/>
 * キー・最小値・最大値・既定値はクリックされた{@link NumberPreferenceView}から取得します。
 */
public abstract class NumberPreferenceEditor implements PreferenceView.OnPreferenceClickListener {

    protected final Fragment fragment;

    protected final SharedPreferences preferences;

    protected final int requestCode;

    /** 編集中の設定 */
    protected NumberConfig config;

    public NumberPreferenceEditor(final Fragment fragment, final SharedPreferences preferences, final int requestCode) {
        this.fragment = fragment;
        this.preferences = preferences;
        this.requestCode = requestCode;
    }

    public void attach(final NumberPreferenceView view) {
        view.setOnPreferenceClickListener(this);
    }

    /**
     * 数値を入力するダイアログを表示します。
     */
    protected abstract void showDialog(PreferenceView view);

    /**
     * ダイアログで入力された数値を処理します。
     */
    protected abstract void onInputResult(int requestCode, Intent data);

    @Override
    public void onPreferenceClick(final PreferenceView view) {
        // The cast requires that this listener be attached only to NumberPreferenceView rows, as
        // attach does.
        final NumberPreferenceView numberView = (NumberPreferenceView) view;
        config = new NumberConfig();
        config.key = numberView.getPreferenceKey();
        config.minValue = numberView.getMinValue();
        config.maxValue = numberView.getMaxValue();
        config.defaultValue = numberView.getDefaultValue();
        showDialog(view);
    }

    /**
     * ダイアログの結果を処理します。
     *
     * @return このエディタのリクエストコードの場合true
     */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Returning false lets the caller offer the same callback to other editors.
        if (requestCode != this.requestCode) {
            return false;
        }
        // A cancelled dialog, or a result with no config (no click or restore since construction),
        // is consumed without calling the subclass.
        if (resultCode == Activity.RESULT_OK && config != null) {
            onInputResult(requestCode, data);
        }
        return true;
    }

    public Parcelable saveState() {
        if (config == null) {
            return null;
        }
        final Bundle bundle = new Bundle();
        bundle.putString("key", config.key);
        // restoreState reads the array back in the order min, max, default; for example, min 1,
        // max 10 and default 5 are stored as [1, 10, 5].
        bundle.putIntArray("values", new int[]{config.minValue, config.maxValue, config.defaultValue});
        return bundle;
    }

    public void restoreState(final Parcelable parcelable) {
        if (parcelable instanceof Bundle) {
            final int[] values = ((Bundle) parcelable).getIntArray("values");
            config = new NumberConfig();
            config.key = ((Bundle) parcelable).getString("key");
            config.minValue = values[0];
            config.maxValue = values[1];
            config.defaultValue = values[2];
        }
    }

    public static class NumberConfig {
        public String key;
        public int minValue;
        public int maxValue;
        public int defaultValue;
    }
}
