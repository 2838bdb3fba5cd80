/*
 * Single-line text entry built on InputDialog. It uses the dialog_text_input layout and takes its
 * initial text from the inputText argument. Its listener adds the field's current text to the
 * result under inputText.
 */
package net.seldatro.android.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

/**
 * 1行のテキストを入力するダイアログです。入力されたテキストを "inputText" で返します。
 */
public class TextInputDialog extends InputDialog {

    @Override
    protected CharSequence getInitialText(final Context context, final Bundle extra) {
        // Defaults to an empty string, so the field starts blank when no initial text was given.
        return extra.getString("inputText", "");
    }

    @Override
    protected InputButtonListener createButtonListener() {
        return new TextInputListener(this, invoker);
    }

    @Override
    protected int getDefaultLayoutId() {
        return R.layout.dialog_text_input;
    }

    private class TextInputListener extends InputButtonListener {
        private TextInputListener(final TextInputDialog owner, final DialogOwner invoker) {
            super(owner, invoker);
        }

        @Override
        protected Intent createResultData() {
            final Intent data = super.createResultData();
            // Looks up the view with ID text in the shown dialog at click time, so the result
            // holds whatever is typed at that moment.
            final EditText editText = (EditText) getDialog().findViewById(R.id.text);
            data.putExtra("inputText", editText.getText().toString());
            return data;
        }
    }
}
