/*
 * Settings row that shows a stored string preference as plain text in the row's value view.
 */
package net.seldatro.android.preference.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import net.seldatro.android.preference.R;

/**
 * 文字列を入力する設定行です。値は String で保存されます。
 */
public class StringPreferenceView extends BasePreferenceView {

    public StringPreferenceView(final Context context) {
        super(context);
    }

    public StringPreferenceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public StringPreferenceView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public StringPreferenceView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.preference_string;
    }

    @Override
    public void updateViews(final SharedPreferences preferences) {
        super.updateViews(preferences);
        // An unset key shows as empty text, since this row reads no XML default. Nothing here
        // writes the preference; editing is left to a click listener or Editor.
        valueView.setText(preferences.getString(getPreferenceKey(), ""));
    }
}
