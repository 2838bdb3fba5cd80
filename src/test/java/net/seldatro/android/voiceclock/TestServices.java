/*
 * Gives tests the Robolectric application and reads what the app asked of the host. Service starts
 * are recorded in order and read one at a time, and alarms scheduled with AlarmManager are found
 * by their broadcast action. run starts a service with one intent and polls until the service
 * stops itself, failing the test if that has not happened within 15 seconds.
 */
package net.seldatro.android.voiceclock;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Runs the app's queued-intent services as Android would and reads what they left with the host.
 */
public final class TestServices {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private TestServices() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The next service start the app asked for. */
    public static Intent nextStartedService() {
        // Consumes the earliest recorded start, so repeated calls walk the starts in order and
        // give null once none are left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** Drops every service start recorded so far. */
    public static void clearStartedServices() {
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
    }

    /** Delivers the intent to a new instance of the service and waits until its worker stops it. */
    public static <T extends Service> T run(final Class<T> serviceClass, final Intent intent) {
        // Start id 1 matches the first start of a fresh instance.
        final T service = Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1).get();
        final long end = System.currentTimeMillis() + 15000;
        // Each pass idles the main looper so that work the service posts there, the stop included,
        // can run, then sleeps 10 ms before checking again.
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being lost.
                throw new AssertionError(e);
            }
        }
        // One more idle runs whatever was posted as the service stopped, before the caller
        // inspects the results.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(serviceClass.getSimpleName() + " did not stop", shadowOf(service).isStoppedBySelf());
        return service;
    }

    /** The alarm scheduled for a broadcast whose action ends with the given name, or null. */
    public static ShadowAlarmManager.ScheduledAlarm scheduled(final String actionName) {
        final AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Returns the first alarm in the shadow's list whose saved intent matches; intents without
        // an action are skipped.
        for (final ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            final Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getAction() != null && intent.getAction().endsWith(".action." + actionName)) {
                return alarm;
            }
        }
        return null;
    }

    /** The intent a scheduled alarm broadcasts. */
    public static Intent intentOf(final ShadowAlarmManager.ScheduledAlarm alarm) {
        return shadowOf(alarm.operation).getSavedIntent();
    }
}
