/*
 * Shows the items as a single-choice list and reports the tapped index. The list starts at the
 * index stored under selection, with nothing checked for -1. The ChoiceListener subclass reports
 * RESULT_OK with the index under DialogBase.which and then dismisses. ListBuilder adds that
 * initial index to the arguments that ChoiceBuilder prepares.
 */
package net.seldatro.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;

/**
 * 項目を1つ選ぶダイアログです。選ばれた項目のインデックスを "DialogBase.which" で返します。
 */
public class ListDialog extends ChoiceDialog {

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle extra = getArguments();
        return new AlertDialog.Builder(getActivity(), getTheme())
                .setTitle(extra.getString("title"))
                .setSingleChoiceItems(items, extra.getInt("selection", -1), new ChoiceListener(this, invoker) {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        super.onClick(dialog, which);
                        // A single-choice list does not close on a tap by itself; dismissing after
                        // super.onClick means the receiver gets the result before the dialog
                        // closes.
                        dialog.dismiss();
                    }
                })
                .create();
    }

    public static class ListBuilder extends ChoiceBuilder {
        /**
         * -1 means no item is pre-selected; the value is always written, so the dialog never sees
         * a missing key.
         */
        private int selection = -1;

        public ListBuilder(final Fragment invoker, final int requestCode) {
            super(invoker, requestCode);
        }

        @Override
        public ListBuilder setTitleText(final String text) {
            super.setTitleText(text);
            return this;
        }

        @Override
        public ListBuilder setItems(final String[] items) {
            super.setItems(items);
            return this;
        }

        /**
         * 最初に選択されている項目のインデックスを設定します。
         */
        public ListBuilder setSelection(final int selection) {
            this.selection = selection;
            return this;
        }

        @Override
        protected BaseDialog createDialog() {
            return new ListDialog();
        }

        @Override
        protected Bundle buildBundle() {
            final Bundle bundle = super.buildBundle();
            bundle.putInt("selection", selection);
            return bundle;
        }
    }
}
