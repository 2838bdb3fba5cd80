/*
 * Unchecked exception that VorbisToWaveConverter throws when the Ogg input has no Vorbis track or
 * has more than two channels.
 */
package net.seldatro.android.wave;

/**
 * 変換(Convert)時の例外
 */
public class ConversionException extends RuntimeException {
    /**
     * コンストラクタ
     */
    public ConversionException(){}

    /**
     * コンストラクタ
     * @param detailMessage 詳細メッセージ
     */
    public ConversionException(String detailMessage){
        super(detailMessage);
    }
}
