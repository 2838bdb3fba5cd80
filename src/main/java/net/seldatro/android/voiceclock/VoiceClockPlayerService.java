/*
 * Runs playback requests on one background PlayerServiceThread kept in a static field. Each
 * onStart holds a partial wake lock while it starts the thread when none is alive and queues the
 * intent with its start id; onDestroy shuts the thread down under a wake lock.
 * shouldSkipTimeSignal decides from the settings, the clock and the device state whether a time
 * signal should be dropped.
 */
package net.seldatro.android.voiceclock;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import java.util.Calendar;

import net.seldatro.android.util.DebugLog;
import net.seldatro.android.util.DeviceState;
import net.seldatro.android.voiceclock.data.AlarmPrefs;

public class VoiceClockPlayerService extends Service {

    /**
     * Returns false at once when the application status is -1 and suppression is off. Otherwise
     * the signal is skipped if the current hour and minute fall in a suppression period, if
     * playing during calls is not allowed and the phone is not idle (ringing or off-hook), or if
     * the signal is not allowed or DeviceState reports the device unavailable.
     */
    static boolean shouldSkipTimeSignal(final Context context) {
        boolean result;
        if ((MyApplication.getStatus(context) == -1) && AlarmPrefs.isSuppressionOff(context)) {
            result = false;
        } else {
            final Calendar c = Calendar.getInstance();
            final int hour = c.get(Calendar.HOUR_OF_DAY),
                    minute = c.get(Calendar.MINUTE);
            if (AlarmPrefs.isInSuppressionPeriod(context, hour, minute)) {
                result = true;
            } else if (!AlarmPrefs.allowsDuringCall(context)
                    && TelephonyManager.CALL_STATE_IDLE != ((TelephonyManager) context.getSystemService(TELEPHONY_SERVICE))
                    .getCallState()) {
                // 通話中での時報再生が許可されていない場合
                result = true;
            } else {
                result = (!AlarmPrefs.isTimeSignalAllowed(context)) || (!DeviceState.isAvailable(context));
            }
        }

        return result;
    }

    /**
     * Static, so later onStart calls reuse a live thread. It is replaced only when null or
     * terminated.
     */
    private static PlayerServiceThread playerThread = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        PowerManager.WakeLock lock;
        lock = VoiceClockService.createWakeLock(this, VoiceClockPlayerService.class.getName());
        lock.acquire();
        try {
            super.onDestroy();
            try {
                // Any exception from shutdown, including one from a thread never created, is
                // swallowed so the wake lock is still released.
                playerThread.shutdown();
            } catch (Exception e) {
            }
        } finally {
            lock.release();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        PowerManager.WakeLock lock;
        lock = VoiceClockService.createWakeLock(this, VoiceClockPlayerService.class.getName());
        lock.acquire();
        try {
            super.onStart(intent, startId);
            // A new thread gets a Handler bound to the calling thread, which lets it post back to
            // that thread.
            if ((playerThread == null) || (playerThread.isTerminated())) {
                // スレッドが停止している場合は起動する。
                DebugLog.info("VCPS", "onStart: Starting PlayerServiceThread.");
                playerThread = new PlayerServiceThread(this, this.getApplicationContext(), new Handler());
                playerThread.start();
            }
            // Every request is queued, including the one that caused the thread to start.
            playerThread.enqueue(intent, startId);      // キューに要求を積む
            DebugLog.info("VCPS", "onStart: Set up task to PlayerServiceThread.");
        } finally {
            lock.release();
        }
    }
}
