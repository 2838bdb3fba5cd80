/*
 * Lets the user pick the time-signal interval from a list of labelled presets. A preset whose
 * value is not positive opens a minutes input instead. The result is stored in milliseconds as a
 * string preference. start reads the current interval and opens the list. The host must then
 * forward dialog results to onActivityResult, which moves from the list to the minutes input. An
 * out-of-range entry leads to an error message and then back to the last list entry.
 */
package net.seldatro.android.voiceclock.preference2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.InputType;

import net.seldatro.android.app.R;
import net.seldatro.android.dialog.MessageDialog;
import net.seldatro.android.dialog.NumberInputDialog;
import net.seldatro.android.util.LogUtil;

/**
 * 時報再生間隔設定を変更する UI を提供します
 */
public class TimeSignalIntervalPreferenceEditor {
    /** 1分のミリ秒数 */
    static int minuteMillis = 60 * 1000;

    private final Fragment fragment;
    private final Context context;
    private final String intervalKey;
    /**
     * values and labels are parallel arrays: the list shows labels, and the chosen index is looked
     * up in values.
     */
    private final int[] values;
    private final String[] labels;
    /**
     * Set by start and used by onTypeSelected to prefill the minutes input, so start has to run
     * before results are handled.
     */
    private int currentInterval;
    private OnIntervalChangedListener listener = null;

    public TimeSignalIntervalPreferenceEditor(Fragment fragment) {
        this.fragment = fragment;
        this.context = fragment.getContext();
        Resources resources = context.getResources();

        this.intervalKey = resources.getString(R.string.pref_key_time_signal_interval);
        this.labels = resources.getStringArray(R.array.pref_time_signal_interval_labels);
        this.values = resources.getIntArray(R.array.pref_time_signal_interval_values);
    }

    /**
     * 項目選択の直後に呼び出されます<br>
     * 引数で指定された項目の選択を処理します
     * @param selection 選択された項目
     */
    private void onTypeSelected(int selection) {
        // Assumes the dialog returns an index inside the list. A positive entry is a fixed
        // interval in milliseconds, and anything else asks for minutes.
        int milliSeconds = values[selection];
        LogUtil.debug("TimeSignalIntervalPreferenceEditor", "onSelectType: selection = " + selection + " milliSeconds = " + milliSeconds);
        if (milliSeconds > 0) { // 固定値
            saveIntervalMillis(milliSeconds);
        } else { // 分数入力
            // The prefill is the current interval in whole minutes, truncated. For example 1800000
            // ms gives 30, and 90000 ms gives 1.
            new NumberInputDialog.NumberInputBuilder(fragment, REQUEST_CODE_INPUT)
                .setTitleText(context.getString(R.string.pref_title_time_signal_interval))
                .setDefaultValue(currentInterval / minuteMillis)
                .setUnit(context.getString(R.string.pref_misc_time_signal_interval_unit))
                .setInputType(InputType.TYPE_CLASS_NUMBER)
                .show();
        }
    }

    /**
     * 現在の設定値(ミリ秒で表した時報再生間隔)を取得します
     * @return 現在の設定値(ミリ秒単位)
     */
    private int getCurrentValueMilliSeconds() {
        // The interval is kept as a string. A missing key falls back to 1800000 ms, which is 30
        // minutes.
        String preferenceValue = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(intervalKey, String.valueOf(1800000));
        LogUtil.debug("TimeSignalIntervalPreferenceEditor", "getCurrentValueMilliSeconds: milliSeconds = " + preferenceValue);
        int ret;
        // A stored string that does not parse as an integer also falls back to 1800000.
        try {
            ret = Integer.valueOf(preferenceValue);
        } catch(Exception ex) {
            ret = 1800000;
        }
        return ret;
    }

    /**
     * 分単位の入力結果を時報再生間隔に保存します
     * @param minutes 入力された分単位の時報再生間隔
     */
    private void onMinutesEntered(int minutes) {
        // Accepts 1 to 1440 minutes. The top value saves 60000 × 1440 = 86400000 ms, which still
        // fits in an int.
        if (minutes > 0 && minutes <= 24 * 60) {
            saveIntervalMillis(minuteMillis * minutes);
        } else {
            // Its result comes back under REQUEST_CODE_ILLEGAL, which leads back to the last list
            // entry.
            new MessageDialog.MessageBuilder(fragment, REQUEST_CODE_ILLEGAL)
                .setMessageText(context.getString(R.string.pref_misc_time_signal_interval_illegal_value))
                .show();
        }
    }

    /**
     * 時報再生間隔設定をミリ秒で表した値で保存します
     * @param millis 保存する値（ミリ秒単位）
     */
    private void saveIntervalMillis(int millis) {
        // Written as a string to match the way getCurrentValueMilliSeconds reads it back.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(intervalKey, String.valueOf(millis))
                .apply();
        if (listener != null) {
            listener.onIntervalChanged(this);
        }
    }

    /**
     * UI 編集を開始します<br>
     * ListBuilder でエディター（選択肢）を表示します
     */
    public void start() {
        this.currentInterval = getCurrentValueMilliSeconds();
        LogUtil.debug("TimeSignalIntervalPreferenceEditor", "start: start. currentValue = " + currentInterval);

        // 該当なしの場合は最後の選択肢(ユーザー指定)を選択する
        int initialSelection = values.length - 1;
        // Only an exact millisecond match selects a preset. A custom value such as 2700000 that no
        // preset equals leaves the last entry selected.
        for (int i = 0; i < values.length; ++i) {
            LogUtil.debug("TimeSignalIntervalPreferenceEditor", "start: values[" + i + "] = " + values[i]);
            if (values[i] == currentInterval) {
                initialSelection = i;
                break;
            }
        }
        LogUtil.debug("TimeSignalIntervalPreferenceEditor", "start: initialSelection = " + initialSelection);

        new net.seldatro.android.dialog.ListDialog.ListBuilder(fragment, REQUEST_CODE_TYPE_SELECT)
                .setTitleText(context.getString(R.string.pref_title_time_signal_interval))
                .setItems(labels)
                .setSelection(initialSelection)
                .show();
    }

    /**
     * ダイアログの結果を受け取って処理します
     * @param requestCode The integer request code originally supplied to startActivityForResult()
     * @param resultCode The integer result code returned by the child activity
     * @param data An Intent, which can return result data to the caller
     * @return true：設定可能なダイアログの結果だった false：それ以外
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean result = true;
        if (requestCode == REQUEST_CODE_TYPE_SELECT) { // 時報再生間隔選択からの実行
            if (resultCode == Activity.RESULT_OK) {
                // The chosen index arrives in the DialogBase.which extra, and defaults to 0 if
                // that extra is absent. A cancelled list changes nothing.
                onTypeSelected(data.getIntExtra("DialogBase.which", 0));
            }
        } else if (requestCode == REQUEST_CODE_INPUT) { // 分単位の時報再生間隔入力からの実行
            if (resultCode == Activity.RESULT_OK) {
                // A missing inputValue reads as 0, which fails the range check and shows the error
                // message.
                onMinutesEntered(data.getIntExtra("inputValue", 0));
            }
        } else if (requestCode == REQUEST_CODE_ILLEGAL) {
            // Handled whatever the resultCode. It reselects the last entry, which opens the
            // minutes input again when that entry's value is not positive, yet this branch still
            // returns false.
            onTypeSelected(values.length - 1);
            result = false;
        } else {
            // Codes not raised by this editor return false, so the host can offer them elsewhere.
            result = false;
        }
        return result;
    }

    /**
     * ダイアログを表すリクエストコードです
     */
    private static final int REQUEST_CODE_TYPE_SELECT = 1073741923;
    /**
     * Each dialog gets its own code so onActivityResult can tell which one answered.
     */
    private static final int REQUEST_CODE_INPUT = 1073741924;
    private static final int REQUEST_CODE_ILLEGAL = Integer.MAX_VALUE;

    /**
     * 時報再生間隔が変更された事を通知します
     */
    public interface OnIntervalChangedListener {
        void onIntervalChanged(TimeSignalIntervalPreferenceEditor preference);
    }
}
