package net.seldatro.android.voiceclock.common.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONException;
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
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private void setAlarmTime(final int slot, final int hour, final int minute) {
        final AlarmPreferences.AlarmPreferenceData alarm = new AlarmPreferences.AlarmPreferenceData();
        alarm.slotIndex = slot;
        alarm.startHour = hour;
        alarm.startMinute = minute;
        MainPreferences.saveAlarmSetting(context, alarm);
    }

    private File export(final String memo) throws Exception {
        final BackupMetaData metaData = new BackupMetaData();
        metaData.version = 1;
        metaData.timeCreated = 1234567890L;
        metaData.memo = memo;
        final File file = new File(context.getCacheDir(), "settings.json");
        new PreferenceFileConverter(context).save(file, metaData);
        return file;
    }

    @Test
    public void savedSettingsComeBackOnImport() throws Exception {
        prefs.edit().putInt("clock_reading_mode", 2).putString("time_signal_interval", "900000").apply();
        setAlarmTime(1, 6, 45);
        final File file = export("test 1");

        prefs.edit().putInt("clock_reading_mode", 0).putString("time_signal_interval", "3600000").apply();
        setAlarmTime(1, 7, 0);

        final BackupMetaData read = PreferenceFileConverter.loadFile(file);
        assertEquals("test 1", read.memo);
        assertEquals(1234567890L, read.timeCreated);
        assertEquals(1, read.version);

        new PreferenceFileConverter(context).importFile(file);
        assertEquals(2, MainPreferences.getClockReadingMode(context));
        assertEquals(900000, MainPreferences.getTimeSignalInterval(context));
        assertEquals(6, MainPreferences.getAlarm(context, 1).startHour);
        assertEquals(45, MainPreferences.getAlarm(context, 1).startMinute);
    }

    @Test
    public void outOfRangeValuesAreClampedOnImport() throws Exception {
        final File file = export("");
        final JSONObject json = new JSONObject(FileUtil.readText(file, "UTF-8"));
        json.getJSONObject("general").put("clock_reading_mode", 9);
        json.getJSONObject("time_signal").put("time_signal_interval", 1000);
        json.getJSONArray("alarms").getJSONObject(0).put("alarm_0_snooze_max_times", 99);
        FileUtil.writeText(file, "UTF-8", json.toString());

        new PreferenceFileConverter(context).importFile(file);
        assertEquals(2, MainPreferences.getClockReadingMode(context));
        assertEquals(60000, MainPreferences.getTimeSignalInterval(context));
        assertEquals(15, MainPreferences.getAlarm(context, 0).snoozeMaxTimes);
    }

    @Test
    public void fileThatIsNoJsonIsRefusedAndChangesNothing() throws Exception {
        prefs.edit().putInt("clock_reading_mode", 1).apply();
        final File file = new File(context.getCacheDir(), "notes.txt");
        FileUtil.writeText(file, "UTF-8", "clock_reading_mode = 2");
        try {
            new PreferenceFileConverter(context).importFile(file);
            fail("imported a file that is no JSON");
        } catch (JSONException expected) {
            // refused
        }
        assertEquals(1, MainPreferences.getClockReadingMode(context));
    }
}
