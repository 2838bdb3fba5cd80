/*
 * Base for dialogs that show a list of strings and keep a checked flag for each item. onCreate
 * reads the items from the arguments, and the flags from saved state if there is any, otherwise
 * from the arguments. onSaveInstanceState writes the flags back so they survive recreation.
 * ChoiceListener adds the same array to the result, and ChoiceBuilder puts items and checkedList
 * into the arguments.
 */
package net.seldatro.android.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * 項目を選択するダイアログの基底クラスです。
 */
public abstract class ChoiceDialog extends BaseDialog {

    /** 項目 */
    protected String[] items;

    /** 各項目の選択状態 */
    protected boolean[] checkedItems;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle extra = getArguments();
        items = extra.getStringArray("items");
        // Saved state wins over the builder's initial flags, so flags changed before a recreation
        // are kept.
        checkedItems = (savedInstanceState != null)
                ? savedInstanceState.getBooleanArray("checkedList") : extra.getBooleanArray("checkedList");
        // With no flags supplied, every item starts unchecked; items must be non-null for this
        // length.
        if (checkedItems == null) {
            checkedItems = new boolean[items.length];
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray("checkedList", checkedItems);
    }

    /**
     * 結果データに各項目の選択状態("checkedList")を加えるリスナーです。
     */
    protected static class ChoiceListener extends DialogButtonListener {
        protected ChoiceListener(final ChoiceDialog owner, final DialogOwner invoker) {
            super(owner, invoker);
        }

        @Override
        protected Intent createResultData() {
            final Intent data = super.createResultData();
            // The listener reads the dialog's live array at click time, so the result holds the
            // current flags rather than the initial ones.
            data.putExtra("checkedList", ((ChoiceDialog) owner).checkedItems);
            return data;
        }
    }

    public static abstract class ChoiceBuilder extends BaseDialogBuilder {
        private String[] items;
        private boolean[] checkedList;

        /**
         * Only a fragment caller is accepted here, which makes that fragment the dialog's target.
         */
        public ChoiceBuilder(final Fragment invoker, final int requestCode) {
            super(invoker, requestCode);
        }

        @Override
        public ChoiceBuilder setTitleText(final String text) {
            super.setTitleText(text);
            return this;
        }

        public ChoiceBuilder setItems(final String[] items) {
            this.items = items;
            return this;
        }

        public ChoiceBuilder setCheckedList(final boolean[] checkedList) {
            this.checkedList = checkedList;
            return this;
        }

        @Override
        protected Bundle buildBundle() {
            final Bundle bundle = super.buildBundle();
            bundle.putStringArray("items", items);
            bundle.putBooleanArray("checkedList", checkedList);
            return bundle;
        }
    }
}
