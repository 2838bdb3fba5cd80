/*
 * Edits a from-to time period in two dialog steps that share one request code. A click loads the
 * stored period and shows a start-time picker tagged TAG_FROM. When that result returns, the start
 * goes into the in-memory period and a second picker opens for the end time. Only the end result
 * writes the whole period to SharedPreferences as text. key, period and the 24-hour flag stay in
 * fields between the two steps and go through a Bundle across recreation.
 */
package net.seldatro.android.preference.controller;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import net.seldatro.android.dialog.TimePickerDialog;
import net.seldatro.android.preference.R;
import net.seldatro.android.preference.model.TimePeriod;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.TimePeriodPreferenceView;

/**
 * 期間の開始時刻と終了時刻を順に{@link TimePickerDialog}で選んで保存するエディタです。
 */
public class PeriodEditor implements PreferenceView.OnPreferenceClickListener {

    /** 開始時刻のダイアログのタグ */
    private static final String TAG_FROM = "PeriodEditor.from";

    private final Fragment fragment;

    private final SharedPreferences preferences;

    private final int requestCode;

    /** 編集中の設定のキー */
    private String key;

    /** 編集中の期間 */
    private TimePeriod period;

    private boolean is24HourView;

    public PeriodEditor(final Fragment fragment, final SharedPreferences preferences, final int requestCode) {
        this.fragment = fragment;
        this.preferences = preferences;
        this.requestCode = requestCode;
    }

    @Override
    public void onPreferenceClick(final PreferenceView view) {
        final TimePeriodPreferenceView periodView = (TimePeriodPreferenceView) view;
        key = periodView.getPreferenceKey();
        period = periodView.getValue(preferences);
        is24HourView = periodView.is24HourView();
        // Only the start picker opens here; the end picker is opened from onActivityResult once
        // the start is chosen.
        showDialog(R.string.pref_title_period_from, period.fromHour, period.fromMinute, TAG_FROM);
    }

    private void showDialog(final int titleId, final int hour, final int minute, final String tag) {
        new TimePickerDialog.TimePickerBuilder(fragment, requestCode)
                .setTitleText(fragment.getString(titleId))
                .setTime(hour, minute)
                .setIs24HourView(is24HourView)
                .setTag(tag)
                .show();
    }

    /**
     * 開始時刻が選ばれたら終了時刻を選ばせ、終了時刻が選ばれたら期間を保存します。
     *
     * @return このエディタのリクエストコードの場合true
     */
    public boolean onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode != this.requestCode) {
            return false;
        }
        // A null period means no click or restore has happened, so the result is consumed but
        // ignored.
        if (resultCode == Activity.RESULT_OK && period != null) {
            final int hour = data.getIntExtra("hour", 0);
            final int minute = data.getIntExtra("minute", 0);
            // The tag tells the two steps apart; any other tag, including a missing one, is
            // treated as the end step.
            if (TAG_FROM.equals(data.getStringExtra("DialogBase.tag"))) {
                period.fromHour = hour;
                period.fromMinute = minute;
                // The end picker opens with the stored end time, while the start already holds the
                // new choice.
                showDialog(R.string.pref_title_period_to, period.toHour, period.toMinute, "PeriodEditor.to");
            } else {
                period.toHour = hour;
                period.toMinute = minute;
                // Nothing is written after the first step, so cancelling the end picker leaves the
                // saved period unchanged.
                preferences.edit().putString(key, period.toString()).apply();
            }
        }
        return true;
    }

    public Parcelable saveState() {
        final Bundle bundle = new Bundle();
        bundle.putString("key", key);
        // The period is kept in the same text form that TimePeriod.parse reads back in
        // restoreState.
        bundle.putString("period", (period != null) ? period.toString() : null);
        bundle.putBoolean("is24HourView", is24HourView);
        return bundle;
    }

    public void restoreState(final Parcelable parcelable) {
        if (parcelable instanceof Bundle) {
            final Bundle bundle = (Bundle) parcelable;
            key = bundle.getString("key");
            period = (bundle.getString("period") != null) ? TimePeriod.parse(bundle.getString("period")) : null;
            is24HourView = bundle.getBoolean("is24HourView");
        }
    }
}
