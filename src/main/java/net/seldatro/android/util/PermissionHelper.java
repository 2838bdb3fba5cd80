/*
 * Package-private helpers for runtime permissions: checking a set, requesting it, reading the
 * request result and deciding whether a rationale is due.
 */
package net.seldatro.android.util;

import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;

/**
 * 実行時のパーミッションを扱うクラスです。
 */
class PermissionHelper {

    static boolean hasPermissions(final AppCompatActivity activity, final String[] permissions) {
        // Stops at the first permission not granted, so an empty array counts as all granted.
        for (final String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    static void requestPermissions(final AppCompatActivity activity, final int requestCode, final String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    static boolean allGranted(final int[] grantResults) {
        // An empty result array counts as not granted, which is what an interrupted request
        // delivers.
        if (grantResults.length == 0) {
            return false;
        }
        for (final int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * アプリが要求しているパーミッションのうち拒否されているものについて、理由を説明すべきかどうかを返します。<br/>
     * 「今後表示しない」で拒否された場合は false になります。
     */
    static boolean shouldShowRationale(final AppCompatActivity activity) {
        final String[] requested;
        try {
            // Checks every permission the app requests in its manifest, not only those of one
            // request; requestedPermissions is null when none are declared.
            requested = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup of the app's own package is treated as no rationale.
            return false;
        }
        if (requested != null) {
            for (final String permission : requested) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    return true;
                }
            }
        }
        return false;
    }
}
