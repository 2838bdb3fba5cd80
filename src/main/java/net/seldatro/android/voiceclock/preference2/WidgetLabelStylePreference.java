/*
 * Configures a string-list editor for the clock widget's label style. The key and stored values
 * come from resources in initConfig, while getLabels supplies a separate label array for the
 * selector.
 */
package net.seldatro.android.voiceclock.preference2;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.app.Fragment;

import net.seldatro.android.app.R;
import net.seldatro.android.preference.controller.StringListPreferenceEditor;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.preference.view.StringListPreferenceView;

/**
 * 時計ウィジェットのラベルスタイル を設定する Preference を提供します
 */
public class WidgetLabelStylePreference extends StringListPreferenceEditor {

    public WidgetLabelStylePreference(Fragment fragment, SharedPreferences preferences, int requestCode) {
        super(fragment, preferences, requestCode);
    }

    @Override
    protected void initConfig(PreferenceView view) {
        Resources resources = fragment.getContext().getResources();
        // A fresh config replaces the previous one on every call, and the view argument is not
        // read here.
        config = new StringListConfig();
        config.key = resources.getString(R.string.pref_key_widget_label_style);
        config.values = resources.getStringArray(R.array.pref_widget_label_styles_values);
    }

    @Override
    protected String[] getLabels(StringListPreferenceView view) {
        // The labels come from a selector-specific resource array, read again on each call, and
        // not from the view passed in.
        return fragment.getContext().getResources().getStringArray(R.array.pref_widget_label_styles_labels_for_selector);
    }
}
