/*
 * Hosts the main fragment under a toolbar that switches between a hidden title bar and a taller
 * bar with extra top views. onCreate finds the toolbar and top views and reads the two minimum
 * heights, and the base class's applyHiddenActionBar and applyVisibleActionBar callbacks use these
 * fields to show one mode or the other. onCreate also tells the control service that the activity
 * is active.
 */
package net.seldatro.android.voiceclock.service;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.AnimationUtils;

import net.seldatro.android.activity.BaseToolbarActivity;
import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.IntentActions;
import net.seldatro.android.voiceclock.fragment.MainFragment;

/**
 * Toolbarを持つ1個のFragmentを保持するActivity基盤クラス
 */
public abstract class ToolbarFragmentActivity extends BaseToolbarActivity implements ScreenConfigProvider, ExportImportTargets {

    /** ツールバー */
    private Toolbar toolBar;

    /** ツールバー上の画面上部に表示される項目のルートView */
    private View topViews;

    /** ツールバーの高さの最小値（メイン以外で固定） */
    private int minHeight;

    /** ツールバーの高さの最小値（メインで可変) */
    private int minHeightOnMain;

    /* (非 Javadoc)
     * @see net.seldatro.android.activity.BaseToolbarActivity#applyHiddenActionBar(android.support.v7.app.ActionBar)
     */
    @Override
    protected void applyHiddenActionBar(ActionBar actionBar) {
        // Hidden mode shows the plain title and the fixed, shorter minimum height.
        actionBar.setDisplayShowTitleEnabled(true);

        // ツールバー上の画面上部に表示される項目を非表示にする
        topViews.setVisibility(View.GONE);
        // Resets the height the visible mode may have raised.
        toolBar.setMinimumHeight(minHeight);

        actionBar.show();
    }

    /* (非 Javadoc)
     * @see net.seldatro.android.activity.BaseToolbarActivity#applyVisibleActionBar(android.support.v7.app.ActionBar, boolean)
     */
    @Override
    protected void applyVisibleActionBar(ActionBar actionBar, boolean animate) {
        // Visible mode replaces the title with the top views.
        actionBar.setDisplayShowTitleEnabled(false);

        // ツールバー上の画面上部に表示される項目を表示し、必要であればアニメーションを設定する
        topViews.setVisibility(View.VISIBLE);
        if (animate) {
            topViews.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fragment_pop_enter));
        }
        // Uses the taller height kept for the main screen.
        toolBar.setMinimumHeight(minHeightOnMain);

        // In landscape the whole action bar is hidden even in visible mode, so the top views do
        // not appear; in portrait it is shown.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LogUtil.debug("VoiceClockMainScreen", "updateActionBar: Landscape");
            actionBar.hide();
        } else {
            LogUtil.debug("VoiceClockMainScreen", "updateActionBar: Portrait");
            actionBar.show();
        }
    }

    /* (非 Javadoc)
     * @see net.seldatro.android.activity.BaseToolbarActivity#getLayoutId()
     */
    @Override
    protected int getLayoutId() {
        return R.layout.main_activity;
    }

    /* (非 Javadoc)
     * @see net.seldatro.android.activity.BaseToolbarActivity#createFragment()
     */
    @Override
    protected Fragment createFragment() {
        return new MainFragment();
    }

    /* (非 Javadoc)
     * @see net.seldatro.android.activity.BaseToolbarActivity#getContentFrameId()
     */
    @Override
    protected int getContentFrameId() {
        return R.id.content_frame;
    }

    /* (非 Javadoc)
     * @see android.support.v7.app.AppCompatActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Resources r = getResources();
        toolBar = (Toolbar) findViewById(R.id.tool_bar);
        // From API 21, the toolbar draws its own shadow through elevation, so the separate shadow
        // view is hidden; older versions show that view instead.
        if (Build.VERSION.SDK_INT >= 21) {
            toolBar.setElevation(r.getDimensionPixelOffset(R.dimen.tool_bar_elevation));
            findViewById(R.id.tool_bar_shadow).setVisibility(View.GONE);
        } else {
            findViewById(R.id.tool_bar_shadow).setVisibility(View.VISIBLE);
        }
        // The toolbar becomes the support action bar, which is what the apply callbacks receive.
        setSupportActionBar(toolBar);
        topViews = toolBar.findViewById(R.id.top_views);
        // Pixel sizes for the two heights, read once here and used by the apply callbacks.
        minHeight = r.getDimensionPixelSize(R.dimen.tool_bar_height);
        minHeightOnMain = r.getDimensionPixelSize(R.dimen.tool_bar_height_on_main);

        // メインアクティビティの起動を知らせる
        final Intent intent = new Intent(IntentActions.buildActionName(this, "ActivityIsActive"));
        // An explicit intent to the control service class, with an action name built by
        // IntentActions.buildActionName; it is sent on every creation, including recreation after
        // rotation.
        intent.setClass(getApplicationContext(), getScreenConfig().getCtrlServiceClass());
        startService(intent);
    }
}
