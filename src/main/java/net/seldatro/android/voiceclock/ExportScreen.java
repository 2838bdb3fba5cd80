package net.seldatro.android.voiceclock;

import net.seldatro.android.voiceclock.service.BackupActivity;

/**
 * 設定情報バックアップ画面
 */
public class ExportScreen extends BackupActivity {
}
