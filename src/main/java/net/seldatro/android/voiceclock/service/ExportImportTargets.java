package net.seldatro.android.voiceclock.service;

/**
 * 設定情報のバックアップ／リストアの画面クラスを提供する
 */
public interface ExportImportTargets {
    /**
     * 設定情報のバックアップ画面クラスを取得する
     *
     * @return 設定情報のバックアップ画面クラス
     */
    Class<? extends BackupActivity> getExportScreen();

    /**
     * 設定情報のリストア画面クラスを取得する
     *
     * @return 設定情報のリストア画面クラス
     */
    Class<? extends RestoreActivity> getImportScreen();
}
