/*
 * Shows the time-signal settings: four switches persisted by one SwitchPreferenceEditor, an
 * interval row that starts TimeSignalIntervalPreferenceEditor, and a row that swaps in
 * SuppressionFragment. An AlarmPrefViewUpdater, built in onCreate from the component classes
 * supplied by the hosting activity, receives all six views in onCreateView. It listens to
 * preferences from onResume to onPause and is released in onDestroyView. When the use-alarm-clock
 * setting changes, the interval row reloads its value.
 */
package net.seldatro.android.voiceclock.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.seldatro.android.preference.controller.SwitchPreferenceEditor;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.SwitchPreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.preference2.AlarmPrefViewUpdater;
import net.seldatro.android.voiceclock.preference2.TimeSignalIntervalPreferenceEditor;
import net.seldatro.android.voiceclock.preference2.TimeSignalIntervalPreferenceView;
import net.seldatro.android.voiceclock.preference2.UseAlarmClockPreferenceView;
import net.seldatro.android.voiceclock.service.ScreenConfigProvider;

/**
 * 時報設定画面を表示するFragmentです。
 */
public class TimeSignalFragment extends ClickableRootFragment {

    /**
     * Set in onCreateView and cleared in onDestroyView. onResume and onPause pass it to the
     * updater, so it must be set while the view exists.
     */
    private SharedPreferences preferences;

    /**
     * 時報の間隔の設定を補助する {@link net.seldatro.android.voiceclock.preference2.TimeSignalIntervalPreferenceEditor}
     */
    private TimeSignalIntervalPreferenceEditor intervalPicker;

    /**
     * Created in onCreate because onCreateView already calls setPreferenceViews and
     * setOnUseAlarmClockListener on it.
     */
    private AlarmPrefViewUpdater preferenceController;

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
        // A single editor serves all four switches, each writing its own preference through it.
        final SwitchPreferenceEditor
                presenter = new SwitchPreferenceEditor(this.preferences);

        final View root = inflater.inflate(R.layout.pref_time_signal, container, false);

        final SwitchPreferenceView enabled = (SwitchPreferenceView) root.findViewById(R.id.enabled);
        enabled.setOnPreferenceChangeListener(presenter);

        final UseAlarmClockPreferenceView moreExactly = (UseAlarmClockPreferenceView) root.findViewById(R.id.more_exactly);
        moreExactly.setOnPreferenceChangeListener(presenter);

        final SwitchPreferenceView stopInSleep = (SwitchPreferenceView) root.findViewById(R.id.stop_in_sleep);
        stopInSleep.setOnPreferenceChangeListener(presenter);

        final SwitchPreferenceView enableOnTalking = (SwitchPreferenceView) root.findViewById(R.id.enable_on_talking);
        enableOnTalking.setOnPreferenceChangeListener(presenter);

        // Clicking the interval row starts the picker. Its result comes back through
        // onActivityResult, which lets the picker claim it first.
        final TimeSignalIntervalPreferenceView interval = (TimeSignalIntervalPreferenceView) root.findViewById(R.id.interval);
        interval.setOnPreferenceClickListener(new PreferenceView.OnPreferenceClickListener() {
            @Override
            public void onPreferenceClick(PreferenceView pref) {
                TimeSignalFragment.this.intervalPicker.start();
            }
        });

        final PreferenceView suppressionTime = (PreferenceView) root.findViewById(R.id.suppression_time);
        suppressionTime.setOnPreferenceClickListener(new PreferenceView.OnPreferenceClickListener() {
            @Override
            public void onPreferenceClick(PreferenceView pref) {
                TimeSignalFragment fc = TimeSignalFragment.this;
                // Replaces this screen with the suppression settings in the same container.
                fc.replaceFragment(new SuppressionFragment(), fc.getContainerId());
            }
        });

        final View back = root.findViewById(R.id.back);
        this.bindRootClick(back);

        this.preferenceController.setPreferenceViews(
                new PreferenceView[]{enabled, interval, moreExactly, stopInSleep, enableOnTalking, suppressionTime}
        );

        // A change to the alarm-clock option makes the interval row reload from preferences. The
        // listener is cleared in onDestroyView before preferences is nulled.
        this.preferenceController.setOnUseAlarmClockListener(new AlarmPrefViewUpdater.OnUseAlarmClockListener() {
            @Override
            public void onUseAlarmClockChanged() {
                LogUtil.debug("TimeSignalPrefFragment", "onUpdateUseAlarmClock: start");
                interval.loadValue(TimeSignalFragment.this.preferences);
            }
        });

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean processed = false;
        // The do/while(false) block lets a handler break out once it has consumed the result.
        // Unclaimed results go to the superclass.
        do {
            if (this.intervalPicker.onActivityResult(requestCode, resultCode, data)) {
                processed = true;
                break;
            }

        } while (false);

        if (!processed) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Activity activity = this.getActivity();
        // The hosting activity must implement ScreenConfigProvider; otherwise this cast throws
        // ClassCastException.
        final AlarmController.ComponentClasses classes =
                ((ScreenConfigProvider) activity).getScreenConfig();
        this.preferenceController = new AlarmPrefViewUpdater(this.getContext(), classes);

        // Built in onCreate so that it already exists for the interval click listener and for
        // onActivityResult.
        this.intervalPicker = new TimeSignalIntervalPreferenceEditor(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.setTitleResId(R.string.pref_category_title_time_signal);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the listener first means no callback can reach the interval view or the nulled
        // preferences after the view is gone.
        this.preferenceController.setOnUseAlarmClockListener(null);
        this.preferenceController.release();
        this.preferences = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registering on each resume and refreshing right away shows any change made while paused,
        // such as one made on the suppression screen.
        this.preferenceController.register(this.preferences);
        this.preferenceController.refresh(this.preferences);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the register in onResume, so preference changes reach the views only while
        // the fragment is resumed.
        this.preferenceController.unregister(this.preferences);
    }

}
