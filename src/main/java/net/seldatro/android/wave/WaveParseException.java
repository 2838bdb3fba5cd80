package net.seldatro.android.wave;

/**
 * WAVE データの解析時にエラーがあったことを示す {@link java.lang.Throwable}
 */
public class WaveParseException extends RuntimeException {
	/**
	 * エラー発生の原因などを示すコード
	 */
	@SuppressWarnings("unused")
	private final int code;

	/**
	 * コンストラクタ
	 */
	public WaveParseException(){
		super();
		this.code = 0;
	}

	/**
	 * コンストラクタ
	 * @param code エラー発生の原因などを示すコード
	 */
	public WaveParseException(final int code){
		this.code = code;
	}

	/**
	 * コンストラクタ
	 * @param cause 例外
	 */
	public WaveParseException(final Throwable cause){
		super(cause);
		this.code = 0;
	}

	/**
	 * エラー発生の原因などを示すコードを返す
	 * @return 原因を示すコード
	 */
	@SuppressWarnings("unused")
	public int getCode(){
		return code;
	}
}
