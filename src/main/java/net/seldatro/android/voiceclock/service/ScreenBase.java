package net.seldatro.android.voiceclock.service;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.IntentActions;
import net.seldatro.android.voiceclock.fragment.AlarmDetailsFragment;
import net.seldatro.android.voiceclock.fragment.ClockBaseFragment;

/**
 * アラーム詳細設定画面
 */
public abstract class ScreenBase extends AppCompatActivity implements ScreenConfigProvider {

    /**
     * Subclasses provide getScreenConfig, which decides which control service is told that this
     * screen started.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        final Intent intent = this.getIntent();
        // -1 when the launching intent has no "AlarmId" extra.
        final int alarmId = intent.getIntExtra("AlarmId", -1);

        // The fragment is added only on first creation. After recreation the FragmentManager
        // restores it, and adding it again would stack a second copy. It is put on the back stack
        // so that the fragment, and with it this screen, can close itself for an alarm id out of
        // range.
        if (savedInstanceState == null) {
            AlarmDetailsFragment fragment = new AlarmDetailsFragment();

            ClockBaseFragment.setContentContainer(fragment, android.R.id.content);
            AlarmDetailsFragment.setAlarmId(fragment, alarmId);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, fragment, "Fragment")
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

        // 制御サービスへActivityが開始されたことを通知
        Intent launchedIntent = new Intent(IntentActions.buildActionName(this, "ActivityIsActive"));
        launchedIntent.setClass(getApplicationContext(), getScreenConfig().getCtrlServiceClass());
        startService(launchedIntent);
    }
}
