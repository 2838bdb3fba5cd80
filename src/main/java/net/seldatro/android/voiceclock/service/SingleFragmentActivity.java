/*
 * Hosts one TimeSignalFragment in the window content area and finishes as soon as its back stack
 * becomes empty. The fragment is added only on a fresh start, because on recreation the fragment
 * manager puts it back itself.
 */
package net.seldatro.android.voiceclock.service;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.fragment.ClockBaseFragment;
import net.seldatro.android.voiceclock.fragment.TimeSignalFragment;

/**
 * 単一のフラグメントを保持するだけのActivity基盤クラス
 */
public abstract class SingleFragmentActivity extends AppCompatActivity {
    /* (非 Javadoc)
     * @see android.support.v7.app.AppCompatActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        if (savedInstanceState == null) {
            final TimeSignalFragment f = new TimeSignalFragment();
            // The fragment is told which container it lives in, the same id the transaction adds
            // it to.
            ClockBaseFragment.setContentContainer(f, android.R.id.content);
            // Putting the add on the back stack means Back pops the fragment first, and the
            // listener below then finishes the activity.
            getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, f, "Fragment")
                .addToBackStack(null)
                .commit();
        }

        // 戻る操作や「戻る」の行でFragmentが閉じられたら、この画面も閉じる
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    finish();
                }
            }
        });
    }
}
