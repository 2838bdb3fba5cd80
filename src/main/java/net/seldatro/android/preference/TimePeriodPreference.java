/*
 * A dialog preference that lets the user pick a start time and an end time of day, stored as one
 * string through TimePeriod's string form. The value is read from the persisted string both when
 * the dialog view is built and when the preference initializes, and any parse failure is replaced
 * by a new TimePeriod. Out-of-range hours or minutes are swapped for the current clock time before
 * they are shown in two TimePickers. The shared timePeriod field is what onDialogClosed persists
 * on a positive close, after the change listener accepts timePeriod.clone().
 */
package net.seldatro.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

import net.seldatro.android.res.Id;
import net.seldatro.android.res.Layout;
import net.seldatro.android.preference.util.TimePeriodUtil;

/**
 * 指定時刻からの期間をユーザに選択させるためのPreferenceです．
 * 
 * 
 */
public class TimePeriodPreference extends DialogPreference {

	/** 設定された期間を保持します． */
	TimePeriod timePeriod;

	/**
	 * コンストラクタです．
	 * 
	 * @param context
	 *            コンテキスト
	 * @param attrs
	 *            XMLの属性
	 */
	public TimePeriodPreference(final Context context,
			final AttributeSet attrs) {
		super(context, attrs);
		// onCreateDialogView inflates this same layout itself rather than relying on this setting.
		this.setDialogLayoutResource(Layout.time_period_dialog);
	}

	/**
	 * コンストラクタです．
	 * 
	 * @param context
	 *            コンテキスト
	 * @param attrs
	 *            XMLの属性
	 * @param defStyle
	 *            スタイル
	 */
	public TimePeriodPreference(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		this.setDialogLayoutResource(Layout.time_period_dialog);
	}

	/**
	 * 現在Preferenceに設定されている期間をロードします．<br />
	 * 設定値が不正である場合，既定の期間を返します．
	 * 
	 * @param context
	 *            コンテキスト
	 * @param key
	 *            Preferenceのキー
	 * @return 設定された期間
	 */
	public static TimePeriod loadFromContext(final Context context,
			final String key) {
		// Static reader for code that has no preference instance; it reads the given key from the
		// app's default SharedPreferences.
		return TimePeriodUtil.loadFromPreferences(PreferenceManager
				.getDefaultSharedPreferences(context), key);
	}

	@Override
	protected View onCreateDialogView() {
		View retval = View.inflate(this.getContext(), Layout.time_period_dialog,
				null);
		final Calendar cal = Calendar.getInstance();

		final TimePicker picker_from = (TimePicker) retval
				.findViewById(Id.time_picker_from);
		final TimePicker picker_to = (TimePicker) retval
				.findViewById(Id.time_picker_to);

		// Any exception from parsing the persisted string falls back to a new TimePeriod, so the
		// dialog can still open.
		try {
			this.timePeriod = TimePeriod.parse(this
					.getPersistedString(null));
		} catch (Exception ex) {
			this.timePeriod = new TimePeriod();
		}
		// Hour and minute are replaced together when either is out of range: a stored 25:10 shows
		// as the current hour and minute, say 14:03, so the valid 10 is dropped too.
		if ((this.timePeriod.fromHour < 0) || (this.timePeriod.fromHour > 23)
				|| (this.timePeriod.fromMinute < 0)
				|| (this.timePeriod.fromMinute > 59)) {
			this.timePeriod.fromHour = cal.get(Calendar.HOUR_OF_DAY);
			this.timePeriod.fromMinute = cal.get(Calendar.MINUTE);
		}
		if ((this.timePeriod.toHour < 0) || (this.timePeriod.toHour > 23)
				|| (this.timePeriod.toMinute < 0)
				|| (this.timePeriod.toMinute > 59)) {
			this.timePeriod.toHour = cal.get(Calendar.HOUR_OF_DAY);
			this.timePeriod.toMinute = cal.get(Calendar.MINUTE);
		}

		picker_from.setCurrentHour(this.timePeriod.fromHour);
		picker_from.setCurrentMinute(this.timePeriod.fromMinute);
		picker_to.setCurrentHour(this.timePeriod.toHour);
		picker_to.setCurrentMinute(this.timePeriod.toMinute);

		// Each listener is handed this preference; whatever timePeriod holds when the dialog
		// closes is what gets saved.
		picker_from.setOnTimeChangedListener(new FromTimeChangeListener(this));

		picker_to.setOnTimeChangedListener(new ToTimeChangeListener(this));

		return retval;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Only a positive close whose change listener returns true persists; otherwise the
			// edited timePeriod stays in memory unsaved.
			if (this.callChangeListener(this.timePeriod.clone())) {
				this.persistString(this.timePeriod.toString());
			}
		}
		super.onDialogClosed(positiveResult);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		TimePeriod tp;
		try {
			tp = TimePeriod.parse(a.getString(index));
		} catch (Exception ex) {
			tp = new TimePeriod();
		}
		return tp;
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue,
			Object defaultValue) {
		if (restorePersistedValue) {
			try {
				this.timePeriod = TimePeriod.parse(this
						.getPersistedString(null));
			} catch (Exception ex) {
				// Fallback order when the persisted string won't parse: a null default gives a new
				// TimePeriod, otherwise the default is cast, and a failed cast also gives a new
				// TimePeriod.
				try {
					if (defaultValue == null) {
						this.timePeriod = new TimePeriod();
					} else {
						this.timePeriod = (TimePeriod) defaultValue;
					}
				} catch (Exception ex2) {
					this.timePeriod = new TimePeriod();
				}
			}
		} else {
			// When not restoring, the XML default (from onGetDefaultValue) is used, or a fresh
			// TimePeriod without one, and written out if persistence is on.
			this.timePeriod = (defaultValue == null) ? new TimePeriod() : (TimePeriod) defaultValue;
			if (this.shouldPersist()) {
				this.persistString(this.timePeriod.toString());
			}
		}
	}
}
