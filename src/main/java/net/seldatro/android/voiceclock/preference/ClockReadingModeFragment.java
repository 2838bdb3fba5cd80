/*
 * Backs the dialog that picks how the time is read aloud. The nested builder takes its title,
 * choice labels and test button text from resources, and createPreferenceDialog returns a new
 * instance of this fragment. On setup, the fragment turns the current choice into a mode number
 * and plays a test with it, using the saved stream type and notice sound.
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
 * 読み上げモードを選択する設定画面
 */
public class ClockReadingModeFragment extends SoundPreferenceFragment {
	
	/**
	 * 時刻読み上げモード設定
	 */
	public static class ClockReadingModeSetting extends PreferenceDialogFragment.Builder {
		
		/**
		 * コンストラクタ
		 * @param fragment フラグメント
		 * @param requestCode リクエストコード
		 */
		public ClockReadingModeSetting(Fragment fragment, int requestCode) {
			super(fragment, requestCode);
			// The labels come from the caller fragment's resources, so that fragment must have a
			// context when the builder is made.
			final Resources r = fragment.getContext().getResources();
			setTitleText(r.getString(R.string.pref_title_clock_reading_mode))
				.setItems(r.getStringArray(R.array.pref_clock_reading_mode_labels))
				.setTestButtonText(r.getString(R.string.pref_notice_sound_test));
		}

		/** ダイアログを生成する */
		@Override
		protected BaseDialog createPreferenceDialog() {
			return new ClockReadingModeFragment();
		}
		
	}

	/**
	 * ダイアログ生成後にテスト音声を初期設定する
	 */
	@Override
	protected void onSetupDialog() {
		final Context context = getContext();
		// Reads the values array at the same position as the chosen label; an index outside the
		// array gives its first value.
		final int newMode = getArrayIntValue(R.array.pref_clock_reading_mode_values);
		playTestSound(
				MainPreferences.getAudioStreamType(context),
				MainPreferences.getCurrentNoticeSoundResourceId(context),
				newMode);
	}
}
