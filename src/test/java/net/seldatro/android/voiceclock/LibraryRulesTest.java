package net.seldatro.android.voiceclock;

import static net.seldatro.android.voiceclock.MainScreenTest.launch;
import static net.seldatro.android.voiceclock.MainScreenTest.open;
import static net.seldatro.android.voiceclock.TestServices.app;
import static net.seldatro.android.voiceclock.TimeSignalScreenTest.latestDialog;
import static net.seldatro.android.voiceclock.TimeSignalScreenTest.press;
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
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.seldatro.android.dialog.ConfirmDialog;
import net.seldatro.android.res.R;

@RunWith(RobolectricTestRunner.class)
public class LibraryRulesTest {

    /** The export screen opens the app settings only for the confirm dialog's OK (request 102). */
    private static Intent answerConfirm(final int button) {
        final ExportScreen screen = Robolectric.buildActivity(ExportScreen.class).setup().get();
        new ConfirmDialog.ConfirmBuilder(screen, 102).setMessageText("open?").setNegativeText("No").show();
        final Dialog dialog = latestDialog();
        if (button == 0) {
            dialog.cancel();
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            press(dialog, button);
        }
        assertTrue(screen.isFinishing());
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void confirmDialogHandsBackOkOnlyForItsPositiveButton() {
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, answerConfirm(DialogInterface.BUTTON_POSITIVE).getAction());
        assertNull(answerConfirm(DialogInterface.BUTTON_NEGATIVE));
        assertNull(answerConfirm(0));
    }

    @Test
    public void listRowShowsTheLabelOfItsValueAndNothingForAValueOutsideItsList() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        prefs.edit().putInt("clock_stream_type", 9).apply();
        final Fragment preferences = open(launch(), R.id.pref);
        final TextView value = (TextView) preferences.getView().findViewById(R.id.clock_stream_type).findViewById(android.R.id.text1);
        assertEquals("", value.getText().toString());

        prefs.edit().putInt("clock_stream_type", 1).apply();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alarm", value.getText().toString());
    }
}
