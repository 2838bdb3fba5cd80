/*
 * Lets the user pick an integer between a minimum and a maximum, negative values included, using a
 * NumberPicker. The picker itself runs from 0 to max minus min, and a formatter adds minValue back
 * for display, so every read and write converts by that offset. The picker's embedded text field
 * is made to accept signed digits, and leaving it commits the typed value. getValue also commits
 * pending input, and both the result listener and onSaveInstanceState go through it.
 * NumberPickerBuilder clamps the starting value into the range before storing it.
 */
package net.seldatro.android.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

/**
 * 最小値から最大値までの数値を選ぶダイアログです。選ばれた数値を "inputValue" で返します。
 */
public class NumberPickerDialog extends ConfirmDialog {

    private NumberPicker picker;

    /** NumberPicker の数値の入力欄 */
    private EditText input;

    /**
     * Offset between real values and picker positions; position 0 shows minValue.
     */
    private int minValue;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle extra = getArguments();
        minValue = extra.getInt("minValue");
        picker = new NumberPicker(getActivity());
        // NumberPicker の入力欄は、入力を選択位置として読み、負の値も範囲外の位置の表示も受け付けないため、
        // 符号付きの数値を受け付けて、入力された数値そのものを選ぶ
        for (int i = 0; i < picker.getChildCount(); i++) {
            // The picker's own text field is taken from its children so that its filter and
            // listeners can be replaced.
            if (picker.getChildAt(i) instanceof EditText) {
                input = (EditText) picker.getChildAt(i);
            }
        }
        // DigitsKeyListener.getInstance(true, false) accepts a leading sign and no decimal point.
        input.setFilters(new InputFilter[]{DigitsKeyListener.getInstance(true, false)});
        input.setKeyListener(DigitsKeyListener.getInstance(true, false));
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                if (hasFocus) {
                    // Selecting all on focus lets typing replace the number shown.
                    input.selectAll();
                } else {
                    // Losing focus commits the typed text as the selected value.
                    selectInputValue();
                }
            }
        });
        // NumberPicker は負の値を扱えないため、最小値からの差を選ばせる
        picker.setMinValue(0);
        // For example min -5 and max 10 give positions 0 to 15, and position 0 is shown as -5.
        picker.setMaxValue(extra.getInt("maxValue") - minValue);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(final int value) {
                return String.valueOf(value + minValue);
            }
        });
        picker.setWrapSelectorWheel(false);
        // A saved value from a recreation wins over the argument; both are real values, so min is
        // subtracted, and value 3 with min -5 selects position 8.
        picker.setValue((savedInstanceState != null ? savedInstanceState.getInt("value") : extra.getInt("value")) - minValue);

        // One listener serves both buttons; DialogButtonListener maps the negative one to
        // RESULT_CANCELED.
        final NumberPickerListener listener = new NumberPickerListener(this, invoker);
        return new AlertDialog.Builder(getActivity(), getTheme())
                .setTitle(extra.getString("title"))
                .setView(picker)
                .setPositiveButton(extra.getString("positiveButtonTitle"), listener)
                .setNegativeButton(extra.getString("negativeButtonTitle"), listener)
                .create();
    }

    /**
     * 入力欄の数値を選びます。範囲外の数値は範囲内に収め、数値でなければ選ばれている数値に戻します。
     */
    private void selectInputValue() {
        try {
            // With wrapping off, NumberPicker clamps positions outside 0 to max minus min, so
            // typing 50 with min -5 and max 10 selects position 15.
            picker.setValue(Integer.parseInt(input.getText().toString()) - minValue);
        } catch (NumberFormatException e) {
            // 選ばれている数値のまま
        }
        // Rewriting the field shows the clamped or unchanged value in place of the raw input, for
        // example 10 after typing 50.
        input.setText(String.valueOf(picker.getValue() + minValue));
    }

    /**
     * 選ばれている数値を返します。入力中の数値があればそれを選びます。
     */
    public int getValue() {
        // Committing first means a value that was typed but not yet confirmed by a focus change is
        // still returned.
        selectInputValue();
        return picker.getValue() + minValue;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved as a real value, which onCreateDialog converts back by subtracting minValue.
        outState.putInt("value", getValue());
    }

    private static class NumberPickerListener extends ConfirmListener {
        private NumberPickerListener(final NumberPickerDialog owner, final DialogOwner invoker) {
            super(owner, invoker);
        }

        @Override
        protected Intent createResultData() {
            final Intent data = super.createResultData();
            data.putExtra("inputValue", ((NumberPickerDialog) owner).getValue());
            return data;
        }
    }

    public static class NumberPickerBuilder extends ConfirmBuilder {
        private int minValue = 0;
        private int maxValue = 100;
        private int value = 0;

        public NumberPickerBuilder(final Fragment invoker, final int requestCode) {
            super(invoker, requestCode);
            // The negative label defaults to the platform Cancel string, and a later
            // setNegativeText call still replaces it.
            setNegativeText(getContext().getString(android.R.string.cancel));
        }

        @Override
        public NumberPickerBuilder setTitleText(final String text) {
            super.setTitleText(text);
            return this;
        }

        public NumberPickerBuilder setMinValue(final int minValue) {
            this.minValue = minValue;
            return this;
        }

        public NumberPickerBuilder setMaxValue(final int maxValue) {
            this.maxValue = maxValue;
            return this;
        }

        public NumberPickerBuilder setValue(final int value) {
            this.value = value;
            return this;
        }

        @Override
        protected BaseDialog createDialog() {
            return new NumberPickerDialog();
        }

        @Override
        protected Bundle buildBundle() {
            final Bundle bundle = super.buildBundle();
            bundle.putInt("minValue", minValue);
            bundle.putInt("maxValue", maxValue);
            // Clamps value into the range, so 150 with the default 0 to 100 becomes 100; if min
            // exceeds max the result is min.
            bundle.putInt("value", Math.max(minValue, Math.min(maxValue, value)));
            return bundle;
        }
    }
}
