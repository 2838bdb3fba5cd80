/*
 * Single-choice settings dialog with positive, Cancel and test buttons. The current index lives in
 * settingIndex. It is seeded from the selection argument or from saved state, and each list tap
 * updates it without closing the dialog. The positive and negative buttons share a
 * DialogButtonListener that reports settingIndex under DialogBase.which. The neutral button is
 * rewired after the dialog is shown, so it calls onSetupDialog and leaves the dialog open. Builder
 * fills in the items, the test label and the initial index, and leaves creation to
 * createPreferenceDialog.
 */
package net.seldatro.android.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * 設定値を1つ選ぶダイアログです。テストボタンで選択中の設定を試すことができます。<br/>
 * OKで選ばれた項目のインデックスを "DialogBase.which" で返します。
 */
public abstract class PreferenceDialogFragment extends BaseDialog {

    /** 選択中の項目のインデックス */
    protected int settingIndex;

    /**
     * テストボタンが押された時に、選択中の設定({@link #settingIndex})を試します。
     */
    protected abstract void onSetupDialog();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state keeps the index tapped before a recreation; otherwise the builder's
        // selection is used, with -1 meaning none.
        settingIndex = (savedInstanceState != null)
                ? savedInstanceState.getInt("settingIndex") : getArguments().getInt("selection", -1);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("settingIndex", settingIndex);
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Bundle extra = getArguments();
        // One listener serves both the positive and Cancel buttons, so the result code follows
        // from the button pressed.
        final DialogButtonListener listener = new DialogButtonListener(this, invoker) {
            @Override
            protected Intent createResultData() {
                final Intent data = super.createResultData();
                // Overwrites the button code that super stored under the same key, so tapping the
                // third item and then the positive button reports 2 instead of BUTTON_POSITIVE.
                data.putExtra("DialogBase.which", settingIndex);
                return data;
            }
        };
        final AlertDialog dialog = new AlertDialog.Builder(getActivity(), getTheme())
                .setTitle(extra.getString("title"))
                .setSingleChoiceItems(extra.getStringArray("items"), settingIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // A tap only records the index; nothing is reported until a button is
                        // pressed.
                        settingIndex = which;
                    }
                })
                .setPositiveButton(extra.getString("positiveButtonTitle"), listener)
                .setNegativeButton(getString(android.R.string.cancel), listener)
                .setNeutralButton(extra.getString("testButtonText"), null)
                .create();
        // テストボタンではダイアログを閉じない
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface d) {
                // getButton returns the button only once the dialog is shown, so its click
                // listener is replaced here; the replacement bypasses AlertDialog's
                // dismiss-on-click handling.
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Subclasses read settingIndex to try the setting that is currently
                        // highlighted.
                        onSetupDialog();
                    }
                });
            }
        });
        return dialog;
    }

    public static abstract class Builder extends BaseDialogBuilder {
        private String[] items;
        private String testButtonText;
        /**
         * -1 means no item starts selected.
         */
        private int selection = -1;

        public Builder(final Fragment fragment, final int requestCode) {
            super(fragment, requestCode);
        }

        @Override
        public Builder setTitleText(final String text) {
            super.setTitleText(text);
            return this;
        }

        public Builder setItems(final String[] items) {
            this.items = items;
            return this;
        }

        public Builder setTestButtonText(final String text) {
            this.testButtonText = text;
            return this;
        }

        /**
         * 最初に選択されている項目のインデックスを設定します。
         */
        public Builder setSelectedValue(final int selection) {
            this.selection = selection;
            return this;
        }

        /**
         * 表示する設定ダイアログを生成します。
         */
        protected abstract BaseDialog createPreferenceDialog();

        @Override
        protected BaseDialog createDialog() {
            // The returned dialog should be a PreferenceDialogFragment subclass, or the items,
            // selection and test button arguments go unused.
            return createPreferenceDialog();
        }

        @Override
        protected Bundle buildBundle() {
            final Bundle bundle = super.buildBundle();
            bundle.putStringArray("items", items);
            bundle.putString("testButtonText", testButtonText);
            // Stored under selection, which onCreate reads as the initial settingIndex.
            bundle.putInt("selection", selection);
            return bundle;
        }
    }
}
