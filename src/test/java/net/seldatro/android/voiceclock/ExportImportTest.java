/*
 * Robolectric tests of the export screen, which writes settings as JSON into VoiceClockBackup on
 * external storage, and the import screen, which reads a file back through the file browser.
 * Export goes through a storage permission request answered by answerPermission. The denied paths
 * show a message that either closes the screen or offers the app's settings page. Import checks
 * the confirm step, the restored values and the ControllerService refresh, and shows an error
 * without changing anything for a non-JSON or empty file.
 */
package net.seldatro.android.voiceclock;

import static net.seldatro.android.voiceclock.MainScreenTest.actionBarTitle;
import static net.seldatro.android.voiceclock.TestServices.app;
import static net.seldatro.android.voiceclock.TestServices.nextStartedService;
import static net.seldatro.android.voiceclock.TimeSignalScreenTest.latestDialog;
import static net.seldatro.android.voiceclock.TimeSignalScreenTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;

import net.seldatro.android.res.R;
import net.seldatro.android.util.FileUtil;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    /**
     * Both storage permissions are requested together, so each answer gives the same result for
     * the pair.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
    /**
     * Folder where export writes its file; the export screen's directory text is asserted to equal
     * this path.
     */
    private final File folder = new File(Environment.getExternalStorageDirectory(), "VoiceClockBackup");

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Answers the storage permission request as the user would. */
    private static void answerPermission(final ActivityController<? extends Activity> controller, final int grant) {
        // The result is delivered while the activity is paused and resumed afterwards, as happens
        // when the system permission dialog covers the screen.
        controller.pause();
        final ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        // Reuses the request code and permissions of the last request so the screen accepts the
        // answer as its own, with the same grant value for both permissions.
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant, grant});
        controller.resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private File export(final String memo) {
        final ActivityController<ExportScreen> controller = Robolectric.buildActivity(ExportScreen.class).setup();
        assertEquals("Export settings", actionBarTitle(controller.get()));
        ((TextView) controller.get().findViewById(R.id.memo)).setText(memo);
        controller.get().findViewById(R.id.yes).performClick();
        answerPermission(controller, PackageManager.PERMISSION_GRANTED);
        final ExportScreen screen = controller.get();
        assertEquals(app().getString(R.string.backup_success), text(screen, R.id.result_message));
        assertEquals(folder.getAbsolutePath(), text(screen, R.id.directory));
        assertEquals(memo, text(screen, R.id.memo));
        assertTrue(screen.findViewById(R.id.memo).isShown());
        assertFalse(text(screen, R.id.date).isEmpty());
        // The file name shown on screen locates the written file inside the backup folder.
        final File file = new File(folder, text(screen, R.id.file_name));
        assertTrue(file.isFile());
        return file;
    }

    @Test
    public void exportWritesTheSettingsOnceStorageIsAllowed() throws Exception {
        prefs.edit().putInt("clock_reading_mode", 1).putString("alarm_0_time", "06:45").apply();
        final String json = FileUtil.readText(export("test 1"), "UTF-8");
        // Matches raw JSON text, so the single space after each colon is part of what is checked.
        assertTrue(json.contains("\"clock_reading_mode\": 1"));
        assertTrue(json.contains("\"alarm_0_time\": \"06:45\""));
        assertTrue(json.contains("\"memo\": \"test 1\""));

        // denied once: the message, then the screen closes
        final ActivityController<ExportScreen> denied = Robolectric.buildActivity(ExportScreen.class).setup();
        denied.get().findViewById(R.id.yes).performClick();
        // A rationale flag of true after a denial is the case where the app may still ask again,
        // and it leads to the denied-once message.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        answerPermission(denied, PackageManager.PERMISSION_DENIED);
        final android.app.Dialog message = latestDialog();
        assertEquals(app().getString(R.string.backup_permission_denied_once),
                ((TextView) message.findViewById(android.R.id.message)).getText().toString());
        press(message, DialogInterface.BUTTON_POSITIVE);
        assertTrue(denied.get().isFinishing());

        // denied for good: OK in the confirm dialog opens the app's settings
        final ActivityController<ExportScreen> refused = Robolectric.buildActivity(ExportScreen.class).setup();
        refused.get().findViewById(R.id.yes).performClick();
        // A rationale flag of false after a denial is the permanently denied case.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        answerPermission(refused, PackageManager.PERMISSION_DENIED);
        final android.app.Dialog settings = latestDialog();
        assertEquals(app().getString(R.string.backup_permission_denied_permanently),
                ((TextView) settings.findViewById(android.R.id.message)).getText().toString());
        assertEquals(app().getString(R.string.file_browser_open_app_settings),
                ((android.support.v7.app.AlertDialog) settings).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(settings, DialogInterface.BUTTON_POSITIVE);
        // OK starts the system screen showing this app's details settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(refused.get()).getNextStartedActivity().getAction());
    }

    /** Picks the file in the import screen's file browser and returns to the import screen. */
    private static void pickFile(final ActivityController<ImportScreen> importer, final File file) {
        importer.get().findViewById(R.id.next).performClick();
        final Intent browse = shadowOf(importer.get()).getNextStartedActivityForResult().intent;
        assertEquals(FileBrowserScreen.class.getName(), browse.getComponent().getClassName());
        // Stops the import screen, as happens when the browser covers it, then builds the browser
        // from the exact intent the import screen sent.
        importer.pause().stop();
        final FileBrowserScreen browser = Robolectric.buildActivity(FileBrowserScreen.class, browse).setup().get();
        assertEquals(browse.getStringExtra("Title"), actionBarTitle(browser));
        final ListView list = (ListView) browser.findViewById(R.id.list);
        // Clicks every row whose label equals the file's name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (file.getName().equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
            }
        }
        // Hands the browser's result code and data back to the import screen as its activity
        // result.
        shadowOf(importer.get()).receiveResult(browse, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
        importer.start().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void importBringsTheExportedSettingsBackAndRefusesBadFiles() throws IOException {
        // Mode 2 and 06:45 are exported and then overwritten with 0 and 09:00, so a successful
        // import must bring back 2 and 06:45.
        prefs.edit().putInt("clock_reading_mode", 2).putString("alarm_0_time", "06:45").apply();
        final File exported = export("round trip");
        prefs.edit().putInt("clock_reading_mode", 0).putString("alarm_0_time", "09:00").apply();

        final ActivityController<ImportScreen> importer = Robolectric.buildActivity(ImportScreen.class).setup();
        assertEquals("Import settings", actionBarTitle(importer.get()));
        pickFile(importer, exported);
        assertEquals(View.VISIBLE, importer.get().findViewById(R.id.confirm).getVisibility());
        assertEquals(exported.getName(), text(importer.get(), R.id.file_name));
        assertEquals("round trip", text(importer.get(), R.id.memo));
        importer.get().findViewById(R.id.yes).performClick();
        assertEquals(app().getString(R.string.restore_success), text(importer.get(), R.id.result_message));
        assertEquals(2, prefs.getInt("clock_reading_mode", 0));
        assertEquals("06:45", prefs.getString("alarm_0_time", null));
        // A successful import sends a configuration-changed intent to ControllerService.
        final Intent refresh = nextStartedService();
        assertEquals(Intent.ACTION_CONFIGURATION_CHANGED, refresh.getAction());
        assertEquals(ControllerService.class.getName(), refresh.getComponent().getClassName());

        final File notJson = new File(folder, "notes.txt");
        // A non-JSON text file and a zero-length .json file, each expected to produce its own
        // message.
        FileUtil.writeText(notJson, "UTF-8", "clock_reading_mode = 1");
        final File empty = new File(folder, "empty.json");
        assertTrue(empty.createNewFile());
        // Each pair holds a bad file and the resource id of the message that should fill #message#
        // in the general restore_error text.
        final Object[][] badFiles = {{notJson, R.string.restore_error_message_json}, {empty, R.string.restore_error_message_file}};
        for (final Object[] bad : badFiles) {
            final ActivityController<ImportScreen> refused = Robolectric.buildActivity(ImportScreen.class).setup();
            pickFile(refused, (File) bad[0]);
            assertEquals(app().getString(R.string.restore_error).replace("#message#", app().getString((Integer) bad[1])),
                    text(refused.get(), R.id.result_message));
        }
        // Neither failed import changed the value restored earlier.
        assertEquals(2, prefs.getInt("clock_reading_mode", 0));

        // cancelling the browser leaves the screen as it was and imports nothing
        final ActivityController<ImportScreen> cancelled = Robolectric.buildActivity(ImportScreen.class).setup();
        cancelled.get().findViewById(R.id.next).performClick();
        final Intent browse = shadowOf(cancelled.get()).getNextStartedActivityForResult().intent;
        // A cancelled browser returns RESULT_CANCELED with no data.
        shadowOf(cancelled.get()).receiveResult(browse, Activity.RESULT_CANCELED, null);
        cancelled.pause().resume();
        // The setup view stays visible and the confirm view stays gone, and no service is started
        // afterwards.
        assertEquals(View.VISIBLE, cancelled.get().findViewById(R.id.setup).getVisibility());
        assertEquals(View.GONE, cancelled.get().findViewById(R.id.confirm).getVisibility());
        assertNull(nextStartedService());
    }
}
