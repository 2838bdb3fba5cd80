/*
 * Main screen that supplies the toolbar activity with this app's class config and names the
 * activities it opens for export and import.
 */
package net.seldatro.android.voiceclock;

import net.seldatro.android.voiceclock.common.AlarmController.ComponentClasses;
import net.seldatro.android.voiceclock.service.BackupActivity;
import net.seldatro.android.voiceclock.service.RestoreActivity;
import net.seldatro.android.voiceclock.service.ToolbarFragmentActivity;

/**
 * メイン画面
 */
public class MainScreen extends ToolbarFragmentActivity {

    @Override
    public ComponentClasses getScreenConfig() {
        return new DefaultScreenConfig();
    }

    /**
     * ExportScreen and ImportScreen are the backup and restore activities returned for the main
     * screen to start.
     */
    @Override
    public Class<? extends BackupActivity> getExportScreen() {
        return ExportScreen.class;
    }

    @Override
    public Class<? extends RestoreActivity> getImportScreen() {
        return ImportScreen.class;
    }
}
