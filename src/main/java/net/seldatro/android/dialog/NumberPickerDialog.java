package net.seldatro.android.dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.NumberPicker;

/**
 * 最小値から最大値までの数値を選ぶダイアログです。選ばれた数値を "inputValue" で返します。
 */
public class NumberPickerDialog extends ConfirmDialog {

    private NumberPicker picker;

    private int minValue;

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle extra = getArguments();
        minValue = extra.getInt("minValue");
        // NumberPicker は負の値を扱えないため、最小値からの差を選ばせる
        picker = new NumberPicker(getActivity());
        picker.setMinValue(0);
        picker.setMaxValue(extra.getInt("maxValue") - minValue);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(final int value) {
                return String.valueOf(value + minValue);
            }
        });
        picker.setWrapSelectorWheel(false);
        picker.setValue((savedInstanceState != null ? savedInstanceState.getInt("value") : extra.getInt("value")) - minValue);

        final NumberPickerListener listener = new NumberPickerListener(this, invoker);
        return new AlertDialog.Builder(getActivity(), getTheme())
                .setTitle(extra.getString("title"))
                .setView(picker)
                .setPositiveButton(extra.getString("positiveButtonTitle"), listener)
                .setNegativeButton(extra.getString("negativeButtonTitle"), listener)
                .create();
    }

    /**
     * 選ばれている数値を返します。
     */
    public int getValue() {
        return picker.getValue() + minValue;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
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
        protected DialogBuilder createDialog() {
            return new NumberPickerDialog();
        }

        @Override
        protected Bundle buildBundle() {
            final Bundle bundle = super.buildBundle();
            bundle.putInt("minValue", minValue);
            bundle.putInt("maxValue", maxValue);
            bundle.putInt("value", Math.max(minValue, Math.min(maxValue, value)));
            return bundle;
        }
    }
}
