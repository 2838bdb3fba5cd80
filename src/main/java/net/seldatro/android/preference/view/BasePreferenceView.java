/*
 * Base row bound to one SharedPreferences key. The key comes from the layout attributes or from
 * code, and the optional value TextView is looked up as android.R.id.text1 once the child views
 * exist. Subclasses fill in findViews and updateViews. Change notifications are filtered by key so
 * that only the matching row redraws, and loadValue is a public way into the same update.
 */
package net.seldatro.android.preference.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.TextView;

import net.seldatro.android.preference.R;

/**
 * SharedPreferences のキーに結び付いた設定行の基底クラスです。<br/>
 * キーはXMLの android:key 属性、または{@link #setPreferenceKey(String)}で設定します。
 */
public class BasePreferenceView extends PreferenceView {

    /** 値(レイアウトにない場合は null) */
    protected TextView valueView;

    private String preferenceKey;

    public BasePreferenceView(final Context context) {
        super(context);
    }

    public BasePreferenceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public BasePreferenceView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public BasePreferenceView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void loadAttributes(final TypedArray typedArray) {
        super.loadAttributes(typedArray);
        // getString returns null when the attribute is absent, leaving the key null until
        // setPreferenceKey is called.
        preferenceKey = typedArray.getString(R.styleable.PreferenceView_android_key);
    }

    @Override
    protected void onCreateChildViews() {
        super.onCreateChildViews();
        valueView = (TextView) findViewById(android.R.id.text1);
        // findViews runs after valueView is assigned, so subclasses can already use it there.
        findViews();
    }

    /**
     * 派生クラスが使用する子Viewを取得します。
     */
    protected void findViews() {
    }

    public String getPreferenceKey() {
        return preferenceKey;
    }

    public void setPreferenceKey(final String key) {
        this.preferenceKey = key;
    }

    /**
     * このViewのキーが変更された場合、表示を更新します。
     */
    @Override
    public boolean onPreferenceChange(final SharedPreferences preferences, final String key) {
        // A null key, or a key for another row, returns false without redrawing; the result tells
        // the caller whether this row handled the change.
        final boolean result = key != null && key.equals(preferenceKey);
        if (result) {
            updateViews(preferences);
        }
        return result;
    }

    /**
     * This is empty here; subclasses override it to show the stored value, and both
     * onPreferenceChange and loadValue go through it.
     */
    @Override
    public void updateViews(final SharedPreferences preferences) {
    }

    /**
     * 設定値を読み込み直して表示します。
     */
    public void loadValue(final SharedPreferences preferences) {
        updateViews(preferences);
    }

    /**
     * 保存する状態を生成します。
     */
    protected SavedState onCreateSavedState(final Parcelable superState) {
        return (SavedState) createSavedState(superState);
    }

    public static class BaseViewState extends State {
    }

    public static abstract class BaseViewSavedState extends SavedState {
        protected BaseViewSavedState(final Parcel source) {
            super(source);
        }

        protected BaseViewSavedState(final Parcelable superState, final BaseViewState state) {
            super(superState, state);
        }
    }
}
