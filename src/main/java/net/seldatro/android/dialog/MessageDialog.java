/*
 * Concrete ConfirmDialog type whose builder can be started from either a fragment or a DialogOwner
 * activity; its createDialog returns a MessageDialog, so show displays this class.
 */
package net.seldatro.android.dialog;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * OKボタンのみのメッセージダイアログです。
 */
public class MessageDialog extends ConfirmDialog {

    public static class MessageBuilder extends ConfirmBuilder {
        public MessageBuilder(final Fragment invoker, final int requestCode) {
            super(invoker, requestCode);
        }

        public <T extends AppCompatActivity & DialogOwner> MessageBuilder(final T invoker, final int requestCode) {
            super(invoker, requestCode);
        }

        @Override
        protected BaseDialog createDialog() {
            return new MessageDialog();
        }
    }
}
