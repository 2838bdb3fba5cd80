/*
 * Extends the confirm dialog with a single text field. The same title, message and two buttons are
 * built from the arguments, plus a view inflated from a layout that must contain an EditText with
 * id text. Subclasses supply the initial text, the button listener that builds the result data,
 * and the default layout. InputBuilder stores the hint, input type and maximum length and writes
 * them into the argument Bundle, which createView later reads back.
 */
package net.seldatro.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

public abstract class InputDialog extends ConfirmDialog {
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle extra = getArguments();
        // Comes from the subclass instead of being a plain ConfirmListener, so the result data can
        // carry what was typed.
        final InputButtonListener listener = createButtonListener();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme())
                .setTitle(extra.getString("title"))
                .setMessage(extra.getString("message"))
                .setPositiveButton(extra.getString("positiveButtonTitle"), listener)
                .setNegativeButton(extra.getString("negativeButtonTitle"), listener);
        // builder.getContext() carries the dialog theme, so the inflated field is styled like the
        // dialog rather than like the activity.
        return builder
                .setView(createView(builder.getContext(), extra))
                .create();
    }

    protected View createView(final Context context, final Bundle extra) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        // A layoutResourceId argument overrides the subclass default. The view is inflated with no
        // parent because the dialog attaches it through setView.
        final View view = inflater.inflate(extra.getInt("layoutResourceId", getDefaultLayoutId()), null);
        final EditText editText = (EditText) view.findViewById(R.id.text);
        editText.setHint(extra.getString("hint", ""));
        // The input type is only set when the builder supplied one; otherwise the layout's own
        // inputType stays.
        if (extra.containsKey("inputType")) {
            editText.setInputType(extra.getInt("inputType", InputType.TYPE_CLASS_TEXT));
        }
        final int maxLength = extra.getInt("maxLength");
        // Integer.MAX_VALUE means no limit, and in that case the layout's filters are left as they
        // are.
        if (maxLength != Integer.MAX_VALUE) {
            // InputFilter の LengthFilter は常に1つ
            final ArrayList<InputFilter> otherFilterList = new ArrayList<>();
            // Drops any existing LengthFilter and keeps every other filter. For example, [AllCaps,
            // LengthFilter(10)] with maxLength 5 becomes [AllCaps, LengthFilter(5)].
            for (final InputFilter f : editText.getFilters()) {
                if (!(f instanceof InputFilter.LengthFilter)) {
                    otherFilterList.add(f);
                }
            }
            otherFilterList.add(new InputFilter.LengthFilter(maxLength));
            editText.setFilters(otherFilterList.toArray(new InputFilter[otherFilterList.size()]));
        }
        // Set after the filters, so the initial text also passes through them and is cut to
        // maxLength.
        editText.setText(getInitialText(context, extra));
        return view;
    }

    protected abstract CharSequence getInitialText(final Context context, final Bundle extra);

    protected abstract InputButtonListener createButtonListener();

    protected abstract int getDefaultLayoutId();

    /**
     * Non-static, so each listener needs an enclosing InputDialog instance.
     */
    protected abstract class InputButtonListener extends ConfirmListener {

        protected InputButtonListener(InputDialog owner, DialogOwner invoker) {
            super(owner, invoker);
        }
    }

    public static abstract class InputBuilder extends ConfirmBuilder {
        /**
         * Zero means no layout was chosen, so buildBundle omits the key and the subclass default
         * layout is used.
         */
        private int layoutResourceId = 0;
        private String hint;
        private int inputType;
        /**
         * Needed because any int may be a real input type, so no value of inputType alone can mean
         * unset.
         */
        private boolean hasInputType = false;

        /**
         * The default means no length limit. Unlike the optional values, this one is always
         * written to the Bundle.
         */
        private int maxLength = Integer.MAX_VALUE;

        public InputBuilder(final android.support.v4.app.Fragment invoker, final int requestCode) {
            super(invoker, requestCode);
        }

        @Override
        public InputBuilder setTitleText(final String text) {
            super.setTitleText(text);
            return this;
        }

        @Override
        public InputBuilder setMessageText(final String text) {
            super.setMessageText(text);
            return this;
        }

        @Override
        public InputBuilder setPositiveText(final String text) {
            super.setPositiveText(text);
            return this;
        }

        @Override
        public InputBuilder setNegativeText(final String text) {
            super.setNegativeText(text);
            return this;
        }

        @Override
        public InputBuilder setTitleOnly(final String text) {
            super.setTitleOnly(text);
            return this;
        }

        public InputBuilder setHint(final String hint) {
            this.hint = hint;
            return this;
        }

        public InputBuilder setInputType(final int inputType) {
            this.inputType = inputType;
            this.hasInputType = true;
            return this;
        }

        public InputBuilder setMaxLength(final int maxLength) {
            this.maxLength = maxLength;
            return this;
        }

        @Override
        protected BaseDialog createDialog() {
            return new TextInputDialog();
        }

        @Override
        protected Bundle buildBundle() {
            final Bundle bundle = super.buildBundle();
            // Optional values are written only when set, so createView falls back to its own
            // defaults for absent keys.
            if (layoutResourceId != 0) {
                bundle.putInt("layoutResourceId", layoutResourceId);
            }
            if (hint != null) {
                bundle.putString("hint", hint);
            }
            if (hasInputType) {
                bundle.putInt("inputType", inputType);
            }
            bundle.putInt("maxLength", maxLength);
            return bundle;
        }
    }
}
