/*
 * Checks what the player service plays by capturing every byte written to Robolectric's shadow
 * AudioTrack and comparing it with clips built from the same raw resources. The clock is set by
 * moving the default time zone, and preferences are written before each start. The service is
 * either run to completion through TestServices.run, or built directly when the test must act
 * while it is still playing. Call state, ringer volume and registered MediaPlayer media are set on
 * the shadows to steer the service, and setUp and tearDown add and remove the audio listener and
 * restore the JVM-wide default zone.
 */
package net.seldatro.android.voiceclock;

import static net.seldatro.android.voiceclock.TestServices.app;
import static net.seldatro.android.voiceclock.TestServices.clearStartedServices;
import static net.seldatro.android.voiceclock.TestServices.nextStartedService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import net.seldatro.android.resource.R;
import net.seldatro.android.voiceclock.common.alarm.MainPreferences;
import net.seldatro.android.voiceclock.player.VoiceClockPlayer;
import net.seldatro.android.wave.AudioConverter;
import net.seldatro.android.wave.WaveReader;

@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {

    /**
     * The app's default preferences, which the service reads when it starts; edits are applied
     * before each start.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
    private final ByteArrayOutputStream played = new ByteArrayOutputStream();
    /**
     * Appends every buffer written to any AudioTrack, so played holds the whole output in the
     * order it was written.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener recorder = (track, data, format) -> played.write(data, 0, data.length);
    /**
     * Saved when the test object is built, so tearDown can undo the zone that clockAt installs for
     * the whole JVM.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() {
        // Added per test and removed in tearDown, since the listener is registered through a
        // static method and would otherwise keep recording into an earlier test's buffer.
        ShadowAudioTrack.addAudioDataListener(recorder);
        // the ringer is not silent
        ((AudioManager) app().getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(recorder);
        TimeZone.setDefault(zone);
    }

    /** Moves the default time zone so that the clock reads hour:minute for the next seconds. */
    static void clockAt(final int hour, final int minute) {
        final long now = System.currentTimeMillis();
        final long dayMillis = 24L * 60 * 60 * 1000;
        // Picks the offset so that local time is the target plus five seconds. With now at
        // 10:00:00.000 into the UTC day and a target of 15:30, 55,800,000 + 5,000 − 36,000,000
        // gives 19,805,000 ms, so the clock reads 15:30:05 and the minute holds for about 55
        // seconds. floorMod keeps the offset between 0 and one day, which fits the int cast.
        final long offset = Math.floorMod((hour * 60L + minute) * 60000 + 5000 - now % dayMillis, dayMillis);
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "clock"));
        // Only the hour is asserted; the minute follows from the same offset.
        assertEquals(hour, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    }

    /** The PCM data of a raw sound as the player converts it. */
    static byte[] pcm(final int rawId) throws IOException {
        // The same cache file is overwritten on every call, so each result is read out before the
        // next conversion.
        final File wave = new File(app().getCacheDir(), "expected.wav");
        try (InputStream input = app().getResources().openRawResource(rawId)) {
            // Runs the clip through the app's own converter, so the expected bytes are in the
            // format the player writes rather than that of the raw resource.
            AudioConverter.create(app()).convert(input, wave);
        }
        final WaveReader reader = new WaveReader(new FileInputStream(wave));
        try {
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            // Only the data chunk is copied and the wave header is left out, because the
            // AudioTrack listener receives PCM alone.
            final InputStream stream = reader.getDataStream();
            // A read of zero or -1 ends the copy.
            while ((read = stream.read(buffer)) > 0) {
                data.write(buffer, 0, read);
            }
            return data.toByteArray();
        } finally {
            reader.close();
        }
    }

    /** The clips one after another, each after its pause in ms (mono 16-bit, 11025 Hz). */
    static byte[] sequence(final int... rawIdsAndPauses) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < rawIdsAndPauses.length; i += 2) {
            // Writes silence before each clip: ms × 11025 / 1000 samples of two bytes each, with
            // integer division. 100 ms gives 1,102 samples and 2,204 zero bytes, and 50 ms gives
            // 551 samples and 1,102 bytes. Arguments come in id and pause pairs, so an odd count
            // throws on the missing pause.
            out.write(new byte[rawIdsAndPauses[i + 1] * 11025 / 1000 * 2]);
            out.write(pcm(rawIdsAndPauses[i]));
        }
        return out.toByteArray();
    }

    private byte[] speak(final String action, final int hour, final int minute) {
        clockAt(hour, minute);
        // Cleared after the clock moves and before the service starts, so only this request's
        // output is returned; run blocks until the service stops itself, so the output is
        // complete.
        played.reset();
        TestServices.run(PlayerService.class, new Intent(app().getPackageName() + ".action." + action));
        return played.toByteArray();
    }

    @Test
    public void theTimeIsSpokenInTheReadingModeWithTheChimeFirst() throws IOException {
        // With the preferences as first created, the chime clip comes first and the last clip
        // follows a 100 ms pause.
        assertArrayEquals(sequence(R.raw.notice2, 0, R.raw.hc3, 0, R.raw.mt3, 100), speak("TimeSignal", 15, 30));

        // Each later case changes only the stored mode after the chime is turned off, so its clip
        // is gone. The last case checks that the widget action speaks in the same way.
        prefs.edit().putBoolean("notice_sound", false).putInt("clock_reading_mode", 0).apply();
        assertArrayEquals(sequence(R.raw.hc3, 0, R.raw.mn5, 100), speak("TimeSignal", 15, 5));
        prefs.edit().putInt("clock_reading_mode", 1).apply();
        assertArrayEquals(sequence(R.raw.pm, 0, R.raw.hc3, 50, R.raw.mn5, 100), speak("TimeSignal", 15, 5));
        prefs.edit().putInt("clock_reading_mode", 2).apply();
        assertArrayEquals(sequence(R.raw.hc15, 0, R.raw.mn5, 100), speak("PlayerWidgetIsClicked", 15, 5));
    }

    @Test
    public void nothingIsSpokenInASuppressionPeriod() {
        // An enabled suppression window from 15:00 to 16:00 covers 15:30, so the service must
        // write no audio at all.
        prefs.edit().putString("time_signal_suppression_time_0", "15:00-16:00")
                .putBoolean("time_signal_suppression_time_enabled_0", true).apply();
        assertEquals(0, speak("TimeSignal", 15, 30).length);
    }

    @Test
    public void signalSpokenDuringACallIsCutOffAndTheServiceStops() {
        prefs.edit().putBoolean("time_signal_enable_on_call", true).apply();
        // An off-hook call with speaking during calls allowed; this test has no assertion of its
        // own because run fails it if the service has not stopped itself within 15 seconds.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // the service must stop itself once the call silenced the signal
        speak("TimeSignal", 15, 30);
    }

    @Test
    public void voiceAlarmCutOffByACallIsReportedStoppedAndTheServiceStops() {
        // The keys carry the alarm id, so these settings apply only to alarm 2, the id the start
        // intent sends.
        prefs.edit().putInt("alarm_2_sound_type", 2).putInt("alarm_2_ring_type", 1).apply();
        final Intent start = new Intent(app().getPackageName() + ".action.PlayerAlarm").putExtra("AlarmId", new int[]{2});
        // Built directly instead of through run, because the alarm keeps playing and the call
        // state must change while the service is still alive.
        final PlayerService service = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1).get();
        final long end = System.currentTimeMillis() + 5000;
        // Busy-waits up to five seconds for the first audio bytes, so playback has begun before
        // the call arrives.
        while (played.size() == 0 && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        assertTrue(played.size() > 0);
        // Dropped so that the next recorded start is the one the service sends in reaction to the
        // call.
        clearStartedServices();
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        final long stopEnd = System.currentTimeMillis() + 5000;
        // Idles the main looper on each pass so that whatever the service posts to the main thread
        // runs while the test waits.
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < stopEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // The service must report the stopped alarm with the same id array it was started with.
        final Intent stopped = nextStartedService();
        assertTrue(stopped.getAction().endsWith(".action.AlarmStopped"));
        assertArrayEquals(new int[]{2}, stopped.getIntArrayExtra("AlarmId"));
    }

    @Test
    public void aVoiceThatFailsToLoadEndsTheReadingAndAnotherCanStart() {
        // the MediaPlayer-based player: the host has no media for the clips, so preparing fails
        prefs.edit().putInt("player_version", 0).apply();
        // run asserts that the service still stops itself although preparing the clips fails.
        speak("TimeSignal", 15, 30);

        // a cancelled reading does not block the next one
        prefs.edit().putInt("player_version", 1).apply();
        // Used directly, not through the service, so that play and cancel can be called back to
        // back; each play must return true.
        final VoiceClockPlayer player = new VoiceClockPlayer(app());
        assertTrue(player.play());
        player.cancel();
        assertTrue(player.play());
        player.cancel();
    }

    @Test
    public void alarmSoundPlaysOnTheAlarmStreamUntilItIsStopped() {
        final Uri alarmSound = Uri.parse("android.resource://" + app().getPackageName() + "/" + R.raw.alarm);
        // Registers the alarm URI with a duration of 1000 ms and no preparation delay; without it
        // the shadow MediaPlayer cannot prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), alarmSound), new ShadowMediaPlayer.MediaInfo(1000, 0));
        final List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer the service creates, so the one that plays can be inspected.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        prefs.edit().putInt("alarm_2_sound_type", 0).putInt("alarm_2_ring_type", 1).apply();

        final Intent start = new Intent(app().getPackageName() + ".action.PlayerAlarm").putExtra("AlarmId", new int[]{2});
        final ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class, start).create().startCommand(0, 1);
        final long end = System.currentTimeMillis() + 5000;
        // Waits up to five seconds for a player to exist and be playing.
        while ((players.isEmpty() || !players.get(0).isPlaying()) && System.currentTimeMillis() < end) {
            Thread.yield();
        }
        final ShadowMediaPlayer shadow = shadowOf(players.get(0));
        assertEquals(DataSource.toDataSource(app(), alarmSound), shadow.getDataSource());
        // The alarm must use the alarm stream and loop, so it keeps sounding until it is stopped.
        assertEquals(AudioManager.STREAM_ALARM, shadow.getTheAudioStreamType());
        assertTrue(players.get(0).isLooping());
        clearStartedServices();

        final Intent stop = new Intent(app().getPackageName() + ".action.PlayerStopAlarm").putExtra("AlarmId", new int[]{2});
        // Sends the stop through the same controller with start id 2, so the running instance
        // receives it.
        controller.withIntent(stop).startCommand(0, 2);
        final long stopEnd = System.currentTimeMillis() + 5000;
        // Stopping counts as done only when the service has stopped itself and the player has
        // reached END, the state that release leads to.
        while ((!shadowOf(controller.get()).isStoppedBySelf() || shadow.getState() != ShadowMediaPlayer.State.END)
                && System.currentTimeMillis() < stopEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
        final Intent stopped = nextStartedService();
        assertEquals(ControllerService.class.getName(), stopped.getComponent().getClassName());
        assertTrue(stopped.getAction().endsWith(".action.AlarmStopped"));
        assertArrayEquals(new int[]{2}, stopped.getIntArrayExtra("AlarmId"));
        // After the stop, the stored state of alarm 2 must read 0.
        assertEquals(0, MainPreferences.getAlarmState(app(), 2));
    }
}
