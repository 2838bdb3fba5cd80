/*
 * Edits the time-signal suppression periods: three switches, each written through a
 * SwitchPreferenceEditor, and three time-period views that open a PeriodEditor. The editor's
 * result returns through onActivityResult, and its state survives recreation through the
 * saved-instance Bundle. A PreferenceViewUpdater, created in onCreate, receives all six views in
 * onCreateView, where it is also registered on the default SharedPreferences and refreshed.
 * onDestroyView unregisters and releases it.
 */
package net.seldatro.android.voiceclock.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.seldatro.android.preference.controller.PeriodEditor;
import net.seldatro.android.preference.controller.SwitchPreferenceEditor;
import net.seldatro.android.preference.controller.PreferenceViewUpdater;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.SwitchPreferenceView;
import net.seldatro.android.preference.view.TimePeriodPreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;

/**
 * 時報抑制の設定を表示するFragmentです。
 */
public class SuppressionFragment extends ClickableRootFragment {

    /**
     * Set in onCreateView before any editor or view is built from it, and cleared in onDestroyView
     * after the presenter has unregistered from it.
     */
    private SharedPreferences preferences;
    private PreferenceViewUpdater presenter;

    /**
     * All three switches share one SwitchPreferenceEditor built from preferences, so preferences
     * must already be set. Each id has to exist in the layout, because a missing view comes back
     * null and the cast view is used at once.
     */
    private List<SwitchPreferenceView> findSwitches(View root) {
        final List<SwitchPreferenceView> result = new ArrayList<SwitchPreferenceView>();

        final SwitchPreferenceEditor presenter = new SwitchPreferenceEditor(this.preferences);

        int idArray[] = new int[]{R.id.enable1, R.id.enable2, R.id.enable3};

        for (int id : idArray) {
            SwitchPreferenceView sw = (SwitchPreferenceView) root.findViewById(id);
            sw.setOnPreferenceChangeListener(presenter);
            result.add(sw);
        }

        return result;
    }

    /**
     * Must be constructed before findTimePeriods runs, since every period view takes it as its
     * click listener.
     */
    private PeriodEditor periodEditor;

    private List<TimePeriodPreferenceView> findTimePeriods(View root) {
        final List<TimePeriodPreferenceView> result = new ArrayList<TimePeriodPreferenceView>();
        int idArray[] = new int[]{R.id.time1, R.id.time2, R.id.time3};

        for (int id : idArray) {
            TimePeriodPreferenceView tp = (TimePeriodPreferenceView) root.findViewById(id);
            // The period views use 24-hour pickers only when the clock reading mode setting equals
            // 2.
            tp.setIs24HourView(MainPreferences.getClockReadingMode(getContext()) == 2);
            tp.setOnPreferenceClickListener(this.periodEditor);

            result.add(tp);
        }
        return result;
    }

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());

        this.periodEditor = new PeriodEditor(this, this.preferences, 1);
        // The editor is rebuilt on each view creation, so any state saved by onSaveInstanceState
        // is restored into the new instance.
        if (savedInstanceState != null) {
            this.periodEditor.restoreState(savedInstanceState.getParcelable("periodEditor"));
        }

        final List<PreferenceView> prefViews = new ArrayList<PreferenceView>();

        final View root = inflater.inflate(R.layout.pref_time_signal_suppression, container, false);

        // 各Switchを取得
        prefViews.addAll(this.findSwitches(root));

        // 期間設定を取得
        prefViews.addAll(this.findTimePeriods(root));

        final View back = root.findViewById(R.id.back);
        this.bindRootClick(back);

        // Views are handed over before register and refresh, so the first refresh fills the
        // switches and periods from the stored values.
        this.presenter.setPreferenceViews(prefViews.toArray(new PreferenceView[prefViews.size()]));
        this.presenter.register(preferences);
        this.presenter.refresh(preferences);

        return root;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean processed = false;
        // The do/while(false) block lets a handler break out once it has consumed the result.
        // Results that no editor claims go to the superclass.
        do {
            if (this.periodEditor.onActivityResult(requestCode, resultCode, data)) {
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
        // Created here, before onCreateView, which uses it.
        this.presenter = new PreferenceViewUpdater();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.setTitleResId(R.string.pref_category_title_time_signal_suppression);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // periodEditor exists only after onCreateView, so state saved earlier than that stores
        // nothing.
        if (this.periodEditor != null) {
            Parcelable state = this.periodEditor.saveState();
            outState.putParcelable("periodEditor", state);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering has to happen while preferences is still set, so the field is cleared
        // last.
        this.presenter.unregister(preferences);
        this.presenter.release();
        this.preferences = null;
    }

}
