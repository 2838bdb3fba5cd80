/*
 * Main settings screen built from R.xml.pref: clicks on bound preferences open lazily created
 * dialogs or the sound test screen. Summaries for voice delay, widget label, reading mode and
 * notice sound are filled from AlarmPrefs, with the #CURRENT# placeholder replaced. While the
 * screen is resumed it listens for shared-preference changes, refreshing summaries and posting a
 * widget update 100 ms later for widget-related keys. A VoicePlayer is created in each onResume
 * and released in onPause, and onVoiceSettingsChanged applies dialog results to it, so that
 * callback needs the screen resumed.
 */
package net.seldatro.android.voiceclock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import net.seldatro.android.util.DebugLog;
import net.seldatro.android.util.DeviceState;
import net.seldatro.android.util.PreferenceHelper;
import net.seldatro.android.voiceclock.core.AlarmPrefs;
import net.seldatro.android.voiceclock.core.ClockWidgetUpdater;
import net.seldatro.android.voiceclock.core.VoicePlayer;
import net.seldatro.android.voiceclock.dialog.ClockSettingListener;
import net.seldatro.android.voiceclock.dialog.NoticeSoundDialog;
import net.seldatro.android.voiceclock.dialog.PlayerVersionDialog;
import net.seldatro.android.voiceclock.dialog.PlayerVersionListener;
import net.seldatro.android.voiceclock.dialog.ReadingModeDialog;
import net.seldatro.android.voiceclock.dialog.StreamTypeDialog;
import net.seldatro.android.voiceclock.dialog.VoiceDelayDialog;

/**
 * 設定表示を行う画面です．
 * 
 * 
 */
public class PreferencesMainScreen extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener,
		ClockSettingListener, PlayerVersionListener {

	/** ハンドラ */
	private Handler handler = null;

	/** 音声読み上げクラス */
	private VoicePlayer voicePlayer = null;

	/** ストリーム選択ダイアログ */
	private StreamTypeDialog streamTypeDialog = null;

	/** 音声バージョン選択ダイアログ */
	private PlayerVersionDialog playerVersionDialog = null;

	/** 音声の遅延選択ダイアログ */
	private VoiceDelayDialog voiceDelayDialog = null;

	/** 読み上げモード選択ダイアログ */
	private ReadingModeDialog readingModeDialog = null;

	/** 通知音選択ダイアログ */
	private NoticeSoundDialog noticeSoundDialog = null;

	/**
	 * ウィジェット更新を0.1秒後にスケジューリングします．
	 */
	private void scheduleWidgetUpdate() {
		// Requires the handler created in onCreate; the updater runs on this thread 100 ms after
		// posting.
		this.handler.postDelayed(new ClockWidgetUpdater(
				this.getApplicationContext()), 100L);
	}

	/**
	 * クリックイベントリスナーをPreferenceにバインドします．
	 * 
	 * @param keyId
	 *            キーのリソースID
	 */
	private void bindPreferenceKey(final int keyId) {
		// Registers this activity as the click listener for the preference whose key is the string
		// resource keyId.
		PreferenceHelper.bindClickListener(this, keyId, this);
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
		// key must be non-null; onSharedPreferenceChanged returns early on null before calling
		// this.
		return key.equals(this.getString(keyId));
	}

	/**
	 * ストリーム種類の設定ダイアログを表示します．
	 */
	private void showStreamTypeDialog() {
		// Created on first use and reused, so the listener is set only once per dialog.
		if (this.streamTypeDialog == null) {
			this.streamTypeDialog = new StreamTypeDialog(this);
			this.streamTypeDialog.setListener(this);
		}
		this.streamTypeDialog.show();
	}

	/**
	 * 音声プレイヤーの音声遅延時間に応じたサマリーへ更新します．
	 */
	private final void updateVoiceDelaySummary() {
		final int version = AlarmPrefs.getVoiceDelayMode(this);
		final Preference prefVoiceDelay = this
				.findPreference(this.getString(R.string.pref_key_voice_delay));
		// Voice delay mode 1 selects the alternative summary; every other mode, including
		// unexpected values, gets the default one.
		switch (version) {
		case 1:
			prefVoiceDelay.setSummary(R.string.pref_summary_voice_delay_2);
			break;
		default:
			prefVoiceDelay.setSummary(R.string.pref_summary_voice_delay);
		}
	}

	/**
	 * 音声プレイヤーのバージョンを選択するダイアログを表示します．
	 */
	private void showPlayerVersionDialog() {
		// This dialog reports back through onPlayerVersionChanged, which rebuilds the voice delay
		// summary.
		if (this.playerVersionDialog == null) {
			this.playerVersionDialog = new PlayerVersionDialog(this);
			this.playerVersionDialog.setListener(this);
		}
		this.playerVersionDialog.show();
	}

	/**
	 * 次の音声までの時間を設定するダイアログを表示します．
	 */
	private void showVoiceDelayDialog() {
		if (this.voiceDelayDialog == null) {
			this.voiceDelayDialog = new VoiceDelayDialog(this);
		}
		// Unlike the other dialogs, this one has no listener set.
		this.voiceDelayDialog.show();
	}

	/**
	 * 音声読み上げ再生モードの設定ダイアログを表示します．
	 */
	private void showReadingModeDialog() {
		if (this.readingModeDialog == null) {
			this.readingModeDialog = new ReadingModeDialog(this);
			this.readingModeDialog.setListener(this);
		}
		this.readingModeDialog.show();
	}

	/**
	 * ウィジェットのラベルのステータス表示を更新します．
	 */
	private void updateWidgetLabelSummary() {
		final Context context = this.getApplicationContext();
		final Resources resources = context.getResources();
		final String[] styles = resources
				.getStringArray(R.array.pref_widget_label_styles_values);
		final String[] labels = resources
				.getStringArray(R.array.pref_widget_label_styles_labels);

		final String style = AlarmPrefs.getWidgetLabelStyle(context);

		// Falls back to the first label when the stored style matches no value; labels and values
		// are read as parallel arrays.
		int index = 0;
		for (int i = 0; i < styles.length; i++) {
			if (styles[i].equals(style)) {
				index = i;
				break;
			}
		}

		Preference label = this.findPreference(context
				.getString(R.string.pref_key_widget_label_style));
		label.setSummary(context.getString(
				R.string.pref_summary_widget_label_style).replaceAll(
				"#CURRENT#", labels[index]));
	}

	/**
	 * <p>
	 * 読み上げモード設定の表示を更新します．
	 * </p>
	 * 
	 */
	private final void updateReadingModeSummary() {
		final String[] modeNames = this.getResources().getStringArray(
				R.array.pref_clock_reading_mode_labels);
		final Preference pref = this.findPreference(this
				.getString(R.string.pref_key_clock_reading_mode));

		String summary;
		try {
			// The reading mode is used directly as an index into the labels; a value past either
			// end, like -1, or 7 with fewer labels, shows the first label.
			summary = modeNames[AlarmPrefs.getReadingMode(this)];
		} catch (ArrayIndexOutOfBoundsException e) {
			summary = modeNames[0];
		}
		pref.setSummary(this.getString(R.string.pref_summary_clock_reading_mode)
				.replaceAll("#CURRENT#", summary));
	}

	/**
	 * ホーム画面ウィジェットの通知音を選択するダイアログを表示します．
	 */
	private void showNoticeSoundDialog() {
		if (this.noticeSoundDialog == null) {
			this.noticeSoundDialog = new NoticeSoundDialog(this);
			this.noticeSoundDialog.setListener(this);
		}
		this.noticeSoundDialog.show();
	}

	/**
	 * 通知音の現在設定をPreferenceに反映します．
	 */
	private void updateNoticeSoundSummary() {
		final Resources res = this.getResources();
		final String[] labels = res
				.getStringArray(R.array.pref_notice_sound_type_labels);
		final String[] values = res
				.getStringArray(R.array.pref_notice_sound_type_values);
		final String type = AlarmPrefs.getNoticeSoundType(this);
		final Preference pref = this.findPreference(this
				.getString(R.string.pref_key_notice_sound_type));

		// サマリーに指定される文字列
		String current = labels[0];
		for (int i = 1; i < values.length; i++) {
			if (values[i].equals(type)) {
				current = labels[i];
			}
		}
		pref.setSummary(this.getString(R.string.pref_summary_notice_sound_type)
				.replaceAll("#CURRENT#", current));
	}

	/**
	 * サウンドテスト画面を開きます．
	 */
	private void openDebugScreen() {
		// Opens DebugScreen on top; this screen's onPause then releases its player.
		this.startActivity(new Intent(this.getApplicationContext(),
					DebugScreen.class));
	}

	// ---------------------- [start/end] 以下，リスナーメソッド群 ----------------------

	@Override
	public void onVoiceSettingsChanged(int streamType, int voiceDelay,
			int readingMode) {
		// In silent mode a toast replaces the settings preview; otherwise the voicePlayer made in
		// onResume gets the new stream, delay and mode.
		if (AlarmPrefs.isSilentModeEnabled(this) && DeviceState.isSilent(this)) {
			Toast.makeText(this, R.string.is_silentmode_dialog_message, Toast.LENGTH_SHORT).show();
		} else {
			this.voicePlayer.setStreamType(streamType);
			this.voicePlayer.setVoiceDelay(voiceDelay);
			try {
				this.voicePlayer.setReadingMode(readingMode);
			} catch (Exception ex) {
				DebugLog.warn("PMScr", ex);
			}
		}
	}

	@Override
	public void onPlayerVersionChanged(PlayerVersionDialog dialog) {
		this.updateVoiceDelaySummary();
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.pref);

		// Created before any binding, so scheduleWidgetUpdate has a handler once listeners fire.
		this.handler = new Handler();

		// ストリームの種類
		this.bindPreferenceKey(R.string.pref_key_clock_stream_type);
		this.updateVoiceDelaySummary();
		// バージョンの切り替え
		this.bindPreferenceKey(R.string.pref_key_player_version);
		this.bindPreferenceKey(R.string.pref_key_voice_delay);
		// ウィジェットのラベル
		this.updateWidgetLabelSummary();

		// 読み上げモード
		this.updateReadingModeSummary();
		this.bindPreferenceKey(R.string.pref_key_clock_reading_mode);

		// 通知音
		this.updateNoticeSoundSummary();
		this.bindPreferenceKey(R.string.pref_key_notice_sound_type);
		
		// 音声テストへ遷移するボタン
		this.bindPreferenceKey(R.string.pref_key_to_sound_test);

		// 戻るボタン
		PreferenceHelper.bindBackPreference(this, R.string.pref_key_back);
		// Asks widgets to refresh once each time this screen is created.
		this.sendBroadcast(new Intent(WidgetUpdateIntents.UPDATE_ACTION));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with the registration in onResume, so summaries and widget updates follow changes
		// only while the screen is in front.
		this.getPreferenceScreen().getSharedPreferences()
				.unregisterOnSharedPreferenceChangeListener(this);
		try {
			this.voicePlayer.release();
			// Nulled only when release succeeds; onResume replaces it with a new player either
			// way.
			this.voicePlayer = null;
		} catch (Exception ex) {
			DebugLog.error("PMScr",
					"onPause: ERROR on releasing VCPlayer", ex);
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// Each bound key maps to one action; true marks the click handled, and false leaves it to
		// default preference handling.
		if (PreferenceHelper.matchesPreference(preference,
				R.string.pref_key_clock_stream_type)) {
			this.showStreamTypeDialog();
		} else if (PreferenceHelper.matchesPreference(preference,
				R.string.pref_key_player_version)) {
			this.showPlayerVersionDialog();
		} else if (PreferenceHelper.matchesPreference(preference,
				R.string.pref_key_voice_delay)) {
			this.showVoiceDelayDialog();
		} else if (PreferenceHelper.matchesPreference(preference,
				R.string.pref_key_clock_reading_mode)) {
			this.showReadingModeDialog();
		} else if (PreferenceHelper.matchesPreference(preference,
				R.string.pref_key_notice_sound_type)) {
			this.showNoticeSoundDialog();
		} else if (PreferenceHelper.matchesPreference(preference,
				R.string.pref_key_to_sound_test)) {
			this.openDebugScreen();
		} else {
			return false;
		}
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.getPreferenceScreen().getSharedPreferences()
				.registerOnSharedPreferenceChangeListener(this);

		// A new player for each resume, matching the release in onPause.
		this.voicePlayer = new VoicePlayer(this.getApplicationContext());
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// key null check
		if (key == null) {
			return;
		}

		// Label style and notice sound also refresh their summaries; the background and small-icon
		// keys only schedule the widget update; other keys are ignored.
		if (this.matchesResource(key,
				R.string.pref_key_widget_label_style)) {
			this.updateWidgetLabelSummary();
			this.scheduleWidgetUpdate();
		} else if (this.matchesResource(key,
				R.string.pref_key_disable_widget_background)) {
			this.scheduleWidgetUpdate();
		} else if (this.matchesResource(key,
				R.string.pref_key_widget_using_small_icon)) {
			this.scheduleWidgetUpdate();
		} else if (this.matchesResource(key,
				R.string.pref_key_notice_sound_type)) {
			this.updateNoticeSoundSummary();
			this.scheduleWidgetUpdate();
		}
	}
}
