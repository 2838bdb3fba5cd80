package net.seldatro.android.dialog;

import android.content.Intent;

/**
 * ダイアログの結果を受け取るActivityが実装するインターフェースです。
 */
public interface DialogOwner {
    /**
     * ダイアログの結果を受け取ります。
     *
     * @param requestCode ダイアログを表示したときのリクエストコード
     * @param resultCode RESULT_OK または RESULT_CANCELED
     * @param data 結果データ
     */
    void onDialogResult(int requestCode, int resultCode, Intent data);
}
