/*
 * Runs a queued background service that speaks the time and plays alarms. Each start intent
 * becomes a task, and a PlayerThread handles the tasks one at a time. createTask looks at the
 * intent action and the current playing flags and returns a clock, play-alarm, stop-alarm or skip
 * task; onHandleTask then starts or disposes the worker threads that actually make sound. Voice
 * announcements and voice alarms run on ClockPlayerThread, and other alarm sounds run on
 * AlarmPlayerThread. Each reports its end through an OnEndListener that clears the shared playing
 * flags and wakes the task loop. Between tasks, waitForTask polls the phone call state and stops
 * the service once nothing is playing.
 */
package net.seldatro.android.voiceclock.common;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.util.Calendar;

import net.seldatro.android.sound.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.util.QueuedIntentService;
import net.seldatro.android.util.QueuedIntentThread;
import net.seldatro.android.util.ScreenStateHelper;
import net.seldatro.android.util.SilentModeChecker;
import net.seldatro.android.voiceclock.common.alarm.AlarmPreferences;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;
import net.seldatro.android.voiceclock.player.VoiceClockPlayer;
import net.seldatro.android.voiceclock.player2.PhoneStateUtil;

/**
 * Subclasses only supply getServiceInfo(); the queueing and playback logic all lives here.
 */
public abstract class PlayerService extends QueuedIntentService {
    /**
     * Play mode that makes ClockPlayerThread open with the bundled alarm prelude instead of the
     * optional notice sound; the default mode is 0.
     */
    private static final int PLAY_MODE_ALARM = 1;

    /**
     * Callback a player thread runs on its own thread once its run ends, used to clear playing
     * flags and report stopped alarms.
     */
    private static interface OnEndListener {
        public void onEnd ();
    }

    /**
     * Task for a spoken time announcement; hour and minute are captured when the intent is turned
     * into a task, not when playback starts.
     */
    private static class ClockTask extends QueuedIntentThread.IntentTask {
        private int hour;
        private int minute;

        private ClockTask (Intent intent, int startId, int hour, int minute) {
            super(intent, startId);
            this.hour = hour;
            this.minute = minute;
        }
    }

    /**
     * Task that starts the alarm whose id came as the first element of the intent's AlarmId array.
     */
    private static class PlayAlarmTask extends QueuedIntentThread.IntentTask {
        private int alarmId;

        private PlayAlarmTask (Intent intent, int startId, int alarmId) {
            super(intent, startId);
            this.alarmId = alarmId;
        }
    }

    /**
     * Task that onHandleTask matches to no branch, so the intent is consumed without playing or
     * stopping anything.
     */
    private static class SkipTask extends QueuedIntentThread.IntentTask {
        private SkipTask (Intent intent, int startId) {
            super(intent, startId);
        }
    }

    /**
     * Decides whether a time signal may play right now. Any one blocking rule is enough to return
     * false.
     */
    private static boolean isTimeSignalAllowed(Context context) {
        boolean result = false;

        // A do-while(false) block, so each rule can leave early with break while result is still
        // false.
        do {

            int screenState = ScreenStateHelper.getScreenState(context);

            // A screen state of -1 blocks the signal only when the sleep-mode preference is also
            // on.
            if (screenState == -1 && MainPreferences.isTimeSignalDisabledOnSleepMode(context)) {
                break;
            }

            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            // Suppression is checked against the device's local hour and minute at the moment of
            // the check, e.g. 23 and 30 for 23:30.
            if (MainPreferences.isTimeSignalSuppressed(context, hour, minute)) {
                break;
            }

            // During a call the signal plays only if the preference allows it; if the call is idle
            // this rule never blocks.
            if (!MainPreferences.isTimeSignalEnabledOnCall(context) && !PhoneStateUtil.isCallIdle(context)) {
                break;
            }

            // Blocks only when auto silent mode is enabled and the device is currently silent.
            if (MainPreferences.isAutoSilentMode(context) && SilentModeChecker.isSilent(context)) {
                break;
            }

            // Allowed
            result = true;
        } while (false);

        return result;
    }

    @Override
    protected QueuedIntentThread createThread() {
        // Supplies the worker that turns intents into tasks and runs them; it is given the
        // application context.
        return new PlayerThread(getApplicationContext(), new Handler());
    }

    /**
     * Names the component classes; notifyAlarmStopped sends AlarmStopped intents to the controller
     * service class taken from here.
     */
    protected abstract AlarmController.ComponentClasses getServiceInfo();

    /**
     * Plays one voice-clock announcement on its own thread. `ended` means it was stopped by
     * dispose() or by a player error; `completed` means the player reported its own end. Only a
     * run that is not disposed calls the end listener.
     */
    private static class ClockPlayerThread extends Thread implements VoiceClockPlayer.PlaybackCallback {
        private static final String TAG = "PS.ClockPlayerThread";
        private final Context context;
        private final VoiceClockPlayer player;
        private final int hour;
        private final int minute;
        /**
         * Read once when run() starts, so it must be set before start(); PLAY_MODE_ALARM is the
         * only value with special handling.
         */
        private int playMode = 0;
        private boolean looping = false;
        /**
         * Playback limit in milliseconds, counted from the start of run(); 0 means wait until the
         * player reports its own end, an error, or dispose().
         */
        private long duration = 0;
        private OnEndListener onEndListener;
        private volatile boolean ended = false;
        private volatile boolean completed = false;
        private volatile boolean disposed = false;

        private ClockPlayerThread (Context context, int hour, int minute) {
            this.context = context;
            // The player is created here so that setStreamType can forward to it before the thread
            // is started.
            this.player = new VoiceClockPlayer(context);
            this.hour = hour;
            this.minute = minute;
        }

        /**
         * Wakes the wait in run(). Because `ended` is now set, the player is cancelled without the
         * trailing 250 ms wait, and because `disposed` is set, the end listener is not called.
         */
        private synchronized void dispose() {
            disposed = true;
            ended = true;
            this.notifyAll();
        }

        private void setPlayMode (int playMode) {
            this.playMode = playMode;
        }

        private void setLooping (boolean looping) {
            this.looping = looping;
        }

        private void setOnEndListener (OnEndListener listener) {
            this.onEndListener = listener;
        }

        private void setDuration (long duration) {
            this.duration = duration;
        }

        private void setStreamType (int streamType) {
            player.setStreamType(streamType);
        }

        @Override
        public void onContinue (final VoiceClockPlayer player) {
        }

        @Override
        public void onEnd (final VoiceClockPlayer player) {
            LogUtil.verbose(TAG, "onEnd: start");

            // completed is volatile and is set before the notify, so a waiter that wakes, or one
            // that has not yet begun to wait, sees it.
            completed = true;
            synchronized (ClockPlayerThread.this) {
                notifyAll();
            }
        }

        @Override
        public void onError (final VoiceClockPlayer player) {
            LogUtil.verbose(TAG, "onError: start");

            // An error is treated like a stop: it ends the loop in run() and skips the trailing
            // 250 ms wait, but the end listener still runs because disposed stays false.
            synchronized (ClockPlayerThread.this) {
                ended = true;
                notifyAll();
            }

            LogUtil.verbose(TAG, "onError: end");
        }

        public void run () {
            LogUtil.verbose(TAG, "start");

            //---------- VoiceClockPlayer ----------
            if (playMode == PLAY_MODE_ALARM) {
                // PLAY_MODE_ALARM opens with the bundled alarm prelude; other modes open with the
                // notice sound only when that preference is on.
                player.setIntroResId(R.raw.alarm_pre);
            } else {
                // The notice sound is read from preferences on this thread when the run starts, so
                // a change made while waiting in the queue is picked up.
                if (MainPreferences.isNoticeSound(context)) {
                    player.setIntroResId(MainPreferences.getCurrentNoticeSoundResourceId(context));
                } else {
                    // do nothing
                }
            }
            // Looping is set before play starts; the loop below turns it off again once the wait
            // is over.
            player.setLooping(looping);

            // Registers this thread for onEnd and onError, which set the flags that the wait loop
            // checks.
            player.setListener(this);

            try {
                // Reference time for duration; every elapsed-time check below is measured from
                // here.
                long startTime = System.currentTimeMillis();
                LogUtil.verbose(TAG, "startTime: " + startTime);

                // The voice alarm path passes -1 for both values and so calls play(); a ClockTask
                // made at 7:05 calls playAt(7, 5).
                if (hour > -1 && minute > -1) {
                    player.playAt(hour, minute);
                } else {
                    player.play();
                }
                try {
                    // Repeats until ended is set; a wake-up with neither flag set (and no timeout
                    // reached) goes round again.
                    do {

                        try {
                            // Checked before the timed wait so that its timeout stays above about
                            // 20 ms. For example, with duration 30000 and 29985 ms elapsed, 29985
                            // + 20 >= 30000, so the loop exits instead of calling wait with a tiny
                            // or negative value.
                            if (duration != 0) {
                                // Reduce player.play() delay time.
                                if ((System.currentTimeMillis() - startTime) + 20 >= duration) {
                                    break;
                                }
                            }

                            synchronized (ClockPlayerThread.this) {
                                // A stop, error or end that came before the wait is not waited for.
                                if (ended) {
                                    break;
                                }
                                // Without a limit the wait has no timeout. Checking completed
                                // before waiting covers an onEnd that arrived before the wait
                                // began.
                                if (duration == 0) {
                                    if (!completed) {
                                        wait();
                                    }
                                    if (completed) {
                                        break;
                                    }
                                } else {
                                    // Waits only for what is left of the limit. For example, with
                                    // duration 30000 and 10000 ms elapsed, this is wait(20000);
                                    // onEnd, onError or dispose can end it early.
                                    wait(duration - (System.currentTimeMillis() - startTime));

                                    // player.setLooping(false) may be after player start.
                                    // So, if near by end of duration, then quit the wait loop and set Looping=false.
                                    if ((System.currentTimeMillis() - startTime) + 20 >= duration) {
                                        break;
                                    }
                                }
                            }

                        } catch (InterruptedException e) {
                            // An interrupt ends the waiting but not the run: looping is still
                            // turned off and the player is still cancelled.
                            LogUtil.verbose(TAG, e);
                            break;
                        }
                    } while (!ended);

                    // Runs after every normal exit from the loop, including a reached limit, so a
                    // looping player does not start another round.
                    player.setLooping(false);
                } catch (Throwable e) {
                    // Any failure during the wait phase counts as ended, so the trailing wait is
                    // skipped.
                    LogUtil.info(TAG, e);
                    ended = true;
                }

                // The trailing wait happens only when nothing set ended, i.e. after the player
                // finished, the limit was reached, or an interrupt; notifyAll from dispose or
                // onError can cut it short.
                if (!ended) {
                    LogUtil.verbose(TAG, "Waiting for release player...");
                    // Wait all sound ended.
                    synchronized (ClockPlayerThread.this) {
                        try {

                            // Gives the last sound 250 ms to finish before the player is
                            // cancelled.
                            wait(250);

                        } catch (InterruptedException e) {
                            LogUtil.debug(TAG, "Interrupted waiting for end", e);
                        }
                    }
                }

                try {
                    // Cancel is attempted on every path, including after dispose or an error; a
                    // failure here is only logged.
                    player.cancel();
                } catch (Exception e) {
                    LogUtil.debug(TAG, "Failed to player.release", e);
                }
                LogUtil.verbose(TAG, "Player released");

            } catch (Throwable e) {
                // A failure in play() or playAt() is logged, and the run still goes on to the
                // end-listener step.
                LogUtil.info(TAG, e);
            }

            try {
                // A stop by dispose() skips the listener. Callers that dispose this thread must
                // update their own state.
                if (onEndListener != null && !disposed) {
                    onEndListener.onEnd();
                    // Cleared after one call, so the listener runs at most once per thread.
                    onEndListener = null;
                }
            } catch (Throwable ignore) {
                LogUtil.warn(TAG, "ERROR at OnEnd", ignore);
            }

            LogUtil.verbose(TAG, "end");
        }
    }

    /**
     * Plays an alarm tone with MediaPlayer on the alarm stream until the sound completes, the
     * limit runs out, or dispose() is called. It has no disposed flag, so its end listener runs
     * however the run ends.
     */
    private static class AlarmPlayerThread extends Thread implements MediaPlayer.OnCompletionListener {
        private static final String TAG = "PS.AlarmPlayerThread";
        private final Context context;
        private String soundUri = null;
        private boolean looping = false;
        private OnEndListener onEndListener;
        /**
         * Wait limit in milliseconds; 0 means wait until onCompletion or dispose().
         */
        private long duration = 0;
        /**
         * Set only by dispose(); it makes run() skip the 500 ms trailing wait.
         */
        private volatile boolean ended = false;

        private AlarmPlayerThread (Context context) {
            this.context = context;
        }

        /**
         * Builds an android.resource URI from the package name and resource id, and prepares the
         * player synchronously before returning it.
         */
        private static MediaPlayer createResourcePlayer (Context context, int resourceId) throws IOException {
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_ALARM);
            mp.setDataSource(context, Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId));
            mp.prepare();
            return mp;
        }

        /**
         * Wakes whichever wait run() is in; because ended is now true, the player is released
         * without the 500 ms grace period.
         */
        private synchronized void dispose() {
            ended = true;
            this.notifyAll();
        }

        private void setDuration (long duration) {
            this.duration = duration;
        }

        private void setSoundUri (String soundUri) {
            this.soundUri = soundUri;
        }

        private void setOnEndListener (OnEndListener listener) {
            this.onEndListener = listener;
        }

        /**
         * Tries the configured URI first and falls back to the bundled alarm tone if there is no
         * URI or it fails to load. It returns null only if the bundled tone also fails.
         */
        private MediaPlayer createPlayer() {
            MediaPlayer mp = null;

            if (soundUri != null) {
                try {
                    mp = createUriPlayer(soundUri);
                } catch (Exception e) {
                    LogUtil.warn(TAG, "setup: ERROR. Using default sound.", e);
                    mp = null;
                }
            }

            try {
                if (mp == null) {
                    mp = createResourcePlayer(context, R.raw.alarm);
                }
            } catch (Exception e) {
                LogUtil.error(TAG, "setup: ERROR at loading resource.", e);
            }

            return mp;
        }

        /**
         * On any failure the half-built player is released before the exception is rethrown, so
         * createPlayer can fall back without leaving a prepared player behind.
         */
        private static MediaPlayer createUriPlayer(String uri) throws IOException {
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioStreamType(AudioManager.STREAM_ALARM);
            try {
                mp.setDataSource(uri);
                mp.prepare();
            } catch (IOException | RuntimeException e) {
                mp.release();
                throw e;
            }
            return mp;
        }

        public void setLooping(boolean looping) {
            this.looping = looping;
        }

        @Override
        public synchronized void onCompletion(MediaPlayer mp) {
            this.notifyAll();
        }

        @Override
        public void run () {
            LogUtil.verbose(TAG, "start");

            try {
                MediaPlayer mp = createPlayer();
                // With looping on, the player keeps playing, so for a looping alarm the wait ends
                // only through the duration limit or dispose().
                mp.setLooping(looping);
                mp.setOnCompletionListener(this);
                mp.start();
                try {
                    synchronized (this) {
                        // dispose() may run before this block is entered; checking ended under the
                        // lock avoids a wait that nothing will wake.
                        if (ended) {
                            // disposed before the wait began
                        } else if (duration == 0) {
                            wait();
                        } else {
                            // For example, a ring duration of 60 seconds arrives here as 60000,
                            // and the tone is cut off after one minute unless it stops earlier.
                            wait(duration);
                        }
                    }
                } catch (InterruptedException e) {
                    LogUtil.debug(TAG, "Interrupted waiting for duration", e);
                } finally {
                    // This grace period runs after completion, a timeout or an interrupt, but not
                    // after dispose(); a later notifyAll can still end it early.
                    if (!ended) {
                        LogUtil.verbose(TAG, "waiting for end playing");
                        // Wait all sound ended.
                        synchronized (this) {
                            try {

                                wait(500);

                            } catch (InterruptedException e) {
                                LogUtil.debug(TAG, "Interrupted waiting for end", e);
                            }
                        }
                    }
                    try {
                        // In finally, so the player is released even when waiting was interrupted.
                        mp.release();
                    } catch (Exception e) {
                        LogUtil.debug(TAG, "Failed to mp.release", e);
                    }
                }
            } catch (Exception e) {
                // Covers failures in createPlayer, setLooping or start; the end listener below
                // still runs afterwards.
                LogUtil.info(TAG, e);
            }

            try {
                // Each path through run() reaches this point, so the alarm is always reported as
                // ended once.
                if (onEndListener != null) {
                    onEndListener.onEnd();
                    onEndListener = null;
                }
            } catch (Exception ignore) {
                LogUtil.warn(TAG, "ERROR at OnEnd", ignore);
            }
        }
    }

    /**
     * Task that stops any playing alarm and reports alarmId to the controller; alarmId is -1 when
     * the intent carried none.
     */
    private static class StopAlarmTask extends QueuedIntentThread.IntentTask {
        private final int alarmId;
        private final boolean stopSnooze;

        private StopAlarmTask (Intent intent, int startId, int alarmId, boolean stopSnooze) {
            super(intent, startId);
            this.alarmId = alarmId;
            this.stopSnooze = stopSnooze;
        }
    }

    /**
     * Worker that turns intents into tasks and runs them, and owns the three player threads. At
     * most one clock announcement and one alarm thread are kept at a time.
     */
    private class PlayerThread extends QueuedIntentThread {
        private static final String TAG = "PlayerService.Thread";
        /**
         * Plays alarms whose sound type is not 2 or 3; disposed and cleared by startAlarm and by
         * the call check in waitForTask.
         */
        private AlarmPlayerThread alarmPlayerThread = null;
        /**
         * Plays voice alarms (sound types 2 and 3); it is a ClockPlayerThread, so disposing it
         * skips its listener, and the disposing code reports the stop itself.
         */
        private ClockPlayerThread alarmClockPlayerThread = null;
        /**
         * The current time announcement; it is replaced when a new ClockTask runs.
         */
        private ClockPlayerThread clockPlayerThread = null;
        /**
         * Volatile because the end listeners change these flags from the player threads while this
         * worker and createTask read them.
         */
        private volatile boolean isClockPlaying = false;
        private volatile boolean isAlarmPlaying = false;
        /**
         * Id of the alarm most recently started, -1 before any; used when a widget click or the
         * call check stops the current alarm.
         */
        private int alarmId = -1;
        private final TelephonyManager telephonyManager;

        private PlayerThread (Context context, Handler handler) {
            super(context);
            // The handler is only checked for null here.
            if (handler == null) {
                throw new IllegalArgumentException("handler == null");
            }
            // Used by startAlarm and waitForTask to read the call state; no call-state listener is
            // registered, so calls are noticed only by polling.
            this.telephonyManager = (TelephonyManager)this.context.getSystemService(Context.TELEPHONY_SERVICE);
        }

        /**
         * Starts the alarm named by the task, replacing whatever is playing. If a call is not
         * idle, nothing is started, and isAlarmPlaying and alarmId keep their values.
         */
        private void startAlarm(final PlayAlarmTask task) {
            LogUtil.verbose(TAG, "processAlarmTask: start");

            // Any clock announcement or earlier alarm is stopped first, so only one sound plays. A
            // disposed AlarmPlayerThread still reports its own alarm as stopped; a disposed voice
            // alarm is reported here.
            if (clockPlayerThread != null) {
                // Confirmation.
                try {
                    clockPlayerThread.dispose();
                    clockPlayerThread = null;
                    isClockPlaying = false;
                } catch (Exception e) {
                    LogUtil.debug(TAG, "Failed to clockPlayerThread.dispose", e);
                }
            }
            if (alarmPlayerThread != null) {
                // Confirmation.
                try {
                    alarmPlayerThread.dispose();
                    alarmPlayerThread = null;
                } catch (Exception e) {
                    LogUtil.debug(TAG, "Failed to alarmPlayerThread.dispose", e);
                }
            }
            if (alarmClockPlayerThread != null) {
                // Confirmation.
                try {
                    alarmClockPlayerThread.dispose();
                    alarmClockPlayerThread = null;
                    // Runs before alarmId is overwritten below, so the report names the alarm
                    // being replaced, not the new one.
                    notifyAlarmStopped(alarmId, false);
                } catch (Exception e) {
                    LogUtil.debug(TAG, "Failed to alarmClockPlayerThread.dispose", e);
                }
            }

            // Check phone state. If Active(Incall, Dialing, Ringing), alarm does not ring.
            boolean startup = telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
            // Any call state other than idle (ringing or off-hook) blocks the alarm.
            if (startup) {
                final AlarmPreferences alarm = MainPreferences.getAlarm(context, task.alarmId);

                // Prepare to play sound.
                // Sound types 2 and 3 are played by the voice clock player; 3 also plays the alarm prelude.
                if (alarm.soundType == 2
                        || alarm.soundType == 3) {
                    // -1 for both hour and minute makes the thread call play() instead of
                    // playAt().
                    alarmClockPlayerThread = new ClockPlayerThread(context, -1, -1);
                    // Voice alarms use the alarm stream, while time announcements use the stream
                    // chosen in preferences.
                    alarmClockPlayerThread.setStreamType(AudioManager.STREAM_ALARM);

                    // ringType 0 plays once; ringType 1 loops until the ring duration runs out;
                    // any other value keeps the defaults of no looping and no limit.
                    switch (alarm.ringType) {
                        case 0: {
                            alarmClockPlayerThread.setLooping(false);
                            break;
                        }
                        case 1: {
                            alarmClockPlayerThread.setLooping(true);
                            // The ring duration is given in seconds, e.g. 30 becomes a 30000 ms
                            // limit.
                            alarmClockPlayerThread.setDuration(alarm.ringDuration * 1000);
                            break;
                        }
                        default: {
                            // do nothing
                            break;
                        }
                    }

                    // Only type 3 adds the alarm prelude; type 2 plays the voice with the
                    // notice-sound rule instead.
                    if (alarm.soundType == 3) {
                        alarmClockPlayerThread.setPlayMode(PLAY_MODE_ALARM);
                    }

                    // Reports the stop with this task's alarm id, captured by the listener, unless
                    // the thread is disposed first.
                    alarmClockPlayerThread.setOnEndListener(new OnEndListener() {
                        public void onEnd() {
                            LogUtil.verbose(TAG, "alarmClockPlayerThread#onEnd");
                            notifyAlarmStopped(task.alarmId, false);
                        }
                    });

                    alarmClockPlayerThread.start();
                    // Set after start(); alarmId is updated together with the flag so that later
                    // stop requests name this alarm.
                    isAlarmPlaying = true;
                    alarmId = task.alarmId;
                } else {
                    alarmPlayerThread = new AlarmPlayerThread(context);
                    // Only type 1 uses an external sound path; any other type leaves the URI null,
                    // and AlarmPlayerThread plays the bundled alarm tone.
                    if (alarm.soundType == 1) {
                        alarmPlayerThread.setSoundUri(alarm.soundExtPath);
                    } else {
                        // do nothing
                    }

                    switch (alarm.ringType) {
                        case 0: {
                            alarmPlayerThread.setLooping(false);
                            break;
                        }
                        case 1: {
                            alarmPlayerThread.setLooping(true);
                            alarmPlayerThread.setDuration(alarm.ringDuration * 1000);
                            break;
                        }
                        default: {
                            // do nothing
                            break;
                        }
                    }

                    // Runs when the tone ends for any reason, dispose included, and clears
                    // isAlarmPlaying through notifyAlarmStopped.
                    alarmPlayerThread.setOnEndListener(new OnEndListener() {
                        public void onEnd() {
                            LogUtil.verbose(TAG, "alarmPlayerThread#onEnd");
                            notifyAlarmStopped(task.alarmId, false);
                        }
                    });

                    alarmPlayerThread.start();
                    isAlarmPlaying = true;
                    alarmId = task.alarmId;
                }
            }
        }

        /**
         * Tells the controller service that an alarm has stopped, then clears isAlarmPlaying. It
         * is called both from this worker and from player threads through their end listeners.
         */
        private void notifyAlarmStopped (int alarmId, boolean stopSnooze) {
            LogUtil.verbose(TAG, "notifyAlarmStoppedToAlarmController: alarmId=" + alarmId + ", stopSnooze=" + stopSnooze);

            Intent intent = new Intent(IntentActions.buildActionName(context, "AlarmStopped"));
            // The id is sent as a one-element int array, the same shape that createTask reads from
            // incoming AlarmId extras.
            intent.putExtra("AlarmId", new int[] { alarmId });
            intent.putExtra("StopSnooze", stopSnooze);
            // An explicit component class, so the intent reaches only the controller service
            // returned by getServiceInfo().
            intent.setClass(context, getServiceInfo().getCtrlServiceClass());
            context.startService(intent);

            // Because alarm playing ended.
            synchronized (PlayerThread.this) {
                // Clears the flag under the lock and wakes the 250 ms wait in waitForTask, so the
                // service can stop itself without waiting for the next poll.
                isAlarmPlaying = false;
                PlayerThread.this.notifyAll();
            }
        }

        /**
         * Captures the local time when the request arrives; a request made at 7:05 announces 7:05
         * even if playback starts later.
         */
        private ClockTask createClockTask (Intent intent, int startId) {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            return new ClockTask(intent, startId, hour, minute);
        }

        /**
         * Uses stopSelfResult, which stops the service only when startId is its most recent start
         * id, so a newer start keeps the service running.
         */
        @Override
        protected boolean trySelfStop (int startId) {
            return PlayerService.this.stopSelfResult(startId);
        }

        /**
         * Returns false when a new task is queued or when stopping failed, and returns true only
         * after the service has stopped itself and finished has been set.
         */
        @Override
        protected boolean waitForTask (IntentTask task) {

            // loop {
            //   If task queue is not empty, then finish this method.
            //
            //   If task queue is empty {
            //     If now playing (or no task given), then wait ... (to executed next task.)
            //     If now non-playing {
            //       Try to stop self, and set FINISH true if stopped.
            //     }
            //   }
            // }
            boolean result = true;

            while (taskQueue.isEmpty()) {

                // A null task (nothing has been handled yet) is treated like playing, so the loop
                // waits rather than trying to stop with no start id.
                if (isClockPlaying || isAlarmPlaying || task == null) {
                    // Wait for new task or state changing.
                    synchronized (PlayerThread.this) {
                        // Checked again under the lock, so a task that arrived since the outer
                        // check is not delayed by the wait.
                        if (taskQueue.isEmpty()) {
                            try {
                                // The 250 ms timeout is also the polling interval for the phone
                                // call check below.
                                wait(250);
                            } catch (InterruptedException e) {
                                LogUtil.debug(TAG, e);
                            }

                            // Any call state other than idle silences every player; the flags are
                            // cleared here because disposed clock threads do not run their
                            // listeners.
                            if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                                try {
                                    if (clockPlayerThread != null) {
                                        clockPlayerThread.dispose();
                                        clockPlayerThread = null;
                                        isClockPlaying = false;
                                    }
                                } catch (Exception e) {
                                    LogUtil.debug(TAG, e);
                                }

                                try {
                                    // Its listener still runs after dispose, and that listener
                                    // reports the alarm and clears isAlarmPlaying.
                                    if (alarmPlayerThread != null) {
                                        alarmPlayerThread.dispose();
                                        alarmPlayerThread = null;
                                    }
                                } catch (Exception e) {
                                    LogUtil.debug(TAG, e);
                                }

                                try {
                                    if (alarmClockPlayerThread != null) {
                                        alarmClockPlayerThread.dispose();
                                        alarmClockPlayerThread = null;
                                        // A disposed voice alarm skips its listener, so the stop
                                        // is reported here with the stored alarmId.
                                        notifyAlarmStopped(alarmId, false);
                                    }
                                } catch (Exception e) {
                                    LogUtil.debug(TAG, e);
                                }
                            }
                        }
                    }
                    // Goes back to the queue check; once the flags are cleared and the queue is
                    // still empty, the next pass tries to stop the service.
                    continue;
                }

                // Reached only when nothing is playing, a task has been handled, and the queue is
                // empty.
                if (trySelfStop(task.startId)) {
                    // Stop Self
                    finished = true;
                } else {
                    result = false;
                }
                return result;
            }

            LogUtil.debug(TAG, "PST: New task found.");
            result = false;
            // The queue is not empty, so the caller goes on to take the next task.
            return result;
        }

        @Override
        protected IntentTask createTask (Intent intent, int startId) {
            // A null intent is handed to the base class unchanged.
            if (intent == null) {
                return super.createTask(null, startId);
            }

            IntentTask task;

            String action = intent.getAction();
            String actionId = IntentActions.stripPackage(action);
            LogUtil.verbose(TAG, "createTask: action = " + action + ", actionID = " + actionId);

            // A widget click toggles playback: it is ignored while the time is being spoken, stops
            // a playing alarm, and otherwise announces the time.
            if ("PlayerWidgetIsClicked".equals(actionId)) {
                if (isClockPlaying) {
                    // Playing clock, Then Skip this task.
                    LogUtil.verbose(TAG, "createTask: isClockPlaying");
                    task =  new SkipTask(intent, startId);
                } else if (isAlarmPlaying) {
                    // Playing alarm, Then StopAlarm.
                    LogUtil.verbose(TAG, "createTask: isAlarmPlaying");
                    // Uses the id of the alarm started last, because the click itself carries no
                    // id.
                    task =  new StopAlarmTask(intent, startId, alarmId, false);
                } else {
                    // not Playing, Play clock.
                    LogUtil.verbose(TAG, "createTask: Setting up to play clock");
                    task =  createClockTask(intent, startId);
                }
            } else if ("PlayerAlarm".equals(actionId)) {
                LogUtil.verbose(TAG, "createTask: Setting up to play alarm");
                // This action requires a non-empty AlarmId array; only its first element is used.
                int[] alarmIdExtra = intent.getIntArrayExtra("AlarmId");
                task = new PlayAlarmTask(intent, startId, alarmIdExtra[0]);
            } else if ("PlayerStopAlarm".equals(actionId) ||
                    "PlayerStopSnooze".equals(actionId)) {
                int[] alarmIdExtra = intent.getIntArrayExtra("AlarmId");
                // A missing or empty array becomes -1, and that value is passed on to the
                // controller as it is.
                int alarmId = ((alarmIdExtra == null || alarmIdExtra.length <= 0) ? -1 : alarmIdExtra[0]);
                // The two actions differ only in this flag, which is forwarded in the AlarmStopped
                // intent.
                boolean stopSnooze = "PlayerStopSnooze".equals(actionId);
                task = new StopAlarmTask(intent, startId, alarmId, stopSnooze);
            } else if ("TimeSignal".equals(actionId)) {
                // Checked on the thread that creates the task, using the time and device state at
                // the moment the intent arrives.
                if (!isTimeSignalAllowed(context)) {
                    LogUtil.verbose(TAG, "createTask: Time signal disabled");
                    task = new SkipTask(intent, startId);
                } else if (isClockPlaying) {
                    LogUtil.verbose(TAG, "createTask: isClockPlaying");
                    // A new signal replaces the running announcement: onHandleTask disposes the
                    // old thread and starts a new one with the newer time.
                    task = createClockTask(intent, startId);
                } else if (isAlarmPlaying) {
                    LogUtil.verbose(TAG, "createTask: isAlarmPlaying");
                    // An alarm has priority, so a time signal that arrives while it plays is
                    // dropped.
                    task = new SkipTask(intent, startId);
                } else {
                    LogUtil.verbose(TAG, "createTask: Setting up to play clock");
                    task = createClockTask(intent, startId);
                }
            } else {
                // Unknown actions are logged and consumed as skips.
                LogUtil.error(TAG, "ERROR: Unsupported Intent. act=" + action);
                task = new SkipTask(intent, startId);
            }

            return task;
        }

        /**
         * Dispatches on the task type; SkipTask and base tasks match no branch and do nothing.
         */
        @Override
        protected void onHandleTask (IntentTask task) {
            if (task instanceof ClockTask) {
                LogUtil.verbose(TAG, "processTask: ClockTask found.");

                // Set before the thread starts. The end listener below clears it, or the caller
                // that disposes the thread.
                isClockPlaying = true;
                ClockTask clockTask = (ClockTask)task;

                // Confirmation.
                if (clockPlayerThread != null) {
                    try {
                        // The old thread is disposed, so its listener will not run and clear
                        // isClockPlaying while the new announcement plays.
                        clockPlayerThread.dispose();
                    } catch (Exception e) {
                        LogUtil.debug(TAG, "Failed to clockPlayerThread.dispose", e);
                    }
                }

                clockPlayerThread = new ClockPlayerThread(context, clockTask.hour, clockTask.minute);
                // The stream type comes from preferences at play time, unlike the alarm paths,
                // which always use the alarm stream.
                clockPlayerThread.setStreamType(MainPreferences.getAudioStreamType(context));
                clockPlayerThread.setOnEndListener(new OnEndListener() {
                    @Override
                    public void onEnd() {
                        synchronized (PlayerThread.this) {
                            LogUtil.verbose(TAG, "CPT.onEnd");
                            isClockPlaying = false;
                            // Wakes waitForTask so the service can stop as soon as the
                            // announcement ends.
                            PlayerThread.this.notifyAll();
                        }
                    }
                });
                clockPlayerThread.start();

            } else if (task instanceof StopAlarmTask) {
                LogUtil.verbose(TAG, "processTask: StopAlarmTask found.");

                // Invoke playing thread.dispose()
                if (alarmPlayerThread != null) {
                    try {
                        alarmPlayerThread.dispose();
                    } catch (Exception e) {
                        LogUtil.debug(TAG, "Failed to alarmPlayerThread.dispose", e);
                    }
                }
                if (alarmClockPlayerThread != null) {
                    try {
                        alarmClockPlayerThread.dispose();
                    } catch (Exception e) {
                        LogUtil.debug(TAG, "Failed to alarmClockPlayerThread.dispose", e);
                    }
                }

                // Reports the stop with the id and snooze flag from the task, even when no alarm
                // thread was playing.
                notifyAlarmStopped(((StopAlarmTask) task).alarmId,  ((StopAlarmTask) task).stopSnooze);

            } else if (task instanceof PlayAlarmTask){
                LogUtil.verbose(TAG, "processTask: PlayAlarmTask found.");
                // All replacing of running players, the call check and the setting of flags happen
                // inside startAlarm.
                startAlarm((PlayAlarmTask)task);

            }
        }
    }

}
