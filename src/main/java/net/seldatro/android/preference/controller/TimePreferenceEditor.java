package net.seldatro.android.preference.controller;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.widget.TimePicker;

import net.seldatro.android.preference.model.TimeOfDay;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.TimePreferenceView;

/**
 * 時刻を{@link TimePickerDialog}で選んで保存するエディタです。
 */
public class TimePreferenceEditor implements PreferenceView.OnPreferenceClickListener {

    private final Fragment fragment;

    private final SharedPreferences preferences;

    private final int requestCode;

    public TimePreferenceEditor(final Fragment fragment, final SharedPreferences preferences, final int requestCode) {
        this.fragment = fragment;
        this.preferences = preferences;
        this.requestCode = requestCode;
    }

    public void attach(final TimePreferenceView view) {
        view.setOnPreferenceClickListener(this);
    }

    @Override
    public void onPreferenceClick(final PreferenceView view) {
        final TimePreferenceView timeView = (TimePreferenceView) view;
        final String key = timeView.getPreferenceKey();
        final TimeOfDay current = timeView.getValue(preferences);
        final TimePickerDialog dialog = new TimePickerDialog(fragment.getContext(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(final TimePicker picker, final int hourOfDay, final int minute) {
                final TimeOfDay time = new TimeOfDay();
                time.setHour(hourOfDay);
                time.setMinute(minute);
                preferences.edit().putString(key, time.toString()).apply();
            }
        }, current.getHour(), current.getMinute(), timeView.is24HourView());
        dialog.setTitle(view.getTitle());
        dialog.show();
    }

    /**
     * 時刻はダイアログ上で保存されるため、結果として処理するものはありません。
     *
     * @return このエディタのリクエストコードの場合true
     */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        return requestCode == this.requestCode;
    }
}
