/*
 * Shows a two-button alert whose title, message and button labels come from the fragment's
 * argument Bundle, and reports the pressed button back as an Activity result code. ConfirmListener
 * serves both buttons and sends the result either to the DialogOwner invoker or to the target
 * fragment's onActivityResult, along with the result data and a request code. ConfirmBuilder takes
 * the invoker and request code. Its setters narrow the inherited return type so chained calls keep
 * the builder's own type, and createDialog is the hook that decides which dialog class is built.
 */
package net.seldatro.android.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

public class ConfirmDialog extends BaseDialog {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // One listener instance serves both buttons, and toButtonResult tells them apart by the
        // which argument.
        final ConfirmListener listener = new ConfirmListener(this, invoker);
        // The keys read here must match the ones the builder writes; a missing key gives a null
        // title, message or label.
        final Bundle extra = getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getTheme())
                .setTitle(extra.getString("title"))
                .setMessage(extra.getString("message"))
                .setPositiveButton(extra.getString("positiveButtonTitle"), listener)
                .setNegativeButton(extra.getString("negativeButtonTitle"), listener);
        return builder.create();
    }

    protected static class ConfirmListener extends DialogButtonListener {

        protected ConfirmListener(ConfirmDialog owner, DialogOwner invoker) {
            super(owner, invoker);
        }

        // The positive button yields RESULT_OK, any other button RESULT_CANCELED
        private int toButtonResult(final int which) {
            return (which != DialogInterface.BUTTON_POSITIVE) ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        }

        @Override
        protected void notifyToInvoker(DialogInterface dialog, int which) {
            // Sends the dialog's own request code. For example, pressing the negative button sends
            // (requestCode, RESULT_CANCELED, data).
            invoker.onDialogResult(owner.getRequestCode(), toButtonResult(which), createResultData());
        }

        @Override
        protected void notifyToTarget(DialogInterface dialog, int which) {
            // Uses the request code stored with the target fragment rather than getRequestCode, so
            // the fragment receives the code tied to it as target.
            owner.getTargetFragment().onActivityResult(owner.getTargetRequestCode(), toButtonResult(which), createResultData());
        }
    }

    public static class ConfirmBuilder extends BaseDialogBuilder {
        public ConfirmBuilder(final android.support.v4.app.Fragment invoker, final int requestCode) {
            super(invoker, requestCode);
        }

        public <T extends android.support.v7.app.AppCompatActivity & DialogOwner> ConfirmBuilder(final T invoker, final int requestCode) {
            super(invoker, requestCode);
        }

        @Override
        public ConfirmBuilder setTitleText(final String text) {
            super.setTitleText(text);
            return this;
        }

        @Override
        public ConfirmBuilder setMessageText(final String text) {
            super.setMessageText(text);
            return this;
        }

        @Override
        public ConfirmBuilder setPositiveText(final String text) {
            super.setPositiveText(text);
            return this;
        }

        @Override
        public ConfirmBuilder setNegativeText(final String text) {
            super.setNegativeText(text);
            return this;
        }

        @Override
        public ConfirmBuilder setTitleOnly(final String text) {
            super.setTitleOnly(text);
            return this;
        }

        @Override
        protected BaseDialog createDialog() {
            return new ConfirmDialog();
        }
    }
}
