/*
 * Settings row that shows a stored time period as its start and end times. Reading and fallback
 * handling are delegated to TimePeriodUtil. Both ends are formatted by TimeFormatter with the
 * row's is24HourView flag.
 */
package net.seldatro.android.preference.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import net.seldatro.android.preference.R;
import net.seldatro.android.preference.model.TimePeriod;
import net.seldatro.android.preference.util.TimePeriodUtil;
import net.seldatro.android.util.TimeFormatter;

/**
 * 期間(開始時刻～終了時刻)を選ぶ設定行です。値は{@link TimePeriod#toString()}の形式で保存されます。
 */
public class TimePeriodPreferenceView extends BasePreferenceView {

    /**
     * False unless set, and the setter does not refresh the text, so a change appears only after
     * the next updateViews.
     */
    private boolean is24HourView;

    public TimePeriodPreferenceView(final Context context) {
        super(context);
    }

    public TimePeriodPreferenceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public TimePeriodPreferenceView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public TimePeriodPreferenceView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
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
     * 保存されている期間を返します。未設定または読み取れない場合は既定の期間を返します。
     */
    public TimePeriod getValue(final SharedPreferences preferences) {
        return TimePeriodUtil.loadFromPreferences(preferences, getPreferenceKey());
    }

    /**
     * 期間を "開始 - 終了" で表示します。
     */
    @Override
    public void updateViews(final SharedPreferences preferences) {
        super.updateViews(preferences);
        final TimePeriod period = getValue(preferences);
        // Both ends are formatted with the same is24HourView value and this row's context, with
        // the from fields always shown first.
        valueView.setText(TimeFormatter.formatTime(getContext(), period.fromHour, period.fromMinute, is24HourView) + " - "
                + TimeFormatter.formatTime(getContext(), period.toHour, period.toMinute, is24HourView));
    }
}
