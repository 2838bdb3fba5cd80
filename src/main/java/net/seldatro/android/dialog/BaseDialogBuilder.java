/*
 * Collects dialog text and a request code, then creates a dialog fragment, fills its arguments and
 * shows it. The constructor sets exactly one of fragment and activity. A fragment caller becomes
 * the dialog's target and supplies the fragment manager. An activity caller must be an
 * AppCompatActivity that implements DialogOwner, and it receives the result through
 * BaseDialog.invoker. Subclasses implement createDialog and extend buildBundle; show calls them in
 * that order and then adds the request code.
 */
package net.seldatro.android.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * ダイアログFragmentを生成して表示するビルダーの基底クラスです。<br/>
 * Fragmentから表示した場合はそのFragmentがターゲットとなり、
 * Activityから表示した場合はActivity({@link DialogOwner})に結果が渡ります。
 */
public abstract class BaseDialogBuilder {
    private final Fragment fragment;
    private final AppCompatActivity activity;
    private final int requestCode;
    private String title;
    private String message;
    private String positiveText;
    private String negativeText;
    private String tag;

    public BaseDialogBuilder(final Fragment invoker, final int requestCode) {
        this.fragment = invoker;
        this.activity = null;
        this.requestCode = requestCode;
    }

    /**
     * The intersection bound makes the compiler reject activities that cannot receive
     * onDialogResult.
     */
    public <T extends AppCompatActivity & DialogOwner> BaseDialogBuilder(final T invoker, final int requestCode) {
        this.fragment = null;
        this.activity = invoker;
        this.requestCode = requestCode;
    }

    protected Context getContext() {
        // With a fragment caller the context comes from the fragment, so the builder should be
        // used while that fragment is attached; buildBundle and some subclass constructors need
        // this context.
        return (fragment != null) ? fragment.getContext() : activity;
    }

    public BaseDialogBuilder setTitleText(final String text) {
        this.title = text;
        return this;
    }

    public BaseDialogBuilder setMessageText(final String text) {
        this.message = text;
        return this;
    }

    public BaseDialogBuilder setPositiveText(final String text) {
        this.positiveText = text;
        return this;
    }

    public BaseDialogBuilder setNegativeText(final String text) {
        this.negativeText = text;
        return this;
    }

    /**
     * タイトルのみを設定し、メッセージを消去します。
     */
    public BaseDialogBuilder setTitleOnly(final String text) {
        this.title = text;
        this.message = null;
        return this;
    }

    /**
     * ダイアログFragmentのタグを設定します。
     */
    public BaseDialogBuilder setTag(final String tag) {
        this.tag = tag;
        return this;
    }

    /**
     * 表示するダイアログFragmentを生成します。
     */
    protected abstract BaseDialog createDialog();

    /**
     * ダイアログFragmentの引数を生成します。肯定ボタンの文字列は既定で "OK" です。
     */
    protected Bundle buildBundle() {
        final Bundle bundle = new Bundle();
        bundle.putString("title", title);
        bundle.putString("message", message);
        // A missing positive label falls back to the platform OK string, while an unset negative
        // label stays null.
        bundle.putString("positiveButtonTitle",
                (positiveText != null) ? positiveText : getContext().getString(android.R.string.ok));
        bundle.putString("negativeButtonTitle", negativeText);
        return bundle;
    }

    /**
     * ダイアログを表示します。
     */
    public void show() {
        final BaseDialog dialog = createDialog();
        final Bundle bundle = buildBundle();
        // The request code is written after buildBundle, so nothing a subclass puts under the same
        // key survives; BaseDialog.getRequestCode reads it back.
        bundle.putInt(BaseDialog.KEY_REQUEST_CODE, requestCode);
        dialog.setArguments(bundle);
        if (fragment != null) {
            // The target request code is the same value, so onCancel and the button listeners
            // report the same code on either route.
            dialog.setTargetFragment(fragment, requestCode);
            dialog.show(fragment.getFragmentManager(), tag);
        } else {
            dialog.show(activity.getSupportFragmentManager(), tag);
        }
    }
}
