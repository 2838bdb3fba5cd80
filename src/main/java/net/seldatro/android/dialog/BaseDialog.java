/*
 * Base for dialog fragments that send their result either to the target fragment's
 * onActivityResult or to a DialogOwner activity. onAttach picks the route once and stores it in
 * invoker, which the button listeners also receive. A cancel is reported here as RESULT_CANCELED,
 * with the fragment tag under DialogBase.tag.
 */
package net.seldatro.android.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;

/**
 * ダイアログFragmentの基底クラスです。<br/>
 * 結果は、ダイアログを表示したFragment(ターゲット)の onActivityResult、
 * または{@link DialogOwner}を実装したActivityの onDialogResult に渡します。
 */
public abstract class BaseDialog extends DialogFragment {

    /**
     * 引数に格納するリクエストコードのキー
     */
    static final String KEY_REQUEST_CODE = "DialogBase.requestCode";

    /**
     * 結果を受け取るActivity。ターゲットのFragmentがある場合は null
     */
    protected DialogOwner invoker;

    /**
     * ダイアログを表示したときのリクエストコードを返します。
     *
     * @return リクエストコード
     */
    public int getRequestCode() {
        // Reads the code that BaseDialogBuilder.show stores in the arguments, so the dialog must
        // be created through a builder.
        return getArguments().getInt(KEY_REQUEST_CODE);
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A target fragment takes precedence: invoker is set only when there is no target and the
        // host context implements DialogOwner, so at most one route is active.
        invoker = (getTargetFragment() == null && context instanceof DialogOwner) ? (DialogOwner) context : null;
    }

    /**
     * キャンセルされた場合は RESULT_CANCELED を通知します。
     */
    @Override
    public void onCancel(final DialogInterface dialog) {
        super.onCancel(dialog);
        final Intent data = new Intent();
        data.putExtra("DialogBase.tag", getTag());
        // If neither route applies, the cancel is not reported anywhere.
        if (invoker != null) {
            invoker.onDialogResult(getRequestCode(), Activity.RESULT_CANCELED, data);
        } else if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, data);
        }
    }
}
