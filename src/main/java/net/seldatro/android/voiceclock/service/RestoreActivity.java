/*
 * Walks the user through restoring settings from a backup file as a small state machine. The Next
 * button opens a file browser; its result marks the state SELECTED, and onResume then reads only
 * the file's metadata and moves to CONFIRM, or to RESULT on error. Yes imports the whole file,
 * tells the control service the settings changed and shows the result. The state, metadata and
 * chosen path and name are saved in the instance state bundle, so a recreated screen shows the
 * same step; updateViews shows exactly one panel for each visible step.
 */
package net.seldatro.android.voiceclock.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.seldatro.android.res.R;
import net.seldatro.android.util.LogUtil;
import net.seldatro.android.util.ViewUtil;
import net.seldatro.android.voiceclock.common.alarm.BackupMetaData;
import net.seldatro.android.voiceclock.common.alarm.PreferenceFileConverter;

import org.json.JSONException;

/**
 * バックアップファイルを復元するActivity
 */
public abstract class RestoreActivity extends AppCompatActivity implements ScreenConfigProvider {
    /** 復元処理の状態 */
    private enum RestoreState {
        /** 復元処理を開始する画面の表示 */
        ENTRY,
        /** ファイル選択画面の起動 */
        SELECT,
        /** ファイル選択完了。バックアップファイルを読み込む */
        SELECTED,
        /** 復元処理の続行可否確認画面の表示 */
        CONFIRM,
        /** バックアップファイルを復元する */
        EXECUTING,
        /** 復元処理が終了した */
        RESULT
    }

    /** 復元処理の状態 */
    private RestoreState state;

    /** 選択されたバックアップファイルのパス */
    private String selectedFilePath = null;

    /** 選択されたバックアップファイルの名前 */
    private String selectedFileName = null;

    /** バックアップファイルのメタデータ */
    private BackupMetaData metaData = null;

    /**
     * バックアップファイルの読み込みや復元に失敗したことを、テキストビューに表示する
     * @param message エラーメッセージ
     */
    private void showResultError(String message) {
        // The state is switched before updateViews so that only the result panel is visible when
        // the message is written into it. The #message# placeholder in the template is replaced
        // with the given text.
        state = RestoreState.RESULT;
        updateViews();
        final String errorMessage = getString(R.string.restore_error).replace("#message#", message);
        ((TextView) findViewById(R.id.result_message)).setText(errorMessage);
    }

    /**
     * 画面の表示状態を更新する
     */
    private void updateViews() {
        // Each panel is shown only in its own state; in SELECTED and EXECUTING all three panels
        // are hidden.
        LogUtil.debug("Import", "setupViews: start. state = " + state.name());
        ViewUtil.setVisible(findViewById(R.id.setup), state == RestoreState.ENTRY);
        ViewUtil.setVisible(findViewById(R.id.confirm), state == RestoreState.CONFIRM);
        ViewUtil.setVisible(findViewById(R.id.result), state == RestoreState.RESULT);

        if (state == RestoreState.CONFIRM) {
            // The browser may return a display name; without one, the name is taken from the path.
            if (selectedFileName != null) {
                ((TextView) findViewById(R.id.file_name)).setText(selectedFileName);
            } else {
                // For example, "/storage/VoiceClockBackup/a.json" shows as "a.json"; a path with
                // no separator gives -1 here, so the whole path is shown.
                final int index = selectedFilePath.lastIndexOf(File.separatorChar);
                ((TextView) findViewById(R.id.file_name)).setText(selectedFilePath.substring(index + 1));
            }
            ((TextView) findViewById(R.id.date)).setText(formatBackupDate());
            ((TextView) findViewById(R.id.memo)).setText(metaData.memo);
        }
    }

    /**
     * バックアップファイルが作られた時刻を表示用に整形する
     * @return 時刻文字列
     */
    private String formatBackupDate() {
        // timeCreated is taken as milliseconds since the epoch, as Date.setTime expects.
        final Date date = new Date();
        date.setTime(metaData.timeCreated);

        // The pattern comes from resources, but the locale is fixed to US, so digits and month or
        // day names do not change with the device language.
        final SimpleDateFormat df = new SimpleDateFormat(
                getString(R.string.backup_date_format),
                Locale.US
        );
        return df.format(date);
    }

    /**
     * ファイル選択アクティビティを開く
     */
    private void openFileSelector() {
        // The browser class comes from the screen configuration, and request code 1 is the one
        // onActivityResult accepts.
        final Intent intent = new Intent(getApplicationContext(), getScreenConfig().getFileBrowserActivityClass());

        // タイトル
        intent.putExtra("Title", getString(R.string.activity_title_restore_file_selector));

        // 初期表示するディレクトリ
        final File appRoot = new File(Environment.getExternalStorageDirectory(),
                "VoiceClockBackup");

        // ルートディレクトリ
        intent.putExtra("RootDirectory",
                Environment.getExternalStorageDirectory().getAbsolutePath());

        // 現在のディレクトリ
        intent.putExtra("SelectedPath", appRoot.getAbsolutePath());

        // アクティビティを起動
        startActivityForResult(intent, 1);
    }

    /**
     * バックアップファイルからメタデータだけを取り出す
     */
    private void loadMetaData() {
        LogUtil.debug("Import", "startLoadMetaData: start");
        try {
            final File file = new File(selectedFilePath);
            // A missing path and a path naming a directory both end up in the not-found message.
            if ((file.exists() == false) || (file.isFile() == false)) {
                throw new FileNotFoundException();
            }
            // Only the metadata is read here; no settings change until startRestoration runs.
            metaData = PreferenceFileConverter.loadFile(file);
            LogUtil.debug("Import", "startLoadMetaData: success");
            state = RestoreState.CONFIRM;
            updateViews();
        } catch (JSONException e) {
            LogUtil.debug("Import", e);
            showResultError(getString(R.string.restore_error_message_json));
        } catch (FileNotFoundException e) {
            LogUtil.debug("Import", e);
            showResultError(getString(R.string.restore_error_message_not_found));
        } catch (IOException e) {
            LogUtil.debug("Import", e);
            showResultError(getString(R.string.restore_error_message_file));
        } catch (Exception e) {
            LogUtil.warn("Import", e);
            // When the exception has no message, its toString text fills the #message# placeholder
            // instead.
            showResultError(getString(R.string.restore_error_message_exception)
                            .replace("#message#", (e.getMessage() != null) ? e.getMessage() : e.toString()));
        }
    }

    /**
     * バックアップファイルを読み込み、設定を復元する
     */
    private void startRestoration() {
        LogUtil.debug("Import", "startRestoration: start");
        state = RestoreState.EXECUTING;
        try {
            final File file = new File(selectedFilePath);
            if ((file.exists() == false) || (file.isFile() == false)) {
                throw new FileNotFoundException();
            }
            (new PreferenceFileConverter(getApplicationContext())).importFile(file);
            // The control service is started only after a successful import.
            startRestoreService();
            LogUtil.debug("Import", "startRestoration: success");
            state = RestoreState.RESULT;
            updateViews();
            ((TextView) findViewById(R.id.result_message)).setText(R.string.restore_success);
        } catch (JSONException e) {
            LogUtil.debug("Import", e);
            showResultError(getString(R.string.restore_error_message_json));
        } catch (FileNotFoundException e) {
            LogUtil.debug("Import", e);
            showResultError(getString(R.string.restore_error_message_not_found));
        } catch (IOException e) {
            LogUtil.debug("Import", e);
            showResultError(getString(R.string.restore_error_message_file));
        } catch (Exception e) {
            LogUtil.warn("Import", e);
            showResultError(getString(R.string.restore_error_message_exception)
                    .replace("#message#", (e.getMessage() != null) ? e.getMessage() : e.toString()));
        }
    }

    /**
     * 設定の変更をサービスへ通知する
     */
    private void startRestoreService() {
        // An explicit intent to the control service class, carrying ACTION_CONFIGURATION_CHANGED
        // as its action.
        final Intent intent = new Intent(Intent.ACTION_CONFIGURATION_CHANGED);
        intent.setClass(getApplicationContext(), getScreenConfig().getCtrlServiceClass());
        startService(intent);
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.debug("Import", "startRestoration: start. requestCode = " + requestCode);
        if (requestCode == 1) {
            // When the browser is cancelled, the state is left as it was, so the entry panel stays
            // shown.
            if (resultCode == RESULT_OK) {
                // The file is not read here; onResume runs after this callback and loads the
                // metadata, because it sees SELECTED.
                state = RestoreState.SELECTED;
                selectedFilePath = data.getStringExtra("SelectedPath");
                selectedFileName = data.getStringExtra("FileName");
                LogUtil.debug("Import", "startRestoration: selectedFilePath = "
                        + selectedFilePath + ", FileName = " + selectedFileName);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /* (非 Javadoc)
     * @see android.support.v7.app.AppCompatActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pref_title_restore);
        setContentView(R.layout.restore);
        // On a fresh start, the metadata is a placeholder with version 1 and an empty memo, so it
        // can be parcelled even before any file is read.
        if (savedInstanceState == null) {
            state = RestoreState.ENTRY;
            metaData = new BackupMetaData();
            metaData.version = 1;
            metaData.memo = "";

            selectedFilePath = null;
            selectedFileName = null;
        } else {
            // These keys must match the ones written in onSaveInstanceState.
            state = (RestoreState) savedInstanceState.getSerializable("State");
            metaData = savedInstanceState.getParcelable("MetaData");
            selectedFilePath = savedInstanceState.getString("SelectedFilePath");
            selectedFileName = savedInstanceState.getString("SelectedFileName");
        }

        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFileSelector();
            }
        });
        findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRestoration();
            }
        });

        // Cancel, No and Close all just finish the activity; nothing is restored unless Yes ran
        // first.
        final View.OnClickListener finishListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        findViewById(R.id.cancel).setOnClickListener(finishListener);
        findViewById(R.id.no).setOnClickListener(finishListener);
        findViewById(R.id.close).setOnClickListener(finishListener);

        // Sets which panel is shown, for both a fresh start and a restored state.
        updateViews();
    }

    /* (非 Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        LogUtil.debug("Import", "onResume: start. state = " + state.name());
        super.onResume();
        // loadMetaData always leaves SELECTED for CONFIRM or RESULT, so the file is read once per
        // selection.
        if (state == RestoreState.SELECTED) {
            loadMetaData();
        }
    }

    /* (非 Javadoc)
     * @see android.support.v7.app.AppCompatActivity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("State", state);
        outState.putParcelable("MetaData", metaData);
        outState.putString("SelectedFilePath", selectedFilePath);
        outState.putString("SelectedFileName", selectedFileName);
    }

}
