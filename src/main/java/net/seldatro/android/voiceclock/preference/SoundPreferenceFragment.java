/*
 * Base for preference dialogs that can play a sample of the spoken clock. It holds one
 * VoiceClockPlayer, which is created in onResume and cancelled and dropped in onPause, so
 * playTestSound needs the fragment to be resumed. Subclasses map the dialog's current index to a
 * value with getArrayIntValue or getArrayStringValue and pass the stream type, notice sound and
 * reading mode to playTestSound.
 */
package net.seldatro.android.voiceclock.preference;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import net.seldatro.android.dialog.PreferenceDialogFragment;
import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.util.SilentModeChecker;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;
import net.seldatro.android.voiceclock.player.VoiceClockPlayer;

/**
 * 音を鳴らすことができるPreferenceFragmentの抽象基底クラス
 */
public abstract class SoundPreferenceFragment extends PreferenceDialogFragment {
	
	/** 時刻を読み上げる音声プレーヤー */
	private VoiceClockPlayer player = null;

	/**
	 * テスト音を鳴らす
	 * @param streamType ストリームタイプ
	 * @param noticeSound 予鈴音のリソースID
	 * @param readingMode 時刻読み上げモード
	 */
	void playTestSound(int streamType, int noticeSound, int readingMode) {
		Context context = getContext().getApplicationContext();

		// 自動消音モードが有効な場合
		if (MainPreferences.isAutoSilentMode(context)) {
			// 消音モードの場合はテスト音を流さない
			if (SilentModeChecker.isSilent(context)) {
				// Only when auto silent mode is on and the device is silent does a short toast
				// replace the sound; with auto silent mode off, the test plays even on a silent
				// device.
				Toast.makeText(
						context,
						R.string.is_silent_mode_toast_message,
						Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// The player is null before onResume and after onPause, so calling this outside that
		// window throws NullPointerException.
		player.setStreamType(streamType);
		player.setIntroResId(noticeSound);
		try {
			// Any playback failure is only logged, so a bad setting never closes the dialog.
			player.playWithMode(readingMode);
		} catch (Exception e) {
			LogUtil.warn("SCAndPlayDialog", e);
		}
	}
	
	/**
	 * 現在設定されている整数配列の要素を取得する
	 * @param arrayResourceId 整数配列リソースのIDを指定する
	 * @return 項目の値（要素が存在しない場合は0）
	 */
	protected int getArrayIntValue(int arrayResourceId) {
		Resources r = getContext().getResources();
		int[] ints = r.getIntArray(arrayResourceId);
		// For example, index 5 on a three-element array, or index -1, returns ints[0]; an empty
		// array returns 0.
		if ((settingIndex < 0)||(settingIndex >= ints.length)) {
			if (ints.length > 0) {
				return ints[0];
			} else {
				return 0;
			}
		}
		return ints[settingIndex];
	}

	/**
	 * 現在設定されている文字列配列の要素を取得する
	 * @param arrayResourceId Stringリソースの配列IDを指定する
	 * @return 項目の値(要素が存在しない場合はnull)
	 */
	protected String getArrayStringValue(int arrayResourceId) {
		Resources r = getContext().getResources();
		String[] strings = r.getStringArray(arrayResourceId);
		// Same fallback as getArrayIntValue, except that an empty array returns null instead of 0.
		if ((settingIndex < 0)||(settingIndex >= strings.length)) {
			if (strings.length > 0) {
				return strings[0];
			} else {
				return null;
			}
		}
		return strings[settingIndex];
	}
	
	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// A new player is made on every resume, matching the one released in onPause.
		player = new VoiceClockPlayer(getContext());
	}

	/* (非 Javadoc)
	 * @see android.support.v4.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		try {
			// Cancelling stops any test still playing before the reference is dropped; if cancel
			// throws, the failure is only logged and the field keeps the old player.
			player.cancel();
			player = null;
		} catch (Exception e) {
			LogUtil.warn("SCAndPlayDialog", "onPause: Exception on releasing VoiceClockPlayer", e);
		}
	}
	
	
}
