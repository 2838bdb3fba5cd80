/*
 * Shows one alarm's day-of-week setting as a summary line in a preference row and keeps that line
 * current. setAlarmId must run before updateViews or onPreferenceChange, because it stores the
 * alarm ID and builds the per-alarm preference keys those methods read and match against.
 * updateViews reads the repeat type, the single day and the repeat-day flags, enables the row only
 * for repeat type 2, and hands the values to setValue, which copies them into the DayOfWeekState
 * and writes the summary text. That state, alarm ID included, is parceled through SavedState, and
 * restoreState redraws the summary from it.
 */
package net.seldatro.android.voiceclock.preference2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;

/**
 * PreferenceView which is associated with Preference type: alarm day of week.<br>
 *
 */
public class AlarmDayOfWeekPreferenceView extends PreferenceView {
    /**
     * Per-alarm keys built by setAlarmId; both stay null until it has run.
     */
    private String repeatTypeKey, dayOfWeekKey;
    /**
     * Set in onCreateChildViews; while it is null, setValue and restoreState update only the
     * state, not the text.
     */
    protected TextView valueView;

    /**
     * Preference keys of properties.
     */
    private final ArrayList<String> keys = new ArrayList<>(2);
    /**
     * Resource cache.
     */
    private final Resources resources;

    /**
     * Constructs instance.
     *
     * @param context context
     */
    public AlarmDayOfWeekPreferenceView(Context context) {
        // Each constructor caches the resources that setValue passes to getDayOfWeekSummary.
        super(context);
        resources = context.getResources();
    }

    /**
     * Constructs instance.
     *
     * @param context context
     * @param attrs   attributes
     */
    public AlarmDayOfWeekPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        resources = context.getResources();
    }

    /**
     * Constructs instance.
     *
     * @param context  context
     * @param attrs    attributes
     * @param defStyle defStyle
     */
    public AlarmDayOfWeekPreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        resources = context.getResources();
    }

    /**
     * Constructs instance.
     *
     * @param context  context
     * @param attrs    attributes
     * @param defStyle defStyle
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AlarmDayOfWeekPreferenceView(Context context, AttributeSet attrs, int defStyle, int res) {
        super(context, attrs, defStyle, res);
        resources = context.getResources();
    }

    @Override
    protected int getDefaultLayout() {
        // The summary is written into the android.R.id.text1 view that onCreateChildViews looks up
        // in this layout.
        return net.seldatro.android.preference.R.layout.preference_string;
    }

    /**
     * Get preference summary string.
     *
     * @param dayOfWeek          day of week
     * @param repeatByDayOfWeeks repeat day
     * @return summary string
     */
    public static String getDayOfWeekSummary(Resources resources, int dayOfWeek, boolean[] repeatByDayOfWeeks) {
        // A dayOfWeek of 7 means repeat on chosen days: each set flag adds its short label, so
        // flags {true,false,true,false,false,false,false} give label 0, a comma, then label 2, and
        // no set flags give "". Values 0 to 6 pick one full label; any other value gives "". Flags
        // are indexed straight into the label array, so it must be at least as long as the flags.
        String summary;
        if (dayOfWeek == 7) {
            // calculate repeat days summary
            String[] dayOfWeekLabels = resources.getStringArray(R.array.pref_alarm_day_of_week_short_labels);
            StringBuilder str = new StringBuilder();
            // Puts a comma before every chosen label except the first, so the list has no leading
            // or trailing comma.
            boolean first = true;
            for (int i = 0; i < repeatByDayOfWeeks.length; i++) {
                if (repeatByDayOfWeeks[i]) {
                    if (first) {
                        first = false;
                    } else {
                        str.append(",");
                    }
                    str.append(dayOfWeekLabels[i]);
                }
            }
            LogUtil.debug("DayOfWeekPrefView", "getDayOfWeekSummary: result = " + str.toString());
            summary = str.toString();
        } else {
            // calculate day of week summary
            summary = dayOfWeek >= 0 && dayOfWeek < 7 ?
                    resources.getStringArray(R.array.pref_alarm_day_of_week_labels)[dayOfWeek] :
                    "";
        }

        return summary;
    }

    @Override
    protected PreferenceView.ViewState createState() {
        // The state built here is what every getter, setValue and restoreState cast to
        // DayOfWeekState.
        return createDayOfWeekState();
    }

    @Override
    public boolean onPreferenceChange(SharedPreferences pref, String key) {
        LogUtil.debug("DayOfWeekPrefView", "onPreferenceChange: key = " + key);

        // After setAlarmId the list holds the repeat type, day-of-week and repeat-by-day keys;
        // before it, the list is empty and this always returns false. The return value tells the
        // caller whether the change was handled here.
        boolean b = keys.contains(key);
        if (b) {
            updateViews(pref);
        }
        return b;
    }

    @Override
    protected void onCreateChildViews() {
        super.onCreateChildViews();
        // Stays null if the layout has no android.R.id.text1 view.
        valueView = (TextView) findViewById(android.R.id.text1);
        LogUtil.debug("DayOfWeekPrefView", "onCreateChildViews: valueView = " + valueView);
    }

    @Override
    public void updateViews(SharedPreferences pref) {
        LogUtil.debug("DayOfWeekPrefView", "updateViews: start");

        // Missing keys read as 0, so an alarm with no stored repeat type gets a disabled row, and
        // no stored day shows label 0.
        int repeatType = pref.getInt(repeatTypeKey, 0);
        int dayOfWeek = pref.getInt(dayOfWeekKey, 0);
        // getAlarmId reads the state, so this uses the ID from setAlarmId, or 0 if it has not run.
        boolean[] repeatByDayOfWeek = MainPreferences.getRepeatDaysOfWeek(getContext(), pref, getAlarmId());

        // enabled only for repeat type 2
        setEnabled(repeatType == 2);
        // The summary is still written when the row is disabled.
        setValue(dayOfWeek, repeatByDayOfWeek);
    }

    @Override
    protected void restoreState(PreferenceView.SavedViewState otherState) {
        // The base restore runs first; the summary is then rebuilt from the state only if the
        // child views exist.
        super.restoreState(otherState);
        if (valueView != null) {
            setValue(
                    ((DayOfWeekState) state).dayOfWeek,
                    ((DayOfWeekState) state).repeatByDayOfWeek);
        }
    }

    /**
     * A new state has alarm ID 0, day 0 and seven false flags.
     */
    protected AlarmDayOfWeekPreferenceView.DayOfWeekState createDayOfWeekState() {
        return new AlarmDayOfWeekPreferenceView.DayOfWeekState();
    }

    @Override
    protected PreferenceView.SavedViewState createSavedState(Parcelable superState) {
        return wrapSavedState(superState);
    }

    /**
     * Returns alarm ID.
     *
     * @return alarm ID
     */
    public int getAlarmId() {
        // Returns 0 until setAlarmId runs, as int fields start at zero.
        return ((AlarmDayOfWeekPreferenceView.DayOfWeekState) state).alarmId;
    }

    /**
     * Returns day of week.
     *
     * @return day of week
     */
    public int getDayOfWeek() {
        return ((DayOfWeekState) state).dayOfWeek;
    }

    /**
     * Returns selected days.
     *
     * @return selected days
     */
    public boolean[] getRepeatByDayOfWeek() {
        // Returns the state's own array, so changing its elements changes the view's state.
        return ((DayOfWeekState) state).repeatByDayOfWeek;
    }

    public void setAlarmId(int alarmId) {
        ((DayOfWeekState) state).alarmId = alarmId;
        // Both keys come from per-alarm format strings filled with the alarm ID.
        repeatTypeKey = MainPreferences.formatKey(getContext(), R.string.pref_key_alarm_repeat_type_format, alarmId);
        dayOfWeekKey = MainPreferences.formatKey(getContext(), R.string.pref_key_alarm_day_of_week_format, alarmId);

        // Clearing first means a second call with another ID replaces the keys instead of adding
        // to them.
        keys.clear();
        keys.add(repeatTypeKey);
        keys.add(dayOfWeekKey);
        // The repeat-by-day key is kept only for change matching; updateViews reads those flags
        // through MainPreferences.
        keys.add(MainPreferences.formatKey(getContext(), R.string.pref_key_alarm_repeat_by_day_of_week_format, alarmId));

        LogUtil.debug("DayOfWeekPrefView", "setAlarmId: alarmId = " + alarmId
                + ", keys = " + keys);
    }

    /**
     * Sets summary value.
     *
     * @param dayOfWeek      day of week
     * @param repeatByDaysOfWeek selected repeat days
     */
    public void setValue(int dayOfWeek, boolean[] repeatByDaysOfWeek) {
        LogUtil.debug("DayOfWeekPrefView", "setValue: dayOfWeek = " + dayOfWeek + ", repeatByDayOfWeek = " + Arrays.asList(repeatByDaysOfWeek));
        DayOfWeekState state = (DayOfWeekState) this.state;
        state.dayOfWeek = dayOfWeek;
        // Exactly seven flags are copied into the state's own array, so a shorter input throws
        // IndexOutOfBoundsException and the caller's array is not kept.
        System.arraycopy(repeatByDaysOfWeek, 0, state.repeatByDayOfWeek, 0, 7);

        if (valueView != null) {
            // calculate summary
            String summary = getDayOfWeekSummary(this.resources, dayOfWeek, repeatByDaysOfWeek);
            valueView.setText(summary);
        }
    }

    /**
     * Carries the DayOfWeekState through a parcel together with the parent's saved state.
     */
    private static class SavedState extends PreferenceView.SavedViewState {
        /**
         * createFromParcel and newArray delegate to the typed create and createArray.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

            public SavedState create(Parcel source) {
                return new SavedState(source);
            }

            public SavedState[] createArray(int size) {
                return new SavedState[size];
            }

            @Override
            public Object createFromParcel(Parcel source) {
                return this.create(source);
            }

            @Override
            public Object[] newArray(int size) {
                return this.createArray(size);
            }
        };

        private SavedState(Parcel source) {
            super(source);
        }

        private SavedState(Parcelable superState, AlarmDayOfWeekPreferenceView.DayOfWeekState viewState) {
            super(superState, viewState);
        }

        @Override
        protected PreferenceView.ViewState newViewState() {
            // Gives a fresh DayOfWeekState, the type whose readFrom reads the alarm ID, day and
            // flags.
            return new AlarmDayOfWeekPreferenceView.DayOfWeekState();
        }
    }

    protected AlarmDayOfWeekPreferenceView.SavedState wrapSavedState(Parcelable superState) {
        // Wraps the live state object of this view.
        return new AlarmDayOfWeekPreferenceView.SavedState(superState, (AlarmDayOfWeekPreferenceView.DayOfWeekState) this.state);
    }

    private static class DayOfWeekState extends PreferenceView.ViewState {

        private int alarmId;
        private int dayOfWeek;
        /**
         * Fixed at seven entries; setValue, copyFrom and readFrom fill it in place.
         */
        private final boolean[] repeatByDayOfWeek = new boolean[7];

        @Override
        protected void readFrom(Parcel source) {
            // Reads in the same order writeTo writes: base fields, alarm ID, day, then flags;
            // readBooleanArray needs the parceled length to match seven.
            super.readFrom(source);
            alarmId = source.readInt();
            dayOfWeek = source.readInt();
            source.readBooleanArray(repeatByDayOfWeek);
        }

        @Override
        protected void copyFrom(PreferenceView.ViewState otherState) {
            super.copyFrom(otherState);
            // Another state type passes only its base fields; the alarm fields here stay as they
            // were.
            if (otherState instanceof AlarmDayOfWeekPreferenceView.DayOfWeekState) {
                AlarmDayOfWeekPreferenceView.DayOfWeekState otherDayOfWeekState = (AlarmDayOfWeekPreferenceView.DayOfWeekState) otherState;
                this.alarmId = otherDayOfWeekState.alarmId;
                this.dayOfWeek = otherDayOfWeekState.dayOfWeek;
                System.arraycopy(otherDayOfWeekState.repeatByDayOfWeek, 0, this.repeatByDayOfWeek, 0, 7);
            }
        }

        @Override
        protected void writeTo(Parcel dest) {
            super.writeTo(dest);
            // This order must stay in step with readFrom.
            dest.writeInt(alarmId);
            dest.writeInt(dayOfWeek);
            dest.writeBooleanArray(repeatByDayOfWeek);
        }
    }
}
