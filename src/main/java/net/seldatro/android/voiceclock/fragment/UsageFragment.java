/*
 * Shows the usage explanation screen: it inflates a fixed layout and sets the title from a string
 * resource.
 */
package net.seldatro.android.voiceclock.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.seldatro.android.res.R;

/**
 * ボイス漢字時計の説明
 */
public class UsageFragment extends ClockBaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.usage_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.setTitleResId(R.string.top_button_to_usage);
    }
}
