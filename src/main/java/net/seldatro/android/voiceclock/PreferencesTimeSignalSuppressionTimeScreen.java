/*
 * Shows a settings screen with one TimePeriodPreference per suppression period,
 * TimePeriodSettings.COUNT of them, each found by formatting its index into a shared key template.
 * onCreate loads the XML, then for each index attaches a PeriodChangeListener and fills the
 * summary from the period stored in AlarmPrefs. setPeriodSummary formats a period passed in, in
 * the same way. While the screen is resumed it listens for shared-preference changes, and when the
 * enabled flag or time of any period changes it has VoiceClockService reschedule the repeating
 * time signal.
 */
package net.seldatro.android.voiceclock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import net.seldatro.android.preference.TimePeriod;
import net.seldatro.android.preference.TimePeriodPreference;
import net.seldatro.android.util.DebugLog;
import net.seldatro.android.util.PreferenceHelper;
import net.seldatro.android.voiceclock.data.AlarmPrefs;
import net.seldatro.android.voiceclock.data.TimePeriodSettings;

public class PreferencesTimeSignalSuppressionTimeScreen extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Reads the stored period through getPeriodSummary. Any failure, such as a key with no
     * matching preference leaving p null, is logged and swallowed so that one bad period does not
     * stop the rest of setup.
     */
    private void refreshPeriodSummary(final int periodIndex) {
        try {
            DebugLog.debug("PTSSTScr", "setPeriodSummary: start. index=" + periodIndex);
            Preference p = findPreference(String.format(getString(R.string.pref_key_time_signal_suppression_time_format), periodIndex));
            p.setSummary(getPeriodSummary(periodIndex));
            DebugLog.debug("PTSSTScr", "setPeriodSummary: end. index=" + periodIndex);
        } catch (Exception e) {
            DebugLog.error("PTSSTScr", "setPeriodSummary: ERROR: " + e.toString(), e);
        }
    }

    /**
     * A period counts as unset if any of its four fields is -1, and then shows the no-data text.
     * Otherwise #FROM# and #TO# in the template are replaced with formatted times, in 24-hour form
     * only when the time format setting is exactly "time24".
     */
    private String formatPeriodSummary(final TimePeriod p) {
        final String text;
        if ((p.fromHour == -1) || (p.fromMinute == -1) || (p.toHour == -1) || (p.toMinute == -1)) {
            text = getString(R.string.pref_status_no_data);
        } else {
            final boolean is24Format = "time24".equals(AlarmPrefs.getTimeFormat(this));
            text = getString(R.string.pref_summary_time_signal_suppression_time_format)
                    .replaceAll("#FROM#", VoiceClockService.formatTime(this, p.fromHour, p.fromMinute, is24Format))
                    .replaceAll("#TO#", VoiceClockService.formatTime(this, p.toHour, p.toMinute, is24Format));
        }
        return text;
    }

    /**
     * Works like refreshPeriodSummary but formats the period given by the caller rather than the
     * one read from AlarmPrefs; errors are logged and swallowed.
     */
    final void setPeriodSummary(final int periodIndex, final TimePeriod p) {
        try {
            DebugLog.debug("PTSSTScr", "setPeriodSummary: start. index=" + periodIndex);
            Preference preference = findPreference(String.format(getString(R.string.pref_key_time_signal_suppression_time_format), periodIndex));

            String formattedText = formatPeriodSummary(p);
            preference.setSummary(formattedText);
            DebugLog.debug("PTSSTScr", "setPeriodSummary: end. index=" + periodIndex);
        } catch (Exception e) {
            DebugLog.error("PTSSTScr", "setPeriodSummary: ERROR: " + e.toString(), e);
        }
    }

    private String getPeriodSummary(final int periodIndex) {
        final TimePeriod p = AlarmPrefs.getTimePeriod(this, periodIndex);
        final String r = formatPeriodSummary(p);
        return r;
    }

    private void setupPeriodItem(final int periodIndex) {
        try {
            DebugLog.info("PTSSTScr", "setupPeriodItem: start. index=" + periodIndex);
            // A null lookup is logged and skipped. A preference of another type throws
            // ClassCastException, which the catch below logs.
            TimePeriodPreference p = (TimePeriodPreference) findPreference(String.format(getApplicationContext().getString(R.string.pref_key_time_signal_suppression_time_format), periodIndex));
            if (p == null) {
                DebugLog.error("PTSSTScr", "setupPeriodItem: preference == null");
                return;
            }
            DebugLog.info("PTSSTScr", "setupPeriodItem: setting onChangeListener.");
            // The listener is bound to this index, so each period reports its own changes.
            p.setOnPreferenceChangeListener(new PeriodChangeListener(this, periodIndex));
            refreshPeriodSummary(periodIndex);
            DebugLog.debug("PTSSTScr", "setupPeriodItem: end. index=" + periodIndex);
        } catch (Exception e) {
            DebugLog.error("PTSSTScr", "setupPeriodItem: ERROR: " + e.toString(), e);
        }
    }

    /**
     * {@link Activity} クラスの生成。
     * @param savedInstanceState　インスタンスの保存状態
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        DebugLog.info("PTSSTScr", "onCreate: start.");
        super.onCreate(savedInstanceState);

        // The XML must be inflated before the loop, because findPreference only searches the
        // loaded hierarchy.
        addPreferencesFromResource(R.xml.pref_time_signal_suppression_time);
        DebugLog.info("PTSSTScr", "onCreate: XML loaded.");

        // Indices 0 to COUNT-1 must produce keys that exist in the XML, or that item is only
        // logged.
        for (int i = 0; i < TimePeriodSettings.COUNT; i++) {
            // 個別の設定を 実際の設定値と同期させる
            setupPeriodItem(i);
        }
        DebugLog.info("PTSSTScr", "onCreate: TimePeriod items setup complete.");

        // 「戻る」ボタン
        PreferenceHelper.setupBackKey(this, R.string.pref_key_back);

        DebugLog.info("PTSSTScr", "onCreate: All items setup complete.");

        // Send information to update widgets immediately.
        sendBroadcast(new Intent(WidgetUpdateIntents.ACTION_WIDGET_UPDATE));

        DebugLog.info("PTSSTScr", "onCreate: end.");
    }

    /**
     * 設定が一時停止される時に呼び出される。
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering here pairs with registering in onResume, so changes are only handled while
        // the screen is in front.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);

    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(final SharedPreferences prefs,
                                          final String key) {
        // A null key is ignored.
        if (key != null) {
            for (int i = 0; i < TimePeriodSettings.COUNT; i++) {
                String enabledKey = String.format(getString(R.string.pref_key_time_signal_suppression_time_enabled_format), i);
                String timeKey = String.format(getString(R.string.pref_key_time_signal_suppression_time_format), i);
                // Each index is checked against both its enabled key and its time key, and a match
                // rebuilds the time-signal alarm so new suppression settings apply.
                if (enabledKey.equals(key) || timeKey.equals(key)) {
                    // 個別の設定に変更があれば、時報の設定を更新する
                    VoiceClockService.setupNextTimeSignal(getApplicationContext());
                }
            }
        }
    }

}
