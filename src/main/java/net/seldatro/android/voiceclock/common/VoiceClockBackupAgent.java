/*
 * Adds the app's default SharedPreferences file to Android's key/value backup, so settings are
 * saved and restored with the device backup.
 */
package net.seldatro.android.voiceclock.common;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.Build;

import net.seldatro.android.util.PreferenceUtil;

@TargetApi(Build.VERSION_CODES.FROYO)
public class VoiceClockBackupAgent extends BackupAgentHelper {
    @Override
    public void onCreate() {
        // デフォルトの SharedPreferences をバックアップ対象にします。
        String prefsName = PreferenceUtil.getDefaultSharedPreferencesName(this);
        // The "prefs" key labels this helper's data within the backup set.
        this.addHelper("prefs", new SharedPreferencesBackupHelper(this, prefsName));
    }
}
