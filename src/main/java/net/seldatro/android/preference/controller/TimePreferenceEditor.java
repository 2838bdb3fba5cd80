/*
 * Edits a single time of day. A click opens a time picker showing the stored time and the row's
 * 24-hour setting. An OK result is stored as TimeOfDay text under the key that comes back in the
 * DialogBase.tag extra.
 */
package net.seldatro.android.preference.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.Fragment;

import net.seldatro.android.dialog.TimePickerDialog;
import net.seldatro.android.preference.model.TimeOfDay;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.TimePreferenceView;

/**
 * 時刻を{@link TimePickerDialog}で選んで保存するエディタです。<br/>
 * 設定のキーはダイアログのタグとして結果と一緒に戻るため、エディタは状態を持ちません。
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
        // The cast ties this listener to TimePreferenceView rows, matching attach.
        final TimePreferenceView timeView = (TimePreferenceView) view;
        final TimeOfDay current = timeView.getValue(preferences);
        new TimePickerDialog.TimePickerBuilder(fragment, requestCode)
                .setTitleText(view.getTitle())
                .setTime(current.getHour(), current.getMinute())
                .setIs24HourView(timeView.is24HourView())
                .setTag(timeView.getPreferenceKey())
                .show();
    }

    /**
     * 選ばれた時刻を保存します。
     *
     * @return このエディタのリクエストコードの場合true
     */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }
        // Unlike the other editors, this one checks no stored field, because the key comes from
        // the result itself.
        if (resultCode == Activity.RESULT_OK) {
            final TimeOfDay time = new TimeOfDay();
            // A missing hour or minute extra falls back to 0; for example, hour 7 with no minute
            // saves 07:00.
            time.setHour(data.getIntExtra("hour", 0));
            time.setMinute(data.getIntExtra("minute", 0));
            preferences.edit().putString(data.getStringExtra("DialogBase.tag"), time.toString()).apply();
        }
        return true;
    }
}
