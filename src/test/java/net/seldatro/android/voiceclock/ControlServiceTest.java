/*
 * Robolectric tests of how ControllerService reacts to boot, time-signal and alarm broadcasts.
 * Each test stores settings in the default preferences and sends a broadcast through the broadcast
 * helper, which asserts that the receiver forwarded it to ControllerService. The test then runs
 * the service with the forwarded intent and inspects AlarmManager schedules, the intent handed to
 * PlayerService and any started activity. tearDown restores the default time zone captured when
 * the test instance was created, so a changed zone does not leak into later tests.
 */
package net.seldatro.android.voiceclock;

import static net.seldatro.android.voiceclock.TestServices.app;
import static net.seldatro.android.voiceclock.TestServices.intentOf;
import static net.seldatro.android.voiceclock.TestServices.nextStartedService;
import static net.seldatro.android.voiceclock.TestServices.run;
import static net.seldatro.android.voiceclock.TestServices.scheduled;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Calendar;
import java.util.TimeZone;

import net.seldatro.android.voiceclock.common.alarm.MainPreferences;

@RunWith(RobolectricTestRunner.class)
public class ControlServiceTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Now plus minutes, at the start of that minute. */
    private static Calendar minutesFromNow(final int minutes) {
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.MINUTE, minutes);
        // Zeroing seconds and milliseconds makes calls within the same minute agree. For example,
        // at 7:05:42.310, adding 10 minutes gives 7:15:00.000 both when the alarm is stored and
        // when the result is asserted.
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    private void enableDailyAlarm(final int slot, final Calendar time) {
        // Writes, for one slot, the enabled flag, the time as zero-padded HH:mm, and repeat type
        // 1, the daily type.
        prefs.edit()
                .putBoolean("alarm_" + slot + "_enabled", true)
                .putString("alarm_" + slot + "_time", String.format("%02d:%02d",
                        time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)))
                .putInt("alarm_" + slot + "_repeat_type", 1)
                .apply();
    }

    /** Sends the broadcast as the system would and returns what the receiver handed on. */
    private static Intent broadcast(final Intent intent) {
        app().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        final Intent forwarded = nextStartedService();
        // Fails the test unless the receiver handed the broadcast on to ControllerService. The
        // forwarded intent is also consumed from the started-service queue here.
        assertEquals(ControllerService.class.getName(), forwarded.getComponent().getClassName());
        return forwarded;
    }

    @Test
    public void bootRegistersTheNextTimeSignalAndTheEarliestAlarm() {
        prefs.edit().putBoolean("time_signal", true).putString("time_signal_interval", "1800000").apply();
        // Slot 5 at +20 minutes is stored before slot 3 at +10 minutes, so the earlier time, not
        // the slot order, must decide which alarm is scheduled.
        enableDailyAlarm(5, minutesFromNow(20));
        enableDailyAlarm(3, minutesFromNow(10));
        final long now = System.currentTimeMillis();

        run(ControllerService.class, broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)));

        final ShadowAlarmManager.ScheduledAlarm signal = scheduled("TimeSignal");
        assertNotNull(signal);
        // The next signal lies on a 30-minute boundary of epoch time and within one interval of
        // now, with 100 ms of slack for time passing during the test. For example, at 10:07 UTC it
        // is 10:30.
        assertEquals(0, signal.triggerAtTime % 1800000);
        assertTrue(signal.triggerAtTime > now && signal.triggerAtTime <= now + 1800000 + 100);

        final ShadowAlarmManager.ScheduledAlarm alarm = scheduled("Alarm");
        assertNotNull(alarm);
        assertEquals(minutesFromNow(10).getTimeInMillis(), alarm.triggerAtTime);
        assertArrayEquals(new int[]{3}, intentOf(alarm).getIntArrayExtra("AlarmId"));
    }

    @Test
    public void timeSignalIsHandedToThePlayerAndTheNextOneRegistered() {
        prefs.edit().putBoolean("time_signal", true).putString("time_signal_interval", "900000").apply();
        final Intent signal = new Intent(app().getPackageName() + ".action.TimeSignal").setPackage(app().getPackageName());

        run(ControllerService.class, broadcast(signal));

        // The forwarded intent was already taken by broadcast, so the next started service is the
        // one handed to the player.
        final Intent toPlayer = nextStartedService();
        assertEquals(PlayerService.class.getName(), toPlayer.getComponent().getClassName());
        assertTrue(toPlayer.getAction().endsWith(".action.TimeSignal"));
        // The stored 900000 ms interval, which is 15 minutes, sets the boundary for the next
        // signal.
        assertEquals(0, scheduled("TimeSignal").triggerAtTime % 900000);
    }

    @Test
    public void alarmAtItsMinuteRingsAndOpensTheStopScreen() {
        PlayerServiceTest.clockAt(7, 0);
        enableDailyAlarm(1, minutesFromNow(0));
        final Intent alarm = new Intent(app().getPackageName() + ".action.Alarm")
                .setPackage(app().getPackageName())
                .putExtra("AlarmId", new int[]{1});

        run(ControllerService.class, broadcast(alarm));

        // Ringing sets the slot's alarm state to 1.
        assertEquals(1, MainPreferences.getAlarmState(app(), 1));
        final Intent toPlayer = nextStartedService();
        assertTrue(toPlayer.getAction().endsWith(".action.PlayerAlarm"));
        assertArrayEquals(new int[]{1}, toPlayer.getIntArrayExtra("AlarmId"));
        final Intent screen = shadowOf(app()).getNextStartedActivity();
        assertEquals(AlarmStopScreen.class.getName(), screen.getComponent().getClassName());
        // The stop screen is started with the same Alarm action that rang.
        assertTrue(screen.getAction().endsWith(".action.Alarm"));
    }

    @Test
    public void alarmBroadcastAtAnotherMinuteRingsNothing() {
        // The alarm is due 30 minutes later, so a broadcast now does not match its minute and is
        // ignored: the state stays 0, and neither a player service nor an activity is started.
        enableDailyAlarm(1, minutesFromNow(30));
        final Intent alarm = new Intent(app().getPackageName() + ".action.Alarm")
                .setPackage(app().getPackageName())
                .putExtra("AlarmId", new int[]{1});

        run(ControllerService.class, broadcast(alarm));

        assertEquals(0, MainPreferences.getAlarmState(app(), 1));
        assertNull(nextStartedService());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
