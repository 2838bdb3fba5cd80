/*
 * Settings row that stores one string from a fixed set and displays the matching label. Labels and
 * stored strings come from two parallel string-array resources read at construction and matched by
 * index. updateViews looks up the label from the stored string each time it runs.
 */
package net.seldatro.android.preference.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import java.util.Arrays;

import net.seldatro.android.preference.R;

/**
 * 文字列の一覧から1つを選ぶ設定行です。値は String で保存され、対応する項目名を表示します。
 */
public class StringListPreferenceView extends BasePreferenceView {

    private String[] entries;

    private String[] values;

    private String defaultValue;

    public StringListPreferenceView(final Context context) {
        super(context);
    }

    public StringListPreferenceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public StringListPreferenceView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public StringListPreferenceView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.preference_string;
    }

    @Override
    protected void loadAttributes(final TypedArray typedArray) {
        super.loadAttributes(typedArray);
        // Both entries and entryValues must name array resources; if one is missing, the resource
        // ID is 0, getStringArray throws and construction fails.
        entries = getResources().getStringArray(typedArray.getResourceId(R.styleable.PreferenceView_android_entries, 0));
        values = getResources().getStringArray(typedArray.getResourceId(R.styleable.PreferenceView_android_entryValues, 0));
        // Null when the attribute is absent; an unset key then reads as null and no label is
        // shown.
        defaultValue = typedArray.getString(R.styleable.PreferenceView_android_defaultValue);
    }

    /**
     * 項目名の一覧を返します。
     */
    public String[] getEntries(final SharedPreferences preferences) {
        // Returns the array held by the row, not a copy, and ignores preferences.
        return entries;
    }

    public void setDefaultValue(final String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * 保存されている値を返します。
     */
    public String getValue(final SharedPreferences preferences) {
        return preferences.getString(getPreferenceKey(), defaultValue);
    }

    /**
     * 保存されている値の項目名を表示します。一覧にない値の場合は何も表示しません。
     */
    @Override
    public void updateViews(final SharedPreferences preferences) {
        super.updateViews(preferences);
        // Matches by position. With values {"a","b"} and entries {"A","B"}, a stored "b" gives
        // index 1 and shows "B", while a value not in the list gives -1 and empty text. entries
        // must be at least as long as values.
        final int index = Arrays.asList(values).indexOf(getValue(preferences));
        valueView.setText(index >= 0 ? entries[index] : "");
    }
}
