/*
 * Backs the dialog that picks the audio channel for reading the time. The nested builder takes its
 * title, labels and test button text from resources and creates this fragment as the dialog. On
 * setup, the chosen entry is played back with the saved notice sound and reading mode, so only the
 * channel differs from the current settings.
 */
package net.seldatro.android.voiceclock.preference;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;

import net.seldatro.android.dialog.BaseDialog;
import net.seldatro.android.dialog.PreferenceDialogFragment;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;

/**
 * 時刻読み上げのオーディオチャンネルを選択する設定画面
 */
public class ClockStreamTypeFragment extends SoundPreferenceFragment {
	
	/**
	 * 時刻読み上げオーディオチャンネル設定
	 */
	public static class ClockStreamTypeSetting extends PreferenceDialogFragment.Builder {
		
		/**
		 * コンストラクタ
		 * @param fragment フラグメント
		 * @param requestCode リクエストコード
		 */
		public ClockStreamTypeSetting(Fragment fragment, int requestCode) {
			super(fragment, requestCode);
			final Resources r = fragment.getContext().getResources();
			setTitleText(r.getString(R.string.pref_title_clock_stream_type))
				.setItems(r.getStringArray(R.array.pref_clock_stream_type_labels))
				.setTestButtonText(r.getString(R.string.pref_notice_sound_test));
		}

		/** ダイアログを生成する */
		@Override
		protected BaseDialog createPreferenceDialog() {
			return new ClockStreamTypeFragment();
		}
		
	}

	/**
	 * ダイアログ生成後にテスト音声を初期設定する
	 */
	@Override
	protected void onSetupDialog() {
		final Context context = getContext();
		// This is the raw number from the values array, not yet an Android stream type; the next
		// call converts it through MainPreferences.toAudioStreamType before it reaches the player.
		final int newStreamType = getArrayIntValue(R.array.pref_clock_stream_type_values);
		playTestSound(
				MainPreferences.toAudioStreamType(newStreamType),
				MainPreferences.getCurrentNoticeSoundResourceId(context),
				MainPreferences.getClockReadingMode(context));
	}
}
