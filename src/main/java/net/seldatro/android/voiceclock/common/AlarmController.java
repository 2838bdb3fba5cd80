/*
 * Schedules alarm clocks and moves them through their states. setupNextAlarm finds the enabled
 * alarm with the earliest next time, breaking ties by the smaller slot index, and registers a
 * single AlarmManager broadcast that carries every slot id due at that same instant. When that
 * broadcast returns through processIntent, onAlarmIntent keeps the ids that are still enabled and
 * confirms the current minute matches. It then queues them in the MainPreferences pending list,
 * and processPendingAlarm rings one pending alarm at a time while no alarm is in state 1. Stopping
 * goes through snoozeOrStop, which writes state 2 (snoozed) or 0 and removes ids from the pending
 * list before the next pending alarm is tried.
 */
package net.seldatro.android.voiceclock.common;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import net.seldatro.android.util.AlarmCompat;
import net.seldatro.android.util.IntegerLists;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.voiceclock.common.alarm.AlarmPreferences.AlarmNextTimeCalculator;
import net.seldatro.android.voiceclock.common.alarm.AlarmPreferences.AlarmPreferenceData;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;
import net.seldatro.android.voiceclock.player2.PhoneStateUtil;
import net.seldatro.android.voiceclock.service.FileBrowserScreenBase;
import net.seldatro.android.voiceclock.service.SingleFragmentActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;

/**
 * アラーム管理コントローラクラス
 */
public class AlarmController {
	/**
	 * 鳴動待機中の目覚まし処理の結果
	 */
	private enum ProcessResult {
		/**
		 * Some alarm was already in state 1, so the pending list was left as it was and only the
		 * stop screen was shown again.
		 */
		ALREADY_RING,
		/**
		 * The pending list was empty. Only this result lets handleAlarmStopped reschedule and show
		 * the stop screen.
		 */
		STOPPED,
		/**
		 * The lowest pending id was set to state 1, playback was requested and the id left the
		 * pending list.
		 */
		START_NEXT,
	}

	/**
	 * Used for every preference read and write, every system service lookup and every component
	 * start made by this controller.
	 */
	private final Context context;
	private final ComponentClasses componentClasses;

	/**
	 * 呼び出し元Activity/Serviceの各種コンポーネントクラス・ジェネリックを提供するための規約
	 */
	public static abstract class ComponentClasses {
		/**
		 * Target of the StopAlarm, StopSnooze and AlarmIsDisabled intents built by the static
		 * helpers.
		 */
		public abstract Class<? extends CtrlService> getCtrlServiceClass();
		/**
		 * Started through WakefulBroadcastReceiver for every player action sent from here.
		 */
		public abstract Class<? extends PlayerService> getWakefulServiceClass();
		/**
		 * Launched by startAlarmStopScreen with NEW_TASK and SINGLE_TOP flags.
		 */
		public abstract Class<? extends Activity> getAlarmActivityClass();
		/**
		 * Wrapped in the activity PendingIntent handed to AlarmCompat.setAlarm together with the
		 * broadcast.
		 */
		public abstract Class<? extends Activity> getAlarmDetailsActivityClass();
		public abstract Class<? extends FileBrowserScreenBase> getFileBrowserActivityClass();
		public abstract Class<? extends SingleFragmentActivity> getTimeSignalActivityClass();
	}

	/**
	 * The controller holds no other state, so the static entry points and CtrlService create a new
	 * instance for each call.
	 */
	public AlarmController(Context context, ComponentClasses componentClasses) {
		this.context = context;
		this.componentClasses = componentClasses;
	}

	/**
	 * {@link #snoozeOrStopAlarms(Context, int[], boolean)} の処理結果
	 */
	public static class SnoozeResult {
		/**
		 * スヌーズに遷移した目覚まし時計種類ID
		 */
		private int[] snoozedIds;
		/**
		 * 停止した目覚まし時計種類ID
		 */
		private int[] stoppedIds;

		/**
		 * Only snoozeOrStopAlarms builds instances, and it always sets both arrays, possibly
		 * empty, never null.
		 */
		private SnoozeResult() {}
	}

	/**
	 * 次回の目覚まし時計発動の情報
	 */
	private static class AlarmTime {
		/**
		 * 次回の実行予定時刻までの残り時間
		 */
		private long remainingMillis;
		/**
		 * 目覚まし時計の種類ID
		 */
		private int slotIndex;
		/**
		 * 次回の実行予定時刻
		 */
		private long time;
	}

	/**
	 * 目覚まし時計を（強制的に）スヌーズに遷移させ、遷移しなかったものは停止させる
	 * @param context Context
	 * @param alarmIds 処理対象の目覚まし時計種類ID一覧。null可。nullの場合は状態が「再生中」の目覚まし時計を処理対象とする
	 * @param stopSnooze 目覚まし時計がスヌーズ設定されている場合も停止させるかどうか
	 * @return 処理結果
	 */
	public static SnoozeResult snoozeOrStopAlarms(Context context, int[] alarmIds, boolean stopSnooze) {
		// Sorts each processed id into exactly one of these two lists. Ids skipped by the state
		// check below appear in neither list.
		ArrayList<Integer> snoozedIds = new ArrayList<Integer>();
		ArrayList<Integer> stoppedIds = new ArrayList<Integer>();

		// A null list means every alarm currently in state 1 (ringing).
		if (alarmIds == null) {
			alarmIds = MainPreferences.getAlarmIdsByState(context, 1);
		}
		for (int id : alarmIds) {
			AlarmNextTimeCalculator alarm = MainPreferences.getAlarm(context, id);

			// 停止操作の場合は、状態にかかわらず全ての目覚ましを対象にする
			// スヌーズ操作の場合は「再生中」の目覚ましのみが対象
			if (stopSnooze || alarm.state == 1) {
				LogUtil.verbose("AlarmController", "snoozeOrStopRingAlarms: Alarm id = " + id + ", state(before)= " + alarm.state);

				// スヌーズに遷移できるケースは
				// 1) スヌーズ設定有効かつ、スヌーズ有効時間に入っている場合で、かつ
				// 2) 停止操作ではない場合
				boolean isSnooze = alarm.isNextSnooze(System.currentTimeMillis());
				int newState;
				// Example: snoozeEnabled true, isNextSnooze true at this moment and stopSnooze
				// false gives state 2. Any other combination gives state 0.
				if (alarm.snoozeEnabled && isSnooze && !stopSnooze) {
					newState = 2;
				} else {
					newState = 0;
				}

				MainPreferences.setAlarmState(context, id, newState);

				LogUtil.verbose("AlarmController", "snoozeOrStopRingAlarms: Alarm id = " + id + ", state(after)= " + newState);

				if (newState == 0 && alarm.repeatType == 0) {
					// スヌーズにならず、リピート設定なしの場合、停止と同時にこの目覚ましを無効にする
					MainPreferences.setAlarmEnabled(context, id, false);
				}
				// An id is reported as stopped whenever its new state is 0, whether or not it was
				// disabled just above.
				if (newState == 2) {
					snoozedIds.add(id);
				} else {
					stoppedIds.add(id);
				}
			}
		}
		SnoozeResult result = new SnoozeResult();
		result.snoozedIds = IntegerLists.toIntArray(snoozedIds);
		result.stoppedIds = IntegerLists.toIntArray(stoppedIds);
		return result;
	}

	/**
	 * 目覚まし時計を（強制的に）スヌーズに遷移させ、遷移しなかったものは停止させる
	 * @param alarmIds 対象目覚まし時計の種類ID一覧
	 * @param stopSnooze 目覚まし時計がスヌーズ設定されている場合も停止させるかどうか
	 * @return 処理結果
	 */
	private SnoozeResult snoozeOrStop(int[] alarmIds, boolean stopSnooze) {
		// Writes the new states first, then clears the pending list, so processPendingAlarm, which
		// runs afterwards, cannot start an alarm that was just stopped or snoozed.
		SnoozeResult snoozeResult = snoozeOrStopAlarms(context, alarmIds, stopSnooze);
		
		// スヌーズ・停止済みの目覚まし時計は、鳴動待機リストから削除する
		MainPreferences.removePendingAlarms(context, snoozeResult.snoozedIds);
		// Both lists are removed, because a snoozed alarm must not stay queued and ring again
		// before its snooze time.
		MainPreferences.removePendingAlarms(context, snoozeResult.stoppedIds);
		
		return snoozeResult;
	}

	/**
	 * 有効な目覚まし時計のうち、次回発動時刻が最も早いものを AlarmManager に登録する。
	 * 有効な目覚まし時計がない場合は登録を解除する。
	 */
	private void setupNextAlarm() {
		LogUtil.verbose("AlarmController", "setupNextAlarm: start");

		try {
			AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
			// 有効化されている目覚まし時計のみ対象にする
			AlarmNextTimeCalculator[] alarms = MainPreferences.getAlarms(context, true);
			// The broadcast action, package and request code 4 are the same in every cancel and
			// register here. PendingIntent matching ignores extras, so the cancel always finds the
			// previously registered alarm.
			Intent intent = new Intent(IntentActions.buildActionName(context, "Alarm"));
			intent.setPackage(context.getPackageName());
			if (alarms.length == 0) {
				LogUtil.verbose("AlarmController", "setupNextAlarm: disabled");
				// No enabled alarm remains, so any registered alarm broadcast is dropped and
				// nothing new is set.
				manager.cancel(PendingIntent.getBroadcast(context, 4, intent, 0));
			} else {
				// 各目覚まし時計の次回発動の情報を生成し、
				// 実行時刻までの時間、スロットIDの順序で昇順に並び替えることで、
				// 次回起動するアラームを決定する
				long current = System.currentTimeMillis();
				ArrayList<AlarmTime> alarmTimes = new ArrayList<AlarmTime>(alarms.length);
				for(AlarmNextTimeCalculator alarm : alarms) {
					long time = alarm.getNextTime(current);
					AlarmTime item = new AlarmTime();
						// Example: current time 07:00:00.000 and next time 07:30:00.000 give
						// 1,800,000 ms.
						item.remainingMillis = time - current; // 次回の実行予定時刻までの残り時間
						item.slotIndex = alarm.slotIndex; // 目覚まし時計の種類ID
						item.time = time;
					alarmTimes.add(item);
				}
				// 実行時刻が早い順、同時刻の場合は種類IDの小さい順で並び替えを実施
				Collections.sort(alarmTimes, new Comparator<AlarmTime>(){
					public int compare(AlarmTime lhs, AlarmTime rhs) {
						// Orders by time remaining, ascending. Example: slots 3 and 1 both
						// 1,800,000 ms away sort as slot 1, then slot 3.
						if (lhs.remainingMillis > rhs.remainingMillis) return 1;
						if (lhs.remainingMillis < rhs.remainingMillis) return -1;
						return lhs.slotIndex - rhs.slotIndex;
					}
				});
				// 並び替え後、先頭と同じ時刻のものをすべて対象にし、アラームを発動させる
				AlarmTime nextItem = alarmTimes.get(0);
				
				ArrayList<Integer> list = new ArrayList<Integer>(alarmTimes.size());
				for(AlarmTime item : alarmTimes) {
					// Compares absolute times, so every alarm due at exactly the earliest instant
					// is collected, still in slot order.
					if (nextItem.time == item.time) {
						list.add(item.slotIndex);
						LogUtil.verbose("AlarmController", "setupNextAlarm: nextItem: id=" + item.slotIndex);
					}
				}
				int[] ids = new int[list.size()];
				for(int i = 0; i < ids.length; i++) {
					ids[i] = list.get(i).intValue();
				}

				long delay = nextItem.remainingMillis;
				// Formats the delay as h:m:s.ms. Example: 5,025,500 ms logs as 1:23:45.500.
				LogUtil.info("AlarmController", "setupNextAlarm: nextItem: ids = " + list + ", remains=" + delay/3600000 + ":" + delay%3600000/60000 + ":" + delay%60000/1000 + "." + delay%1000);
				
				// Cancels before re-registering so that the new extras and trigger time replace
				// the old registration.
				manager.cancel(PendingIntent.getBroadcast(context, 4, intent, 0));
				intent.putExtra("AlarmId", ids);
				// FLAG_UPDATE_CURRENT writes the new AlarmId array into any existing matching
				// PendingIntent.
				PendingIntent intent2 = PendingIntent.getBroadcast(context, 4, intent, PendingIntent.FLAG_UPDATE_CURRENT);
				Intent intent3 = new Intent(context, componentClasses.getAlarmDetailsActivityClass());
				// The details activity receives only the first id, which is the smallest slot
				// index due at that time.
				intent3.putExtra("AlarmId", ids[0]);
				// Request code 6 keeps this activity PendingIntent separate from the broadcast
				// one.
				PendingIntent intent4 = PendingIntent.getActivity(context, 6, intent3, PendingIntent.FLAG_UPDATE_CURRENT);
				AlarmCompat.setAlarm(manager, AlarmManager.RTC_WAKEUP, nextItem.time, intent2, intent4);
			}
			LogUtil.verbose("AlarmController", "setupNextAlarm: complete");
		} catch (Exception error) {
			// Any failure is only logged, so callers such as the CtrlService refresh paths carry
			// on.
			LogUtil.warn("AlarmController", error);
		}
	}

	/**
	 * 目覚まし操作系の通知をキャンセルする
	 *
	 * @param context Context
	 */
	public static void cancelNotification(Context context) {
		try {
			NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes the notification posted under id 1. Errors are only logged at info level.
			manager.cancel(1);
		} catch (Exception error) {
			LogUtil.info("AlarmController", error);
		}
	}
	/**
	 * 次回の目覚まし時計発動の登録を更新する。
	 *
	 * @param context Context
	 * @param componentClasses 各種コンポーネントクラス・ジェネリックを提供する
	 */
	public static void resetAlarms(Context context, ComponentClasses componentClasses) {
		AlarmController controller = new AlarmController(context, componentClasses);
		controller.setupNextAlarm();
	}

	/**
	 * 目覚まし停止の Intent を CtrlService へ送信する。
	 *
	 * @param context Context
	 * @param componentClasses 各種コンポーネントクラス・ジェネリックを提供する
	 * @param alarmId 目覚まし時計の種類ID（0 ～）。負の値の場合は指定しない
	 */
	public static void stopAlarm(Context context, ComponentClasses componentClasses, int alarmId) {
		Intent intent = new Intent(IntentActions.buildActionName(context, "StopAlarm"));
		// With a negative id no extra is added, and a later getIntArrayExtra for AlarmId returns
		// null.
		if (alarmId > -1) {
			intent.putExtra("AlarmId", new int[] {alarmId});
		}
		intent.setClass(context, componentClasses.getCtrlServiceClass());
		// The intent is queued by the CtrlService subclass and handed back to processIntent
		// through isAlarmAction.
		context.startService(intent);
	}
	/**
	 * 停止された目覚まし時計をスヌーズまたは停止状態へ遷移させ、鳴動待機リストから除外し、
	 * 引き続き鳴動すべき待機中の時計がある場合はそれを鳴動させる。
	 *
	 * @param intent Intent
	 */
	private void handleAlarmStopped(Intent intent) {
		// Runs first so that the stopped ids are no longer in state 1 or pending when
		// processPendingAlarm checks them.
		SnoozeResult snoozeStop = snoozeOrStop(
				intent.getIntArrayExtra("AlarmId"),
				intent.getBooleanExtra("StopSnooze", false)
		);
		// With ALREADY_RING or START_NEXT another alarm is ringing, so no rescheduling is done and
		// no stopped or snoozed screen is shown.
		if (processPendingAlarm(intent) == ProcessResult.STOPPED) {
			// 鳴動待機中の目覚まし時計がない場合のみ、
			// 次回の目覚ましを登録し、「目覚まし停止画面」を起動する。
			// （スヌーズ状態になった時計も、停止された時計も存在しない、という場合は表示されない）
			handleSnoozeResult(snoozeStop);
		}
	}

	/**
	 * 目覚まし時計が指定された時刻になったときの処理
	 *
	 * @param intent 受信したIntent
	 * @param alarmIds 目覚まし時計の種類ID一覧
	 */
	private void onAlarmIntent(Intent intent, int[] alarmIds) {
		LogUtil.verbose("AlarmController", "onAlarmIntent: start.");
		if (alarmIds != null) {
			ArrayList<Integer> enabledList = new ArrayList<Integer>(alarmIds.length);
			for(int id : alarmIds) {
				// Alarms disabled after the broadcast was scheduled are dropped here.
				if (MainPreferences.isAlarmEnabled(context, id)) {
					LogUtil.verbose("AlarmController", "onAlarmIntent: enabled: " + id);
					enabledList.add(id);
				}
			}
			alarmIds = IntegerLists.toIntArray(enabledList);
			if (alarmIds.length > 0) {
				// Only the first id is checked, since setupNextAlarm groups ids that share the
				// same next time.
				AlarmNextTimeCalculator ac = MainPreferences.getAlarm(context, alarmIds[0]);
				// A broadcast delivered in a minute other than the alarm's next time, for example
				// after a clock change, queues nothing and reschedules nothing.
				if (isAlarmTimeNow(ac)) {
					MainPreferences.addPendingAlarms(context, alarmIds);
					// 鳴動待機リストに追加した目覚まし時計を処理する
					processPendingAlarm(intent);
				} else {
					LogUtil.warn("AlarmController", "onAlarmIntent: Alarm time and Current time is mismatch.");
				}
			} else {
				LogUtil.warn("AlarmController", "onAlarmIntent: 0 alarm is enabled.");
			}
		} else {
			LogUtil.warn("AlarmController", "onAlarmIntent: alarmIds == null");
		}
	}
	/**
	 * 目覚まし停止操作画面（目覚まし起動画面）を起動する。
	 *
	 * @param actionId 起動後に処理すべきアクションID
	 * @param alarmIds 指定された目覚まし時計の種類ID
	 */
	private void startAlarmStopScreen(String actionId, int[] alarmIds) {
		LogUtil.verbose("AlarmController", "startAlarmStopScreen: start. actionId=" + actionId);
		Intent intent = new Intent(context, componentClasses.getAlarmActivityClass());
		intent.setAction(IntentActions.buildActionName(context, actionId));
		intent.putExtra("AlarmId", alarmIds);
		// NEW_TASK is required because the context may be a service. SINGLE_TOP delivers repeat
		// launches to an existing top instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(intent);
	}

	/**
	 * 次回目覚まし条件の登録を行い、スヌーズ・停止処理の結果から、
	 * スヌーズ状態になった、または停止された目覚まし時計が存在する場合は、目覚まし停止画面を立ち上げる。
	 *
	 * @param snoozeResult スヌーズ処理を行った目覚まし時計の処理結果リスト
	 */
	private void handleSnoozeResult(SnoozeResult snoozeResult) {
		// Registers the next alarm before any screen is shown, whichever branch follows.
		setupNextAlarm();
		// Snoozed ids take precedence. If both lists are non-empty, only the snoozed ids reach the
		// screen.
		if(snoozeResult.snoozedIds.length > 0) {
			// スヌーズ状態へ遷移した目覚ましがある場合
			startAlarmStopScreen("AlarmIsInSnooze", snoozeResult.snoozedIds);
		} else if(snoozeResult.stoppedIds.length > 0) {
			// 「停止」と判断された場合（＝スヌーズによる処理が行われなかった場合）で、
			// 該当する目覚まし時計が存在する場合は、目覚まし停止画面を表示する
			startAlarmStopScreen("AlarmIsStopped", snoozeResult.stoppedIds);
		}
	}

	/**
	 * 目覚まし・アラーム関連機能のActionIdかどうかを判断する
	 * @param actionId アクションID
	 * @return 目覚まし・アラーム関連機能のActionIdの場合はtrue
	 */
	static boolean isAlarmAction(String actionId) {
		// Must list the same five actions that processIntent handles, because CtrlService uses
		// this to decide whether to call it.
		return	"Alarm".equals(actionId) ||
				"StopAlarm".equals(actionId) ||
				"AlarmStopped".equals(actionId) ||
				"StopSnooze".equals(actionId) ||
				"AlarmIsDisabled".equals(actionId);
	}

	/**
	 * 目覚まし時計の次回のアラーム時刻が（秒以下を切り捨てて）現在時刻と一致するかどうかを取得する
	 * @param alarm 目覚まし時計を表すクラス
	 * @return 目覚まし時計の次回のアラーム時刻が現在時刻と一致する場合はtrue
	 */
	private static boolean isAlarmTimeNow(AlarmNextTimeCalculator alarm) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault(), Locale.US);
		// Truncates the current time to the start of its minute.
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		
		// Asks for the next time after one millisecond before the minute start. Example: at
		// 07:30:42, if getNextTime returns 07:30:00.000, hour 7 and minute 30 match. Only the hour
		// and minute are compared, not the date.
		calendar.setTimeInMillis(alarm.getNextTime(calendar.getTimeInMillis() - 1));
		return (hour == calendar.get(Calendar.HOUR_OF_DAY) && minute == calendar.get(Calendar.MINUTE));
	}

	/**
	 * 鳴動待機中の目覚まし時計が存在した場合の処理
	 *
	 * @param intent 元となった（受理した）Intent
	 * @return 処理結果
	 */
	private ProcessResult processPendingAlarm(Intent intent) {
		LogUtil.verbose("AlarmController", "processPendingAlarm: start");

		// 鳴動中の目覚まし時計が存在する場合は、待機中の目覚まし時計を処理しない
		int[] playingIds = MainPreferences.getAlarmIdsByState(context, 1);
		// At most one alarm rings at a time. While one is in state 1, pending alarms wait.
		if (playingIds.length > 0) {
			// 鳴動中の目覚まし時計について、目覚まし停止画面を起動する
			LogUtil.verbose("AlarmController", "processPendingAlarm: Ring detected.");
			startAlarmStopScreen("Alarm", playingIds);
			return ProcessResult.ALREADY_RING;
		}
		
		// 鳴動待機中の目覚まし時計を取得する
		int[] indexes = MainPreferences.getPendingAlarmIdArray(context);
		
		// 他に鳴動待ちしている目覚まし時計が存在しない場合は終了する
		if (indexes.length == 0) {
			LogUtil.verbose("AlarmController", "processPendingAlarm: Pending 0 alarm");
			return ProcessResult.STOPPED;
		}
		
		// 複数の時計が待機している場合、小さいIDのものから順に鳴動させる
		Arrays.sort(indexes);
		LogUtil.verbose("AlarmController", "processPendingAlarm: target = " + indexes[0]);

		// 選択した目覚まし時計の状態を「再生中」にする
		MainPreferences.setAlarmState(context, indexes[0], 1);
		int[] startIds = new int[] {indexes[0]};

		// 通話中でない場合のみ再生を開始する
		if (PhoneStateUtil.isCallIdle(context)){
			// A copy keeps the received intent unchanged and narrows AlarmId to the one alarm
			// being started.
			Intent intent2 = new Intent(intent);
			intent2.putExtra("AlarmId", startIds);
			startWakefulAlarmService(intent2, "PlayerAlarm");
		}
		
		LogUtil.verbose("AlarmController", "processPendingAlarm: starting AlarmStopScreen");
		// The screen is shown even during a call, when playback was skipped, and the alarm stays
		// in state 1.
		startAlarmStopScreen("Alarm", startIds);

		// Removed only after it is marked ringing, so the alarm is never both pending and in state
		// 1 once this returns.
		MainPreferences.removePendingAlarms(context, new int[]{indexes[0]});
		return ProcessResult.START_NEXT;
	}

	/**
	 * スヌーズ解除の Intent を CtrlService へ送信する。
	 *
	 * @param context Context
	 * @param componentClasses 各種コンポーネントクラス・ジェネリックを提供する
	 * @param alarmId 目覚まし時計の種類ID（0～）
	 */
	public static void stopSnooze(Context context, ComponentClasses componentClasses, int alarmId) {
		LogUtil.debug("AlarmController", "stopSnooze: alarmId = " + alarmId);
		Intent intent = new Intent(IntentActions.buildActionName(context, "StopSnooze"));
		intent.putExtra("AlarmId", new int[] {alarmId});
		intent.setClass(context, componentClasses.getCtrlServiceClass());
		context.startService(intent);
		LogUtil.debug("AlarmController", "stopSnooze: end");
	}

	/**
	 * プレーヤーの (Wakeful)Service を起動する
	 *
	 * @param intent 起動の元となるIntent
	 * @param actionId ActionID
	 */
	private void startWakefulAlarmService(Intent intent, String actionId) {
		// The wake lock taken by startWakefulService is held until the receiving service calls
		// completeWakefulIntent.
		Intent intent2 = new Intent(intent);
		intent2.setAction(IntentActions.buildActionName(context, actionId));
		intent2.setClass(context.getApplicationContext(), componentClasses.getWakefulServiceClass());
		WakefulBroadcastReceiver.startWakefulService(context, intent2);
		LogUtil.verbose("AlarmController", "startWakefulService: action=" + intent2.getAction());
	}

	/**
	 * 目覚まし時計無効化の Intent を CtrlService へ送信する。
	 *
	 * @param context Context
	 * @param componentClasses 各種コンポーネントクラス・ジェネリックを提供する
	 * @param alarmId 目覚まし時計の種類ID（0～）
	 */
	public static void disableAlarm(Context context, ComponentClasses componentClasses, int alarmId) {
		Intent intent = new Intent(IntentActions.buildActionName(context, "AlarmIsDisabled"));
		intent.putExtra("AlarmId", new int[]{alarmId});
		intent.setClass(context, componentClasses.getCtrlServiceClass());
		context.startService(intent);
	}

	/**
	 * 指定された目覚まし時計を無効化し、次回の目覚ましを再設定して、鳴動を停止させる。
	 *
	 * @param intent 受信したIntent
	 */
	private void clearRingingAlarms(Intent intent) {
		// disableAlarm always supplies a one-element array here.
		int[] alarmIds = intent.getIntArrayExtra("AlarmId");

		for(int id : alarmIds) {
			// Cleared to state 0 before it is disabled, so processPendingAlarm no longer counts it
			// as ringing.
			MainPreferences.setAlarmState(context, id, 0);
			// 目覚まし時計を無効化
			AlarmPreferenceData setting = MainPreferences.getAlarm(context, id);
			setting.enabled = false;
			MainPreferences.saveAlarmSetting(context, setting);
		}
		// 無効化する目覚ましは、鳴動待機リストからも除外する
		MainPreferences.removePendingAlarms(context, alarmIds);
		
		// 次回の目覚ましの再設定を行う
		setupNextAlarm();
		// 目覚ましを停止させる
		startWakefulAlarmService(intent, "PlayerStopAlarm");
	}

	/**
	 * 受信したIntent/ActionIdを処理する。処理の一覧を以下に示す。
	 * <ul>
	 * <li>Alarm ：目覚まし時刻の到来</li>
	 * <li>StopAlarm ：目覚ましの停止</li>
	 * <li>StopSnooze ：スヌーズの解除</li>
	 * <li>AlarmStopped ：目覚まし停止後の処理</li>
	 * <li>AlarmIsDisabled ：目覚まし時計の無効化</li>
	 * </ul>
	 *
	 * @param intent 受信したIntent
	 * @param actionId ActionID
	 */
	void processIntent(Intent intent, String actionId) {
		int[] alarmId = intent.getIntArrayExtra("AlarmId");
		LogUtil.debug("AlarmController", "processIntent: actionId=" + actionId + ", alarmIds=" + (((alarmId != null && alarmId.length > 0) ? alarmId[0] : "null")));
		
		if ("Alarm".equals(actionId)) {
			LogUtil.verbose("AlarmController", "processIntent: On Alarm");
			onAlarmIntent(intent, alarmId);
		} else if ("StopAlarm".equals(actionId)) {
			LogUtil.verbose("AlarmController", "processIntent: On Stop Alarm");
			// This branch only forwards to the player. Alarm states are written only on the
			// AlarmStopped and AlarmIsDisabled paths.
			startWakefulAlarmService(intent, "PlayerStopAlarm");
		} else if ("StopSnooze".equals(actionId)) {
			LogUtil.verbose("AlarmController", "processIntent: On Stop Snooze");
			startWakefulAlarmService(intent, "PlayerStopSnooze");
		} else if ("AlarmStopped".equals(actionId)) {
			handleAlarmStopped(intent);
		} else if ("AlarmIsDisabled".equals(actionId)) {
			clearRingingAlarms(intent);
		} else {
			// Cannot be reached through CtrlService, since isAlarmAction admits only the five
			// handled actions.
			LogUtil.error("AlarmController", "Unsupported Intent! : " + actionId);
		}
	}
}
