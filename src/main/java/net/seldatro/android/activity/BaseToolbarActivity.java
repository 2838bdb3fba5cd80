/*
 * Hosts one content fragment under the support action bar and switches the bar between two states.
 * onCreate inflates the subclass layout, adds the first fragment only on a fresh start, and
 * registers a back-stack listener. onPostCreate and every back-stack change then call
 * updateActionBar, which uses applyVisibleActionBar when the back stack is empty and
 * applyHiddenActionBar otherwise. Subclasses must have their toolbar set up by the time
 * onPostCreate runs, because a null action bar makes the update do nothing.
 */
package net.seldatro.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

/**
 * ツールバーとFragmentを1つ持つActivityの基底クラスです。<br/>
 * 最初のFragment({@link #createFragment()})の表示中は{@link #applyVisibleActionBar(ActionBar, boolean)}を、
 * 別のFragmentの表示中は{@link #applyHiddenActionBar(ActionBar)}を呼びます。
 */
public abstract class BaseToolbarActivity extends AppCompatActivity {

    /**
     * 別のFragmentが表示されている間のツールバーを設定します。
     */
    protected abstract void applyHiddenActionBar(ActionBar actionBar);

    /**
     * 最初のFragmentが表示されている間のツールバーを設定します。
     */
    protected abstract void applyVisibleActionBar(ActionBar actionBar, boolean animate);

    /**
     * Layout resource passed to setContentView; it must contain the view whose ID
     * getContentFrameId returns.
     */
    protected abstract int getLayoutId();

    /**
     * 最初に表示するFragmentを生成します。
     */
    protected abstract Fragment createFragment();

    /**
     * Fragmentを配置するViewのIDを返します。
     */
    protected abstract int getContentFrameId();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        // When state is restored the fragment manager recreates the first fragment itself, so
        // adding it again here would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(getContentFrameId(), createFragment())
                    .commit();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // Back-stack changes happen while the user navigates, so this update is animated;
                // the first update in onPostCreate is not.
                updateActionBar(true);
            }
        });
    }

    /**
     * 派生クラスがツールバーを設定した後で、表示中のFragmentに合わせてツールバーを設定します。
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        updateActionBar(false);
    }

    private void updateActionBar(final boolean animate) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        // An empty back stack means only the fragment added in onCreate is showing; any pushed
        // entry, such as one from BaseFragment.replaceFragment, counts as another fragment.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            applyVisibleActionBar(actionBar, animate);
        } else {
            applyHiddenActionBar(actionBar);
        }
    }
}
