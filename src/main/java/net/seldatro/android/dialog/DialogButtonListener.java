/*
 * Turns a dialog click into a result for whichever receiver the dialog was wired to. onClick
 * records which, then sends it either to the DialogOwner given at construction or to the owner
 * dialog's target fragment. BUTTON_NEGATIVE maps to RESULT_CANCELED, and anything else, including
 * a list index, maps to RESULT_OK. Subclasses extend createResultData to attach extra values.
 */
package net.seldatro.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

/**
 * ダイアログのボタン(または項目)が押された時に、結果を通知するリスナーです。<br/>
 * 否定ボタンは RESULT_CANCELED、それ以外は RESULT_OK を通知します。
 */
public abstract class DialogButtonListener implements DialogInterface.OnClickListener {

    /** 結果を通知するダイアログ */
    protected final BaseDialog owner;

    /** 結果を受け取るActivity。null の場合はダイアログのターゲットに通知する */
    protected final DialogOwner invoker;

    /** 押されたボタン、または選ばれた項目 */
    private int which;

    protected DialogButtonListener(final BaseDialog owner, final DialogOwner invoker) {
        this.owner = owner;
        this.invoker = invoker;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Stored before notifying, because createResultData reads the field rather than the
        // parameter.
        this.which = which;
        if (invoker != null) {
            notifyToInvoker(dialog, which);
        } else {
            notifyToTarget(dialog, which);
        }
    }

    private static int toResult(final int which) {
        // For example a list tap with which 2 gives RESULT_OK, while BUTTON_NEGATIVE, which is -2,
        // gives RESULT_CANCELED.
        return (which == DialogInterface.BUTTON_NEGATIVE) ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
    }

    protected void notifyToInvoker(final DialogInterface dialog, final int which) {
        invoker.onDialogResult(owner.getRequestCode(), toResult(which), createResultData());
    }

    protected void notifyToTarget(final DialogInterface dialog, final int which) {
        // Requires a target fragment; onClick takes this path whenever invoker is null.
        owner.getTargetFragment().onActivityResult(owner.getTargetRequestCode(), toResult(which), createResultData());
    }

    /**
     * 結果データを生成します。
     *
     * @return "DialogBase.tag" と "DialogBase.which" を持つ結果データ
     */
    protected Intent createResultData() {
        final Intent data = new Intent();
        data.putExtra("DialogBase.tag", owner.getTag());
        data.putExtra("DialogBase.which", which);
        return data;
    }
}
