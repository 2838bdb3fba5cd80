/*
 * Robolectric tests of the home-screen widgets and of the backup hook, run with WidgetHostShadow
 * in place of the stock widget-manager shadow. Widget events such as creation, the minute-timer
 * broadcast, disabling or an icon tap only start a service; control() takes that started intent,
 * checks that it targets ControllerService and runs it, and only then are the widget's label and
 * the "UpdateWidgets" timer checked. The default time zone is saved when the test object is built
 * and put back after each test, so a test that changes it leaves the others unaffected.
 */
package net.seldatro.android.voiceclock;

import static net.seldatro.android.voiceclock.TestServices.app;
import static net.seldatro.android.voiceclock.TestServices.intentOf;
import static net.seldatro.android.voiceclock.TestServices.nextStartedService;
import static net.seldatro.android.voiceclock.TestServices.run;
import static net.seldatro.android.voiceclock.TestServices.scheduled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import java.util.TimeZone;

import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.common.VoiceClockBackupAgent;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetHostShadow.class)
public class WidgetAndBackupTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app());
    /**
     * The zone is captured in the field initializer, which runs before the test method, so
     * tearDown can restore the value that was in force before the test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    /** Hands the intent the widget or receiver sent to the control service and runs it. */
    private static void control() {
        final Intent intent = nextStartedService();
        // If a different service was started first, this check fails rather than running the wrong
        // intent.
        assertEquals(ControllerService.class.getName(), intent.getComponent().getClassName());
        run(ControllerService.class, intent);
    }

    private TextView label(final int widgetId) {
        // The shadow holds the view inflated from the RemoteViews last applied to that widget id,
        // so the label reflects the latest update.
        return (TextView) shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_label);
    }

    @Test
    public void widgetShowsTheTimeAndATapSpeaksIt() {
        PlayerServiceTest.clockAt(9, 41);
        // Creating the widget makes its provider start ControllerService, whose intent the next
        // line handles.
        final int widget = shadowOf(widgets).createWidget(WidgetSmall.class, R.layout.widget_default);
        control();
        assertEquals("AM 9:41", label(widget).getText().toString());
        final long timer = scheduled("UpdateWidgets").triggerAtTime;
        // The timer lies on a whole minute, at most one minute ahead plus 100 ms of slack; at
        // 9:41:xx it is due at 9:42:00.
        assertEquals(0, timer % 60000);
        assertTrue(timer > System.currentTimeMillis() && timer <= System.currentTimeMillis() + 60100);

        PlayerServiceTest.clockAt(15, 7);
        prefs.edit().putString("widget_label_style", "time24").apply();
        // intentOf gives the broadcast intent held by the scheduled alarm; sending it stands in
        // for the timer firing, which again starts ControllerService.
        app().sendBroadcast(intentOf(scheduled("UpdateWidgets")));
        shadowOf(Looper.getMainLooper()).idle();
        control();
        assertEquals("15:07", label(widget).getText().toString());

        prefs.edit().putString("widget_label_style", "none").apply();
        app().sendBroadcast(intentOf(scheduled("UpdateWidgets")));
        shadowOf(Looper.getMainLooper()).idle();
        control();
        // With the style "none" the label is hidden and no minute timer is kept, since nothing on
        // the widget changes.
        assertEquals(View.GONE, label(widget).getVisibility());
        assertNull(scheduled("UpdateWidgets"));

        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // The icon tap also goes through ControllerService first, which then starts PlayerService
        // with the click action.
        shadowOf(widgets).getViewFor(widget).findViewById(R.id.widget_icon).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        control();
        final Intent toPlayer = nextStartedService();
        assertEquals(PlayerService.class.getName(), toPlayer.getComponent().getClassName());
        // The action is compared by its suffix only, whatever prefix comes before ".action.".
        assertTrue(toPlayer.getAction().endsWith(".action.PlayerWidgetIsClicked"));
    }

    @Test
    public void removingTheLastWidgetCancelsTheMinuteTimer() {
        final int widget = shadowOf(widgets).createWidget(WidgetWide.class, R.layout.widget_default);
        control();
        assertTrue(scheduled("UpdateWidgets") != null);

        // The widget is removed from the host through the shadow, then the DISABLED broadcast is
        // sent to the provider, as a host sends once the last widget of a provider is gone.
        Shadow.<WidgetHostShadow>extract(widgets).removeWidget(widget);
        app().sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED)
                .setComponent(new ComponentName(app(), WidgetWide.class)));
        shadowOf(Looper.getMainLooper()).idle();
        control();
        assertNull(scheduled("UpdateWidgets"));
    }

    @Test
    public void alarmChangesAreBackedUpWithTheDefaultPreferences() {
        final BackupManager backup = new BackupManager(app());
        final MainScreen screen = MainScreenTest.launch();
        // The first row of the alarm list is clicked to open that alarm's settings.
        final android.widget.ListView list = (android.widget.ListView) MainScreenTest.open(screen, R.id.alarm)
                .getView().findViewById(R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        final View enabled = MainScreenTest.shown(screen).getView().findViewById(R.id.enabled);
        // No change is flagged before the click; toggling the alarm's switch must flag the backup
        // data as changed.
        assertFalse(shadowOf(backup).isDataChanged());
        enabled.performClick();
        assertTrue(shadowOf(backup).isDataChanged());
        // the host backs up through the agent that the manifest names
        assertEquals(VoiceClockBackupAgent.class.getName(), app().getApplicationInfo().backupAgentName);
    }
}
