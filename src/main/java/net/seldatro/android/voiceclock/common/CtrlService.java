/*
 * Runs as an abstract service that queues incoming intents and handles them one at a time on a
 * CtrlThread worker. onHandleTask strips the package prefix from the action and routes it. Player
 * actions and time signals go to the wakeful player service, and alarm actions go to a new
 * AlarmController. Boot, clock or time zone changes, configuration changes, widget add or delete
 * and ActivityIsActive call refreshAlarmsAndWidgets, which re-arms the widget minute tick, the
 * next time signal and the next alarm. Each UpdateWidgets tick redraws the widgets and arms the
 * following one, so the widget clock advances minute by minute. Subclasses supply the component
 * classes and the widget provider registry.
 */
package net.seldatro.android.voiceclock.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.WakefulBroadcastReceiver;

import net.seldatro.android.util.LogUtil;
import net.seldatro.android.util.QueuedIntentService;
import net.seldatro.android.util.QueuedIntentThread;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;
import net.seldatro.android.voiceclock.player2.SilentModeUtil;
import net.seldatro.android.voiceclock.widget.WidgetProviderRegistry;
import net.seldatro.android.voiceclock.widget.WidgetUpdater;

/**
 * 各種 Intent を処理するクラス
 */
public abstract class CtrlService extends QueuedIntentService {
	/**
	 * 受信した Intent を順に処理するスレッド
	 */
	private final class CtrlThread extends QueuedIntentThread {
		/**
		 * メインスレッドのHandler
		 */
		private final Handler handler;

		/**
		 * コンストラクタ
		 * @param context {@inheritDoc}
		 */
		private CtrlThread(Context context) {
			super(context);
			// Bound to the main looper so that UI work, such as the silent-mode toast, can be
			// posted from the worker thread.
			handler = new Handler(context.getMainLooper());
		}

		/**
		 * ウィジェット更新・時報・目覚ましの設定を再設定する。
		 *
		 * @param context Context
		 */
		private void refreshAlarmsAndWidgets(Context context) {
			// ウィジェット更新の設定をリロード
			setupNextWidgetUpdate(context);

			// 時報の設定をリロード
			TimeSignalScheduler.scheduleNext(context, getComponentClasses().getTimeSignalActivityClass());

			// 目覚ましの設定をリロード
			AlarmController.resetAlarms(context, getComponentClasses());
		}

		/**
		 * ウィジェットがクリックされたときの「音声時計再生」動作
		 * 
		 * @param context Context
		 * @param intent 受信したIntent
		 */
		private void onWidgetClicked(final Context context, Intent intent) {

			// In silent mode nothing is played and only a toast is shown. The widgets and
			// schedules below are refreshed either way.
			if (SilentModeUtil.isSilentModeActive(context)) {
				handler.post(new Runnable(){

					@Override
					public void run() {
						SilentModeUtil.showSilentModeToast(context);
					}
					
				});
			} else {
				startWakefulService(context, intent, "PlayerWidgetIsClicked");
			}
			
			// Redraws widget class 0, then repeats the same three reloads as
			// refreshAlarmsAndWidgets.
			updateWidgets(context, 0);
			// ウィジェット更新の設定をリロード
			setupNextWidgetUpdate(context);
			// 時報の設定をリロード
			TimeSignalScheduler.scheduleNext(context, getComponentClasses().getTimeSignalActivityClass());
			// 目覚ましの設定をリロード
			AlarmController.resetAlarms(context, getComponentClasses());
		}

		/**
		 * プレーヤーの WakefulService を起動する。
		 *
		 * @param context Context
		 * @param intent 起動の元となるIntent
		 * @param actionId ActionID
		 */
		private void startWakefulService(Context context, Intent intent, String actionId) {
			// A copy keeps the queued intent's extras while replacing its action and target class.
			Intent intent2 = new Intent(intent);
			intent2.setAction(IntentActions.buildActionName(context, actionId));
			intent2.setClass(context.getApplicationContext(), getComponentClasses().getWakefulServiceClass());
			WakefulBroadcastReceiver.startWakefulService(context, intent2);
			LogUtil.verbose("CtrlService.Thread", "startWakefulService: action = " + intent2.getAction());
			// Logs the wake lock id extra that startWakefulService adds. It reads 0 if the extra
			// is absent.
			LogUtil.verbose("CtrlService.Thread", "startWakefulService: wakeId = " + intent2.getIntExtra("android.support.content.wakelockid", 0));
		}

		/**
		 * ウィジェットの更新タイマーを設定する
		 *
		 * @param context Context
		 */
		private void setupNextWidgetUpdate(Context context) {
			LogUtil.verbose("CtrlService.Thread", "setupNextWidgetUpdate: start");

			try {
				AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
				// Request code 1 and WidgetClass 0 are shared by the cancel and register calls.
				// Extras are ignored when matching, so the cancels find the registered tick.
				Intent intent = new Intent(IntentActions.buildActionName(context, "UpdateWidgets"));
				intent.setPackage(context.getPackageName());
				intent.putExtra("WidgetClass", 0);

				if (!hasWidgets(context)) {
					// ウィジェットが存在しない場合、更新は不要
					LogUtil.verbose("CtrlService.Thread", "setupNextWidgetUpdate: No widget found");
					// 指定したPendingIntentがある場合は、タイマーをキャンセルする
					manager.cancel(PendingIntent.getBroadcast(context, 1, intent, 0));
				} else {
					// ラベル設定が時刻表示ではない場合、更新は不要
					String labelStyle = MainPreferences.getWidgetLabelStyle(context);
					// Only the time and time24 label styles change every minute, so any other
					// style stops the tick.
					if (!"time".equals(labelStyle) && !"time24".equals(labelStyle)) {
						LogUtil.verbose("CtrlService.Thread", "setupNextWidgetUpdate: No time display on widgets.");
						// 指定したPendingIntentがある場合は、タイマーをキャンセルする
						manager.cancel(PendingIntent.getBroadcast(context, 1, intent, 0));
					} else {
						// 次の分の開始時刻にタイマーを設定する
						long time = System.currentTimeMillis() + 100;
						// Rounds up to the next minute boundary. The extra 100 ms skips a boundary
						// that is less than 100 ms away. Example: 12:00:59.950 becomes
						// 12:01:00.050 and then 12:02:00.000, while 12:00:30.000 gives
						// 12:01:00.000.
						time += (60000 - (time % 60000));
						PendingIntent intent2 = PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
						// setExact is used on KitKat and later only when the preference asks for
						// it. Otherwise set is used, which the platform may deliver late from
						// KitKat on.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && MainPreferences.isWidgetUpdateExactly(context)) {
							manager.setExact(AlarmManager.RTC_WAKEUP, time, intent2);
						} else {
							manager.set(AlarmManager.RTC_WAKEUP, time, intent2);
						}
						LogUtil.verbose("CtrlService.Thread", "Service.setupNextWidgetUpdate: end successfully");
					}
				}
			} catch (Exception error) {
				LogUtil.warn("CtrlService.Thread", error);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean trySelfStop(int startId) {
			// stopSelfResult stops the service only when startId is the most recent start request,
			// so the service keeps running if newer intents have arrived.
			return stopSelfResult(startId);
		}
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void onHandleTask(IntentTask task) {
			Intent intent = task.intent;
			// A null intent, as on a service restart, is ignored.
			if(intent == null) {
				return;
			}
			String action = intent.getAction();
			
			String actionId = IntentActions.stripPackage(action);
			// Defaults to widget class 0 when the sender added no extra.
			int widgetClass = intent.getIntExtra("WidgetClass", 0);
			LogUtil.verbose("CtrlService.Thread", "processIntent: Action=" + action + ", actionID = " + actionId);

			// Checked before every other branch. Player actions keep their own stripped action id
			// on the way to the player service.
			if (IntentActions.isPlayerAction(action)) {
				startWakefulService(context, intent, actionId);
			} else if ("WidgetIsClicked".equals(actionId)) {
				LogUtil.verbose("CtrlService.Thread", "processIntent: Widget is clicked.");
				onWidgetClicked(context, intent);
			} else if ("TimeSignal".equals(actionId)) {
				LogUtil.verbose("CtrlService.Thread", "processIntent: TimeSignal");
				startWakefulService(context, intent, "TimeSignal");
				// Schedules the next time signal right after starting this one.
				TimeSignalScheduler.scheduleNext(context, getComponentClasses().getTimeSignalActivityClass());
			} else if (AlarmController.isAlarmAction(actionId)) {
				new AlarmController(context, getComponentClasses()).processIntent(intent, actionId);
			} else if ("ActivityIsActive".equals(actionId)) {
				refreshAlarmsAndWidgets(context);
			} else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				LogUtil.verbose("CtrlService.Thread", "processIntent: On system boot process");
				refreshAlarmsAndWidgets(context);
			} else if (Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
				LogUtil.verbose("CtrlService.Thread", "processIntent: Current time is changed. Now re-setting up.");
				refreshAlarmsAndWidgets(context);
			} else if (Intent.ACTION_CONFIGURATION_CHANGED.equals(action)) {
				LogUtil.verbose("CtrlService.Thread", "processIntent: Configuration is changed. Now re-setting up.");
				updateWidgets(context, 0);
				refreshAlarmsAndWidgets(context);
			} else if ("WidgetIsAdded".equals(actionId)) {
				updateWidgets(context, widgetClass);
				refreshAlarmsAndWidgets(context);
			} else if ("WidgetIsDeleted".equals(actionId)) {
				refreshAlarmsAndWidgets(context);
			} else if ("UpdateWidgets".equals(actionId)) {
				// Reached by the tick armed in setupNextWidgetUpdate, which always sends
				// WidgetClass 0, and re-arms the next tick.
				updateWidgets(context, widgetClass);
				setupNextWidgetUpdate(context);
			}
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected QueuedIntentThread createThread() {
		// Built with the application context, so its Handler and its calls do not depend on this
		// service instance's context.
		return new CtrlThread(getApplicationContext());
	}
	/**
	 * @return 各種コンポーネントクラス・ジェネリックを提供する
	 */
	protected abstract AlarmController.ComponentClasses getComponentClasses();
	/**
	 * @return ウィジェットクラス一覧提供クラス
	 */
	protected abstract WidgetProviderRegistry getWidgetClassProvider();

	/**
	 * ウィジェットを更新する
	 * @param context Context
	 * @param widgetClass ウィジェットクラス
	 */
	protected void updateWidgets(Context context, int widgetClass) {
		// Updates every provider class that the registry returns for the given widget class.
		for (Class providerClass : getWidgetClassProvider().getProvidersByType(widgetClass)) {
			WidgetUpdater updater = new WidgetUpdater(context, providerClass, widgetClass);
			updater.update();
		}
	}
	/**
	 * ウィジェットが存在するかどうか検索する
	 * @param context Context
	 * @return ウィジェットが存在する場合はtrue
	 */
	protected boolean hasWidgets(Context context) {
		// Stops searching at the first provider class that has a placed widget.
		boolean found = false;
		final AppWidgetManager manager = AppWidgetManager.getInstance(context);
		for (Class providerClass : getWidgetClassProvider().getProviders()) {
			if (WidgetUpdater.hasWidgetInstances(context, manager, providerClass)) {
				found = true;
				break;
			}
		}
		return found;
	}
}
