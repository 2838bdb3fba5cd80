package net.seldatro.android.wave;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * オーディオ形式を変換するためのクラス
 */
public abstract class AudioConverter {
    /**
     * AudioConverter のインスタンスを生成する
     * @param context コンテキスト。現状は未使用
     * @return AudioConverter のインスタンス
     */
    public static AudioConverter create(final Context context) {
        return new VorbisToWaveConverter();
    }

    /**
     * 指定された入力データを変換して結果を指定された出力先に書き込む
     * @param input 入力データ
     * @param output 出力先
     * @throws IOException 書き込み時のエラー
     */
    public abstract void convert(final InputStream input, final File output) throws IOException;
}
