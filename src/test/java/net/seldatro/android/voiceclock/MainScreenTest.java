/*
 * Drives the launcher activity under Robolectric. Each test launches it, taps an entry on the main
 * screen, then checks which fragment fills the content frame, the title, whether the top views are
 * visible and which intents the activity sent. The static helpers launch, shown and open are also
 * used by the preferences screen test, so any change to them affects both classes.
 */
package net.seldatro.android.voiceclock;

import static net.seldatro.android.voiceclock.TestServices.app;
import static net.seldatro.android.voiceclock.TestServices.nextStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.seldatro.android.res.R;
import net.seldatro.android.voiceclock.fragment.AboutFragment;
import net.seldatro.android.voiceclock.fragment.AlarmListFragment;
import net.seldatro.android.voiceclock.fragment.GenPrefFragment;
import net.seldatro.android.voiceclock.fragment.MainFragment;
import net.seldatro.android.voiceclock.fragment.TimeSignalFragment;
import net.seldatro.android.voiceclock.fragment.UsageFragment;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** Starts the app as the launcher does. */
    static MainScreen launch() {
        // Uses the intent the launcher would send, so the activity is reached through its real
        // launch entry rather than a bare component intent.
        final Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup() drives the activity through its lifecycle up to resumed and visible, so the main
        // fragment is attached before this returns.
        return Robolectric.buildActivity(MainScreen.class, launch).setup().get();
    }

    static Fragment shown(final MainScreen screen) {
        // Fragment transactions commit on the main looper, so it is idled first; without this the
        // lookup could still return the fragment that was there before the tap.
        shadowOf(Looper.getMainLooper()).idle();
        return screen.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Taps the entry on the main screen and returns the fragment it opened. */
    static Fragment open(final MainScreen screen, final int entryId) {
        screen.findViewById(entryId).performClick();
        return shown(screen);
    }

    /** The title that the screen's action bar shows. */
    static String actionBarTitle(final AppCompatActivity screen) {
        assertTrue(screen.getSupportActionBar().isShowing());
        return screen.getSupportActionBar().getTitle().toString();
    }

    @Test
    public void eachEntryOpensItsScreenAndBackReturns() {
        final MainScreen screen = launch();
        // Launching must first ask ControllerService for the ActivityIsActive action, since
        // nextStartedService returns the earliest recorded start.
        final Intent active = nextStartedService();
        assertEquals(ControllerService.class.getName(), active.getComponent().getClassName());
        assertTrue(active.getAction().endsWith(".action.ActivityIsActive"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.top_views).getVisibility());
        assertTrue(shown(screen) instanceof MainFragment);

        // Each row holds the entry's view id, the fragment class it must open and the string id of
        // the title it must set; the ids are boxed in the Object array, hence the Integer casts
        // below.
        final Object[][] entries = {
                {R.id.time_signal, TimeSignalFragment.class, R.string.pref_category_title_time_signal},
                {R.id.alarm, AlarmListFragment.class, R.string.top_button_to_alarm_pref},
                {R.id.pref, GenPrefFragment.class, R.string.top_button_to_misc_pref},
                {R.id.about, AboutFragment.class, R.string.top_button_to_information},
                {R.id.usage, UsageFragment.class, R.string.top_button_to_usage},
        };
        for (final Object[] entry : entries) {
            final Fragment opened = open(screen, (Integer) entry[0]);
            assertEquals(entry[1], opened.getClass());
            assertEquals(app().getString((Integer) entry[2]), screen.getTitle().toString());
            assertEquals(View.GONE, screen.findViewById(R.id.top_views).getVisibility());

            // A fragment whose layout has its own back button is closed through it, and the others
            // through the activity's back press; either way the main fragment and the top views
            // must come back.
            final View back = opened.getView().findViewById(R.id.back);
            if (back != null) {
                back.performClick();
            } else {
                screen.onBackPressed();
            }
            assertTrue(shown(screen) instanceof MainFragment);
            assertEquals(View.VISIBLE, screen.findViewById(R.id.top_views).getVisibility());
        }
    }

    @Test
    public void aboutLinkOpensItsPage() {
        final MainScreen screen = launch();
        final Fragment about = open(screen, R.id.about);
        about.getView().findViewById(R.id.j_ogg_web).performClick();

        // The tap must start a viewing activity for the library page whose address is the string
        // resource.
        final Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(app().getString(R.string.about_library_j_ogg_url)), view.getData());
    }
}
