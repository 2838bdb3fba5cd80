/*
 * Asks for a whole number in a text field, with an optional unit label beside it, and returns the
 * value in the result Intent under inputValue. The same key carries the starting value in the
 * arguments, so a builder default becomes the field's initial text. The typed text is read from
 * the live dialog and checked by isNumeric before it is parsed, so reading the value never throws
 * on bad input.
 */
package net.seldatro.android.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class NumberInputDialog extends InputDialog {
    private String getInputText() {
        // Looks the field up in the shown dialog, so this only works while getDialog() returns it.
        final EditText editText = (EditText) getDialog().findViewById(R.id.text);
        return editText.getText().toString();
    }

    public int getNumericValue() {
        final String text = getInputText();
        // This returns 0 both for an input of 0 and for text that isNumeric refuses. Use
        // hasNumericInput to tell them apart.
        return isNumeric(text) ? Integer.valueOf(text) : 0;
    }

    public boolean hasNumericInput() {
        return isNumeric(getInputText());
    }

    /**
     * True only for one or more ASCII digits whose value fits an int. An empty string, a sign,
     * spaces, a decimal point or a value above Integer.MAX_VALUE all give false.
     */
    private static boolean isNumeric(final String text) {
        boolean result = false;
        // An empty field fails at once, so hasNumericInput is false when nothing was typed.
        if (text.length() != 0) {
            result = true;
            char ch;
            for (int i = 0; i < text.length(); i++) {
                ch = text.charAt(i);
                // The digit scan runs first, so parseInt only ever sees plain digit strings and
                // its failure can only mean overflow.
                if (ch < '0' || ch > '9') {
                    result = false;
                    break;
                }
            }
            if (result) {
                // Digits alone can still overflow: "2147483647" passes, while "2147483648" makes
                // parseInt throw and gives false.
                try {
                    Integer.parseInt(text);
                } catch (NumberFormatException e) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    protected CharSequence getInitialText(final Context context, final Bundle extra) {
        // Uses the builder's default only when one was set. A default of 7 shows as "7"; with no
        // default the field starts empty.
        return extra.containsKey("inputValue") ? String.valueOf(extra.getInt("inputValue")) : "";
    }

    @Override
    protected InputButtonListener createButtonListener() {
        return new NumberInputListener(this, invoker);
    }

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.dialog_number_input;
    }

    @Override
    protected View createView(Context context, Bundle extra) {
        final View view = super.createView(context, extra);
        // The layout must also hold a TextView with id unit, and that includes a custom layout
        // given through layoutResourceId.
        final TextView unitView = (TextView) view.findViewById(R.id.unit);
        final String unit = extra.getString("unit");
        unitView.setText(unit);
        // GONE rather than INVISIBLE, so a missing unit takes no room next to the field.
        unitView.setVisibility(unit == null ? View.GONE : View.VISIBLE);
        return view;
    }

    private class NumberInputListener extends InputButtonListener {
        private NumberInputListener(final NumberInputDialog owner, final DialogOwner invoker) {
            super(owner, invoker);
        }

        @Override
        protected Intent createResultData() {
            final Intent data = super.createResultData();
            // The cast holds because the constructor only accepts a NumberInputDialog as owner.
            final NumberInputDialog owner = (NumberInputDialog) this.owner;
            // The key is left out for an empty or non-numeric field, so a receiver can tell "no
            // value" apart from an entered 0.
            if (owner.hasNumericInput()) {
                data.putExtra("inputValue", owner.getNumericValue());
            }
            return data;
        }
    }

    public static class NumberInputBuilder extends InputBuilder {
        private int inputValue;
        /**
         * A flag instead of a sentinel value, because every int, 0 included, is a valid default.
         */
        private boolean hasInputValue = false;
        /**
         * Null means the unit label stays hidden.
         */
        private String unit = null;

        public NumberInputBuilder(final android.support.v4.app.Fragment invoker, final int requestCode) {
            super(invoker, requestCode);
        }

        @Override
        public NumberInputBuilder setTitleText(final String text) {
            super.setTitleText(text);
            return this;
        }

        @Override
        public NumberInputBuilder setMessageText(final String text) {
            super.setMessageText(text);
            return this;
        }

        @Override
        public NumberInputBuilder setPositiveText(final String text) {
            super.setPositiveText(text);
            return this;
        }

        @Override
        public NumberInputBuilder setNegativeText(final String text) {
            super.setNegativeText(text);
            return this;
        }

        @Override
        public NumberInputBuilder setTitleOnly(final String text) {
            super.setTitleOnly(text);
            return this;
        }

        @Override
        public NumberInputBuilder setHint(final String hint) {
            super.setHint(hint);
            return this;
        }

        public NumberInputBuilder setUnit(final String unit) {
            this.unit = unit;
            return this;
        }

        @Override
        public NumberInputBuilder setInputType(final int value) {
            super.setInputType(value);
            return this;
        }

        public NumberInputBuilder setDefaultValue(final int value) {
            this.inputValue = value;
            this.hasInputValue = true;
            return this;
        }

        @Override
        protected BaseDialog createDialog() {
            return new NumberInputDialog();
        }

        @Override
        protected Bundle buildBundle() {
            final Bundle bundle = super.buildBundle();
            // Written under the same inputValue key that getInitialText reads.
            if (hasInputValue) {
                bundle.putInt("inputValue", inputValue);
            }
            if (unit != null) {
                bundle.putString("unit", unit);
            }
            return bundle;
        }
    }
}
