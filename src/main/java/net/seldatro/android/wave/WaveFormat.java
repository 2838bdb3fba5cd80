/*
 * Holds the fields of a WAVE format header as mutable values with getters and setters. Its equals,
 * hashCode and toString are value-based and read every field through the getters. asReadOnly wraps
 * an instance in a nested subclass whose getters forward to the wrapped object, so the wrapper
 * shows later changes to it; its getExtraData returns a copy of the bytes. Because the value
 * methods call getters rather than fields, a read-only view compares and hashes like its source.
 */
package net.seldatro.android.wave;

import java.util.Arrays;

/**
 * WAVE形式音声データのフォーマットを表します。<br/>
 */
public class WaveFormat {

    /**
     * フォーマットタグを取得します。
     *
     * @return フォーマットタグ
     */
    public int getFormatTag() {
        return formatTag;
    }

    /**
     * フォーマットタグを設定します。
     *
     * @param formatTag フォーマットタグ
     */
    public void setFormatTag(int formatTag) {
        this.formatTag = formatTag;
    }

    /**
     * 追加データのバイナリ表現を設定します。
     *
     * @param extraData 追加データのバイナリ表現
     */
    public void setExtraData(byte[] extraData) {
        // The array is stored by reference, so later writes to the caller's array change this
        // format's extra data and its equals and hashCode results.
        this.extraData = extraData;
    }

    /**
     * 1サンプルあたりに含まれるチャンネル数を取得します。
     *
     * @return 1サンプルあたりに含まれるチャンネル数
     */
    public int getChannels() {
        return channels;
    }

    /**
     * 1サンプルあたりに含まれるチャンネル数を設定します。
     *
     * @param channels 1サンプルあたりに含まれるチャンネル数
     */
    public void setChannels(int channels) {
        this.channels = channels;
    }

    /**
     * 秒あたりのサンプリングレートを取得します。
     *
     * @return 秒あたりのサンプリングレート
     */
    public int getSamplesPerSec() {
        return samplesPerSec;
    }

    /**
     * 秒あたりのサンプリングレートを設定します。
     *
     * @param samplesPerSec 秒あたりのサンプリングレート
     */
    public void setSamplesPerSec(int samplesPerSec) {
        this.samplesPerSec = samplesPerSec;
    }

    /**
     * 秒あたりのデータサイズを取得します。
     *
     * @return 秒あたりのデータサイズ
     */
    public int getAvgBytesPerSec() {
        return avgBytesPerSec;
    }

    /**
     * 秒あたりのデータサイズを設定します。
     *
     * @param avgBytesPerSec 秒あたりのデータサイズ
     */
    public void setAvgBytesPerSec(int avgBytesPerSec) {
        this.avgBytesPerSec = avgBytesPerSec;
    }

    /**
     * データの最小ブロック単位を取得します。
     *
     * @return データの最小ブロック単位
     */
    public int getBlockAlign() {
        return blockAlign;
    }

    /**
     * データの最小ブロック単位を設定します。
     *
     * @param blockAlign データの最小ブロック単位
     */
    public void setBlockAlign(int blockAlign) {
        this.blockAlign = blockAlign;
    }

    /**
     * 1サンプルあたりのビット数を取得します。
     *
     * @return 1サンプルあたりのビット数
     */
    public int getBitsPerSample() {
        return bitsPerSample;
    }

    /**
     * 1サンプルあたりのビット数を設定します。
     *
     * @param bitsPerSample 1サンプルあたりのビット数
     */
    public void setBitsPerSample(int bitsPerSample) {
        this.bitsPerSample = bitsPerSample;
    }

    /**
     * {@link #getExtraData()}により取得できるデータへのサイズを取得します。
     *
     * @return {@link #getExtraData()}により取得できるデータへのサイズ
     */
    public int getCbSize() {
        return cbSize;
    }

    /**
     * {@link #getExtraData()}により取得できるデータへのサイズを設定します。
     *
     * @param cbSize {@link #getExtraData()}により取得できるデータへのサイズ
     */
    public void setCbSize(int cbSize) {
        // Nothing ties this value to extraData's length; the two are set and compared
        // independently.
        this.cbSize = cbSize;
    }

    @Override
    public boolean equals(Object other) {
        boolean equal = false;
        if (other != null) {
            if (other == this) {
                equal = true;
            } else if (other instanceof WaveFormat) {
                final WaveFormat otherFormat = (WaveFormat)other;
                // Each scalar field is compared through its getter, so subclasses that override
                // getters, such as the read-only view, are compared by what they report.
                if (getFormatTag() == otherFormat.getFormatTag() &&
                        getChannels() == otherFormat.getChannels() &&
                        getSamplesPerSec() == otherFormat.getSamplesPerSec() &&
                        getAvgBytesPerSec() == otherFormat.getAvgBytesPerSec() &&
                        getBlockAlign() == otherFormat.getBlockAlign() &&
                        getBitsPerSample() == otherFormat.getBitsPerSample() &&
                        getCbSize() == otherFormat.getCbSize()) {

                    final byte[] bytes = getExtraData(),
                            otherBytes = otherFormat.getExtraData();
                    // Both arrays must be null, or both must hold the same bytes in the same
                    // order; an empty array and null differ.
                    if (bytes != null) {
                        equal = (otherBytes != null && bytes.length == otherBytes.length && Arrays.equals(bytes, otherBytes));
                    } else {// bytes == nullの場合
                        equal = (otherBytes == null);
                    }
                }
            }
        }
        return equal;
    }

    /**
     * 追加データのバイナリ表現を取得します。
     *
     * @return 追加データのバイナリ表現
     */
    public byte[] getExtraData() {
        return extraData;
    }

    @Override
    public int hashCode() {
        // Hashing the toString text keeps hashCode consistent with equals, because that string
        // holds every field equals compares, extra bytes included.
        return toString().hashCode();// toStringで取得された文字列のハッシュコードを使う
    }

    /**
     * リードオンリーの{@link WaveFormat}を取得します。
     */
    public WaveFormat asReadOnly() {
        // Each call makes a new wrapper around this object rather than a snapshot, so later setter
        // calls on this object show through it.
        return new ReadOnlyWaveFormat(this);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(64);

        // The fields appear in fixed order after the prefix. For example, tag 1, 2 channels,
        // 44100, 176400, block 4, 16 bits, cbSize 0 and null extra data give
        // WaveFormat:1,2,44100,176400,4,16,0.
        sb.append("WaveFormat:")
                .append(getFormatTag()).append(',')
                .append(getChannels()).append(',')
                .append(getSamplesPerSec()).append(',')
                .append(getAvgBytesPerSec()).append(',')
                .append(getBlockAlign()).append(',')
                .append(getBitsPerSample()).append(',')
                .append(getCbSize());
        final byte[] bytes = getExtraData();
        if (bytes != null) {
            sb.append(",{");
            boolean first = true;
            for (final byte b : bytes) {
                if (first) {
                    first = false;
                } else {
                    sb.append(':');
                }
                // Each byte prints as two uppercase hex digits, joined with colons, so {0x0A,
                // 0xFF} appends ,{0A:FF}. A negative byte still prints as two digits because %X
                // formats a Byte by its unsigned value.
                sb.append(String.format("%02X", b));
            }
            sb.append('}');
        }
        return sb.toString();
    }

    /**
     * フォーマットタグ
     */
    private int formatTag = 0;
    /**
     * 1サンプルあたりに含まれるチャンネル数
     */
    private int channels = 0;
    /**
     * 秒あたりのサンプリングレート
     */
    private int samplesPerSec = 0;
    /**
     * 秒あたりのデータサイズ
     */
    private int avgBytesPerSec = 0;
    /**
     * データの最小ブロック単位
     */
    private int blockAlign = 0;
    /**
     * 1サンプルあたりのビット数
     */
    private int bitsPerSample = 0;
    /**
     * {@link #extraData}により取得できるデータへのサイズ
     */
    private int cbSize = 0;
    /**
     * 追加データ
     */
    private byte[] extraData = null;


    /**
     * リードオンリーの{@link WaveFormat}<br/>
     * 取得されたデータへの変更は反映されません。<br/>
     * 読み取り専用のためデータの設定はできません。
     *
     */
    private static class ReadOnlyWaveFormat extends WaveFormat {

        /**
         * The source is kept by reference and is not checked for null; a null source makes the
         * first getter call throw. The fields inherited from WaveFormat stay at their defaults,
         * since every getter is overridden.
         */
        public ReadOnlyWaveFormat(final WaveFormat source) {
            this.source = source;
        }

        /**
         * {@link #source}が保持する値を取得します。
         *
         * @return {@link #source}が保持する値
         */
        @Override
        public int getFormatTag() {
            // Forwarding rather than copying means the view reports the source's current value.
            return source.getFormatTag();
        }

        /**
         * {@link #source}が保持する値を取得します。
         *
         * @return {@link #source}が保持する値
         */
        @Override
        public int getChannels() {
            return source.getChannels();
        }

        /**
         * {@link #source}が保持する値を取得します。
         *
         * @return {@link #source}が保持する値
         */
        @Override
        public int getSamplesPerSec() {
            return source.getSamplesPerSec();
        }

        /**
         * {@link #source}が保持する値を取得します。
         *
         * @return {@link #source}が保持する値
         */
        @Override
        public int getAvgBytesPerSec() {
            return source.getAvgBytesPerSec();
        }

        /**
         * {@link #source}が保持する値を取得します。
         *
         * @return {@link #source}が保持する値
         */
        @Override
        public int getBlockAlign() {
            return source.getBlockAlign();
        }

        /**
         * {@link #source}が保持する値を取得します。
         *
         * @return {@link #source}が保持する値
         */
        @Override
        public int getBitsPerSample() {
            return source.getBitsPerSample();
        }

        /**
         * {@link #source}が保持する値を取得します。
         *
         * @return {@link #source}が保持する値
         */
        @Override
        public int getCbSize() {
            return source.getCbSize();
        }

        /**
         * {@link #source}が保持する値を取得します。
         *
         * @return {@link #source}が保持する値
         */
        @Override
        public byte[] getExtraData() {
            // A fresh copy is made on each call, so repeated calls return equal contents in
            // different array objects.
            final byte[] bytes = source.getExtraData();
            // フォーマットの中身を外部から改変できないようにするため
            // byte配列は複製してから返す
            return (bytes != null) ? bytes.clone() : null;
        }

        /**
         * 値を取得する元となる{@link WaveFormat}
         */
        private WaveFormat source = null;
    }
}
