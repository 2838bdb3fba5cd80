/*
 * Robolectric tests for the alarm list and alarm details screens inside MainScreen, and for the
 * standalone details screen. Each test seeds SharedPreferences with alarm_<n>_* keys, then drives
 * the UI through row clicks, popup menus and dialogs. It then checks the stored preferences and
 * the alarm scheduled with AlarmManager. The helpers row, menu, titles and pick all follow one
 * pattern: change the UI, idle the main looper so posted work runs, then read the views.
 */
package net.seldatro.android.voiceclock;

import static net.seldatro.android.voiceclock.MainScreenTest.actionBarTitle;
import static net.seldatro.android.voiceclock.MainScreenTest.launch;
import static net.seldatro.android.voiceclock.MainScreenTest.open;
import static net.seldatro.android.voiceclock.MainScreenTest.shown;
import static net.seldatro.android.voiceclock.TestServices.app;
import static net.seldatro.android.voiceclock.TestServices.intentOf;
import static net.seldatro.android.voiceclock.TestServices.run;
import static net.seldatro.android.voiceclock.TestServices.scheduled;
import static net.seldatro.android.voiceclock.TimeSignalScreenTest.choose;
import static net.seldatro.android.voiceclock.TimeSignalScreenTest.latestDialog;
import static net.seldatro.android.voiceclock.TimeSignalScreenTest.press;
import static net.seldatro.android.voiceclock.TimeSignalScreenTest.setTime;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.fragment.AlarmDetailsFragment;
import net.seldatro.android.voiceclock.fragment.AlarmListFragment;

@RunWith(RobolectricTestRunner.class)
public class AlarmScreensTest {

    /**
     * Default shared preferences of the test application. Tests write settings here before
     * launching a screen and read the results back afterwards.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());

    /**
     * Scrolls the list to a position and lays it out at 720x1280 so Robolectric creates child
     * views. The child index is the position minus the first visible position, which keeps it
     * right after scrolling.
     */
    private static View row(final ListView list, final int position) {
        list.setSelection(position);
        // Runs the work posted by setSelection before the list is measured.
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** Opens a row's menu and returns its list, whose items are the menu items. */
    private static ListView menu(final ListView list, final int position) {
        row(list, position).findViewById(R.id.menu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final ListView menu = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(android.R.id.list);
        // Depending on how the popup is built, its content view either contains a list with id
        // android.R.id.list or is the list itself.
        return menu != null ? menu : (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    private static List<String> titles(final ListView menu) {
        final List<String> titles = new ArrayList<>();
        final ListAdapter adapter = menu.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each adapter item is cast to MenuItem, so this helper only fits popup menus whose
            // items are menu items.
            titles.add(((MenuItem) adapter.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    private static void pick(final ListView menu, final int stringId) {
        // Finds the item by its visible title. If the title is missing, indexOf gives -1 and the
        // click goes to position -1.
        final int position = titles(menu).indexOf(app().getString(stringId));
        menu.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String title(final View row) {
        return ((TextView) row.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void rowMenuDisablesAndReordersAlarms() {
        // Slots 0 and 1 are enabled daily alarms at 6:00 and 7:00. Slot 2 has only a label.
        prefs.edit().putBoolean("alarm_0_enabled", true).putString("alarm_0_time", "06:00").putInt("alarm_0_repeat_type", 1)
                .putBoolean("alarm_1_enabled", true).putString("alarm_1_time", "07:00").putInt("alarm_1_repeat_type", 1)
                .putString("alarm_2_label", "Third").apply();
        final MainScreen screen = launch();
        final ListView list = (ListView) open(screen, R.id.alarm).getView().findViewById(R.id.list);

        // The list shows 20 rows even though only three slots have stored settings.
        assertEquals(20, list.getAdapter().getCount());
        // Slot 0 has no label, so its title is the placeholder string for a missing label. Its
        // summary joins the 12-hour time with the repeat text.
        assertEquals(app().getString(R.string.pref_value_alarm_label_null), title(row(list, 0)));
        assertEquals("AM 6:00 Every day", ((TextView) row(list, 0).findViewById(R.id.summary)).getText().toString());
        // The first row offers no move-up item, and the last row, 19, offers no move-down item.
        assertFalse(titles(menu(list, 0)).contains(app().getString(R.string.pref_context_menu_alarm_up)));
        assertFalse(titles(menu(list, 19)).contains(app().getString(R.string.pref_context_menu_alarm_down)));

        pick(menu(list, 0), R.string.pref_context_menu_alarm_disable);
        assertFalse(prefs.getBoolean("alarm_0_enabled", true));
        // After slot 0 is disabled, the rescheduled alarm targets only slot 1.
        assertArrayEquals(new int[]{1}, intentOf(scheduled("Alarm")).getIntArrayExtra("AlarmId"));

        // Moving slot 2 up swaps list orders with slot 1: slot 2 gets order 1, slot 1 gets order
        // 2, and the row at position 1 is now titled Third.
        pick(menu(list, 2), R.string.pref_context_menu_alarm_up);
        assertEquals(1, prefs.getInt("alarm_2_list_order", -1));
        assertEquals(2, prefs.getInt("alarm_1_list_order", -1));
        assertEquals("Third", title(row(list, 1)));
    }

    @Test
    public void soundTestPlaysTheAlarmSoundUntilTheScreenCloses() {
        // Registers the bundled alarm sound's resource URI with ShadowMediaPlayer as 1000 ms long
        // with no preparation delay, so preparing it succeeds instead of failing as unknown media.
        final Uri alarmSound = Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.alarm);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), alarmSound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer created, so the one started by the sound test button can be
        // inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        final ActivityController<MainScreen> controller = Robolectric.buildActivity(MainScreen.class,
                app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())).setup();
        open(controller.get(), R.id.alarm).getView().findViewById(R.id.sound_test).performClick();
        assertTrue(players.get(0).isPlaying());
        // The test sound must play on the alarm stream, not the music stream.
        assertEquals(AudioManager.STREAM_ALARM, shadowOf(players.get(0)).getTheAudioStreamType());
        // Tearing the activity down must release the player, leaving it in the END state.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void editedAlarmIsStoredAndScheduled() {
        final MainScreen screen = launch();
        final ListView list = (ListView) open(screen, R.id.alarm).getView().findViewById(R.id.list);
        // Row 1 has no stored settings in this test. Clicking it replaces the list with the
        // details fragment.
        list.performItemClick(row(list, 1), 1, 1);
        final Fragment details = shown(screen);
        assertTrue(details instanceof AlarmDetailsFragment);
        // a new alarm rings for its ringing time, so that row can be edited
        assertTrue(details.getView().findViewById(R.id.ring_duration).isEnabled());

        // Turns enabled from its default off to on, which the assertion below checks.
        details.getView().findViewById(R.id.enabled).performClick();
        details.getView().findViewById(R.id.name).performClick();
        final Dialog name = latestDialog();
        ((EditText) name.findViewById(R.id.text)).setText("Test");
        press(name, DialogInterface.BUTTON_POSITIVE);

        // Two minutes ahead at a whole minute, so the alarm is still in the future. The scheduled
        // trigger can then equal this value exactly, even when adding the minutes rolls over to
        // the next day.
        final Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, 2);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        details.getView().findViewById(R.id.time).performClick();
        setTime("Time", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE));
        details.getView().findViewById(R.id.repeat_type).performClick();
        // Choice 1 is the daily repeat type, which is stored as 1.
        choose(latestDialog(), 1);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(prefs.getBoolean("alarm_1_enabled", false));
        assertEquals("Test", prefs.getString("alarm_1_label", null));
        assertEquals(String.format("%02d:%02d", time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE)),
                prefs.getString("alarm_1_time", null));
        assertEquals(1, prefs.getInt("alarm_1_repeat_type", 0));
        // The trigger matches to the millisecond only because seconds and milliseconds were zeroed
        // above.
        assertEquals(time.getTimeInMillis(), scheduled("Alarm").triggerAtTime);
        assertArrayEquals(new int[]{1}, intentOf(scheduled("Alarm")).getIntArrayExtra("AlarmId"));

        // weekly with every day unticked falls back to Sunday
        details.getView().findViewById(R.id.repeat_type).performClick();
        // Choice 2 selects weekly repeat, the mode whose day-of-week dialog is opened next.
        choose(latestDialog(), 2);
        details.getView().findViewById(R.id.day_of_week).performClick();
        final Dialog days = latestDialog();
        final ListView dayList = ((android.support.v7.app.AlertDialog) days).getListView();
        // Unticks every day that is currently ticked, leaving no day selected before OK is
        // pressed.
        for (int i = 0; i < 7; i++) {
            if (dayList.isItemChecked(i)) {
                dayList.performItemClick(null, i, i);
            }
        }
        press(days, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, prefs.getInt("alarm_1_day_of_week", -1));
        assertEquals("", prefs.getString("alarm_1_repeat_by_day_of_week", null));
    }

    @Test
    public void aPickedSoundFileThatCannotBeMovedIsNotSaved() {
        // Slot 1 is given sound type 1 before the screen is created, and the external sound row
        // clicked below relies on that setting.
        prefs.edit().putInt("alarm_1_sound_type", 1).apply();
        final MainScreen screen = launch();
        final ListView list = (ListView) open(screen, R.id.alarm).getView().findViewById(R.id.list);
        list.performItemClick(row(list, 1), 1, 1);
        shown(screen).getView().findViewById(R.id.sound_ext_path).performClick();
        // The click starts the file browser for a result. Its intent is captured here and answered
        // by hand below.
        final Intent browse = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(FileBrowserScreen.class.getName(), browse.getComponent().getClassName());

        // A path in the cache directory that is never created, so the picked file cannot be
        // loaded.
        final String missing = new File(app().getCacheDir(), "gone.ogg").getPath();
        // Fakes the browser returning that file marked as external.
        shadowOf(screen).receiveResult(browse, Activity.RESULT_OK, new Intent()
                .putExtra("SelectedPath", missing).putExtra("FileName", "gone.ogg").putExtra("IsExternal", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.file_browser_failed_to_load_external_file),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        // After the failure, no path is stored for slot 1.
        assertNull(prefs.getString("alarm_1_sound_ext_path", null));
    }

    @Test
    public void nextAlarmIndicatorOpensTheDetailsScreenWhichOneBackCloses() {
        // Slot 4 is enabled daily without a stored time, so booting schedules it at whatever
        // default time applies.
        prefs.edit().putBoolean("alarm_4_enabled", true).putInt("alarm_4_repeat_type", 1).apply();
        run(ControllerService.class, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // The scheduled alarm's show intent carries AlarmId as a single int, not as the int array
        // the fire intent uses.
        final Intent show = shadowOf(scheduled("Alarm").showIntent).getSavedIntent();
        assertEquals(4, show.getIntExtra("AlarmId", -1));
        final AlarmDetailsScreen screen = Robolectric.buildActivity(AlarmDetailsScreen.class, show).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app().getString(R.string.pref_title_alarm_details), actionBarTitle(screen));
        // One back press finishes the screen rather than stepping back through fragments.
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());

        // an id outside the alarms closes the screen by itself
        final AlarmDetailsScreen invalid = Robolectric.buildActivity(AlarmDetailsScreen.class, show.putExtra("AlarmId", 20)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(invalid.isFinishing());
    }
}
