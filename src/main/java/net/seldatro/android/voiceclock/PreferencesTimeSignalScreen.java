/*
 * Time signal settings screen built from R.xml.pref_time_signal: it disables the sleep-mode option
 * when SleepModeChecker doesn't report sleep mode and shows the signal interval in minutes.
 * Clicking opens either an interval dialog or the suppression time screen. Intervals are stored as
 * millisecond strings under the interval key; reloadInterval reads one back, refreshes the summary
 * and reschedules the next signal through VoiceClockService. While the screen is resumed, toggling
 * the time signal key also reschedules.
 */
package net.seldatro.android.voiceclock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import net.seldatro.android.util.PreferenceHelper;
import net.seldatro.android.util.SleepModeChecker;
import net.seldatro.android.voiceclock.core.AlarmPrefs;

/**
 * 時報設定のための画面です．以下を設定します．<br />
 * 
 * <ul>
 * <li>サスペンド状態の時に現れない機能．</li>
 * <li>時報間隔の設定．</li>
 * </ul>
 * 
 * 
 */
public class PreferencesTimeSignalScreen extends PreferenceActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

	/** 時報間隔文字列 */
	String[] intervalLabels;
	
	/** 時報間隔値 */
	String[] intervalValues;
	
	/**
	 * スリープモードの有効性を調べ，無効である場合にはPreferenceを使用不可にします．
	 */
	private void updateSleepModeOption() {
		/* 例外の発生は無視する．
		 */
		boolean isPausable = false;
		// Any exception leaves isPausable false, so the option ends up disabled rather than
		// offered on an unknown state.
		try {
			isPausable = SleepModeChecker.isSleepMode();
		} catch (Exception ex) {
			// どのような場合でも，Preferenceの選択可能フラグがfalseになることを許容する．
		}

		if (!isPausable) {
			Preference p = this.findPreference(this.getString(R.string.pref_key_time_signal_disable_on_sleepmode));
			p.setEnabled(false);
		}
	}
	
	/**
	 * クリックイベントリスナーをPreferenceにバインドします．
	 * 
	 * @param keyId
	 *            キーのリソースID
	 */
	private void bindPreferenceKey(final int keyId) {
		PreferenceHelper.bindClickListener(this, keyId, this);
	}
	
	/**
	 * 時報間隔を保存します．値がnullの場合は入力ダイアログを表示します．
	 * 
	 * @param value 保存する時報間隔
	 */
	private void saveInterval(String value) {
		// A null value opens IntervalEntryDialog instead of saving anything.
		if (value != null) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final SharedPreferences.Editor editor = prefs.edit();

			editor.putString(this.getString(R.string.pref_key_time_signal_interval), value);
			// commit writes synchronously, so reloadInterval below reads the new value.
			editor.commit();
			this.reloadInterval();
		} else {
			final IntervalEntryDialog dlg = new IntervalEntryDialog(this);
			dlg.show();
		}
	}
	
	/**
	 * 指定された値と，指定されたPreferenceのキーのテキスト値とが一致するかどうかを返します．
	 * 
	 * @param key
	 *            値
	 * @param keyId
	 *            キーのリソースID
	 * @return 一致する場合true
	 */
	private boolean matchesResource(final String key, final int keyId) {
		return key.equals(this.getString(keyId));
	}
	
	/**
	 * 設定した時報間隔をPreferenceに反映します．
	 */
	final void reloadInterval() {
		try {
			final SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			// A missing key defaults to 1800000 ms, which is 30 minutes; a non-numeric string
			// throws and is swallowed, leaving the summary and schedule unchanged.
			final int interval = Integer.valueOf(prefs.getString(
					this.getString(R.string.pref_key_time_signal_interval),
					"1800000"));
			this.updateIntervalSummary(interval);
			// The next signal is rescheduled only after the value has parsed, so a bad stored
			// string never reaches scheduling here.
			VoiceClockService.setupNextTimeSignal(this.getApplicationContext());
		} catch (Exception ex) {
			// ignore NumberFormatException
		}
	}
	
	/**
	 * 時報の間隔Preferenceのサマリーを更新します．
	 * 
	 * 
	 * @param interval
	 *            現在の時報間隔(ミリ秒)
	 */
	private void updateIntervalSummary(final int interval) {
		// Milliseconds become whole minutes by integer division: 1800000 gives 30, and 90000 gives
		// 1, dropping the half minute.
		final String current = String.format(this
				.getString(R.string.pref_summary_time_signal_interval_current_format),
				interval / (60 * 1000));
		final Preference pref = this
				.findPreference(this
						.getString(R.string.pref_key_time_signal_interval));
		pref.setSummary(this.getString(
				R.string.pref_summary_time_signal_interval).replaceAll(
				"#CURRENT#", current));
	}
	
	/**
	 * 時報のタイムサプレッションのための画面を表示します．
	 */
	private void openSuppressionTimeScreen() {
		final Intent intent = new Intent(this.getApplicationContext(),
				PreferencesTimeSignalSuppressionTimeScreen.class);
		this.startActivity(intent);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.addPreferencesFromResource(R.xml.pref_time_signal);

		final Resources res = this.getResources();
		this.intervalLabels = res.getStringArray(R.array.pref_time_signal_interval_labels);
		this.intervalValues = res.getStringArray(R.array.pref_time_signal_interval_values);

		this.updateSleepModeOption();

		this.bindPreferenceKey(R.string.pref_key_time_signal_interval);
		// The initial summary comes from AlarmPrefs rather than from reloadInterval, so opening
		// the screen doesn't reschedule the signal.
		this.updateIntervalSummary(AlarmPrefs
				.getTimeSignalInterval(this.getApplicationContext()));

		// サプレッション設定画面へ遷移するボタン
		this.bindPreferenceKey(R.string.pref_key_to_suppression_time_settings);

		// 戻るボタン
		PreferenceHelper.bindBackPreference(this, R.string.pref_key_back);
		// Asks widgets to refresh once each time this screen is created.
		this.sendBroadcast(new Intent(WidgetUpdateIntents.UPDATE_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so changes are observed only while the screen
		// is in front.
		this.getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (PreferenceHelper.matchesPreference(preference,
				R.string.pref_key_time_signal_interval)) {
			// A new dialog is built on every click instead of being cached.
			final TimeSignalIntervalDialog dlg = new TimeSignalIntervalDialog(this);
			dlg.show();
		} else if (PreferenceHelper.matchesPreference(preference,
				R.string.pref_key_to_suppression_time_settings)) {
			this.openSuppressionTimeScreen();
		} else {
			// Unhandled preferences return false for default handling.
			return false;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// key null check
		if (key == null) {
			return;
		}

		// Only the time signal on/off key triggers rescheduling here; interval changes reschedule
		// through reloadInterval.
		if (this.matchesResource(key,
				R.string.pref_key_time_signal)) {
			VoiceClockService.setupNextTimeSignal(this
					.getApplicationContext());
		}
	}
}
