package net.seldatro.android.wave;

import java.io.UnsupportedEncodingException;

/**
 * {@link WaveReader} へのデータ供給元
 *
 */
public abstract class WaveSource {
	/**
	 * {@link WaveReader} を開く
	 *
	 * @return WaveReader
	 * @throws UnsupportedEncodingException WAVE ではない場合
	 */
	public abstract WaveReader open() throws UnsupportedEncodingException;
}
