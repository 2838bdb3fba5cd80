/*
 * Shows whether an alarm plays an external sound file and which file it is. setAlarmId derives
 * three preference keys from the alarm id and records the id in the view state. onPreferenceChange
 * redraws only when one of those keys changes. updateViews enables the row only for sound type 1
 * and picks a summary from the stored file name or path. The alarm id survives save and restore
 * through PreferenceState and SavedState, while the keys are rebuilt only by setAlarmId.
 */
package net.seldatro.android.voiceclock.preference2;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import java.io.File;
import java.util.ArrayList;

import net.seldatro.android.preference.view.BasePreferenceView;
import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;

/**
 * 外部音源選択に状態を示すViewクラス
 */
public class ExternalSoundPreferenceView extends BasePreferenceView {

    /** Preferenceの値の変更を検知するキーの一覧 */
    private final ArrayList<String> keys = new ArrayList<>(3);

    /** アラームIDから取得したアラーム音種別キー */
    private String soundTypeKey;
    /** アラームIDから取得した外部音ファイルパスキー */
    private String extPathKey;
    /** アラームIDから取得した外部音ファイル名キー */
    private String extFileNameKey;

    public ExternalSoundPreferenceView(Context context) {
        super(context);
    }

    public ExternalSoundPreferenceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExternalSoundPreferenceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public ExternalSoundPreferenceView(Context context, AttributeSet attrs, int defStyleAttr, int
            defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected PreferenceView.State createState() {
        return createPreferenceState();
    }

    @Override
    protected BasePreferenceView.BaseViewSavedState createSavedState(Parcelable parcelable) {
        // Casts the current state to PreferenceState, the type that createState provides.
        return new SavedState(parcelable, (PreferenceState) this.state);
    }

    @Override
    protected PreferenceView.SavedState onCreateSavedState(Parcelable parcelable) {
        return createSavedState(parcelable);
    }

    protected PreferenceState createPreferenceState() {
        return new PreferenceState();
    }

    @Override
    public boolean onPreferenceChange(SharedPreferences preferences, String key) {
        LogUtil.debug("DayOfWeekPrefView", "onPreferenceChange: key = " + key);
        // True only for the three keys of this view's alarm; updateViews then rereads all three.
        boolean result = keys.contains(key);
        if (result) {
            updateViews(preferences);
        }
        return result;
    }

    @Override
    public void updateViews(SharedPreferences preferences) {
        LogUtil.debug("DayOfWeekPrefView", "updateViews: start");
        // A missing type reads as 0, so the row stays disabled until the stored type is 1.
        int type = preferences.getInt(soundTypeKey, 0);
        this.setEnabled(type == 1);
        String path = preferences.getString(extPathKey, null);
        String fileName = preferences.getString(extFileNameKey, null);
        // The summary is chosen in this order: with no path, the undefined text is shown;
        // otherwise a stored file name wins; otherwise the part of the path after the last
        // separator is shown.
        if (path == null) {
            this.setSummary(getContext().getString(R.string.pref_value_alarm_sound_ext_path_undefined));
        } else {
            if (fileName != null) {
                this.setSummary(fileName);
            } else {
                try {
                    // Example: "/music/a.mp3" shows "a.mp3". A path with no separator gives index
                    // -1, so the whole path is shown.
                    final int slashIndex = path.lastIndexOf(File.separatorChar);
                    this.setSummary(path.substring(slashIndex + 1));
                } catch (Exception e) {
                    // Any exception here falls back to the undefined text.
                    LogUtil.warn("DayOfWeekPrefView", e);
                    this.setSummary(getContext().getString(R.string.pref_value_alarm_sound_ext_path_undefined));
                }
            }
        }
    }

    @Override
    protected int getDefaultLayout() {
        return net.seldatro.android.preference.R.layout.preference;
    }

    /**
     * このViewで使用するアラームIDを指定する。
     * @param id アラームID
     */
    public void setAlarmId(int id) {
        PreferenceState state = (PreferenceState) this.state;
        state.alarmId = id;
        // The keys are recomputed on every call, and the list is cleared first so keys from an
        // earlier alarm id stop matching.
        soundTypeKey =  MainPreferences.formatKey(getContext(), R.string.pref_key_alarm_sound_type_format, id);
        extPathKey = MainPreferences.formatKey(getContext(), R.string.pref_key_alarm_sound_ext_path_format, id);
        extFileNameKey = MainPreferences.formatKey(getContext(), R.string.pref_key_alarm_sound_ext_file_name_format, id);
        keys.clear();
        keys.add(soundTypeKey);
        keys.add(extPathKey);
        keys.add(extFileNameKey);
        LogUtil.debug("DayOfWeekPrefView",
                "setAlarmId: alarmId = " + id + ", typeKey = " + soundTypeKey +
                ", pathKey = " + extPathKey + ", fileNameKey = " + extFileNameKey);
    }

    /**
     * このViewで使用しているアラームIDを取得する
     * @return アラームID
     */
    public int getAlarmId() {
        return ((PreferenceState) this.state).alarmId;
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

        private SavedState(Parcelable superState, PreferenceState state) {
            super(superState, state);
        }

        @Override
        protected PreferenceView.State newState() {
            // On restore, a PreferenceState is created so readFrom can fill in alarmId.
            return new PreferenceState();
        }
    }


    /**
     * Adds the alarm id to the base state so that it is carried through copyFrom and the parcel.
     */
    private static class PreferenceState extends BasePreferenceView.BaseViewState {
        private int alarmId;

        @Override
        protected void copyFrom(PreferenceView.State newState) {
            super.copyFrom(newState);
            if (newState instanceof PreferenceState) {
                PreferenceState state = (PreferenceState) newState;
                this.alarmId = state.alarmId;
            }
        }

        @Override
        protected void readFrom(Parcel in) {
            super.readFrom(in);
            // Reads in the same order as writeTo: the base fields, then the alarm id.
            this.alarmId = in.readInt();
        }

        @Override
        protected void writeTo(Parcel out) {
            super.writeTo(out);
            out.writeInt(this.alarmId);
        }
    }
}
