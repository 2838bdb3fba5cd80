/*
 * Robolectric tests that drive the time-signal settings through their views and dialogs, then
 * check what landed in the default SharedPreferences and which alarm TestServices holds under
 * "TimeSignal". Each test starts a screen with MainScreenTest's launch and open helpers, clicks
 * rows or switches, and answers the dialogs that follow. The static helpers latestDialog, press,
 * choose and setTime idle the main looper after every action, so posted dialogs and handlers have
 * run before the next lookup or assertion. Dialogs are always reached as the latest one shown, so
 * the helpers must be called in the order the screen opens its dialogs.
 */
package net.seldatro.android.voiceclock;

import static net.seldatro.android.voiceclock.MainScreenTest.actionBarTitle;
import static net.seldatro.android.voiceclock.MainScreenTest.launch;
import static net.seldatro.android.voiceclock.MainScreenTest.open;
import static net.seldatro.android.voiceclock.MainScreenTest.shown;
import static net.seldatro.android.voiceclock.TestServices.app;
import static net.seldatro.android.voiceclock.TestServices.run;
import static net.seldatro.android.voiceclock.TestServices.scheduled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.fragment.SuppressionFragment;
import net.seldatro.android.voiceclock.fragment.TimeSignalFragment;

@RunWith(RobolectricTestRunner.class)
public class TimeSignalScreenTest {

    /**
     * The assertions read the same default preference store of the test application that the
     * screens write to, so values written by one step are visible right after the looper is idled.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

    static Dialog latestDialog() {
        // Idling first lets a dialog shown from a posted task exist before the latest one is
        // taken; without it the previous dialog would be returned.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    static void press(final Dialog dialog, final int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Idling after the click runs its handler's follow-up, such as a preference write, a
        // dismissal or the next dialog, before the caller looks again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void choose(final Dialog dialog, final int position) {
        ((AlertDialog) dialog).getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks the title of the latest time dialog, sets its time and presses OK. */
    static void setTime(final String title, final int hour, final int minute) {
        final Dialog dialog = latestDialog();
        // The title is looked up by the appcompat alertTitle id because the dialog is cast to the
        // appcompat AlertDialog.
        assertEquals(title, ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        final TimePicker picker = (TimePicker) dialog.findViewById(R.id.time_picker);
        // Hour and minute are given on the 24-hour scale, so 22 means 10 PM.
        picker.setHour(hour);
        picker.setMinute(minute);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static void enterMinutes(final String minutes) {
        final Dialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.text)).setText(minutes);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    private static String text(final Fragment fragment, final int rowId) {
        // rowId names a whole row; its summary text sits in the android.R.id.text1 view inside
        // that row.
        return ((TextView) fragment.getView().findViewById(rowId).findViewById(android.R.id.text1)).getText().toString();
    }

    @Test
    public void switchAndCustomIntervalScheduleTheSignal() {
        final MainScreen screen = launch();
        final Fragment settings = open(screen, R.id.time_signal);

        settings.getView().findViewById(R.id.enabled).performClick();
        assertTrue(prefs.getBoolean("time_signal", false));
        // With the default interval the first trigger lies on a multiple of 1800000 ms, so it
        // falls on a half-hour boundary of the epoch.
        assertEquals(0, scheduled("TimeSignal").triggerAtTime % 1800000);

        // the last entry asks for minutes; 0 and a number past int are refused with the message
        // and asked again
        settings.getView().findViewById(R.id.interval).performClick();
        // Position 3 is the list's last entry, the one that asks for minutes.
        choose(latestDialog(), 3);
        // 99999999999 is larger than Integer.MAX_VALUE (2147483647). Each refusal shows a message
        // dialog whose OK reopens the minutes entry, so the loop and the entry after it run in
        // this order.
        for (final String refused : new String[]{"0", "99999999999"}) {
            enterMinutes(refused);
            final Dialog message = latestDialog();
            assertEquals(app().getString(R.string.pref_misc_time_signal_interval_illegal_value),
                    ((TextView) message.findViewById(android.R.id.message)).getText().toString());
            press(message, DialogInterface.BUTTON_POSITIVE);
        }
        enterMinutes("7");
        // The minutes are stored in milliseconds as a string: 7 × 60000 = 420000.
        assertEquals("420000", prefs.getString("time_signal_interval", null));
        assertEquals("Every 7 min", text(settings, R.id.interval));
        // The schedule is realigned to the new interval, a multiple of 420000 ms from the epoch.
        assertEquals(0, scheduled("TimeSignal").triggerAtTime % 420000);

        settings.getView().findViewById(R.id.enabled).performClick();
        // A second click switches the signal off and removes its alarm altogether.
        assertNull(scheduled("TimeSignal"));
    }

    @Test
    public void suppressionPeriodIsStoredAndShown() {
        final MainScreen screen = launch();
        final Fragment settings = open(screen, R.id.time_signal);
        settings.getView().findViewById(R.id.suppression_time).performClick();
        final Fragment suppression = shown(screen);
        assertTrue(suppression instanceof SuppressionFragment);

        suppression.getView().findViewById(R.id.time1).performClick();
        // Clicking the row opens the Start dialog; confirming it opens the End dialog, so these
        // two calls must come in this order.
        setTime("Start", 22, 30);
        setTime("End", 6, 15);
        suppression.getView().findViewById(R.id.enable1).performClick();
        // The looper is idled so the switch's handler has written its preferences before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        // Row time1 maps to slot 0 and the period is stored on the 24-hour scale as "HH:mm-HH:mm",
        // even when it runs past midnight.
        assertEquals("22:30-06:15", prefs.getString("time_signal_suppression_time_0", null));
        assertTrue(prefs.getBoolean("time_signal_suppression_time_enabled_0", false));
        // The row shows the same period on the 12-hour scale, with an AM/PM prefix and no leading
        // zero on the hour.
        assertEquals("PM 10:30 - AM 6:15", text(suppression, R.id.time1));
    }

    @Test
    public void nextAlarmIndicatorOpensTheSameSettingsAndItsBackRowClosesThem() {
        // The preferences are written before the boot broadcast so the controller sees the signal
        // already on, with the alarm-clock option set.
        prefs.edit().putBoolean("time_signal", true).putBoolean("time_signal_use_alarm_clock", true).apply();
        run(ControllerService.class, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The alarm's show intent is a PendingIntent; its saved Intent is used to start the screen
        // just as tapping the next-alarm indicator would.
        final Intent show = shadowOf(scheduled("TimeSignal").showIntent).getSavedIntent();
        final TimeSignalPreferenceScreen screen = Robolectric.buildActivity(TimeSignalPreferenceScreen.class, show).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Time signal", actionBarTitle(screen));

        // The settings fragment is looked up by the tag "Fragment" under which the screen adds it.
        final Fragment settings = screen.getSupportFragmentManager().findFragmentByTag("Fragment");
        assertTrue(settings instanceof TimeSignalFragment);
        settings.getView().findViewById(R.id.back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // On this screen the back row finishes the whole activity rather than popping a fragment.
        assertTrue(screen.isFinishing());
    }
}
