/*
 * Robolectric tests for the screen shown while an alarm rings and after it stops. The open helper
 * builds an intent whose action is the package name, then ".action.", then a suffix. It adds the
 * AlarmId array only when ids are given, sets the activity up and idles the looper. The tests then
 * check the button text, the service intent sent on snooze, the notification shown while the
 * screen is paused, and the dialogs or timers that close the screen.
 */
package net.seldatro.android.voiceclock;

import static net.seldatro.android.voiceclock.TestServices.app;
import static net.seldatro.android.voiceclock.TestServices.nextStartedService;
import static net.seldatro.android.voiceclock.TimeSignalScreenTest.latestDialog;
import static net.seldatro.android.voiceclock.TimeSignalScreenTest.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import net.seldatro.android.res.R;

@RunWith(RobolectricTestRunner.class)
public class AlarmStopScreenTest {

    private static ActivityController<AlarmStopScreen> open(final String action, final int... ids) {
        final Intent intent = new Intent(app(), AlarmStopScreen.class)
                .setAction(app().getPackageName() + ".action." + action);
        // With no ids, the AlarmId extra is left out entirely, which the second test uses for the
        // no-ringing-alarm case.
        if (ids.length > 0) {
            intent.putExtra("AlarmId", ids);
        }
        final ActivityController<AlarmStopScreen> controller = Robolectric.buildActivity(AlarmStopScreen.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void ringingAlarmIsSnoozedFromItsButtonAndNotifiedWhileAway() {
        // Slot 1 is labelled, enabled and given state 1, the state ControllerService stores while
        // an alarm rings.
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("alarm_1_label", "Wake up").putBoolean("alarm_1_enabled", true).putInt("alarm_1_state", 1).apply();
        final ActivityController<AlarmStopScreen> controller = open("Alarm", 1);
        final Button dropArea = (Button) controller.get().findViewById(R.id.drop_area);
        // The button text is built from the slot's label, so "Wake up" becomes "Snooze Wake up".
        assertEquals("Snooze Wake up", dropArea.getText().toString());

        dropArea.performClick();
        final Intent stop = nextStartedService();
        assertEquals(ControllerService.class.getName(), stop.getComponent().getClassName());
        // Snoozing reaches ControllerService as a StopAlarm action for the same slot.
        assertTrue(stop.getAction().endsWith(".action.StopAlarm"));
        assertArrayEquals(new int[]{1}, stop.getIntArrayExtra("AlarmId"));

        final NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 1 is posted while the screen is paused and cancelled again when it
        // resumes.
        controller.pause();
        assertNotNull(shadowOf(notifications).getNotification(1));
        controller.resume();
        assertNull(shadowOf(notifications).getNotification(1));
    }

    @Test
    public void stoppedDialogAndNoRingingAlarmCloseTheScreen() {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("alarm_3_label", "Nap").apply();
        final ActivityController<AlarmStopScreen> stopped = open("AlarmIsStopped", 3);
        final Dialog dialog = latestDialog();
        // The label Nap is placed into the stopped message. The screen stays open until OK is
        // pressed.
        assertEquals("Nap stopped and was turned off.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(stopped.get().isFinishing());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(stopped.get().isFinishing());

        final ActivityController<AlarmStopScreen> nothing = open("Alarm");
        // Advances the main looper by 10 ms so the delayed step that finishes a screen with no
        // ringing alarm gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
        assertTrue(nothing.get().isFinishing());
    }
}
