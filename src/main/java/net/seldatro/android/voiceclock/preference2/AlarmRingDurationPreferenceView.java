/*
 * Shows one alarm's ring duration as a number-and-unit preference row on top of
 * NumberAndUnitPreferenceView. setAlarmId must run first: it stores the alarm ID in the state,
 * passes the duration key to setPreferenceKey, builds the ring-type key and fills the keys list
 * that onPreferenceChange matches against. updateViews lets the superclass refresh first and then
 * enables the row only when the ring type is 1. The alarm ID is parceled with the superclass state
 * through RingDurationSavedState, which all three saved-state hooks return.
 */
package net.seldatro.android.voiceclock.preference2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import java.util.ArrayList;

import net.seldatro.android.preference.view.NumberAndUnitPreferenceView;
import net.seldatro.android.preference.view.NumberPreferenceView;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;

/**
 * PreferenceView which is associated with Preference type: alarm ring duration.<br>
 *
 */
public class AlarmRingDurationPreferenceView extends NumberAndUnitPreferenceView {
    /**
     * Ring-type key built by setAlarmId; null until it has run.
     */
    private String typeKey;
    /**
     * Specified preference keys.
     */
    private final ArrayList<String> keys = new ArrayList<>(2);

    /**
     * Constructs instance.
     *
     * @param context context
     */
    public AlarmRingDurationPreferenceView(Context context) {
        super(context);
    }

    /**
     * Constructs instance.
     *
     * @param context context
     * @param attrs   attributes
     */
    public AlarmRingDurationPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Constructs instance.
     *
     * @param context  context
     * @param attrs    attributes
     * @param defStyle defStyle
     */
    public AlarmRingDurationPreferenceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Constructs instance.
     *
     * @param context  context
     * @param attrs    attributes
     * @param defStyle defStyle
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public AlarmRingDurationPreferenceView(Context context, AttributeSet attrs, int defStyle, int res) {
        super(context, attrs, defStyle, res);
    }

    @Override
    protected PreferenceView.ViewState createState() {
        // Every cast of state to RingDurationState in this class depends on this type.
        return new RingDurationState();
    }

    @Override
    protected NumberAndUnitPreferenceView.NumberAndUnitSavedState createNumberAndUnitSavedState(Parcelable superState) {
        // This hook and the two below all return the same wrapper, so whichever one the superclass
        // calls, the alarm ID is saved.
        return wrapSavedState(superState);
    }

    @Override
    public boolean onPreferenceChange(SharedPreferences pref, String key) {
        LogUtil.debug("AlarmRingDurationPreferenceView", "onPreferenceChange: key = " + key);

        // The list holds the duration and ring-type keys after setAlarmId and is empty before it,
        // so then this returns false.
        boolean b = keys.contains(key);
        if (b) {
            updateViews(pref);
        }
        return b;
    }

    @Override
    public void updateViews(SharedPreferences pref) {
        LogUtil.debug("AlarmRingDurationPreferenceView", "updateViews: start");
        // The superclass refresh runs first; the enabled state is set afterwards, with a missing
        // ring type read as 1, so the row stays enabled.
        super.updateViews(pref);

        // enabled only for ring type 1
        setEnabled(pref.getInt(typeKey, 1) == 1);
    }

    @Override
    protected NumberPreferenceView.NumberSavedState createNumberSavedState(Parcelable superState) {
        return wrapSavedState(superState);
    }

    @Override
    protected PreferenceView.SavedViewState createSavedState(Parcelable superState) {
        return wrapSavedState(superState);
    }

    public void setAlarmId(int alarmId) {
        ((RingDurationState) state).alarmId = alarmId;
        // The duration key becomes the superclass's own preference key, which getPreferenceKey
        // returns below.
        setPreferenceKey(MainPreferences.formatKey(getContext(), R.string.pref_key_alarm_ring_duration_format, alarmId));
        typeKey = MainPreferences.formatKey(getContext(), R.string.pref_key_alarm_ring_type_format, alarmId);
        // Clearing first makes a repeated call replace the keys rather than add to them.
        keys.clear();
        keys.add(getPreferenceKey());
        keys.add(typeKey);

        LogUtil.debug("AlarmRingDurationPreferenceView", "setAlarmId: alarmId = " + alarmId
                + ", typeKey = " + typeKey + ", durationKey = " + getPreferenceKey());
    }

    protected RingDurationSavedState wrapSavedState(Parcelable superState) {
        // Wraps the live state object of this view.
        return new RingDurationSavedState(superState, (RingDurationState) state);
    }

    /**
     * Extends the number-and-unit saved state so the alarm ID travels with it.
     */
    private static class RingDurationSavedState extends NumberAndUnitPreferenceView.NumberAndUnitSavedState {
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {

            public RingDurationSavedState create(Parcel source) {
                return new RingDurationSavedState(source);
            }

            public RingDurationSavedState[] createArray(int size) {
                return new RingDurationSavedState[size];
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

        private RingDurationSavedState(Parcel source) {
            super(source);
        }

        RingDurationSavedState(Parcelable superState, RingDurationState viewState) {
            super(superState, viewState);
        }

        @Override
        protected PreferenceView.ViewState newViewState() {
            // Gives a fresh RingDurationState, whose readFrom also reads the alarm ID.
            return new RingDurationState();
        }
    }

    private static class RingDurationState extends NumberAndUnitPreferenceView.NumberAndUnitState {

        private int alarmId;

        @Override
        protected void readFrom(Parcel source) {
            super.readFrom(source);
            // The alarm ID is read after the superclass fields, matching the order in writeTo.
            alarmId = source.readInt();
        }

        @Override
        protected void copyFrom(PreferenceView.ViewState otherState) {
            super.copyFrom(otherState);
            // Another state type passes only the superclass fields; the alarm ID stays as it was.
            if (otherState instanceof RingDurationState) {
                alarmId = ((RingDurationState) otherState).alarmId;
            }
        }

        @Override
        protected void writeTo(Parcel dest) {
            super.writeTo(dest);
            // Written last, after the superclass fields, as readFrom expects.
            dest.writeInt(alarmId);
        }
    }
}
