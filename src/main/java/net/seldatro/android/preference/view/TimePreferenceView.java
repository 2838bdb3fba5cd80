/*
 * Settings row that shows a single time of day, parsed from a string preference and formatted by
 * TimeFormatter according to the row's is24HourView flag.
 */
package net.seldatro.android.preference.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import net.seldatro.android.preference.R;
import net.seldatro.android.preference.model.TimeOfDay;
import net.seldatro.android.util.TimeFormatter;

/**
 * 時刻を選ぶ設定行です。値は{@link TimeOfDay#toString()}の形式で保存されます。
 */
public class TimePreferenceView extends BasePreferenceView {

    /**
     * False unless set, and the setter does not refresh the text, so call updateViews afterwards
     * to show the change.
     */
    private boolean is24HourView;

    public TimePreferenceView(final Context context) {
        super(context);
    }

    public TimePreferenceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TimePreferenceView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public TimePreferenceView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.preference_string;
    }

    public void setIs24HourView(final boolean is24HourView) {
        this.is24HourView = is24HourView;
    }

    public boolean is24HourView() {
        return is24HourView;
    }

    /**
     * 保存されている時刻を返します。読み取れない場合は 0:00 を返します。
     */
    public TimeOfDay getValue(final SharedPreferences preferences) {
        try {
            // A missing key reaches parse as null; any exception parse throws, for a missing or
            // malformed value, is caught and replaced by a new TimeOfDay().
            return TimeOfDay.parse(preferences.getString(getPreferenceKey(), null));
        } catch (Exception e) {
            return new TimeOfDay();
        }
    }

    @Override
    public void updateViews(final SharedPreferences preferences) {
        super.updateViews(preferences);
        final TimeOfDay time = getValue(preferences);
        valueView.setText(TimeFormatter.formatTime(getContext(), time.getHour(), time.getMinute(), is24HourView));
    }
}
