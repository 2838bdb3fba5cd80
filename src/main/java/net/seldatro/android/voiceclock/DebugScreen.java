/*
 * Sound test screen: two buttons speak either the current system time or the time set in a
 * TimePicker, through a VoicePlayer configured from AlarmPrefs in onCreate. When silent mode is
 * enabled in settings and the device is silent, a dialog is shown instead of playing. The player
 * is released either by Back through releaseAndClose or in onDestroy.
 */
package net.seldatro.android.voiceclock;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TimePicker;

import net.seldatro.android.util.DebugLog;
import net.seldatro.android.util.DeviceState;
import net.seldatro.android.voiceclock.core.AlarmPrefs;
import net.seldatro.android.voiceclock.core.VoicePlayer;

/**
 * デバッグ画面です．<br />
 * テストボタンを押すことで音声が読み上げられ，音量などを確認できます．
 * 
 * 
 */
public class DebugScreen extends Activity {

	/** 音声を再生します． */
	private VoicePlayer voicePlayer;

	/**
	 * システム時刻に応じた音声を再生します．
	 */
	final void playDebugSound() {
		try {
			// Both conditions must hold; with the setting off, playback happens even on a silent
			// device.
			if (AlarmPrefs.isSilentModeEnabled(this) && DeviceState.isSilent(this)) {
				showSilentModeDialog();
			} else {
				voicePlayer.play();
			}
		} catch (Exception ex) {
			// Playback errors are only logged, and the screen stays open.
			DebugLog.warn("DScr", ex);
		}
	}

	/**
	 * 指定時刻に応じた音声を再生します．
	 */
	final void playDebugSoundAtTime() {
		try {
			if (AlarmPrefs.isSilentModeEnabled(this) && DeviceState.isSilent(this)) {
				showSilentModeDialog();
			} else {
				final TimePicker picker_time = (TimePicker) this
						.findViewById(R.id.time_debug);
				// The picker's hour is 0–23 whether or not it is shown in 24-hour view.
				voicePlayer.playAt(picker_time.getCurrentHour(),
						picker_time.getCurrentMinute());
			}
		} catch (Exception ex) {
			DebugLog.warn("DScr", ex);
		}
	}

	/**
	 * サイレントモードに設定している場合にダイアログを表示します．
	 */
	private void showSilentModeDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.is_silentmode_dialog_title)
				.setMessage(R.string.is_silentmode_dialog_message)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	/**
	 * リソースを解放しアクティビティを終了します．
	 */
	final void releaseAndClose() {
		try {
			this.voicePlayer.release();
		} catch (Exception ex) {
		}
		// Nulling here lets onDestroy skip a second release after finish.
		this.voicePlayer = null;
		this.finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// プレイヤーの準備
		voicePlayer = new VoicePlayer(this.getApplicationContext());
		voicePlayer.setStreamType(AlarmPrefs.getStreamType(this));
		// A delay is applied only when one is stored; otherwise the player keeps its own value.
		if (AlarmPrefs.hasVoiceDelay(this)) {
			voicePlayer.setVoiceDelay(AlarmPrefs.getVoiceDelay(this));
		}

		this.setContentView(R.layout.debug_screen);
		((Button) this.findViewById(R.id.button_debug_play))
				.setOnClickListener(new DebugPlayClickListener(this));
		((Button) this.findViewById(R.id.button_debug_play2))
				.setOnClickListener(new DebugPlayTimedClickListener(this));
		((Button) this.findViewById(R.id.button_debug_back))
				.setOnClickListener(new DebugBackClickListener(this));
		((TimePicker) this.findViewById(R.id.time_debug))
				.setIs24HourView(AlarmPrefs.getReadingMode(this) == 2);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back is consumed here so that the player is released before the screen finishes.
			this.releaseAndClose();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Leaving other than by Back (home, rotation, the system) releases the player here.
		if (this.voicePlayer != null) {
			try {
				this.voicePlayer.release();
			} catch (Exception ex) {
			}
			this.voicePlayer = null;
		}
	}
}
