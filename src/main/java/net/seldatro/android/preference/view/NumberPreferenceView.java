/*
 * A settings row for an int preference bounded by minimum and maximum attributes, with the value
 * shown through formatValue in the inherited valueView. The bounds and the default are read from
 * XML while the base constructor runs. updateViews copies the stored int into a NumberState held
 * in the shared state field, then displays it. Subclasses can change the display by overriding
 * formatValue, and can opt into instance-state saving by returning a NumberSavedState from
 * createNumberSavedState.
 */
package net.seldatro.android.preference.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import net.seldatro.android.preference.R;

/**
 * 最小値から最大値までの数値を選ぶ設定行です。値は int で保存されます。
 */
public class NumberPreferenceView extends BasePreferenceView {

    /**
     * These three fields are assigned by loadAttributes while the superclass constructor runs, so
     * giving them initializers here would overwrite the XML values as soon as that constructor
     * returns.
     */
    private int minValue;

    private int maxValue;

    private int defaultValue;

    public NumberPreferenceView(final Context context) {
        super(context);
    }

    public NumberPreferenceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPreferenceView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public NumberPreferenceView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected int getDefaultLayout() {
        return R.layout.preference_string;
    }

    @Override
    protected void loadAttributes(final TypedArray typedArray) {
        super.loadAttributes(typedArray);
        // Each attribute has its own fallback, so with none set the range is 0 to 100.
        minValue = typedArray.getInt(R.styleable.PreferenceView_minValue, 0);
        maxValue = typedArray.getInt(R.styleable.PreferenceView_maxValue, 100);
        // The default falls back to minValue, so it must be read after minValue; with minValue 5
        // and no default attribute, defaultValue becomes 5.
        defaultValue = typedArray.getInt(R.styleable.PreferenceView_android_defaultValue, minValue);
    }

    @Override
    protected ViewState createState() {
        // Called from the base constructor before attributes are loaded; updateViews depends on
        // it, because it casts state to NumberState.
        return new NumberState();
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    /**
     * 値を表示する文字列を返します。
     */
    protected String formatValue(final int value) {
        return String.valueOf(value);
    }

    @Override
    public void updateViews(final SharedPreferences preferences) {
        super.updateViews(preferences);
        final NumberState state = (NumberState) this.state;
        // An unset key yields defaultValue, and the value is kept in state so it can be parceled
        // if saved state is enabled.
        state.value = preferences.getInt(getPreferenceKey(), defaultValue);
        valueView.setText(formatValue(state.value));
    }

    /**
     * 保存する状態を生成します。null の場合は状態を保存しません。
     */
    protected NumberSavedState createNumberSavedState(final Parcelable superState) {
        return null;
    }

    @Override
    protected SavedViewState createSavedState(final Parcelable superState) {
        return createNumberSavedState(superState);
    }

    /**
     * readFrom and writeTo must handle fields in the same order: the base fields first, then
     * value.
     */
    public static class NumberState extends ViewState {
        /** 値 */
        public int value;

        @Override
        protected void readFrom(final Parcel source) {
            super.readFrom(source);
            value = source.readInt();
        }

        @Override
        protected void copyFrom(final ViewState otherState) {
            super.copyFrom(otherState);
            // A state of another type leaves value unchanged, while the base fields are still
            // copied by super.
            if (otherState instanceof NumberState) {
                value = ((NumberState) otherState).value;
            }
        }

        @Override
        protected void writeTo(final Parcel dest) {
            super.writeTo(dest);
            dest.writeInt(value);
        }
    }

    public static abstract class NumberSavedState extends SavedViewState {
        protected NumberSavedState(final Parcel source) {
            super(source);
        }

        protected NumberSavedState(final Parcelable superState, final NumberState state) {
            super(superState, state);
        }
    }
}
