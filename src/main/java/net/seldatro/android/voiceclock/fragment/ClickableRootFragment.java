/*
 * Base for screens whose back row pops the fragment back stack when clicked.
 */
package net.seldatro.android.voiceclock.fragment;

import android.view.View;

import net.seldatro.android.preference.view.PreferenceView;
import net.seldatro.android.res.R;

abstract class ClickableRootFragment extends ClockBaseFragment {

    /**
     * Returns parent itself when it already has viewId, otherwise the descendant found with that
     * id.
     */
    static View findViewOrSelf(View parent, int viewId) {
        if (parent.getId() != viewId) {
            return parent.findViewById(viewId);
        }
        return parent;
    }

    /**
     * A PreferenceView is bound through its own click listener; any other view has its R.id.root
     * view, or itself, bound with a plain click listener. Either way a click pops one entry off
     * the back stack.
     */
    protected void bindRootClick(View toClick) {
        if (toClick instanceof PreferenceView) {
            ((PreferenceView) toClick).setOnPreferenceClickListener(new PreferenceView.OnPreferenceClickListener() {
                @Override
                public void onPreferenceClick(PreferenceView preferenceView) {
                    getFragmentManager().popBackStack();
                }
            });
        } else {
            toClick = findViewOrSelf(toClick, R.id.root);
            toClick.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getFragmentManager().popBackStack();
                }
            });
        }
    }
}
