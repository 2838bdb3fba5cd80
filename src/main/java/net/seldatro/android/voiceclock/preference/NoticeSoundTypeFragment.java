/*
 * Backs the dialog that picks the notice sound played before the time is read. The nested builder
 * takes its title, labels and test button text from resources and creates this fragment as the
 * dialog. On setup, the chosen entry's string value is mapped to a sound resource and played with
 * the saved stream type and reading mode.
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
 * 予鈴音を選択する設定画面
 */
public class NoticeSoundTypeFragment extends SoundPreferenceFragment {
	
	/**
	 * 予鈴音設定
	 */
	public static class NoticeSoundTypeSetting extends PreferenceDialogFragment.Builder {
		
		/**
		 * コンストラクタ
		 * @param fragment フラグメント
		 * @param requestCode リクエストコード
		 */
		public NoticeSoundTypeSetting(Fragment fragment, int requestCode) {
			super(fragment, requestCode);
			final Resources r = fragment.getContext().getResources();
			setTitleText(r.getString(R.string.pref_title_notice_sound_type))
				.setItems(r.getStringArray(R.array.pref_notice_sound_type_labels))
				.setTestButtonText(r.getString(R.string.pref_notice_sound_test));
		}

		/** ダイアログを生成する */
		@Override
		protected BaseDialog createPreferenceDialog() {
			return new NoticeSoundTypeFragment();
		}
		
	}

	/**
	 * ダイアログ生成後にテスト音声を初期設定する
	 */
	@Override
	protected void onSetupDialog() {
		Context context = getContext();
		// The values here are strings, not ints; if the values array is empty this is null, and
		// that null goes straight into MainPreferences.getNoticeSoundResourceId.
		String newValue = getArrayStringValue(R.array.pref_notice_sound_type_values);
		playTestSound(
				MainPreferences.getAudioStreamType(context),
				MainPreferences.getNoticeSoundResourceId(newValue),
				MainPreferences.getClockReadingMode(context));
	}
}
