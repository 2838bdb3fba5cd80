/*
 * Home screen with one button per section; each click builds a fresh screen and puts it in this
 * fragment's container in place of this one.
 */
package net.seldatro.android.voiceclock.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.seldatro.android.res.R;

public class MainFragment extends ClockBaseFragment {

    /**
     * Uses this fragment's container id, so the new screen takes the place where this one is
     * shown.
     */
    private void openFragment(final ClockBaseFragment innerFragment) {
        replaceFragment(innerFragment, getContainerId());
    }

    /**
     * Non-static inner class, so onClick can reach the enclosing fragment's openFragment, and
     * subclasses only say which screen to build. A new fragment is created on every click, so
     * nothing carries over from an earlier visit.
     */
    abstract class NavClickListener implements View.OnClickListener {
        protected abstract ClockBaseFragment createFragment();

        @Override
        public void onClick(View view) {
            openFragment(createFragment());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View fragmentView = inflater.inflate(R.layout.main_fragment, container, false);

        // Buttons and their screens are time signal, alarm list, general settings, about and
        // usage.
        fragmentView.findViewById(R.id.time_signal)
                .setOnClickListener(new NavClickListener() {
                    @Override
                    protected ClockBaseFragment createFragment() {
                        return new TimeSignalFragment();
                    }
                });

        fragmentView.findViewById(R.id.alarm)
                .setOnClickListener(new NavClickListener() {
                    @Override
                    protected ClockBaseFragment createFragment() {
                        return new AlarmListFragment();
                    }
                });

        fragmentView.findViewById(R.id.pref)
                .setOnClickListener(new NavClickListener() {
                    @Override
                    protected ClockBaseFragment createFragment() {
                        return new GenPrefFragment();
                    }
                });

        fragmentView.findViewById(R.id.about)
                .setOnClickListener(new NavClickListener() {
                    @Override
                    protected ClockBaseFragment createFragment() {
                        return new AboutFragment();
                    }
                });

        fragmentView.findViewById(R.id.usage)
                .setOnClickListener(new NavClickListener() {
                    @Override
                    protected ClockBaseFragment createFragment() {
                        return new UsageFragment();
                    }
                });

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // An empty title is set each time the view is created, including when this screen's view
        // is rebuilt after a section screen is left.
        setTitle("");
    }
}
