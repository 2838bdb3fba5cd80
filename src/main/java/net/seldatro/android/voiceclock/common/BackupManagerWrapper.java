/*
 * Wraps a BackupManager behind a probe. Callers first call checkAvailable, which throws when the
 * class cannot be loaded, and only then construct the wrapper and report changed data.
 */
package net.seldatro.android.voiceclock.common;

import android.app.backup.BackupManager;
import android.content.Context;

/**
 * {@link BackupManager}(API 8)を使用するクラスです。<br/>
 * BackupManager を読み込めない端末では{@link #checkAvailable()}が例外を投げます。
 */
public class BackupManagerWrapper {

    private final BackupManager backupManager;

    /**
     * BackupManager が使用可能かどうかを確認します。
     *
     * @throws Throwable BackupManager が使用できない場合
     */
    public static void checkAvailable() throws Throwable {
        // Nothing is returned; success is simply the absence of a ClassNotFoundException.
        Class.forName("android.app.backup.BackupManager");
    }

    public BackupManagerWrapper(final Context context) {
        backupManager = new BackupManager(context);
    }

    /**
     * 設定が変更されたことを BackupManager に伝え、バックアップを要求します。
     */
    public void requestBackup() {
        backupManager.dataChanged();
    }
}
