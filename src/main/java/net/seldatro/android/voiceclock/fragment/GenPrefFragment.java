package net.seldatro.android.voiceclock.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.a.m;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import net.seldatro.android.preference.controller.PreferenceValueSaver;
import net.seldatro.android.preference.controller.PreferenceViewController;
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
 * Each row either saves through PreferenceValueSaver or opens one of the helper editors. prefGroup
 * holds the rows in order to refresh them from prefs.
 */
public class GenPrefFragment extends ClickableRootFragment {

    private SharedPreferences prefs;
    private PreferenceViewController prefGroup;

    private ClockStreamTypeUpdater clockStreamPref;
    private ClockReadingModeUpdater readingModePref;
    private EngineVersionPreference playerVersionPref;
    private VoiceDelayEditor voiceDelayPref;
    private NoticeSoundTypePreference noticeSoundPref;
    private WidgetLabelStylePreference widgetLabelStylePref;

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.pref_general, container, false);
        PreferenceView pv;
        SwitchPreferenceView switchView;
        // The saver captures prefs as it is now; prefs is assigned in a(Bundle).
        PreferenceValueSaver onPrefChangeListener = new PreferenceValueSaver(prefs);

        ArrayList<PreferenceView> prefList = new ArrayList<>();
        pv = (IntListPreferenceView) fragmentView.findViewById(R.id.clock_stream_type);
        pv.setOnPreferenceClickListener(clockStreamPref);
        prefList.add(pv);

        pv = (IntListPreferenceView) fragmentView.findViewById(R.id.clock_reading_mode);
        pv.setOnPreferenceClickListener(readingModePref);
        prefList.add(pv);

        IntListPreferenceView playerVersionView = (IntListPreferenceView) fragmentView.findViewById(R.id.player_version);
        // Value used when nothing is stored for this row.
        playerVersionView.setDefaultValue(1);
        playerVersionView.setOnPreferenceClickListener(playerVersionPref);
        prefList.add(playerVersionView);

        pv = (VoiceDelayPreferenceView) fragmentView.findViewById(R.id.voice_delay);
        pv.setOnPreferenceClickListener(voiceDelayPref);
        prefList.add(pv);

        switchView = (SwitchPreferenceView) fragmentView.findViewById(R.id.auto_silent_mode);
        switchView.setOnPreferenceChangeListener(onPrefChangeListener);
        prefList.add(switchView);

        StringListPreferenceView noticeSoundView = (StringListPreferenceView) fragmentView.findViewById(R.id.notice_sound_type);
        noticeSoundView.setDefaultValue("2");
        noticeSoundView.setOnPreferenceClickListener(noticeSoundPref);
        prefList.add(noticeSoundView);

        // The sound test row holds no value, so it is not added to prefList and prefGroup never
        // updates it.
        pv = (PreferenceView) fragmentView.findViewById(R.id.sound_test);
        pv.setOnPreferenceClickListener(new PreferenceView.OnPreferenceClickListener() {
            @Override
            public void onPreferenceClick(PreferenceView preferenceView) {
                GenPrefFragment.this.a(new SoundTestFragment(), h());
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
        // Exact widget updating can be switched only on API 19 (KitKat) and later.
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

        bindRootClick(fragmentView.findViewById(R.id.back));

        // prefGroup receives only the rows collected in prefList.
        PreferenceView[] prefViews = new PreferenceView[prefList.size()];
        prefList.toArray(prefViews);
        this.prefGroup.setViews(prefViews);

        return fragmentView;
    }

    @Override
    public void a(int requestCode, int resultCode, Intent data) {
        // Each helper returns true only for its own request code. The first match ends the chain,
        // and unmatched results go to super.
        if (clockStreamPref.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (readingModePref.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (playerVersionPref.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (voiceDelayPref.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (noticeSoundPref.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        if (widgetLabelStylePref.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.a(requestCode, resultCode, data);
    }

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);

        prefGroup = new PreferenceViewController();
        prefs = PreferenceManager.getDefaultSharedPreferences(l());

        // Request codes 1 to 6 must stay distinct, or a helper would consume another helper's
        // result.
        clockStreamPref = new ClockStreamTypeUpdater(this, prefs, 1);
        readingModePref = new ClockReadingModeUpdater(this, prefs, 2);
        playerVersionPref = new EngineVersionPreference(this, prefs, 3);
        voiceDelayPref = new VoiceDelayEditor(this, 4);
        noticeSoundPref = new NoticeSoundTypePreference(this, prefs, 5);
        widgetLabelStylePref = new WidgetLabelStylePreference(this, prefs, 6);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        d(R.string.top_button_to_misc_pref);
    }

    /**
     * Does nothing when the host does not implement ExportImportTargets.
     */
    private void openRestore() {
        m activity = m();
        if (activity == null || !(activity instanceof ExportImportTargets)) {
            return;
        }
        ExportImportTargets config = (ExportImportTargets)activity;
        a(new Intent(l(), config.getImportScreen()));
    }

    private void openBackup() {
        m activity = m();
        if (activity == null || !(activity instanceof ExportImportTargets)) {
            return;
        }
        ExportImportTargets config = (ExportImportTargets)activity;
        a(new Intent(l(), config.getExportScreen()));
    }

    @Override
    public void f() {
        super.f();
        prefGroup.clearViews();
    }

    @Override
    public void r() {
        super.r();
        prefGroup.updateViews(prefs);
        // Registered here and unregistered in s(), so the two calls must stay paired.
        prefGroup.registerListener(prefs);
    }

    @Override
    public void s() {
        super.s();
        prefGroup.unregisterListener(prefs);

        LogUtil.verbose("GenPrefFragment", "onPause: Start updating widget");
        // getAlarmClassProvider throws when the host lacks ScreenConfigProvider. The catch also
        // covers that, so s() always completes.
        try {
            Context context = l();
            Intent ctrl = new Intent(IntentActions.buildActionName(context, "UpdateWidgets"));
            // WidgetClass 0 is sent with every widget update request from this screen.
            ctrl.putExtra("WidgetClass", 0);
            ctrl.setClass(context, getAlarmClassProvider().getCtrlServiceClass());
            context.startService(ctrl);
        } catch (Exception ex) {
            LogUtil.warn("GenPrefFragment", ex);
        }
        LogUtil.verbose("GenPrefFragment", "onPause: end");
    }

    @Override
    public void t() {
        super.t();
        // Every helper is dropped here and rebuilt in a(Bundle).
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
