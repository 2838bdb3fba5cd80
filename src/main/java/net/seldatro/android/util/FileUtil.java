/*
 * Reads or replaces a whole file as text in a caller-given charset, closing the stream in every
 * case.
 */
package net.seldatro.android.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * テキストファイル全体を読み書きするクラスです。
 */
public class FileUtil {
    /**
     * ファイル全体をテキストとして読み込みます。
     *
     * @param file ファイル
     * @param charsetName 文字コード名
     * @return ファイルの内容
     * @throws IOException 読み込みに失敗した場合
     */
    public static String readText(final File file, final String charsetName) throws IOException {
        final InputStream input = new FileInputStream(file);
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of file. Bytes are collected first and decoded once at the
            // end, so a multi-byte character split across two 8192-byte reads still decodes
            // correctly.
            while ((read = input.read(buffer)) > 0) {
                bytes.write(buffer, 0, read);
            }
            return bytes.toString(charsetName);
        } finally {
            input.close();
        }
    }

    /**
     * テキストでファイル全体を置き換えます。
     *
     * @param file ファイル
     * @param charsetName 文字コード名
     * @param text 書き込むテキスト
     * @throws IOException 書き込みに失敗した場合
     */
    public static void writeText(final File file, final String charsetName, final String text) throws IOException {
        // FileOutputStream truncates an existing file and creates a missing one. The whole text is
        // encoded in one call, and an unknown charset name throws UnsupportedEncodingException,
        // which is an IOException.
        final OutputStream output = new FileOutputStream(file);
        try {
            output.write(text.getBytes(charsetName));
        } finally {
            output.close();
        }
    }
}
