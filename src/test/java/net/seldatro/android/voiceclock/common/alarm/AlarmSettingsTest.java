/*
 * Robolectric tests of the next ring time of alarms. Each case builds alarm data with at(), saves
 * it into slot 0 through MainPreferences.saveAlarmSetting and reads it back with getAlarm, then
 * compares getNextTime against instants built relative to today with today() and weekday(). The
 * cases cover an alarm for one weekday, alarms for ticked weekdays, including none ticked, and
 * snoozing while the alarm is in state 1.
 */
package net.seldatro.android.voiceclock.common.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Today plus days, at the given time. */
    private static long today(final int days, final int hour, final int minute) {
        // The time fields are set before the days are added, so the result keeps the given time on
        // the shifted date in the default zone.
        final Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, days);
        return c.getTimeInMillis();
    }

    /** Index of today's weekday plus days, 0 = Sunday. */
    private static int weekday(final int days) {
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting 1 gives the 0 to 6
        // index used by repeatByDayOfWeek; for a Friday, weekday(3) gives 1, Monday.
        return c.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /** Saves alarm 0 as the alarm controller does and reads it back as the scheduler does. */
    private AlarmPreferences.AlarmNextTimeCalculator save(final AlarmPreferences.AlarmPreferenceData alarm) {
        // The slot and the enabled flag are forced on every save, so each save overwrites the same
        // alarm 0.
        alarm.slotIndex = 0;
        alarm.enabled = true;
        MainPreferences.saveAlarmSetting(context, alarm);
        return MainPreferences.getAlarm(context, 0);
    }

    private static AlarmPreferences.AlarmPreferenceData at(final int hour, final int minute, final int repeatType) {
        final AlarmPreferences.AlarmPreferenceData alarm = new AlarmPreferences.AlarmPreferenceData();
        alarm.startHour = hour;
        alarm.startMinute = minute;
        alarm.repeatType = repeatType;
        return alarm;
    }

    @Test
    public void nextRingTimeOfWeeklyAlarms() {
        // one weekday, two days ahead
        final AlarmPreferences.AlarmPreferenceData oneDay = at(9, 0, 2);
        oneDay.dayOfWeek = weekday(2);
        // From 10:00 today the alarm's weekday comes two days later, so it rings at 9:00 then;
        // from a base three days ahead, that weekday's next 9:00 is seven days after the first,
        // nine days from today.
        assertEquals(today(2, 9, 0), save(oneDay).getNextTime(today(0, 10, 0)));
        // counted from a base days ahead, not from today
        assertEquals(today(9, 9, 0), save(oneDay).getNextTime(today(3, 10, 0)));

        // ticked days: today's weekday, already passed, and three days ahead
        final AlarmPreferences.AlarmPreferenceData ticked = at(9, 0, 2);
        ticked.dayOfWeek = 7;
        ticked.repeatByDayOfWeek[weekday(0)] = true;
        ticked.repeatByDayOfWeek[weekday(3)] = true;
        // Today's 9:00 is already past at 10:00, so the next ticked day, three days ahead, wins.
        assertEquals(today(3, 9, 0), save(ticked).getNextTime(today(0, 10, 0)));
        // unticked the later day: a week on, across the week's end
        ticked.repeatByDayOfWeek[weekday(3)] = false;
        // With only today's weekday ticked and its time past, the next ring is the same weekday a
        // week on.
        assertEquals(today(7, 9, 0), save(ticked).getNextTime(today(0, 10, 0)));

        // no day ticked at all: there is no next time
        ticked.repeatByDayOfWeek[weekday(0)] = false;
        try {
            // getNextTime must throw IllegalStateException; fail is reached only if it returns a
            // time.
            save(ticked).getNextTime(today(0, 10, 0));
            fail("a weekly alarm with no day ticked has a next time");
        } catch (IllegalStateException expected) {
            // refused
        }
    }

    @Test
    public void ringingAlarmWithSnoozeRingsAgainAfterTheInterval() {
        final AlarmPreferences.AlarmPreferenceData alarm = at(7, 0, 1);
        alarm.snoozeEnabled = true;
        alarm.snoozeInterval = 3;
        alarm.snoozeMaxTimes = 2;
        save(alarm);
        MainPreferences.setAlarmState(context, 0, 1);
        final AlarmPreferences.AlarmNextTimeCalculator ringing = MainPreferences.getAlarm(context, 0);
        // The snooze counts from the day's start, not from the base: 7:00 + 3 min = 7:03, whereas
        // 7:01 + 3 would give 7:04.
        assertEquals(today(0, 7, 3), ringing.getNextTime(today(0, 7, 1)));
        assertTrue(ringing.isNextSnooze(today(0, 7, 1)));
        // both snoozes used up: the next day's start
        assertEquals(today(1, 7, 0), ringing.getNextTime(today(0, 7, 7)));
        assertFalse(ringing.isNextSnooze(today(0, 7, 7)));
        // ringing again the next day: snoozes count from that day's start
        assertEquals(today(1, 7, 3), ringing.getNextTime(today(1, 7, 1)));
    }
}
