/*
 * Number row that appends an optional unit, read from the layout's unit attribute, to the
 * displayed value. It supplies NumberAndUnitState for the parent's state hook and routes the
 * parent's saved-state hook to createNumberAndUnitSavedState, giving subclasses a typed method to
 * override.
 */
package net.seldatro.android.preference.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;

import net.seldatro.android.preference.R;

/**
 * 単位付きの数値を選ぶ設定行です。値は "数値 単位" で表示されます。
 */
public class NumberAndUnitPreferenceView extends NumberPreferenceView {

    private String unit;

    public NumberAndUnitPreferenceView(final Context context) {
        super(context);
    }

    public NumberAndUnitPreferenceView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberAndUnitPreferenceView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @TargetApi(21)
    public NumberAndUnitPreferenceView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void loadAttributes(final TypedArray typedArray) {
        super.loadAttributes(typedArray);
        // This is null when the attribute is absent; formatValue then shows the bare number.
        unit = typedArray.getString(R.styleable.PreferenceView_unit);
    }

    @Override
    protected ViewState createState() {
        return new NumberAndUnitState();
    }

    @Override
    protected String formatValue(final int value) {
        // For example, 30 with unit "min" becomes "30 min", and with no unit it is just "30".
        return (unit == null) ? String.valueOf(value) : value + " " + unit;
    }

    /**
     * 保存する状態を生成します。null の場合は状態を保存しません。
     */
    protected NumberAndUnitSavedState createNumberAndUnitSavedState(final Parcelable superState) {
        return null;
    }

    @Override
    protected NumberSavedState createNumberSavedState(final Parcelable superState) {
        // Delegating narrows the return type to NumberAndUnitSavedState for subclasses; by default
        // this also yields null.
        return createNumberAndUnitSavedState(superState);
    }

    public static class NumberAndUnitState extends NumberState {
    }

    /**
     * The class is abstract, so subclasses that save state supply their own concrete class.
     */
    public static abstract class NumberAndUnitSavedState extends NumberSavedState {
        protected NumberAndUnitSavedState(final Parcel source) {
            super(source);
        }

        protected NumberAndUnitSavedState(final Parcelable superState, final NumberAndUnitState state) {
            super(superState, state);
        }
    }
}
