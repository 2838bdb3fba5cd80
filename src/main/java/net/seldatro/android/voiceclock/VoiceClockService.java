/*
 * Schedules the clock's jobs through AlarmManager: a once-a-minute widget refresh sent to this
 * service, an interval time signal sent to VoiceClockPlayerService, and a one-shot alarm for the
 * next alarm time. Static helpers build intents aimed back at this service, and onStart passes
 * each one with its start id to a single static ServiceThread, created when none is alive. The
 * static handler is created in onCreate and used by postUpdateTask. Each scheduler builds its
 * PendingIntent with request code 0 and FLAG_CANCEL_CURRENT, so a new one replaces any earlier one
 * for the same intent.
 */
package net.seldatro.android.voiceclock;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Collections;

import net.seldatro.android.util.DebugLog;
import net.seldatro.android.voiceclock.data.Alarm;
import net.seldatro.android.voiceclock.data.AlarmPrefs;

public class VoiceClockService extends Service {

	/**
	 * Partial wake locks keep only the CPU running. The caller must acquire and release the lock.
	 */
	static final PowerManager.WakeLock createWakeLock(final Context c, final String tag){
		final PowerManager pm = (PowerManager) c.getSystemService(POWER_SERVICE);
		return pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
	}

	/**
	 * アラームをスヌーズにするか、解除する。
	 * @param context コンテキスト
	 * @param ids 対象のアラームID一覧。nullを指定すると、状態が1のアラームを対象とする。
	 * @return 結果
	 */
	static SnoozeResult snoozeOrStopRingAlarms(final Context context, final int[] ids){
        final ArrayList<Integer> snoozedList = new ArrayList<Integer>();
        final ArrayList<Integer> stopList = new ArrayList<Integer>();

        final int[] mIds;

        // Null ids means every alarm currently in state 1.
        if(ids != null){
            mIds = ids;
        }else{
            mIds = AlarmPrefs.getAlarmIdsByState(context, 1);
        }

		if(mIds != null){
			for(int id : mIds){
                final Alarm a = AlarmPrefs.getAlarm(context, id);
                // The state is read again here, so passed ids that are not ringing are skipped and
                // appear in neither list.
                if(AlarmPrefs.getAlarmState(context, id) == 1){
                    DebugLog.info("VCS", "snoozeOrStopRingAlarms: Alarm id = " + id + ", state(before)= " + a.state);
                    // A ringing alarm moves to 2 (snoozed) only if snooze is enabled and the
                    // current time is inside its snooze window; otherwise it moves to 0 (stopped).
                    final int newState = a.snoozeEnabled && a.isInSnoozeWindow(System.currentTimeMillis()) ? 2 : 0;
                    AlarmPrefs.setAlarmState(context, id, newState);
                    DebugLog.info("VCS", "snoozeOrStopRingAlarms: Alarm id = " + id + ", state(after)= " + newState);
                    if(newState == 0){
                        // A stopped alarm with repeat 0 is also disabled, so it will not fire
                        // again.
                        if(a.repeat == 0){
                            // 即、繰り返し無しアラームが未設定になった
                            // アラームを繰り返し無しの場合、有効設定に「変更」操作する
                            AlarmPrefs.setAlarmEnabled(context, id, false);
                        }
                    }
                    if(newState == 2){
                        snoozedList.add(id);
                    }else if(newState == 0){
                        stopList.add(id);
                    }
                }
			}
		}

		// 停止・スヌーズにした一覧を返す。
        final SnoozeResult result = new SnoozeResult();

        // The lists are copied into int arrays in the order the ids were processed.
        result.snoozedIds = new int[snoozedList.size()];
        for(int i = 0; i < result.snoozedIds.length; i++){
            result.snoozedIds[i] = snoozedList.get(i).intValue();
        }

        result.stoppedIds = new int[stopList.size()];
        for(int i = 0; i < result.stoppedIds.length; i++){
            result.stoppedIds[i] = stopList.get(i).intValue();
        }

		return result;
	}

	/**
	 * 1分後の定期的な、ウィジット更新をセットアップします。
	 * @param context アプリケーション・コンテキスト
	 */
	static void setupNextWidgetUpdate(final Context context) {
		DebugLog.info("VCS", "setupNextWidgetUpdate: start");
		try {
            // アラーム設定の時刻で動くようにする
			final AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
			final Intent intent = new Intent(WidgetUpdateIntents.ACTION_WIDGET_UPDATE_TIMER);

			intent.setClass(context, VoiceClockService.class);
			// Request code 0 plus FLAG_CANCEL_CURRENT means this PendingIntent replaces the
			// previous widget timer.
			intent.putExtra("WidgetClass", 0);
			final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

			// With no widget placed, or with a format other than "time" or "time24", the timer is
			// cancelled.
			if(!hasWidgetInstalled(context)){
				DebugLog.info("VCS", "setupNextWidgetUpdate: No widget found");
				alarm.cancel(pendingIntent);
			}else{
				final String timeFormat = AlarmPrefs.getTimeFormat(context);
				if(!("time".equals(timeFormat) || "time24".equals(timeFormat))){
					DebugLog.info("VCS", "setupNextWidgetUpdate: No time display on widgets.");
					alarm.cancel(pendingIntent);
				}else{

                    // 0秒から毎分定期的に更新する。
					final long currentTime = System.currentTimeMillis() + 1;
					// The first run is aligned to the next whole minute. With now at 119999 ms,
					// the +1 gives 120000, and 120000+60000-0 gives 180000. Without the +1 it
					// would be 119999+60000-59999, which is 120000, only 1 ms away.
					alarm.setRepeating(
							AlarmManager.RTC_WAKEUP,
							currentTime + 60000 - (currentTime % 60000),
							60000, pendingIntent);
				}
			}
		} catch (Exception e) {
			DebugLog.error("VCS", e);
		}
	}

    /**
     * ウィジット更新タスクをハンドラに投入します。
     * @param context アプリケーション・コンテキスト
     */
    static void postUpdateTask(final Context context){
        // The task runs on the handler created in onCreate, on the thread that created the
        // service.
        handler.post(new WidgetUpdateTask(context));
    }

	/**
	 * アラームのスヌーズ実行、または停止を行います。
	 * @param context コンテキスト
	 * @param id ID
	 */
	static void sendAlarmAction(final Context context, final int id){
		final Intent intent = new Intent(context, VoiceClockService.class);

		intent.setAction(WidgetUpdateIntents.ACTION_SNOOZE_OR_STOP);
		// A negative id adds no AlarmId extra.
		if(id > -1){
			intent.putExtra("AlarmId", new int[]{id});
		}

		context.startService(intent);
	}

	/**
	 * 指定されたタイプのウィジットがインストールされているか、存在するかどうかを判定します。
	 * @param context コンテキスト
	 * @param wcm ウィジットマネージャ
	 * @param widgetClass ウィジットのクラス名
	 * @return trueの場合、存在する。そうでない場合は存在しない。
	 */
	private static boolean hasWidgetOfType(final Context context, final AppWidgetManager wcm, final Class widgetClass) {
		final ComponentName cname = new ComponentName(context, widgetClass);
		final int[] ids = wcm.getAppWidgetIds(cname);
		final boolean result;
		// True if at least one widget of this class is placed.
		if (ids.length == 0) {
			result = false;
		} else {
			result = true;
		}

		return result;
	}

	/**
	 * 分刻みの時報のセットアップを行います。
	 * @param context アプリケーション・コンテキスト
	 */
	static void setupNextTimeSignal(final Context context) {
		DebugLog.info("VCS", "setupNextTimeSignal: start");
		try {
            // アラーム設定の時刻で動くようにする
			final AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
			final Intent intent = new Intent(WidgetUpdateIntents.ACTION_TIME_SIGNAL);

			intent.setClass(context, VoiceClockPlayerService.class);
			final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			// Always cancelled first, so turning the signal off leaves nothing scheduled.
			alarm.cancel(pendingIntent);

			if(!AlarmPrefs.isTimeSignalEnabled(context)){
				DebugLog.info("VCS", "setupNextTimeSignal: disabled");
			}else{
				// 間隔の区切りの時刻に動くようにする
				final long interval = AlarmPrefs.getTimeSignalInterval(context);
				final long currentTime = System.currentTimeMillis() + 1;

				// The first run is aligned to the next multiple of the interval in epoch time. For
				// example, with an interval of 900000 ms and now at 10:07:30 it fires at 10:15:00.
				// An interval of 0 throws ArithmeticException, which the catch logs.
				alarm.setRepeating(
						AlarmManager.RTC_WAKEUP,
						currentTime + interval - (currentTime % interval),
						interval, pendingIntent);

				DebugLog.info("VCS", "setupNextTimeSignal: complete");
			}
		} catch (Exception e) {
			DebugLog.error("VCS", e);
		}
	}

	/**
	 * アラームを停止します。
	 * @param context コンテキスト
	 * @param id ID
	 */
	static void sendAlarmStop(final Context context, final int id){
		final Intent intent = new Intent(context, VoiceClockService.class);

		intent.setAction(WidgetUpdateIntents.ACTION_ALARM_STOP);
		intent.putExtra("AlarmId", new int[]{id});

		context.startService(intent);
	}

	/**
	 * アラームメッセージの表示を停止します。
	 * @param context コンテキスト
	 * @param id ID
	 */
	static void sendAlarmDismiss(final Context context, final int id){
		final Intent intent = new Intent(context, VoiceClockService.class);

		intent.setAction(WidgetUpdateIntents.ACTION_ALARM_DISMISS);
		intent.putExtra("AlarmId", new int[]{id});

		context.startService(intent);
	}

	/**
	 * リクエストをプレイヤーサービスに転送します。
	 * @param c コンテキスト
	 * @param i 転送する要求
	 */
	private static void forwardToPlayerService(final Context c, final Intent i){
		// The clone leaves the caller's intent aimed at its original class.
		final Intent pi = (Intent) i.clone();
		pi.setClass(c, VoiceClockPlayerService.class);
		c.startService(pi);
	}

	/**
	 * アラームサービスを再セットアップし、次のアラームを設定します。
	 * @param context コンテキスト
	 */
	static void setupNextAlarm(final Context context){
		DebugLog.info("VCS", "setupNextAlarm: start");
		try {
            // アラーム設定の時刻で動くようにする
			final AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
			final Alarm[] as = AlarmPrefs.getAlarms(context, true);
			// With no alarms returned, the pending alarm intent is cancelled.
			if (as.length == 0) {
				DebugLog.info("VCS", "setupNextAlarm: disabled");
				// 登録されていたアラームをキャンセルする。
				Intent intent = new Intent(WidgetUpdateIntents.ACTION_ALARM);
				intent.setClass(context, VoiceClockService.class);
				final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				alarm.cancel(pendingIntent);
			} else {
				final long currentTime = System.currentTimeMillis();
				final ArrayList<AlarmTimeEntry> list = new ArrayList<AlarmTimeEntry>(as.length);
				for(Alarm a : as){
					// The remaining time is kept for logging, and triggerTime is used for ordering
					// and grouping.
					final long triggerTime = a.nextTriggerTime(currentTime).getTimeInMillis();
					final AlarmTimeEntry i = new AlarmTimeEntry();
					i.remainingMillis = triggerTime - currentTime;
					i.alarmId = a.id;
					i.triggerTime = triggerTime;

					list.add(i);
				}
				Collections.sort(list, new AlarmTimeComparator());
				// next is the first entry after sorting with AlarmTimeComparator.
				final AlarmTimeEntry next = list.get(0);
				// Logs the remaining time as h:m:s.ms. For example, 3723456 ms shows as 1:2:3.456.
				DebugLog.info("VCS", "setupNextAlarm: nextItem: id=" + next.alarmId + ", remains=" +
					(next.remainingMillis / 3600000) + ":" + ((next.remainingMillis % 3600000) / 60000) + ":" + ((next.remainingMillis % 60000) / 1000) + "." + (next.remainingMillis  % 1000));

				//アラームが発火するとき、複数のIDが同時に存在することはあるので、集計する
				final ArrayList<Integer> ids = new ArrayList<Integer>(as.length);
				for(AlarmTimeEntry i : list){
					// Every alarm with exactly the same trigger millisecond as next is sent in one
					// AlarmId array, so they fire together.
					if(next.triggerTime == i.triggerTime){
						ids.add(i.alarmId);
						DebugLog.info("VCS", "setupNextAlarm: nextItem: id=" + i.alarmId);
					}
				}
				final int idList[] = new int[ids.size()];
				for(int i = 0; i < idList.length; i++){
					idList[i] = ids.get(i);
				}

				final Intent intent = new Intent(WidgetUpdateIntents.ACTION_ALARM);
				intent.setClass(context, VoiceClockService.class);
				intent.putExtra("AlarmId", idList);

				final PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
						PendingIntent.FLAG_CANCEL_CURRENT);

				// アラームを設定
				alarm.set(AlarmManager.RTC_WAKEUP, next.triggerTime, pendingIntent);
			}
			DebugLog.info("VCS", "setupNextAlarm: complete");
		} catch (Exception e) {
			DebugLog.error("VCS", e);
		}
	}

	/**
	 * Set in onCreate and read by postUpdateTask.
	 */
	private static Handler handler;

	/**
	 * Shared across service instances and replaced in onStart when null or terminated.
	 */
	private static ServiceThread serviceThread = null;

	/**
	 * 指定されたウィジットが現在インストールされているかを確認します。
	 * @param context アプリケーションコンテキスト
	 * @return true=インストールされている。そうでない場合は未インストール。
	 */
	private static boolean hasWidgetInstalled(final Context context){
		// WidgetSmall is checked first; WidgetWide is only checked when no small widget exists.
		final AppWidgetManager am = AppWidgetManager.getInstance(context);
		return hasWidgetOfType(context, am, WidgetSmall.class)
				|| hasWidgetOfType(context, am, WidgetWide.class);
	}

	/**
	 * 通知をキャンセルします。
	 * @param context アプリケーションコンテキスト
	 */
	static void cancelNotification(final Context context){
		try {
			final NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
			// Cancels the notification with id 1. Any exception is logged at debug level and
			// ignored.
			nm.cancel(1);
		} catch (Exception e) {
			DebugLog.debug("VCS", e);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler();
	}

	@Override
	public void onDestroy() {
		PowerManager.WakeLock lock;
		lock = createWakeLock(this, VoiceClockPlayerService.class.getName());
		lock.acquire();
		try {
			super.onDestroy();
			try {
				// A missing or failing thread is ignored so the lock is still released in finally.
				serviceThread.shutdown();
			} catch (Exception e) {
			}
		} finally {
			lock.release();
		}
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// Same restart pattern as the player service, but this service holds no wake lock during
		// onStart.
		if ((serviceThread == null) || (serviceThread.isTerminated())) {
			// スレッドが停止している場合は起動する。
			DebugLog.info("VCS", "onStart: Starting ServiceThread");
			serviceThread = new ServiceThread(this);
			serviceThread.start();
		}
		serviceThread.enqueue(intent, startId);		// キューに要求を積む
		DebugLog.info("VCS", "onStart: Set up task to ServiceThread.");
	}

}
