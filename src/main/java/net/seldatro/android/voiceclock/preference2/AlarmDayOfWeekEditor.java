/*
 * Lets the user pick the repeat days of one alarm in a multi-choice dialog and writes the choice
 * back to SharedPreferences. edit() copies the view's current selection into an EditorState and
 * then opens the dialog with that seven-element array. The result arrives later through
 * onActivityResult, which needs the same state to know which alarm to save. The choice is stored
 * as one int per alarm plus a per-day list: 0 to 6 for a single day, and 7 when two or more days
 * are chosen. saveState and restoreState carry the state across recreation, so restoreState has to
 * run before a pending result is delivered.
 */
package net.seldatro.android.voiceclock.preference2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import net.seldatro.android.dialog.MultiChoiceDialog;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;

/**
 * 曜日を選択するダイアログを表示するためのEditorクラス
 */
public class AlarmDayOfWeekEditor implements PreferenceView.Editor {

    /** ステート情報（復元時に使用） */
    protected EditorState state;

    /** ダイアログを表示する親 */
    protected final Fragment fragment;
    /**
     * Every write goes through this instance, and saveDays commits with apply(), so the write is
     * asynchronous.
     */
    protected final SharedPreferences preferences;
    /**
     * Marks this editor's dialog result in onActivityResult; another editor built with the same
     * value would match the same results.
     */
    protected final int requestCode;

    public AlarmDayOfWeekEditor(Fragment fragment, SharedPreferences preferences, int requestCode) {
        this.fragment = fragment;
        this.preferences = preferences;
        this.requestCode = requestCode;
    }

    /**
     * 選択された項目の数を数える
     */
    private static int countChecked(boolean[] checkedList) {
        // Example: {true, false, true, false, false, false, false} gives 2.
        int count = 0;
        for (boolean value : checkedList) {
            if (value) {
                count++;
            }
        }
        return count;
    }

    /**
     * 選択された曜日をPreferenceに保存する
     * @param repeatDayOfWeek 繰り返し曜日
     * @param checkedList 選択された曜日を表す配列（7要素）
     */
    private void saveDays(int repeatDayOfWeek, boolean[] checkedList) {
        // The key is built from the alarm id held in state. The single int and the day list go
        // into one editor and are applied together.
        Context context = fragment.getContext();
        String repeatDayOfWeekKey = MainPreferences.formatKey(context,
                R.string.pref_key_alarm_day_of_week_format, state.alarmId);

        SharedPreferences.Editor editor = this.preferences.edit();
        editor.putInt(repeatDayOfWeekKey, repeatDayOfWeek);
        MainPreferences.putRepeatDaysOfWeek(context, editor, state.alarmId, checkedList);
        editor.apply();
    }

    private void initState(AlarmDayOfWeekPreferenceView view) {
        state = new EditorState();
        state.alarmId = view.getAlarmId();
        // Values outside 0 to 7 take neither branch and leave every day unchecked, because a new
        // EditorState starts with all entries false.
        int dayOfWeek =view.getDayOfWeek();
        if (dayOfWeek == 7) {
            // 複数日を選択している場合、選択された項目を復元する
            System.arraycopy(view.getRepeatByDayOfWeek(), 0, state.checkedDays, 0, 7);
        } else if (dayOfWeek >= 0 && dayOfWeek < 7) {
            // 単一の曜日の場合は、その日のみ選択状態とする。
            for (int i = 0; i < 7; i++) {
                state.checkedDays[i] = i == dayOfWeek;
            }
        }
    }

    /**
     * 選択されている曜日の最初のインデックスを取得する。
     * @param selectedDays 7要素のブール型配列
     * @return 最初に選択されたインデックス
     * <ul>
     *     <li>0～6・・・選択された曜日のインデックス</li>
     *     <li>0・・・未選択の場合</li>
     * </ul>
     */
    private static int firstChecked(boolean[] selectedDays) {
        // Example: {false, false, true, true, false, false, false} returns 2, the first checked
        // index.
        int position = 0;
        for (int i = 0; i < selectedDays.length; i++) {
            if (selectedDays[i]) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * 曜日選択ダイアログを表示する
     */
    private void showDialog(AlarmDayOfWeekPreferenceView view) {
        Resources resources = fragment.getContext().getResources();
        // The dialog starts with the state's array as its checks. The chosen days are read back
        // from the intent's "checkedList" extra, not from state.checkedDays.
        new MultiChoiceDialog.MultiChoiceBuilder(this.fragment, requestCode())
                .setTitleText(view.getTitle())
                .setItems(resources.getStringArray(R.array.pref_alarm_day_of_week_labels))
                .setCheckedList(state.checkedDays)
                .setTag("AlarmDayOfWeekEditor")
                .show();
    }

    /**
     * Returns null until edit() or restoreState has set a state.
     */
    public Parcelable saveState() {
        return this.state;
    }

    public void restoreState(Parcelable parcelable) {
        // The cast expects the object that saveState returned; a null argument leaves the editor
        // without state.
        this.state = (EditorState) parcelable;
    }

    @Override
    public void edit(PreferenceView pv) {
        AlarmDayOfWeekPreferenceView view = (AlarmDayOfWeekPreferenceView) pv;

        // 選択状態をステートに保存する
        initState(view);

        // ダイアログを表示する
        showDialog(view);
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        // The parameter hides the field of the same name, so the comparison goes through
        // requestCode(), which a subclass may override.
        if (requestCode == requestCode()) {
            // A matching code counts as handled even when the dialog was cancelled or returned no
            // data; only a missing state makes the method return false.
            handled = true;
            // リクエストコードが対象
            if (resultCode == Activity.RESULT_OK && data != null) {
                LogUtil.debug("AlarmDayOfWeekEditor", "onActivityResult: tag = " + data.getStringExtra("DialogBase.tag") + " requestCode = " + requestCode);
                if (state == null) {
                    LogUtil.error("AlarmDayOfWeekEditor", "onActivityResult: state == null (requestCode may be duplicated)");
                    return false;
                } else {
                    boolean[] checkedList = data.getBooleanArrayExtra("checkedList");

                    // 選択された曜日数別に処理を分岐
                    switch (countChecked(checkedList)) {
                        case 0:
                            // 一日も選択されていない
                            saveDays(0, checkedList);
                            break;
                        case 1:
                            // 1日だけ選択された。それ以外をfalseにする。
                            int day = firstChecked(checkedList);
                            for (int i = 0; i < checkedList.length; i++) {
                                checkedList[i] = false;
                            }
                            saveDays(day, checkedList);
                            break;
                        default:
                            // 二日以上選択された
                            saveDays(7, checkedList);
                            break;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * 選択ダイアログを表示するためのrequestCodeを返す
     * @return 選択ダイアログを表示するためのrequestCode
     */
    protected int requestCode() {
        return this.requestCode;
    }

    /**
     * Holds what edit() captured, so onActivityResult can save the choice after the dialog closes,
     * even in a recreated fragment.
     */
    private static class EditorState implements Parcelable {
        private int alarmId;
        private final boolean[] checkedDays;

        private EditorState() {
            // The array is allocated before any read, because Parcel.readBooleanArray fills an
            // existing array and fails when the written length is not seven.
            checkedDays = new boolean[7];
        }

        public static final Creator CREATOR = new Creator() {
            @Override
            public EditorState createFromParcel(Parcel source) {
                return new EditorState(source);
            }

            @Override
            public EditorState[] newArray(int size) {
                return new EditorState[size];
            }
        };

        /**
         * Reads in the order writeToParcel writes: the alarm id, then the day array.
         */
        private EditorState(Parcel in) {
            this();
            this.alarmId = in.readInt();
            in.readBooleanArray(this.checkedDays);
        }


        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.alarmId);
            dest.writeBooleanArray(this.checkedDays);
        }
    }
}
