/*
 * Edits an int preference picked from a list. A click records the row's key and value array in the
 * inherited state, then shows a list dialog with the row's labels and the stored value
 * preselected. saveState and restoreState carry that key and array across recreation in a Bundle,
 * so a result that arrives later still has them.
 */
package net.seldatro.android.preference.controller;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import net.seldatro.android.dialog.ListDialog;
import net.seldatro.android.preference.view.BasePreferenceView;
import net.seldatro.android.preference.view.IntListPreferenceView;

/**
 * {@link IntListPreferenceView}の値を一覧から選んで保存するエディタです。
 */
public class IntListPreferenceEditor extends IntListEditor {

    public IntListPreferenceEditor(final Fragment fragment, final SharedPreferences preferences, final int requestCode) {
        super(fragment, preferences, requestCode);
    }

    public void attach(final IntListPreferenceView view) {
        view.setOnPreferenceClickListener(this);
    }

    @Override
    protected void setupState(final BasePreferenceView pv) {
        // A new ListState is built on every click, so state always reflects the row clicked last.
        state = new ListState();
        state.key = pv.getPreferenceKey();
        state.values = ((IntListPreferenceView) pv).getValues();
    }

    @Override
    protected void showDialog(final BasePreferenceView pv) {
        final IntListPreferenceView view = (IntListPreferenceView) pv;
        // indexOf returns -1 when the stored value is not in the list, and that -1 is passed to
        // the dialog unchanged.
        new ListDialog.ListBuilder(fragment, requestCode())
                .setTitleText(view.getTitle())
                .setItems(view.getEntries())
                .setSelection(view.indexOf(view.getValue(preferences)))
                .show();
    }

    public Parcelable saveState() {
        // Nothing is saved before the first click; restoreState then receives null, fails the
        // instanceof test and leaves state untouched.
        if (state == null) {
            return null;
        }
        final Bundle bundle = new Bundle();
        // The key names "key" and "values" must match the ones restoreState reads.
        bundle.putString("key", state.key);
        bundle.putIntArray("values", state.values);
        return bundle;
    }

    public void restoreState(final Parcelable parcelable) {
        if (parcelable instanceof Bundle) {
            state = new ListState();
            state.key = ((Bundle) parcelable).getString("key");
            state.values = ((Bundle) parcelable).getIntArray("values");
        }
    }
}
