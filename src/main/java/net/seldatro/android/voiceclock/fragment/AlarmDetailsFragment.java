/*
 * Edits the settings of one alarm, whose ID comes from the fragment arguments, by binding
 * preference views to per-alarm keys in the default SharedPreferences. onCreate reads the ID,
 * creates one editor per value type with its own request code, and builds an AlarmPrefUpdater that
 * keeps the views in sync. onCreateView then binds every view to a key and an editor and registers
 * that updater. Results from editors and the file browser return through onActivityResult and are
 * dispatched by request code, with code 6 reserved for the file browser, whose chosen sound file
 * is moved into app storage when external. An ID outside 0..19 closes the screen on resume.
 */
package net.seldatro.android.voiceclock.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;

import net.seldatro.android.preference.controller.IntListPreferenceEditor;
import net.seldatro.android.preference.controller.PreferenceViewUpdater;
import net.seldatro.android.preference.controller.StringPreferenceEditor;
import net.seldatro.android.preference.controller.SwitchPreferenceEditor;
import net.seldatro.android.preference.controller.TimePreferenceEditor;
import net.seldatro.android.preference.view.BasePreferenceView;
import net.seldatro.android.preference.view.IntListPreferenceView;
import net.seldatro.android.preference.view.NumberAndUnitPreferenceView;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.StringPreferenceView;
import net.seldatro.android.preference.view.SwitchPreferenceView;
import net.seldatro.android.preference.view.TimePreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.dialog.MessageDialog;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;
import net.seldatro.android.voiceclock.common.AlarmController.ComponentClasses;
import net.seldatro.android.voiceclock.preference2.AlarmDayOfWeekEditor;
import net.seldatro.android.voiceclock.preference2.AlarmDayOfWeekPreferenceView;
import net.seldatro.android.voiceclock.preference2.AlarmPrefUpdater;
import net.seldatro.android.voiceclock.preference2.AlarmRingDurationPreferenceView;
import net.seldatro.android.voiceclock.preference2.ExternalSoundPreferenceView;
import net.seldatro.android.voiceclock.preference2.NumberInputPreference;
import net.seldatro.android.voiceclock.service.ScreenConfigProvider;

/**
 * アラーム詳細設定Fragment
 */
public class AlarmDetailsFragment
        extends ClockBaseFragment {

    /**
     * Default SharedPreferences, set when the fragment is created and cleared in onDestroy().
     */
    private SharedPreferences preferences;

    /**
     * 全てのアラームのPreferenceを編集するためのリスナ
     */
    private PreferenceViewUpdater alarmPreferences;

    /**
     * The editors are created when the fragment is created and null after onDestroy(). Each handles only
     * the request code it is given there.
     */
    private StringPreferenceEditor stringEditor = null;

    /**
     * Uses request code 2 and is shared by the repeat-type, ring-type and sound-type list views.
     */
    private IntListPreferenceEditor intListEditor = null;

    /**
     * Uses request code 3 and serves only the alarm time view. Its state is not saved across
     * recreation.
     */
    private TimePreferenceEditor timeEditor = null;

    /**
     * Uses request code 4. It is installed as the day-of-week view's click listener rather than
     * attached.
     */
    private AlarmDayOfWeekEditor dayOfWeekEditor = null;

    /**
     * Uses request code 5 and is shared by the snooze interval, snooze count and ring duration
     * views.
     */
    private NumberInputPreference numberAndUnitEditor = null;

    /**
     * アラームID
     */
    private int alarmId = -1;

    /**
     * 外部ファイルブラウザ起動処理
     */
    private void launchFileBrowser() {

        // ファイルブラウザを起動
        FragmentActivity activity = getActivity();
        // If the host is not a ScreenConfigProvider, there is no file browser class to launch, so
        // the request does nothing.
        if ((activity != null) && (activity instanceof ScreenConfigProvider)) {
            ComponentClasses cc = ((ScreenConfigProvider) activity).getScreenConfig();
            // The browser starts at the external storage root. Its result returns to
            // onActivityResult under request code 6, which none of the editors use.
            Intent intent = new Intent(getContext().getApplicationContext(), cc.getFileBrowserActivityClass());
            intent.putExtra("RootDirectory", Environment.getExternalStorageDirectory().getAbsolutePath());
            intent.putExtra("Title", getContext().getString(R.string.activity_title_pref_alarm_list));
            startActivityForResult(intent, 6);
        }
    }

    /**
     * ファイルブラウザからの戻り処理。
     *
     * @param resultCode resultCode
     * @param data       data
     */
    private void handleFileBrowserResult(int resultCode, Intent data) {
        // Non-OK results leave the stored sound unchanged, and a null SelectedPath is ignored as
        // well.
        if (resultCode == Activity.RESULT_OK) {
            final String fileName = data.getStringExtra("FileName");
            final String selectedPath = data.getStringExtra("SelectedPath");

            if (selectedPath != null) {
                boolean isExternal = data.getBooleanExtra("IsExternal", false);
                if (isExternal) {
                    // 外部ストレージの場合、アプリの内部領域に移す
                    String fileNameExt = "AlarmSoundExt#ID#".replace("#ID#", String.valueOf(alarmId));
                    File moveDestFile = new File(getContext().getFilesDir(), fileNameExt);
                    boolean moveResult = false;
                    // An existing destination is deleted first. If that deletion fails, no move is
                    // attempted and moveResult stays false.
                    if (!moveDestFile.exists() || moveDestFile.delete()) {
                        File tmpFile = new File(selectedPath);
                        // renameTo reports failure by returning false rather than throwing, which
                        // drives the branch below.
                        moveResult = tmpFile.renameTo(moveDestFile);
                    }

                    if (!moveResult) {
                        LogUtil.debug("AlarmDetailsFragment", "onSoundExtPathEditorResult: Failed to move tmp file");
                        // On failure the stored path and name keep their previous values and an
                        // error dialog is shown.
                        new MessageDialog.MessageBuilder(this, 100)
                                .setMessageText(getString(R.string.file_browser_failed_to_load_external_file))
                                .show();
                    } else {
                        saveExternalSound(moveDestFile.getAbsolutePath(), fileName);
                    }
                } else {
                    // A file that is not external is referenced where it is, without being moved.
                    saveExternalSound(selectedPath, fileName);
                }
            }
        }
    }

    /**
     * 外部ファイルを保存
     *
     * @param path     ファイルパス
     * @param fileName ファイル名
     */
    private void saveExternalSound(String path, String fileName) {

        Context context = getContext();
        // Both keys are formatted with alarmId, so each alarm stores its own path and display
        // name.
        SharedPreferences.Editor editor = preferences.edit()
                .putString(MainPreferences.formatKey(context, R.string.pref_key_alarm_sound_ext_path_format, alarmId), path);

        final String key = MainPreferences.formatKey(context, R.string.pref_key_alarm_sound_ext_file_name_format, alarmId);

        // A null file name removes the stored name instead of writing null, leaving only the path
        // set.
        if (fileName != null) {
            editor.putString(key, fileName);
        } else {
            editor.remove(key);
        }
        // apply() commits asynchronously, and registered change listeners, such as the updater,
        // are notified of the new values.
        editor.apply();
    }

    private void bindPreferenceKey(BasePreferenceView view, int keyResId) {
        // Turns a per-alarm format resource into this alarm's concrete key, so alarmId must
        // already be read when views are bound.
        view.setPreferenceKey(MainPreferences.formatKey(view.getContext(), keyResId, alarmId));
    }

    /**
     * FragmentにアラームIDを設定
     *
     * @param fragment fragment
     * @param alarmId  アラームID
     */
    public static void setAlarmId(AlarmDetailsFragment fragment, int alarmId) {

        // Writes into an existing arguments bundle in place and attaches a new one only when none
        // exists. This must run before onCreate, which reads AlarmId with a default of -1.
        Bundle arguments = fragment.getArguments();
        Bundle args = (arguments != null) ? arguments : new Bundle();
        args.putInt("AlarmId", alarmId);

        if (arguments == null) {
            fragment.setArguments(args);
        }
    }

    /**
     * 外部ストレージの音声ファイルを参照する
     */
    private void browseExternalSound() {
        launchFileBrowser();
    }

    /**
     * Depends on preferences, the editors and alarmPreferences created in onCreate, so it must run
     * after onCreate.
     */
    private void bindPreferenceViews(View rootView) {

        // Every view is collected so a single PreferenceViewUpdater listener can refresh them all
        // when preferences change.
        ArrayList<PreferenceView> controllers = new ArrayList<>();

        // 各カスタマイズコンポーネント用パラメータセットを作成

        SwitchPreferenceEditor switchEditor = new SwitchPreferenceEditor(preferences);

        // 有効化
        {
            // A fresh SwitchPreferenceEditor is built on each binding pass. Unlike the other
            // editors, it gets no request code and is not kept in a field.
            SwitchPreferenceView view = rootView.findViewById(R.id.enabled);
            bindPreferenceKey(view, R.string.pref_key_alarm_enabled_format);
            controllers.add(view);

            //手動設定
            switchEditor.attach(view);
        }

        // アラーム名
        {
            StringPreferenceView view = rootView.findViewById(R.id.name);
            bindPreferenceKey(view, R.string.pref_key_alarm_label_format);
            controllers.add(view);

            // イベントハンドラ
            stringEditor.attach(view);
        }

        // アラーム時刻
        {
            TimePreferenceView view = rootView.findViewById(R.id.time);
            bindPreferenceKey(view, R.string.pref_key_alarm_time_format);
            // Clock reading mode 2 selects a 24-hour picker, and any other mode gives a 12-hour
            // one.
            view.setIs24HourView(MainPreferences.getClockReadingMode(getContext()) == 2);
            controllers.add(view);

            // イベントハンドラ
            timeEditor.attach(view);
        }

        // 繰り返し種別
        {
            IntListPreferenceView view = rootView.findViewById(R.id.repeat_type);
            bindPreferenceKey(view, R.string.pref_key_alarm_repeat_type_format);
            controllers.add(view);

            // イベントハンドラ
            intListEditor.attach(view);
        }

        // 曜日
        {
            AlarmDayOfWeekPreferenceView view = rootView.findViewById(R.id.day_of_week);
            // The day-of-week, ring-duration and external-sound views take the alarm ID directly
            // instead of a key bound through bindPreferenceKey.
            view.setAlarmId(alarmId);
            controllers.add(view);

            // イベントハンドラ
            view.setOnPreferenceClickListener(dayOfWeekEditor);
        }

        // スヌーズ有効化
        {
            SwitchPreferenceView view = rootView.findViewById(R.id.snooze_enabled);
            bindPreferenceKey(view, R.string.pref_key_alarm_snooze_enabled_format);
            controllers.add(view);

            // 手動設定
            switchEditor.attach(view);
        }

        // スヌーズ間隔
        {
            NumberAndUnitPreferenceView view = rootView.findViewById(R.id.snooze_interval);
            bindPreferenceKey(view, R.string.pref_key_alarm_snooze_interval_format);
            controllers.add(view);

            // イベントハンドラ
            numberAndUnitEditor.attach(view);
        }

        // スヌーズ最大回数
        {
            NumberAndUnitPreferenceView view = rootView.findViewById(R.id.snooze_max_times);
            bindPreferenceKey(view, R.string.pref_key_alarm_snooze_max_times_format);
            controllers.add(view);

            // イベントハンドラ
            numberAndUnitEditor.attach(view);
        }

        // アラーム種別
        {
            IntListPreferenceView view = rootView.findViewById(R.id.ring_type);
            bindPreferenceKey(view, R.string.pref_key_alarm_ring_type_format);
            controllers.add(view);

            // イベントハンドラ
            intListEditor.attach(view);
        }

        // 通知時間
        {
            AlarmRingDurationPreferenceView view = rootView.findViewById(R.id.ring_duration);
            view.setAlarmId(alarmId);
            controllers.add(view);

            // イベントハンドラ
            numberAndUnitEditor.attach(view);
        }

        // 通知音種別
        {
            IntListPreferenceView view = rootView.findViewById(R.id.sound_type);
            bindPreferenceKey(view, R.string.pref_key_alarm_sound_type_format);
            controllers.add(view);

            // イベントハンドラ
            intListEditor.attach(view);
        }

        // 通知音（拡張）
        {
            ExternalSoundPreferenceView view = rootView.findViewById(R.id.sound_ext_path);
            view.setAlarmId(alarmId);
            controllers.add(view);

            // イベントハンドラ
            view.setOnPreferenceClickListener(new PreferenceView.OnPreferenceClickListener() {
                @Override
                public void onPreferenceClick(PreferenceView preferenceView) {
                    // Launches the file browser, and the chosen file arrives later in
                    // handleFileBrowserResult.
                    browseExternalSound();
                }
            });
        }

        // 設定値更新リスナを初期化
        alarmPreferences.setPreferenceViews(controllers.toArray(new PreferenceView[controllers.size()]));
        // alarmPreferences exists only when the host implements ScreenConfigProvider. The listener
        // registered here is removed in onDestroyView().
        alarmPreferences.register(preferences);

        // プロパティ値をViewに反映
        alarmPreferences.refresh(preferences);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Each call registers a new updater listener through bindPreferenceViews, which
        // onDestroyView balances with unregister.
        View rootView = inflater.inflate(R.layout.alarm_details_fragment, container, false);

        // PreferenceViewをセットアップ
        bindPreferenceViews(rootView);

        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.debug("AlarmDetailsFragment", "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode + ", data = " + (data != null ? data.getExtras() : "null"));
        // Code 6 is checked first, then the editors are tried in order. Each editor returns true
        // only for its own request code, so the first match ends the chain.
        if (requestCode == 6) {
            handleFileBrowserResult(resultCode, data);
        } else if (stringEditor.onActivityResult(requestCode, resultCode, data)) {
            // 処理済み
        } else if (intListEditor.onActivityResult(requestCode, resultCode, data)) {
            // 処理済み
        } else if (timeEditor.onActivityResult(requestCode, resultCode, data)) {
            // 処理済み
        } else if (dayOfWeekEditor.onActivityResult(requestCode, resultCode, data)) {
            // 処理済み
        } else if (numberAndUnitEditor.onActivityResult(requestCode, resultCode, data)) {
            // 処理済み
        } else {
            // Request codes owned by no editor fall through to the base class handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments must be set through setAlarmId before this runs. A missing AlarmId yields -1,
        // which onResume treats as out of range.
        super.onCreate(savedInstanceState);

        // 引数からアラームIDを取得
        alarmId = getArguments().getInt("AlarmId", -1);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // イベントハンドラ
        stringEditor = new StringPreferenceEditor(this, preferences, 1);
        // Request codes 1 to 5 must stay distinct from each other and from 6, because
        // onActivityResult dispatches on them.
        intListEditor = new IntListPreferenceEditor(this, preferences, 2);
        timeEditor = new TimePreferenceEditor(this, preferences, 3);
        dayOfWeekEditor = new AlarmDayOfWeekEditor(this, preferences, 4);
        numberAndUnitEditor = new NumberInputPreference(this, preferences, 5);

        // 設定値のリスナ
        // Activityから ComponentClass 設定を取得
        FragmentActivity activity = getActivity();
        ComponentClasses cc = null;
        // Without a ScreenConfigProvider host, alarmId is forced to -1 so onResume pops the
        // screen, and alarmPreferences is left unset.
        if ((activity == null) || !(activity instanceof ScreenConfigProvider)) {
            LogUtil.error("AlarmDetailsFragment", "onCreate: Activity does not implement AlarmClassProvider!");
            alarmId = -1;
        } else {
            cc = ((ScreenConfigProvider) activity).getScreenConfig();
            alarmPreferences = new AlarmPrefUpdater(getContext().getApplicationContext(), alarmId, cc);
        }

        // The keys must match those written in onSaveInstanceState(). timeEditor has no saved state.
        if (savedInstanceState != null) {
            stringEditor.restoreState(savedInstanceState.getParcelable("stringPreferenceEditor"));
            intListEditor.restoreState(savedInstanceState.getParcelable("intListPreferenceEditor"));
            dayOfWeekEditor.restoreState(savedInstanceState.getParcelable("dayOfWeekEditor"));
            numberAndUnitEditor.restoreState(savedInstanceState.getParcelable("numberAndUnitPreferenceEditor"));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setTitleResId(R.string.pref_title_alarm_details);
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable("stringPreferenceEditor", stringEditor.saveState());
        outState.putParcelable("intListPreferenceEditor", intListEditor.saveState());
        outState.putParcelable("dayOfWeekEditor", dayOfWeekEditor.saveState());
        outState.putParcelable("numberAndUnitPreferenceEditor", numberAndUnitEditor.saveState());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        //PreferenceのPreferenceListenerを解除
        alarmPreferences.unregister(preferences);

        // release() follows unregister. The updater reference itself is dropped later, in
        // onDestroy.
        alarmPreferences.release();
    }

    @Override
    public void onResume() {
        super.onResume();

        // アラームIDが範囲外の場合
        if ((alarmId < 0) || (alarmId >= 20)) {
            // IDs outside 0..19, including the -1 from a missing argument or a non-provider host,
            // remove this screen from the back stack instead of opening the editor.
            getFragmentManager().popBackStack();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Drops the preferences, updater and editors. The next onCreate builds all of them again.
        preferences = null;
        alarmPreferences = null;

        stringEditor = null;
        intListEditor = null;
        timeEditor = null;
        dayOfWeekEditor = null;
        numberAndUnitEditor = null;

        alarmId = -1;
    }
}
