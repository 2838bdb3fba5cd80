/*
 * Checks that importing a settings file clamps values outside their allowed range. The current
 * settings are first exported with PreferenceFileConverter.save, and three values in the JSON are
 * pushed out of range: one under "general", one under "time_signal" and one in the first element
 * of the "alarms" array. The file is then imported again and read back through MainPreferences.
 */
package net.seldatro.android.voiceclock.common.alarm;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import net.seldatro.android.util.FileUtil;

@RunWith(RobolectricTestRunner.class)
public class PreferenceFileConverterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void outOfRangeValuesAreClampedOnImport() throws Exception {
        final BackupMetaData metaData = new BackupMetaData();
        metaData.version = 1;
        metaData.memo = "";
        // The file lives in the cache directory and is overwritten by each run.
        final File file = new File(context.getCacheDir(), "settings.json");
        new PreferenceFileConverter(context).save(file, metaData);
        final JSONObject json = new JSONObject(FileUtil.readText(file, "UTF-8"));
        json.getJSONObject("general").put("clock_reading_mode", 9);
        json.getJSONObject("time_signal").put("time_signal_interval", 1000);
        json.getJSONArray("alarms").getJSONObject(0).put("alarm_0_snooze_max_times", 99);
        // The edited JSON replaces the saved file with the same UTF-8 encoding before it is
        // imported again.
        FileUtil.writeText(file, "UTF-8", json.toString());

        new PreferenceFileConverter(context).importFile(file);
        // The expected values are the in-range limits the import enforces: mode 9 becomes 2, an
        // interval of 1000 ms is raised to 60000, and 99 snoozes are cut to 15.
        assertEquals(2, MainPreferences.getClockReadingMode(context));
        assertEquals(60000, MainPreferences.getTimeSignalInterval(context));
        assertEquals(15, MainPreferences.getAlarm(context, 0).snoozeMaxTimes);
    }
}
