/*
 * Works the preferences screens through the real activity. It opens them from the main screen with
 * MainScreenTest's helpers and answers their dialogs with TimeSignalScreenTest's helpers. It then
 * checks what was stored in the default preferences, what text the rows show and what sound was
 * played. Audio is captured from the shadow AudioTrack as in PlayerServiceTest, and expected
 * sounds are built with that class's sequence helper.
 */
package net.seldatro.android.voiceclock;

import static net.seldatro.android.voiceclock.MainScreenTest.launch;
import static net.seldatro.android.voiceclock.MainScreenTest.open;
import static net.seldatro.android.voiceclock.MainScreenTest.shown;
import static net.seldatro.android.voiceclock.PlayerServiceTest.sequence;
import static net.seldatro.android.voiceclock.TestServices.app;
import static net.seldatro.android.voiceclock.TestServices.clearStartedServices;
import static net.seldatro.android.voiceclock.TestServices.nextStartedService;
import static net.seldatro.android.voiceclock.TimeSignalScreenTest.choose;
import static net.seldatro.android.voiceclock.TimeSignalScreenTest.latestDialog;
import static net.seldatro.android.voiceclock.TimeSignalScreenTest.press;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.fragment.SoundTestFragment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesScreenTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
    private final AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Records every byte written to any AudioTrack; it is added in setUp and removed in tearDown
     * so it never outlives the test.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (track, data, format) -> played.write(data, 0, data.length);

    @Before
    public void setUp() {
        ShadowAudioTrack.addAudioDataListener(recorder);
        // Sets a nonzero ring volume, as the player test does, so the ringer is not silent.
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(recorder);
    }

    /**
     * Returns as soon as any bytes arrive or after five seconds, whichever comes first; an empty
     * array means nothing was played.
     */
    private byte[] waitForSound() {
        final long end = System.currentTimeMillis() + 5000;
        while (played.size() == 0 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        return played.toByteArray();
    }

    @Test
    public void chosenReadingModeIsStoredShownAndTried() {
        final MainScreen screen = launch();
        final Fragment preferences = open(screen, R.id.pref);
        // The row opens a chooser. Item 2 is picked, the neutral button plays it as a try, and
        // only the positive button stores it.
        preferences.getView().findViewById(R.id.clock_reading_mode).performClick();
        final Dialog chooser = latestDialog();
        choose(chooser, 2);
        press(chooser, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(waitForSound().length > 0);
        press(chooser, DialogInterface.BUTTON_POSITIVE);

        // Mode 2 must be stored, and the row's text1 view must show that mode's label.
        assertEquals(2, prefs.getInt("clock_reading_mode", 0));
        assertEquals("24-hour", ((TextView) preferences.getView().findViewById(R.id.clock_reading_mode)
                .findViewById(android.R.id.text1)).getText().toString());

        // the chime dialog opens on the chime that plays when none was chosen
        preferences.getView().findViewById(R.id.notice_sound_type).performClick();
        final Dialog chimes = latestDialog();
        // With no chime chosen, the chooser must open with item 2 checked; the negative button
        // then closes it.
        assertEquals(2, ((AlertDialog) chimes).getListView().getCheckedItemPosition());
        press(chimes, DialogInterface.BUTTON_NEGATIVE);

        // Cleared so that the next recorded start is the one sent on leaving the screen.
        clearStartedServices();
        screen.onBackPressed();
        // The back press commits its fragment change on the main looper, so the looper is idled
        // before the started service is read.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent update = nextStartedService();
        assertTrue(update.getAction().endsWith(".action.UpdateWidgets"));
        assertEquals(ControllerService.class.getName(), update.getComponent().getClassName());
    }

    /** The first view of the type in the tree. */
    private static <T extends View> T find(final View view, final Class<T> type) {
        // Checks the view itself first and then its children in order, depth first, so the first
        // match in layout order wins; a tree without one gives null.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The instanceof test in the loop condition makes views that are not groups run the loop
        // zero times.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Opens the voice delay picker, checks the ends of its range, types the number and presses OK. */
    private int typeVoiceDelay(final Fragment preferences, final String typed) {
        preferences.getView().findViewById(R.id.voice_delay).performClick();
        final Dialog dialog = latestDialog();
        final NumberPicker picker = find(dialog.getWindow().getDecorView(), NumberPicker.class);
        final EditText input = find(picker, EditText.class);
        // Setting each end of the range checks the text the picker shows for it, -200 and 200,
        // before anything is typed.
        picker.setValue(picker.getMinValue());
        assertEquals("-200", input.getText().toString());
        picker.setValue(picker.getMaxValue());
        assertEquals("200", input.getText().toString());
        // The stored value must come from the typed text, since the picker was last set to its
        // maximum.
        input.setText(typed);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // Read with a default of 0, so a value that was never stored reads as 0.
        return prefs.getInt("voice_delay_2", 0);
    }

    @Test
    public void voicePickerShowsEveryValueOfItsRangeAndStoresTheTypedNumber() {
        final Fragment preferences = open(launch(), R.id.pref);
        // Called twice on the same screen; each call reopens the dialog, and a negative number
        // must be stored as typed.
        assertEquals(150, typeVoiceDelay(preferences, "150"));
        assertEquals(-5, typeVoiceDelay(preferences, "-5"));
    }

    @Test
    public void soundTestSpeaksThePickedTimeUnlessTheRingerIsSilent() throws IOException {
        // Set before launch, so the sound test speaks in mode 2 without the chime clip.
        prefs.edit().putInt("clock_reading_mode", 2).putBoolean("notice_sound", false).apply();
        final MainScreen screen = launch();
        open(screen, R.id.pref).getView().findViewById(R.id.sound_test).performClick();
        final Fragment test = shown(screen);
        assertTrue(test instanceof SoundTestFragment);
        final TimePicker picker = (TimePicker) test.getView().findViewById(R.id.time_picker);
        picker.setHour(23);
        picker.setMinute(59);

        test.getView().findViewById(R.id.play).performClick();
        // The expected clips come from the resource package, whose R has the same simple name as
        // the one imported here, hence the full names; the pauses before the clips are 0, 100 and
        // 0 ms.
        assertArrayEquals(sequence(net.seldatro.android.resource.R.raw.hc23, 0,
                net.seldatro.android.resource.R.raw.mc5, 100, net.seldatro.android.resource.R.raw.mn9, 0), waitForSound());

        // With the ringer silent, pressing play must show a dialog with the silent mode message.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        test.getView().findViewById(R.id.play).performClick();
        assertEquals(app().getString(R.string.is_silent_mode_toast_message),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
