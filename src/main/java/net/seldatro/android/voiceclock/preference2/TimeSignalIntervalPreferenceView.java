/*
 * Shows the time signal interval as a number of minutes and, on API level 23 and above, a warning
 * when the interval is short. loadAttributes takes the default interval from the
 * android:defaultValue attribute, and findViews binds the text view that shows the value.
 * updateViews reads the stored string, parses it into IntervalState and formats the text.
 * onPreferenceChange redraws for this view's key when the base class did not take the change.
 * IntervalState holds the value and the default, which copyFrom and the parcel carry in a fixed
 * order.
 */
package net.seldatro.android.voiceclock.preference2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.TextView;

import net.seldatro.android.preference.view.BasePreferenceView;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;
import net.seldatro.android.voiceclock.player2.WarningIconUtil;

/**
 * 時報の間隔設定を選択するViewクラス
 */
public class TimeSignalIntervalPreferenceView extends BasePreferenceView {

    /** 値表示View */
    private TextView valueView;

    public TimeSignalIntervalPreferenceView(Context context) {
        super(context);
    }

    public TimeSignalIntervalPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimeSignalIntervalPreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public TimeSignalIntervalPreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getDefaultLayout() {
        return net.seldatro.android.preference.R.layout.preference_string;
    }

    @Override
    protected PreferenceView.State createState() {
        return new IntervalState();
    }

    @Override
    protected BasePreferenceView.BaseViewSavedState createSavedState(Parcelable parcelable) {
        return newSavedState(parcelable);
    }

    @Override
    protected PreferenceView.SavedState onCreateSavedState(Parcelable parcelable) {
        return newSavedState(parcelable);
    }

    protected SavedState newSavedState(Parcelable superState) {
        // Casts state to IntervalState, which createState and SavedState.newState supply.
        return new SavedState(superState, (IntervalState) state);
    }

    @Override
    protected void loadAttributes(TypedArray typedArray) {
        final String TAG = "StringPreferenceView";
        LogUtil.debug(TAG, "loadAttributes: start");
        super.loadAttributes(typedArray);
        LogUtil.debug(TAG, "loadAttributes: preferenceKey = " + getPreferenceKey());
        IntervalState state = (IntervalState) this.state;

        // The attribute comes as a string; Integer.valueOf throws NumberFormatException if it is
        // not a decimal int, so the attribute must be numeric.
        final String defaultValueString = typedArray.getString(
                net.seldatro.android.preference.R.styleable.PreferenceView_android_defaultValue);
        if (defaultValueString != null) {
            state.defaultInterval = Integer.valueOf(defaultValueString);
        } else {
            // 30分
            state.defaultInterval = 1800000;
        }
        LogUtil.debug(TAG, "loadAttributes: defaultValue = " + state.defaultInterval);
    }

    @Override
    public boolean onPreferenceChange(SharedPreferences sharedPreferences, String key) {
        boolean ret = false;
        if (!super.onPreferenceChange(sharedPreferences, key)) {
            // This view's own key is compared only when the base class did not handle the change;
            // a null key never matches.
            String prefKey = getPreferenceKey();
            if (key != null && key.equals(prefKey)) {
                updateViews(sharedPreferences);
                ret = true;
            }
        }
        return ret;
    }

    @Override
    protected void findViews() {
        super.findViews();
        // valueView is bound here and updateViews writes to it, so findViews must run before
        // updateViews.
        this.valueView = (TextView) findViewById(android.R.id.text1);
    }

    @Override
    public void updateViews(SharedPreferences sharedPreferences) {
        String prefKey = getPreferenceKey();
        final String TAG = "StringPreferenceView";
        LogUtil.debug(TAG, "updateViews: preferenceKey = " + prefKey);
        super.updateViews(sharedPreferences);
        // With no key or no preferences, the base update still runs, but the value text and the
        // warning keep their previous content.
        if (prefKey != null && sharedPreferences != null) {
            IntervalState state = (IntervalState) this.state;
            // The interval is stored as a string. A missing entry yields the default as a string,
            // which then parses back to the default.
            String valueString = sharedPreferences.getString(prefKey, String.valueOf(state.defaultInterval));
            LogUtil.debug(TAG, "updateViews: valueString = " + valueString);
            try {
                state.intervalValue = Integer.valueOf(valueString);
            } catch (Exception e) {
                // A stored value that is not an int, such as "abc", falls back to the default.
                state.intervalValue = state.defaultInterval;
            }
            LogUtil.debug(TAG, "updateViews: value = \"" + state.intervalValue + "\"");
            String introFormat = this.getContext().getString(R.string.pref_misc_time_signal_interval_value_format);
            // Integer division drops any remainder, so a value that is not a whole multiple of
            // minuteMillis is shown rounded down.
            String intro = introFormat.replace("#minutes#",
                    String.valueOf(state.intervalValue / TimeSignalIntervalPreferenceEditor.minuteMillis));
            this.valueView.setText(intro);

            // 警告アイコンの表示
            int interval = MainPreferences.getTimeSignalInterval(this.getContext());
            // Below API 23 neither branch runs, so the icon and summary keep whatever they held
            // before.
            if (Build.VERSION.SDK_INT >= 23) {
                // 15 * 60 * 1000 is 900000. An interval below that with the alarm clock option off
                // shows the icon and the notice; any other case clears both.
                if (interval < 15 * 60 * 1000 && !MainPreferences.isTimeSignalUseAlarmClock(this.getContext())) {
                    this.setSummaryIcon(WarningIconUtil.createWarningIcon(this.getContext()));
                    this.setSummary(this.getContext().getString(R.string.pref_misc_time_signal_interval_m_notice));
                } else {
                    this.setSummaryIcon(null);
                    this.setSummary(null);
                }
            }
        }
    }

    private static class SavedState extends BasePreferenceView.BaseViewSavedState {
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };

        private SavedState(Parcel in) {
            super(in);
        }

        private SavedState(Parcelable superState, BasePreferenceView.BaseViewState state) {
            super(superState, state);
        }

        @Override
        protected PreferenceView.State newState() {
            return new IntervalState();
        }
    }


    /**
     * Both fields are carried through copyFrom and the parcel, so a restored state has both the
     * value and the default.
     */
    private static class IntervalState extends BasePreferenceView.BaseViewState {
        private int intervalValue;
        private int defaultInterval;

        @Override
        protected void copyFrom(PreferenceView.State newState) {
            super.copyFrom(newState);
            if (newState instanceof IntervalState) {
                IntervalState state = (IntervalState) newState;
                this.intervalValue = state.intervalValue;
                this.defaultInterval = state.defaultInterval;
            }
        }

        @Override
        protected void readFrom(Parcel in) {
            super.readFrom(in);
            // Same order as writeTo: the base fields, then intervalValue, then defaultInterval.
            this.intervalValue = in.readInt();
            this.defaultInterval = in.readInt();
        }

        @Override
        protected void writeTo(Parcel out) {
            super.writeTo(out);
            out.writeInt(this.intervalValue);
            out.writeInt(this.defaultInterval);
        }
    }
}
