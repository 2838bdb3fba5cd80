/*
 * Builds the general settings screen and keeps its rows in step with the default shared
 * preferences. onCreate must run before onCreateView, since it creates prefs and the six helpers
 * that onCreateView binds to rows. Results of activities started by those helpers come back
 * through onActivityResult, which offers them to each helper in turn. onResume refreshes and
 * registers the rows, onPause unregisters them and asks the control service to update widgets, and
 * onDestroy drops every helper.
 */
package net.seldatro.android.voiceclock.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.seldatro.android.preference.controller.PreferenceViewUpdater;
import net.seldatro.android.preference.controller.SwitchPreferenceEditor;
import net.seldatro.android.preference.view.IntListPreferenceView;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.StringListPreferenceView;
import net.seldatro.android.preference.view.SwitchPreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.IntentActions;
import net.seldatro.android.voiceclock.preference2.ClockReadingModeUpdater;
import net.seldatro.android.voiceclock.preference2.ClockStreamTypeUpdater;
import net.seldatro.android.voiceclock.preference2.EngineVersionPreference;
import net.seldatro.android.voiceclock.preference2.NoticeSoundTypePreference;
import net.seldatro.android.voiceclock.preference2.VoiceDelayEditor;
import net.seldatro.android.voiceclock.preference2.VoiceDelayPreferenceView;
import net.seldatro.android.voiceclock.preference2.WidgetLabelStylePreference;
import net.seldatro.android.voiceclock.service.ExportImportTargets;

/**
 * Each row either saves through SwitchPreferenceEditor or opens one of the helper editors. prefGroup
 * holds the rows in order to refresh them from prefs.
 */
public class GenPrefFragment extends ClickableRootFragment {

    /**
     * Default shared preferences, set in onCreate and used by the helpers, the switch saver and
     * prefGroup.
     */
    private SharedPreferences prefs;
    /**
     * Created in onCreate, so it outlives each view; onCreateView gives it the rows and
     * onDestroyView releases them.
     */
    private PreferenceViewUpdater prefGroup;

    /**
     * Click handlers for the list rows; each is given this fragment and a distinct number from 1
     * to 6 in onCreate.
     */
    private ClockStreamTypeUpdater clockStreamPref;
    private ClockReadingModeUpdater readingModePref;
    private EngineVersionPreference playerVersionPref;
    private VoiceDelayEditor voiceDelayPref;
    private NoticeSoundTypePreference noticeSoundPref;
    private WidgetLabelStylePreference widgetLabelStylePref;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.pref_general, container, false);
        PreferenceView pv;
        SwitchPreferenceView switchView;
        // The saver captures prefs as it is now; prefs is assigned in onCreate(Bundle).
        SwitchPreferenceEditor onPrefChangeListener = new SwitchPreferenceEditor(prefs);

        // Only rows added to prefList are refreshed from prefs; the sound test, backup and restore
        // rows only navigate, so they are left out.
        ArrayList<PreferenceView> prefList = new ArrayList<>();
        pv = (IntListPreferenceView) fragmentView.findViewById(R.id.clock_stream_type);
        pv.setOnPreferenceClickListener(clockStreamPref);
        prefList.add(pv);

        pv = (IntListPreferenceView) fragmentView.findViewById(R.id.clock_reading_mode);
        pv.setOnPreferenceClickListener(readingModePref);
        prefList.add(pv);

        IntListPreferenceView playerVersionView = (IntListPreferenceView) fragmentView.findViewById(R.id.player_version);
        playerVersionView.setDefaultValue(1);
        playerVersionView.setOnPreferenceClickListener(playerVersionPref);
        prefList.add(playerVersionView);

        pv = (VoiceDelayPreferenceView) fragmentView.findViewById(R.id.voice_delay);
        pv.setOnPreferenceClickListener(voiceDelayPref);
        prefList.add(pv);

        // All four switch rows share the one SwitchPreferenceEditor built above.
        switchView = (SwitchPreferenceView) fragmentView.findViewById(R.id.auto_silent_mode);
        switchView.setOnPreferenceChangeListener(onPrefChangeListener);
        prefList.add(switchView);

        StringListPreferenceView noticeSoundView = (StringListPreferenceView) fragmentView.findViewById(R.id.notice_sound_type);
        noticeSoundView.setDefaultValue("2");
        noticeSoundView.setOnPreferenceClickListener(noticeSoundPref);
        prefList.add(noticeSoundView);

        pv = (PreferenceView) fragmentView.findViewById(R.id.sound_test);
        pv.setOnPreferenceClickListener(new PreferenceView.OnPreferenceClickListener() {
            @Override
            public void onPreferenceClick(PreferenceView preferenceView) {
                GenPrefFragment.this.replaceFragment(new SoundTestFragment(), getContainerId());
            }
        });

        pv = (StringListPreferenceView) fragmentView.findViewById(R.id.widget_label_style);
        pv.setOnPreferenceClickListener(widgetLabelStylePref);
        prefList.add(pv);

        switchView = (SwitchPreferenceView) fragmentView.findViewById(R.id.disable_widget_background);
        switchView.setOnPreferenceChangeListener(onPrefChangeListener);
        prefList.add(switchView);

        switchView = (SwitchPreferenceView) fragmentView.findViewById(R.id.widget_using_small_icon);
        switchView.setOnPreferenceChangeListener(onPrefChangeListener);
        prefList.add(switchView);

        switchView = (SwitchPreferenceView) fragmentView.findViewById(R.id.widget_update_exactly);
        switchView.setOnPreferenceChangeListener(onPrefChangeListener);
        prefList.add(switchView);
        // Exact widget updates can be switched only from KitKat (API 19) on; earlier versions show
        // the row disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            switchView.setEnabled(false);
        } else {
            switchView.setEnabled(true);
        }

        pv = (PreferenceView) fragmentView.findViewById(R.id.backup);
        pv.setOnPreferenceClickListener(new PreferenceView.OnPreferenceClickListener() {
            @Override
            public void onPreferenceClick(PreferenceView preferenceView) {
                openBackup();
            }
        });

        pv = (PreferenceView) fragmentView.findViewById(R.id.restore);
        pv.setOnPreferenceClickListener(new PreferenceView.OnPreferenceClickListener() {
            @Override
            public void onPreferenceClick(PreferenceView preferenceView) {
                openRestore();
            }
        });

        // The back row pops this screen off the back stack.
        bindRootClick(fragmentView.findViewById(R.id.back));

        // The rows go to prefGroup as an array, in the order they were added.
        PreferenceView[] prefViews = new PreferenceView[prefList.size()];
        prefList.toArray(prefViews);
        this.prefGroup.setPreferenceViews(prefViews);

        return fragmentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Helpers are asked in a fixed order; the first to return true consumes the result, and
        // only results that none claims reach the superclass.
        if (clockStreamPref.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (readingModePref.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (playerVersionPref.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (voiceDelayPref.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (noticeSoundPref.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (widgetLabelStylePref.onActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefGroup = new PreferenceViewUpdater();
        prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        clockStreamPref = new ClockStreamTypeUpdater(this, prefs, 1);
        readingModePref = new ClockReadingModeUpdater(this, prefs, 2);
        playerVersionPref = new EngineVersionPreference(this, prefs, 3);
        voiceDelayPref = new VoiceDelayEditor(this, 4);
        noticeSoundPref = new NoticeSoundTypePreference(this, prefs, 5);
        widgetLabelStylePref = new WidgetLabelStylePreference(this, prefs, 6);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleResId(R.string.top_button_to_misc_pref);
    }

    /**
     * Does nothing unless the host activity provides ExportImportTargets; otherwise starts the
     * import screen class it names.
     */
    private void openRestore() {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof ExportImportTargets)) {
            return;
        }
        ExportImportTargets config = (ExportImportTargets)activity;
        startActivity(new Intent(getContext(), config.getImportScreen()));
    }

    /**
     * Does nothing unless the host activity provides ExportImportTargets; otherwise starts the
     * export screen class it names.
     */
    private void openBackup() {
        FragmentActivity activity = getActivity();
        if (activity == null || !(activity instanceof ExportImportTargets)) {
            return;
        }
        ExportImportTargets config = (ExportImportTargets)activity;
        startActivity(new Intent(getContext(), config.getExportScreen()));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the rows handed over in onCreateView; prefGroup itself is kept until onDestroy.
        prefGroup.release();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing first makes the rows show values changed while the screen was hidden, before
        // live updates resume.
        prefGroup.refresh(prefs);
        // Registered here and unregistered in onPause(), so the two calls must stay paired.
        prefGroup.register(prefs);
    }

    @Override
    public void onPause() {
        super.onPause();
        prefGroup.unregister(prefs);

        LogUtil.verbose("GenPrefFragment", "onPause: Start updating widget");
        // getAlarmClassProvider throws when the host lacks ScreenConfigProvider. The catch also
        // covers that, so onPause() always completes.
        try {
            Context context = getContext();
            // Each time this screen is left, the control service named by the screen configuration
            // is asked to update the widgets, so settings changed here reach them.
            Intent ctrl = new Intent(IntentActions.buildActionName(context, "UpdateWidgets"));
            ctrl.putExtra("WidgetClass", 0);
            ctrl.setClass(context, getAlarmClassProvider().getCtrlServiceClass());
            context.startService(ctrl);
        } catch (Exception ex) {
            LogUtil.warn("GenPrefFragment", ex);
        }
        LogUtil.verbose("GenPrefFragment", "onPause: end");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every helper is dropped here and rebuilt in onCreate(Bundle).
        prefGroup = null;
        prefs = null;
        clockStreamPref = null;
        readingModePref = null;
        playerVersionPref = null;
        voiceDelayPref = null;
        noticeSoundPref = null;
        widgetLabelStylePref = null;
    }
}
