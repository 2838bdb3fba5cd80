/*
 * Builds a multi-select alert from the argument Bundle and the inherited items and checkedItems
 * arrays. checkedItems is updated on every tap, so it holds the current selection when either
 * button's ChoiceListener runs. MultiChoiceBuilder reuses the choice builder and changes only the
 * dialog class it creates.
 */
package net.seldatro.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

/**
 * 複数選択用ダイアログ
 */
public class MultiChoiceDialog extends ChoiceDialog {
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle extra = getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), getTheme())
                .setTitle(extra.getString("title"))
                .setMessage(extra.getString("message"))
                .setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Writes into the same array that was passed to setMultiChoiceItems, so
                        // the list and checkedItems stay in step; which is an index into items.
                        checkedItems[which] = isChecked;
                    }
                })
                .setPositiveButton(extra.getString("positiveButtonTitle"), new ChoiceListener(this, invoker))
                .setNegativeButton(extra.getString("negativeButtonTitle"), new ChoiceListener(this, invoker));

        return builder.create();
    }

    public static class MultiChoiceBuilder extends ChoiceDialog.ChoiceBuilder {
        public MultiChoiceBuilder(android.support.v4.app.Fragment invoker, int requestCode) {
            super(invoker, requestCode);
        }

        @Override
        protected BaseDialog createDialog() {
            return new MultiChoiceDialog();
        }
    }
}
