/*
 * Tells whether code is running in the app's main process by finding this process's entry among
 * the running app processes.
 */
package net.seldatro.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

/**
 * アプリのプロセスを扱うクラスです。
 */
public class ProcessUtil {
    /**
     * 現在のプロセスがアプリのメインプロセス(プロセス名がパッケージ名)かどうかを返します。
     *
     * @param context コンテキスト
     * @return メインプロセスの場合true
     */
    public static boolean isMainProcess(final Context context) {
        final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        final int pid = Process.myPid();
        for (final ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
            if (info.pid == pid) {
                // A secondary process named after the package plus a colon suffix does not match
                // and returns false, and so does a pid missing from the list.
                return context.getPackageName().equals(info.processName);
            }
        }
        return false;
    }
}
