/*
 * Writes a canonical 44-byte PCM WAVE file through a RandomAccessFile. The constructor writes the
 * RIFF, fmt and data headers at once, with zero placeholders for the two size fields. Each write
 * call then appends raw sample bytes and counts them. close seeks back, fills in the real sizes
 * and closes the file, so close must be called for the header to describe the data.
 */
package net.seldatro.android.wave;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * PCMデータをWAVEファイルライタ
 */
public class WaveFileWriter {
    private final RandomAccessFile file;
    private final WaveFormat format;
    /**
     * Total sample bytes appended by write; finishHeader casts it to int for the 32-bit size
     * fields.
     */
    private long dataWritten = 0;

    /**
     * コンストラクタ
     * @param file WAVEファイル
     * @param outputFormat PCMの形式
     */
    public WaveFileWriter(final File file, final WaveFormat outputFormat) throws IOException {
        // The file is opened in "rw" mode so that close can seek back into the header after the
        // data has been written.
        this.file = new RandomAccessFile(file, "rw");
        this.format = outputFormat;

        //	ヘッダを出力、失敗したらファイルを閉じる
        try {
            // If writing the header fails, the file is closed here, because no caller receives an
            // object that could close it.
            writeHeader();
        } catch (final IOException e) {
            this.file.close();
            throw e;
        }
    }

    /**
     * WAVE stores multi-byte fields little-endian, so the low byte goes first: 16 becomes 0x10
     * 0x00 0x00 0x00.
     */
    private static void writeIntLE(final RandomAccessFile file, final int value) throws IOException {
        final byte[] bytes = new byte[]{
                (byte) value,
                (byte) (value >> 8),
                (byte) (value >> 16),
                (byte) (value >> 24)
        };
        file.write(bytes);
    }

    private static void writeShortLE(final RandomAccessFile file, final int value) throws IOException {
        final byte[] bytes = new byte[]{
                (byte) value,
                (byte) (value >> 8)
        };
        file.write(bytes);
    }

    /**
     * ヘッダを書き込む
     * @throws IOException 書き込み時のエラー
     */
    private void writeHeader() throws IOException {
        //	RIFF
        file.write('R');
        file.write('I');
        file.write('F');
        file.write('F');
        writeIntLE(file, 0);    //	ダミーのサイズ

        file.write('W');
        file.write('A');
        file.write('V');
        file.write('E');
        //	fmt チャンク
        file.write('f');
        file.write('m');
        file.write('t');
        file.write(' ');
        // A fmt chunk of 16 bytes holds six fields: two shorts, two ints and two shorts, with no
        // cbSize.
        writeIntLE(file, 16);   //	ヘッダサイズ
        writeShortLE(file, format.getFormatTag());  //	フォーマットID
        writeShortLE(file, format.getChannels());   //	チャンネル数
        writeIntLE(file, format.getSamplesPerSec());    //	サンプリングレート
        writeIntLE(file, format.getAvgBytesPerSec());   //	バイトレート
        writeShortLE(file, format.getBlockAlign()); //	ブロックサイズ
        writeShortLE(file, format.getBitsPerSample());  //	ビット数

        //	data チャンク
        file.write('d');
        file.write('a');
        file.write('t');
        file.write('a');
        writeIntLE(file, 0);    //	ダミーのサイズ
    }

    private void finishHeader() throws IOException {
        //	data サイズを記録
        file.seek(40);
        writeIntLE(file, (int)dataWritten);

        //	ファイル終端を記録
        file.seek(4);
        // The RIFF size counts everything after its own 8 bytes, which is 36 header bytes plus the
        // data; 1000 data bytes give 1036.
        writeIntLE(file, (int) (36 + dataWritten));
    }

    /**
     * WAV を閉じて終了する
     * @throws IOException 閉じる際のエラー
     */
    public void close() throws IOException {
        //	ヘッダの data chunk 関連を書き込む
        finishHeader();
        file.close();
    }

    /**
     * PCM を書き込む
     * @param buffer 書き込み対象
     * @param start 対象先頭位置
     * @param limit 対象サイズ
     * @throws IOException 書き込み時のエラー
     */
    public void write(final byte[] buffer, final int start, final int limit) throws IOException {
        file.write(buffer, start, limit);
        // limit is used as a byte count, not as an end index, both for the write and for the
        // running total.
        dataWritten += limit;
    }
}
