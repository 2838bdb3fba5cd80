/*
 * Wraps a byte array as a WAVE source; each open call builds a new WaveReader over a fresh
 * ByteArrayInputStream, so one array can be opened repeatedly.
 */
package net.seldatro.android.wave;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

/**
 * バイト配列を読み取り元とした {@link WaveSource}
 */
public class ByteArrayWaveSource extends WaveSource{
	private final byte[] data;

	/**
	 * コンストラクタ
	 * @param data 読み込み対象データ(バイト配列)
	 */
	public ByteArrayWaveSource(final byte[] data){
		this.data = data;
	}

	@Override
	public WaveReader open() throws UnsupportedEncodingException {
		return new WaveReader(new ByteArrayInputStream(data));
	}
}
