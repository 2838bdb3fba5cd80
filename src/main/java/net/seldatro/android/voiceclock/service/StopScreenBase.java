/*
 * Shows an alarm and lets the user end it by dragging the icon onto the drop area; a drop inside
 * the area calls AlarmController.stopSnooze shortly afterwards. The alarm id comes from the
 * launching or new intent, or from the saved id after recreation, and findAlarm loads the alarm
 * data that the labels use. While the alarm is in state 1, the drop area also works as a button
 * that calls AlarmController.stopAlarm. A stop intent shows a dialog whose result finishes the
 * screen, and onPause posts a notification that reopens this screen.
 */
package net.seldatro.android.voiceclock.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import net.seldatro.android.dialog.DialogOwner;
import net.seldatro.android.dialog.MessageDialog;
import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.util.NotificationBuilder;
import net.seldatro.android.voiceclock.common.AlarmController;
import net.seldatro.android.voiceclock.common.IntentActions;
import net.seldatro.android.voiceclock.common.alarm.AlarmPreferences;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;

/**
 * アラーム呼び出し画面
 */
public abstract class StopScreenBase
        extends AppCompatActivity
        implements DialogOwner, ScreenConfigProvider {

    /**
     * UI処理ハンドラ
     */
    private Handler handler;

    /**
     * ドロップ領域
     */
    private Button dropArea;

    /**
     * アイコン
     */
    private ImageView iconView;

    /**
     * ドロップ領域ヒット判定フラグ
     */
    private boolean dropHit = false;

    /**
     * 対象アラームのID
     */
    private int alarmId = -1;

    /**
     * アラーム情報
     */
    private AlarmPreferences.AlarmNextTimeCalculator alarm = null;

    /**
     * ドロップ領域クリック（スヌーズボタンクリック）時のリスナー
     */
    private final View.OnClickListener snoozeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // alarmId is read when the click happens, not when the listener was created. The
            // listener is attached only while the alarm is in state 1 and is cleared otherwise.
            AlarmController.stopAlarm(StopScreenBase.this, getScreenConfig(), alarmId);
        }
    };

    /**
     * アラーム停止メッセージを作成する
     * @param alarm アラーム情報
     * @return アラーム停止メッセージ
     */
    private String buildStopMessage(AlarmPreferences.AlarmNextTimeCalculator alarm) {
        // Picks the success format for an enabled alarm and the disabled format otherwise; each
        // format holds a #NAME# marker that is replaced below.
        int format = alarm.enabled ? R.string.stop_alarm_msg_succeeded
                : R.string.stop_alarm_msg_disabled;
        String message = getString(format);
        // A null label falls back to the placeholder string, the same rule getStopLabel uses.
        String label = (alarm.label == null)
                ? getString(R.string.pref_value_alarm_label_null)
                : alarm.label;
        message = message.replace("#NAME#", label);
        return message;
    }

    /**
     * {@link Intent}をもとに画面の状態と{@link #alarmId}とを関連付け、表示の更新を行う
     *
     * @param intent {@link Intent}
     * @param onCreate onCreateメソッドから呼び出したらtrue
     */
    private void setupFromIntent(Intent intent, boolean onCreate) {
        LogUtil.debug("AlarmStopScr",
                "setupByIntent: start. onCreate = " + onCreate + ", intent = " + intent);

        // Skipped on first creation; for a later intent, any earlier stop dialog is removed so it
        // does not stay over the new state.
        if (!onCreate) {
            dismissStoppedDialog();
        }

        // The action is compared after IntentActions.stripPackage, so the plain names below line
        // up with actions built by IntentActions.buildActionName, such as the one onPause sets.
        String action = IntentActions.stripPackage(intent.getAction());

        // The extra may be missing or empty; each branch below then falls back to -1 or to the
        // alarms in state 1.
        final int[] alarmIdList = intent.getIntArrayExtra("AlarmId");

        // For a stop, the first id in the extra is shown in the dialog; with no extra, alarmId
        // becomes -1 and findAlarm yields null.
        if ("AlarmIsStopped".equals(action)) {
            // アラームが停止された
            alarmId = (alarmIdList != null && alarmIdList.length > 0) ? alarmIdList[0] : -1;
            alarm = findAlarm(alarmId);
            showStoppedDialog();
        } else if ("AlarmIsInSnooze".equals(action)) {
            // スヌーズ中
            alarmId = (alarmIdList != null && alarmIdList.length > 0) ? alarmIdList[0] : -1;
        } else {
            // 上記以外は全てアラーム起動イベント
            if (alarmIdList != null && alarmIdList.length > 0) {
                // 起動指定があるのでこれを使用する
                alarmId = alarmIdList[0];
            } else {
                // 起動指定が無いので作動中アラームを取得する
                int[] alarmIds = MainPreferences.getAlarmIdsByState(this, 1);
                // Example: if alarms 3 and 7 are in state 1, alarm 3 is shown; if none are,
                // alarmId stays -1 and the screen finishes.
                alarmId = (alarmIds.length > 0) ? alarmIds[0] : -1;
            }
            // Only launch events can return here; the stop and snooze branches always go on to
            // refresh the drop area.
            if (alarmId == -1) {
                // 有効なアラームが無いため、これ以上の画面更新は不要
                if (!this.isFinishing()) {
                    // finish runs from a posted callback after this method returns, and the
                    // isFinishing check avoids posting it again once finishing has begun.
                    finishLater();
                }
                return;
            }
        }
        // Reloads the alarm so the labels show its current stored state for the id just chosen.
        alarm = findAlarm(alarmId);
        updateButtons();
    }

    /**
     * {@link Bundle}をもとに画面の状態と{@link #alarmId}とを関連付け、表示の更新を行う
     *
     * @param state {@link Bundle}
     */
    private void restoreState(final Bundle state) {
        // Reads the id that onSaveInstanceState wrote under the same key, or -1 when it is absent.
        alarmId = state.getInt("alarmId", -1);
        alarm = findAlarm(alarmId);

        // A missing alarm, for example id -1 or an id outside 0 to 19, closes the screen instead
        // of drawing labels that need alarm data.
        if (alarm != null) {
            updateButtons();
        } else {
            finishLater();
        }
    }

    /**
     * ドロップ処理
     * @param v 対象の{@link View}
     * @param event {@link DragEvent}
     * @return イベント処理したらtrue
     */
    private boolean onIconDrag(View v, DragEvent event) {
        boolean result = false;
        // While finishing, every drag event returns false; for DRAG_STARTED this tells the
        // framework the view wants no further events from that drag.
        if (this.isFinishing()) {
            return result;
        }
        switch (event.getAction()) {
            // Returning true here makes the framework keep sending this view the enter, location,
            // exit and drop events of the drag.
            case DragEvent.ACTION_DRAG_STARTED:
                LogUtil.debug("AlarmStopScr", "onIconDrag: ACTION_DRAG_STARTED");
                result = true;
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                LogUtil.debug("AlarmStopScr", "onIconDrag: ACTION_DRAG_ENTERED");
                // dropHit records that the icon is over the area, so both the drop branch and
                // updateButtons can see it.
                dropHit = true;
                dropArea.setBackgroundResource(R.drawable.drop_area_hit_bg);
                dropArea.setText(getStopLabel(R.string.stop_alarm_stop_button_hit));
                result = true;
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                result = true;
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                LogUtil.debug("AlarmStopScr", "onIconDrag: ACTION_DRAG_EXITED");
                dropHit = false;
                dropArea.setBackgroundResource(R.drawable.drop_area_normal_bg);
                // Leaving the area restores the label from the alarm state: state 1 gets the
                // snooze label and the click listener, and any other state gets the stop label and
                // no click action.
                if (alarm.state == 1) {
                    dropArea.setText(getStopLabel(R.string.stop_alarm_snooze_button));
                    dropArea.setOnClickListener(snoozeClickListener);
                } else {
                    dropArea.setText(getStopLabel(R.string.stop_alarm_stop_button));
                    dropArea.setOnClickListener(null);
                }
                result = true;
                break;
            case DragEvent.ACTION_DROP:
                LogUtil.debug("AlarmStopScr", "onIconDrag: ACTION_DROP");
                // A drop counts only when an earlier enter event set dropHit.
                if (dropHit) {
                    LogUtil.debug("AlarmStopScr",
                            "onIconDrag: Stopping alarm and snooze. alarmId = " + alarmId);
                    // The application context and a copy of the id are captured so the delayed
                    // call does not depend on this activity or on alarmId changing within the next
                    // 100 ms.
                    final Context context = getApplicationContext();
                    final int id = alarmId;
                    // AlarmController.stopSnooze runs 100 ms later through the main-thread handler
                    // instead of inside the drag callback.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AlarmController.stopSnooze(context, getScreenConfig(), id);
                        }
                    }, 100);
                }
                result = true;
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                LogUtil.debug("AlarmStopScr", "onIconDrag: ACTION_DRAG_ENDED");
                // ドラッグ開始時に非表示にしたアイコンを再表示する
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        iconView.setVisibility(View.VISIBLE);
                    }
                });
                result = true;
                break;
            default:
                LogUtil.debug("AlarmStopScr", "onIconDrag: Unknown action(" + event.getAction() + ")");
                result = true;
                break;
        }
        return result;
    }

    /**
     * アイコンをドラッグさせる
     * @param view アイコン
     * @param event {@link MotionEvent}
     * @return イベントを処理した場合はtrue
     */
    private boolean onIconTouch(ImageView view, MotionEvent event) {
        // Only a finger-down starts a drag; every other touch action returns false and is left to
        // default handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The clip data holds nothing the drop handler reads, because the drop area reacts
                // only to enter, exit and drop events.
                ClipData dragData = ClipData.newPlainText("drag", "Drag");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view) ;
                // The icon view is passed as local state and the flags are 0, so no global drag
                // flag is set and the drag stays within this app's windows.
                view.startDrag( dragData, shadowBuilder, view, 0 ) ;
                // Hiding the icon leaves only the drag shadow on screen until ACTION_DRAG_ENDED
                // shows the icon again.
                view.setVisibility( View.INVISIBLE );
                return true ;
            default:
                break;
        }
        return false;
    }

    /**
     * 指定されたIDの{@link AlarmPreferences.AlarmNextTimeCalculator}を取得する
     * @param id アラームID
     * @return {@link AlarmPreferences.AlarmNextTimeCalculator}
     */
    private AlarmPreferences.AlarmNextTimeCalculator findAlarm(final int id) {
        // Ids outside 0 to 19, including the -1 that means no alarm, give null without reading
        // preferences.
        return (alarmId >= 0 && alarmId < 20)
                ? MainPreferences.getAlarm(this, id) : null;
    }

    /**
     * 置き換えつき文字列（<b>＃NAME＃</b>部分を置き換える）を取得する
     * @param id 文字列ID
     * @return 置き換え後の文字列
     */
    private String getStopLabel(final int id) {
        // Example: with the label "Morning", a resource text such as "Stop #NAME#" becomes "Stop
        // Morning"; a null label uses the placeholder string instead.
        final String label = (alarm.label == null)
                ? getString(R.string.pref_value_alarm_label_null) : alarm.label;
        return getString(id).replace("#NAME#", label);
    }

    /**
     * 1ミリ秒後にfinishを呼び出す
     */
    private void finishLater() {
        try {
            // new Handler() binds to the calling thread's looper, which here is the main thread,
            // so finish runs there after the current callback returns; the 1 ms delay only defers
            // it.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        finish();
                    } catch (Exception ex) {
                        LogUtil.debug("AlarmStopScr", "Failed to finish AlarmStopScreenBase", ex);
                    }
                }
            }, 1);
        } catch (Exception e) {
            LogUtil.debug("AlarmStopScr",
                    "Failed to post Runnable to finish AlarmStopScreenBase", e);
        }
    }

    /**
     * アラームが停止されたことを通知するダイアログを表示
     */
    private void showStoppedDialog() {
        // This is the same tag string that dismissStoppedDialog looks up, so a later intent can
        // remove this dialog.
        final String tag = "tagDialogStopped";

        // アラームが停止されたことを通知
        try {
            // Request code 1 is what onDialogResult checks before finishing the screen; an
            // exception while building or showing the dialog is only logged, and the screen stays
            // open.
            new MessageDialog.MessageBuilder(this, 1)
                    .setMessageText(buildStopMessage(alarm))
                    .setTag(tag)
                    .show();
        } catch (Exception e) {
            LogUtil.debug("AlarmStopScr", "Failed to show dlgStopped", e);
        }
    }

    /**
     * アラームが停止されたことを通知するダイアログを非表示
     */
    private void dismissStoppedDialog() {
        final String tag = "tagDialogStopped";
        FragmentManager fm = getSupportFragmentManager();
        Fragment dialog = fm.findFragmentByTag(tag);
        if (dialog != null) {
            try {
                // The removal is committed asynchronously, and a failure such as a commit after
                // the state was saved is logged instead of thrown.
                fm.beginTransaction().remove(dialog).commit();
            } catch (Exception e) {
                LogUtil.debug("AlarmStopScr", "Failed to dismiss dlgStopped", e);
            }
        }
    }

    /**
     * ドロップ領域の状態を更新する
     */
    private void updateButtons() {
        // Skips all view changes once finish has been called.
        if (!this.isFinishing()) {
            int stringId;
            // While the icon is over the area, the hit label is shown and the click listener is
            // left as it was.
            if (dropHit) {
                stringId = R.string.stop_alarm_stop_button_hit;
                dropArea.setBackgroundResource(R.drawable.drop_area_hit_bg);
            } else {
                dropArea.setBackgroundResource(R.drawable.drop_area_normal_bg);
                if (alarm.state == 1) {
                    stringId = R.string.stop_alarm_snooze_button;
                    dropArea.setOnClickListener(snoozeClickListener);
                } else {
                    stringId = R.string.stop_alarm_stop_button;
                    dropArea.setOnClickListener(null);
                }
            }
            dropArea.setText(getStopLabel(stringId));
        }
    }

    @Override
    public void onDialogResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the stop dialog from showStoppedDialog, and any result code
        // finishes the screen; finish is posted so it runs after this callback returns.
        if (requestCode == 1) {
            // 停止終了
            handler.post(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stop_alarm);

        // The handler is created here on the main thread; the drop and dialog callbacks that use
        // it can only run after this point.
        this.handler = new Handler();

        // ドロップ領域の設置
        this.dropArea = findViewById(R.id.drop_area);
        // All drag events that reach the drop area are routed to onIconDrag, which decides the hit
        // state and the drop action.
        dropArea.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                return onIconDrag(v, event);
            }
        });

        // アイコンへのタッチリスナーを追加
        iconView = findViewById(R.id.icon);
        iconView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return onIconTouch((ImageView)v, event);
            }
        });

        // 復元処理
        if (savedInstanceState != null) {
            // 保存されていたアラーム情報を採用
            restoreState(savedInstanceState);
        } else  {
            // A first launch reads the alarm from the starting intent; a recreated screen uses the
            // saved id instead of processing the launch intent again, which for a stop intent
            // would show its dialog a second time.
            final Intent intent = this.getIntent();
            setupFromIntent(intent, true);
        }
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        // Reached when an intent arrives while this screen is on top, such as from the onPause
        // notification with FLAG_ACTIVITY_SINGLE_TOP; getIntent() is not updated, so the new
        // intent is passed on directly.
        super.onNewIntent(intent);

        // 既に起動中にIntentが飛んできた場合に有効となる
        setupFromIntent(intent, false);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 作動中アラームがある場合は、この画面を再表示する通知を配信する
        try {
            Context context = getApplicationContext();
            NotificationManager manager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            // Alarms in state 1 are read again here, not taken from alarmId, so the notification
            // carries every such id and setupFromIntent later shows the first one.
            int[] alarmIds = MainPreferences.getAlarmIdsByState(context, 1);
            if (alarmIds.length > 0) {
                Intent intent = new Intent(context, getClass());
                intent.setAction(IntentActions.buildActionName(this, "Alarm"));
                intent.putExtra("AlarmId", alarmIds);
                // NEW_TASK allows the start from a notification, and SINGLE_TOP delivers the
                // intent to onNewIntent when this screen is already on top.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Request code 5 with FLAG_UPDATE_CURRENT keeps one pending intent and replaces
                // its extras with the current id list on each pause.
                PendingIntent contentIntent = PendingIntent.getActivity(context,
                        5, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                if (contentIntent == null) {
                    LogUtil.error("AlarmStopScr", "ASS#onPause: contentIntent == null");
                }
                String ticker = getString(R.string.stop_alarm_notification_ticker_text);
                String title = context.getString(R.string.app_name);
                String text = getString(R.string.stop_alarm_notification_content_text);
                Notification notification = NotificationBuilder
                        .create(context, R.drawable.ic_launcher, ticker,
                                System.currentTimeMillis(), title, text, contentIntent);

                // Auto-cancel removes the notification when it is tapped; id 1 is also the one
                // cancelled below when no alarm is in state 1.
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                manager.notify(1, notification);
            } else {
                // 作動中アラームが無い
                manager.cancel(1);
            }
        } catch (Exception ex) {
            LogUtil.warn("AlarmStopScr", ex);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause: pausing may post the reopen notification, and resuming calls
        // AlarmController.cancelNotification.
        AlarmController.cancelNotification(this);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the key that restoreState reads; -1 is stored when no alarm was set.
        outState.putInt("alarmId", alarmId);
    }
}
