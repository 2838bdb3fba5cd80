package net.seldatro.android.voiceclock.player2;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import net.seldatro.android.voiceclock.common.BackupManagerWrapper;

/**
 * Helper class used for backup.<br>
 * In Android 2.2 (API 8) or later, it uses BackupManager.<br>
 *
 */
public class BackupHelper {

    /**
     * Cached probe result. Null means not checked yet; once set it is reused and the probe is not
     * run again.
     */
    private static Boolean backupAvailable = null;

    /**
     * To request backup service, this must be called.<br>
     * In actually, this calls BackupManager who manages backup.<br>
     *
     * @param context context for access to preferences
     */
    public static void backup(Context context) {
        // BackupManager exists from API 8 on, so older devices never reach the code that touches
        // it.
        if (Build.VERSION.SDK_INT >= 8) {
            backupIfAvailable(context);
        }
    }

    /**
     * Checks whether BackupManager is available.
     *
     * @return is available
     */
    @TargetApi(8)
    private static boolean isBackupAvailable() {
        if (backupAvailable == null) {
            try {
                BackupManagerWrapper.checkAvailable();
                backupAvailable = Boolean.TRUE;
            } catch (Throwable e) {
                backupAvailable = Boolean.FALSE;
            }
        }
        return backupAvailable;
    }

    /**
     * Request backup to BackupManager if BackupManager is available.
     *
     * @param context context for access to preferences
     */
    @TargetApi(8)
    private static void backupIfAvailable(Context context) {
        if (isBackupAvailable()) {
            final BackupManagerWrapper backupManager = new BackupManagerWrapper(context);
            backupManager.requestBackup();
        }
    }
}
