/*
 * Runs a one-screen backup of the app's settings to a JSON file in a fixed folder on external
 * storage. The screen lets the user enter a memo and confirm. It then asks for the storage
 * permissions and writes the file. A single Step field drives the flow: SETUP, then
 * REQUEST_PERMISSION, then the permission callback sets START or one of two error steps, and
 * onResume acts on that step. The step and the BackupMetaData are saved and restored across
 * recreation, so a flow that is cut off by the permission dialog carries on afterward.
 */
package net.seldatro.android.voiceclock.service;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.seldatro.android.dialog.DialogOwner;
import net.seldatro.android.dialog.ConfirmDialog.ConfirmBuilder;
import net.seldatro.android.dialog.MessageDialog.MessageBuilder;
import net.seldatro.android.resource.R;
import net.seldatro.android.util.AppSettingsUtil;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.util.PermissionRequester;
import net.seldatro.android.util.ViewUtil;
import net.seldatro.android.voiceclock.common.alarm.BackupMetaData;
import net.seldatro.android.voiceclock.common.alarm.PreferenceFileConverter;

/**
 * 設定のバックアップのためのActivity
 */
public abstract class BackupActivity extends android.support.v7.app.AppCompatActivity
        implements DialogOwner {

    /**
     * Each step is stored in the instance state through putSerializable, which enum values
     * support, so the activity can pick up where it left off after recreation.
     */
    private enum Step {
        /** 設定準備 */
        SETUP,
        /** 実行権限リクエスト中 */
        REQUEST_PERMISSION,
        /** 実行権限リクエスト エラー(次回以降も許可を求める) */
        PERMISSION_ERROR_ONCE,
        /** 実行権限リクエスト エラー(今後許可を求めない) */
        PERMISSION_ERROR_PERMANENTLY,
        /** 開始 */
        START,
        /** 実行中 */
        EXECUTING,
        /** 成功 */
        RESULT_SUCCESS,
        /** エラー */
        RESULT_ERROR
    }

    /**
     * This is the memo input. Its text is copied into metaData.memo on confirm and in onPause, so
     * the memo survives recreation through the saved metadata.
     */
    private TextView memoView = null;

    /** 現在の状況 */
    private Step state;

    /** メタデータ */
    private BackupMetaData metaData = null;

    /** Permission処理*/
    private PermissionCallback permissionChecker = new PermissionCallback();

    /**
     * Only records the outcome of the permission request in state. The follow-up work, running the
     * backup or showing an error dialog, is done by onResume.
     */
    private class PermissionCallback extends PermissionRequester {
        private PermissionCallback() {
            super(BackupActivity.this, requiredPermissions(), 1);
        }

        @Override
        protected void onDenied(boolean permanently) {
            if (permanently) {
                state = Step.PERMISSION_ERROR_PERMANENTLY;
            } else {
                state = Step.PERMISSION_ERROR_ONCE;
            }
        }

        @Override
        protected void onGranted() {
            state = Step.START;
        }
    }

    /**
     * コンストラクタ
     */
    public BackupActivity() {
        this.memoView = null;
        this.metaData = null;
    }

    /**
     * 画面にメタデータの内容を設定
     */
    private void updateViews() {
        LogUtil.debug("Export", "setupViews: start");

        View setupView = findViewById(R.id.setup);
        View resultView = findViewById(R.id.result);
        View resultSuccessView = findViewById(R.id.result_success);

        // Only one of the setup and result panels is visible for a given step. The success part is
        // visible only when the result is success.
        ViewUtil.setVisible(setupView, state == Step.SETUP);
        ViewUtil.setVisible(resultView, state == Step.RESULT_SUCCESS
                || state == Step.RESULT_ERROR);
        ViewUtil.setVisible(resultSuccessView, state == Step.RESULT_SUCCESS);

        ((TextView)findViewById(R.id.memo)).setText(
                metaData.memo);

        ((TextView)findViewById(R.id.directory)).setText(
                getBackupDirectory().getAbsolutePath());

        ((TextView)findViewById(R.id.file_name)).setText(
                createFileName());

        ((TextView)findViewById(R.id.date)).setText(
                formatDate());
    }

    /**
     * 現在のメタデータの作成日を文字列化する
     * @return 作成日
     */
    private String formatDate() {
        final Date date = new Date();
        date.setTime(metaData.timeCreated);

        // The display pattern comes from a string resource. Locale.US keeps the digits and names
        // in this format independent of the device locale.
        final SimpleDateFormat sdf = new SimpleDateFormat(
                getString(R.string.backup_date_format), Locale.US);
        return (sdf.format(date));
    }

    /**
     * 実行に必要なPermission一覧
     * @return Permission一覧
     */
    private static String[] requiredPermissions() {
        // READ_EXTERNAL_STORAGE exists only from API 16, so older devices are asked for the write
        // permission alone.
        if (Build.VERSION.SDK_INT < 16) {
            return new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        return new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    /**
     * 必要に応じてPermissionをリクエストし、バックアップを開始する
     */
    private void checkPermissionAndStart() {
        LogUtil.debug("Export", "startCheckingPermission: start");

        // メモ内容の保存
        metaData.memo = memoView.getText().toString();

        // Permissionの確認
        state = Step.REQUEST_PERMISSION;
        // Hides the keyboard opened for the memo field before a permission dialog or the result
        // view can appear.
        InputMethodManager imm = (InputMethodManager)getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(memoView.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);

        // When ensurePermissions returns true, the backup runs here at once. Otherwise the result
        // arrives later through onRequestPermissionsResult and the PermissionCallback, and
        // onResume then continues.
        if (permissionChecker.ensurePermissions()) {
            // すでにPermission取得済みの場合
            LogUtil.debug("Export", "startCheckingPermission: Already granted");
            state = Step.EXECUTING;
            executeBackup();
        }
    }

    /**
     * バックアップ実行
     */
    private void executeBackup() {
        LogUtil.debug("Export", "executeBackup: start");

        metaData.version = 1;
        // The timestamp must be set before getBackupFile, because the file name is built from
        // timeCreated. The result view shown afterward then gives the same name and date as the
        // file written. Two backups within the same second get the same name.
        metaData.timeCreated = System.currentTimeMillis();

        File backupDirectory = getBackupDirectory();
        try {
            // Fails when the path exists but is not a directory, or when it is missing and mkdirs
            // cannot create it. The IOException is caught below and shown as an error like any
            // save failure.
            if (backupDirectory.exists() && !backupDirectory.isDirectory()
                || !backupDirectory.exists() && !backupDirectory.mkdirs()) {
                throw new IOException("Directory failure");
            }

            File backupFile = getBackupFile();
            PreferenceFileConverter converter = new PreferenceFileConverter(
                    getApplicationContext());
            converter.save(backupFile, metaData);

            // The null MIME types and null callback make the scan fire-and-forget. A scan result
            // never affects success.
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{
                            // 作成したファイルを含むディレクトリの更新をMediaStoreに通知
                            backupDirectory.getAbsolutePath(),
                            // 作成したファイルをMediaStoreに登録
                            backupFile.getAbsolutePath()
                    },
                    null, null);

            LogUtil.debug("Export", "executeBackup: success");
            state = Step.RESULT_SUCCESS;
            updateViews();
            ((TextView) findViewById(R.id.result_message)).setText(
                    R.string.backup_success);
        } catch (Exception ex) {
            LogUtil.warn("Export", ex);
            state = Step.RESULT_ERROR;
            updateViews();

            String message = getString(R.string.backup_error);
            // The #message# placeholder in the error text is replaced with the exception message,
            // or with toString when the message is null.
            message = message.replace("#message#",
                    (ex.getMessage() != null) ? ex.getMessage() : ex.toString());
            ((TextView) findViewById(R.id.result_message))
                    .setText(message);
        }
    }

    /**
     * バックアップを書き込むディレクトリを取得する
     * @return ディレクトリ
     */
    private File getBackupDirectory() {
        // The folder is fixed under the external storage root, so every backup goes to the same
        // place.
        return new File(Environment.getExternalStorageDirectory(),
                "VoiceClockBackup");
    }

    /**
     * 現在のmetaDataを書き込むファイルのフルパスを取得する
     * @return ファイルのフルパス
     */
    private File getBackupFile() {
        String fileName = createFileName();
        return new File(getBackupDirectory(), fileName);
    }

    /**
     * 現在のmetaDataを書き込むファイル名を生成する
     * @return ファイル名
     */
    private String createFileName() {
        Date date = new Date();
        date.setTime(metaData.timeCreated);

        // Gives names of the form prefix + yyyy_MM_dd_HH_mm_ss + ".json". The fixed-width fields
        // make names sort in time order, and Locale.US keeps the digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss",
                Locale.US);

        return (
          getString(R.string.backup_file_prefix)
                + sdf.format(date) + ".json"
        );
    }

    @Override
    public void onDialogResult(int requestCode, int result, Intent data) {
        LogUtil.debug("Export", "onDialogResult: requestCode = "
                + requestCode);

        // Code 101 is the "denied once" message and only closes the screen. Code 102 is the
        // "denied permanently" confirm: the positive button opens the app settings first, and
        // either choice closes the screen. Other codes are ignored.
        if (requestCode == 101) {
            finish();
        } else if (requestCode == 102) {
            if (result == DialogInterface.BUTTON_POSITIVE) {
                AppSettingsUtil.openAppSettings(this);
                finish();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.pref_title_backup);
        setContentView(R.layout.backup);

        // A fresh start begins at SETUP with an empty memo. A recreated activity takes both the
        // step and the metadata from the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            state = Step.SETUP;
            metaData = new BackupMetaData();

            metaData.version = 1;
            metaData.memo = "";
        } else {
            state = (Step)savedInstanceState.getSerializable("State");

            metaData = savedInstanceState.getParcelable("MetaData");
        }

        // Must be set before the click listeners can fire, because checkPermissionAndStart and
        // onPause read this field.
        memoView = (TextView) findViewById(R.id.memo);

        findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkPermissionAndStart();
            }
        });

        // The same listener closes the screen from both the setup "no" button and the result
        // "close" button.
        View.OnClickListener cancel = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };

        findViewById(R.id.no).setOnClickListener(cancel);
        findViewById(R.id.close).setOnClickListener(cancel);

        // Needs state and metaData set above, since updateViews reads metaData.memo and
        // metaData.timeCreated.
        updateViews();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stores the memo being typed so that the onSaveInstanceState that follows writes the
        // current text.
        metaData.memo = memoView.getText().toString();
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode,
            final String[] permissions,
            final int[] grantResults) {
        LogUtil.debug("Export", "onRequestPermissionsResult: requestCode = "
                + requestCode);

        // The permission helper gets the result first. Only when it reports the result as not
        // handled does the framework's default handling run.
        if (!permissionChecker.onRequestPermissionsResult(
                requestCode, permissions, grantResults)) {
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    @Override
    protected void onResume() {
        LogUtil.debug("Export", "onResume: start");
        super.onResume();

        // A restored START step also reaches here, so a backup that was granted before recreation
        // still runs. EXECUTING is set before executeBackup, so the START case is not taken again.
        switch (state) {
            case START:
                state = Step.EXECUTING;
                executeBackup();
                break;
            case PERMISSION_ERROR_ONCE:
                new MessageBuilder(BackupActivity.this, 101)
                        .setMessageText(getString(
                                        R.string.backup_permission_denied_once))
                        .show();
                break;
            case PERMISSION_ERROR_PERMANENTLY:
                new ConfirmBuilder(BackupActivity.this, 102)
                        .setMessageText(getString(
                                R.string.backup_permission_denied_permanently)
                        ).setPositiveText(getString(
                                        R.string.file_browser_open_app_settings))
                        .setNegativeText(getString(android.R.string.cancel))
                        .show();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The enum is saved as Serializable and the metadata as Parcelable. These match the
        // getSerializable and getParcelable calls in onCreate.
        outState.putSerializable("State", state);
        outState.putParcelable("MetaData", metaData);
    }
}
