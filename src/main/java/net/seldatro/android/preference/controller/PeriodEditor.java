package net.seldatro.android.preference.controller;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.widget.TimePicker;

import net.seldatro.android.preference.R;
import net.seldatro.android.preference.model.TimePeriod;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.TimePeriodPreferenceView;

/**
 * 期間の開始時刻と終了時刻を順に{@link TimePickerDialog}で選んで保存するエディタです。
 */
public class PeriodEditor implements PreferenceView.OnPreferenceClickListener {

    private final Fragment fragment;

    private final SharedPreferences preferences;

    private final int requestCode;

    /** 編集中の設定のキー */
    private String key;

    public PeriodEditor(final Fragment fragment, final SharedPreferences preferences, final int requestCode) {
        this.fragment = fragment;
        this.preferences = preferences;
        this.requestCode = requestCode;
    }

    @Override
    public void onPreferenceClick(final PreferenceView view) {
        final TimePeriodPreferenceView periodView = (TimePeriodPreferenceView) view;
        key = periodView.getPreferenceKey();
        final TimePeriod stored = periodView.getValue(preferences);
        final TimePeriod period = (stored != null) ? stored : new TimePeriod();
        final boolean is24 = periodView.is24HourView();
        final TimePickerDialog from = new TimePickerDialog(fragment.getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(final TimePicker picker, final int hourOfDay, final int minute) {
                period.fromHour = hourOfDay;
                period.fromMinute = minute;
                final TimePickerDialog to = new TimePickerDialog(fragment.getContext(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(final TimePicker picker, final int hourOfDay, final int minute) {
                        period.toHour = hourOfDay;
                        period.toMinute = minute;
                        preferences.edit().putString(key, period.toString()).apply();
                    }
                }, period.toHour, period.toMinute, is24);
                to.setTitle(R.string.pref_title_period_to);
                to.show();
            }
        }, period.fromHour, period.fromMinute, is24);
        from.setTitle(R.string.pref_title_period_from);
        from.show();
    }

    /**
     * 期間はダイアログ上で保存されるため、結果として処理するものはありません。
     *
     * @return このエディタのリクエストコードの場合true
     */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        return requestCode == this.requestCode;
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
