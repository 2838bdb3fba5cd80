/*
 * Settings row with an on/off switch bound to a boolean preference. updateViews sets the switch
 * from the stored value or the XML default. A tap on the row flips the switch, reports the new
 * state to the change listener and then to the regular click listener. Nothing in this class
 * writes the preference, so persisting the toggle is up to those listeners.
 */
package net.seldatro.android.preference.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import net.seldatro.android.preference.R;

/**
 * ON/OFF を切り替える設定行です。値は boolean で保存されます。
 */
public class SwitchPreferenceView extends BasePreferenceView {

    /**
     * スイッチが切り替えられた時のリスナーです。
     */
    public interface OnPreferenceChangeListener {
        void onPreferenceChange(SwitchPreferenceView view, boolean checked);
    }

    private CompoundButton switchView;

    private boolean defaultValue;

    private OnPreferenceChangeListener changeListener;

    public SwitchPreferenceView(final Context context) {
        super(context);
    }

    public SwitchPreferenceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchPreferenceView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public SwitchPreferenceView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.preference_switch;
    }

    @Override
    protected void loadAttributes(final TypedArray typedArray) {
        super.loadAttributes(typedArray);
        defaultValue = typedArray.getBoolean(R.styleable.PreferenceView_android_defaultValue, false);
    }

    @Override
    protected void findViews() {
        super.findViews();
        // The layout must contain a CompoundButton with id switch_widget, because updateViews and
        // onPreferenceClick use it without a null check.
        switchView = (CompoundButton) findViewById(R.id.switch_widget);
    }

    public void setOnPreferenceChangeListener(final OnPreferenceChangeListener listener) {
        this.changeListener = listener;
    }

    @Override
    public void updateViews(final SharedPreferences preferences) {
        super.updateViews(preferences);
        // Setting the checked state here does not call changeListener, so refreshing the row is
        // not reported as a user change.
        switchView.setChecked(preferences.getBoolean(getPreferenceKey(), defaultValue));
    }

    /**
     * クリックでスイッチを切り替えてリスナーに通知します。
     */
    @Override
    protected void onPreferenceClick() {
        // Toggled first so that isChecked reports the new value; for example, a switch that was
        // off passes true to the listener.
        switchView.toggle();
        if (changeListener != null) {
            changeListener.onPreferenceChange(this, switchView.isChecked());
        }
        super.onPreferenceClick();
    }
}
