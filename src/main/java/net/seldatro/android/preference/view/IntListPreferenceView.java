/*
 * Row that shows the label for an int preference chosen from two parallel arrays: entries holds
 * the labels and values the stored ints, both loaded from array resources named in the layout
 * attributes. getValue reads the int, using the attribute default; indexOf maps it to a position,
 * and updateViews shows the matching label.
 */
package net.seldatro.android.preference.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import net.seldatro.android.preference.R;

/**
 * 整数の一覧から1つを選ぶ設定行です。値は int で保存され、対応する項目名を表示します。
 */
public class IntListPreferenceView extends BasePreferenceView {

    private String[] entries;

    private int[] values;

    private int defaultValue;

    public IntListPreferenceView(final Context context) {
        super(context);
    }

    public IntListPreferenceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public IntListPreferenceView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public IntListPreferenceView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.preference_string;
    }

    @Override
    protected void loadAttributes(final TypedArray typedArray) {
        super.loadAttributes(typedArray);
        // entries and values are paired by index, so the two resources must match in length and
        // order.
        entries = getResources().getStringArray(typedArray.getResourceId(R.styleable.PreferenceView_android_entries, 0));
        values = getResources().getIntArray(typedArray.getResourceId(R.styleable.PreferenceView_android_entryValues, 0));
        // The default applies while the key has never been stored; setDefaultValue can change it
        // after inflation.
        defaultValue = typedArray.getInt(R.styleable.PreferenceView_android_defaultValue, 0);
    }

    public String[] getEntries() {
        return entries;
    }

    public int[] getValues() {
        return values;
    }

    public void setDefaultValue(final int defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * 保存されている値を返します。
     */
    public int getValue(final SharedPreferences preferences) {
        return preferences.getInt(getPreferenceKey(), defaultValue);
    }

    /**
     * 値のインデックスを返します。一覧にない値の場合は -1 を返します。
     */
    public int indexOf(final int value) {
        // The scan returns the first match, so with duplicate values the earlier label wins; for
        // example, values {5, 10, 15} and value 10 give 1.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 保存されている値の項目名を表示します。一覧にない値の場合は何も表示しません。
     */
    @Override
    public void updateViews(final SharedPreferences preferences) {
        super.updateViews(preferences);
        final int index = indexOf(getValue(preferences));
        // An index of -1 clears the text instead of leaving an old label on screen.
        valueView.setText(index >= 0 ? entries[index] : "");
    }
}
