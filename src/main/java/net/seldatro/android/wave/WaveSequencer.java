/*
 * Mixes a list of WAVE sources into one PCM buffer and plays it with AudioTrack. addSource
 * collects items while the state is INIT. prepare opens every source, places each one on a frame
 * timeline, fills a buffer with silence, mixes each source into it with clipping, and moves to
 * PREPARED. play streams that buffer to an AudioTrack, waits for the buffered tail to drain,
 * releases the track and returns to PREPARED, so it can be called again. The first source's format
 * governs the whole mix.
 */
package net.seldatro.android.wave;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import net.seldatro.android.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * WaveSource のリストを読み込んで再生する。
 *
 */
public class WaveSequencer {
	/**
	 * 再生時の状態を表す
	 */
	private enum PlaybackState {
		/**
		 * 初期状態。WAVEソースのリストを追加可能
		 */
		INIT,
		/**
		 * 再生準備完了時の状態。
		 */
		PREPARED,

		/**
		 * 再生中の状態
		 */
		PLAYING
	}

	/**
	 * WAVEのリスト項目
	 */
	public static class Source{
		/**
		 * offsetMs is measured from where the previous source ends, not from time zero; it may be
		 * negative to overlap the previous source.
		 */
		public WaveSource waveSource;
		public int offsetMs;
	}

	private final List<Source> sources = new ArrayList<Source>();
	private int streamType = AudioManager.STREAM_MUSIC;
	private WaveFormat format;
	private byte[] pcmData;
	/**
	 * The state is INIT until prepare succeeds. After that it stays PREPARED, and it is PLAYING
	 * only while play runs.
	 */
	private PlaybackState state = PlaybackState.INIT;
	private AudioTrack audioTrack;

	/**
	 * ストリーム タイプを設定する。初期値は AudioManager.STREAM_MUSIC。
	 * @param value ストリーム タイプ
	 * @see AudioTrack
	 * @see AudioManager#STREAM_MUSIC
	 */
	public void setStreamType(final int value) {
		this.streamType = value;
	}

	/**
	 * 読み込むWAVEのリストに項目を追加する。
	 * @param item 読み込むWAVE
	 */
	public void addSource(final Source item) {
		this.sources.add(item);
	}


	/**
	 * 読み込むWAVEリストを解析し、再生可能な形式(WaveFormat)とデータ(byte[])に変換する
	 *
	 * @throws IllegalStateException 状態が INIT でない、もしくは source が追加されていない場合
	 * @throws IOException WAVEソース読み込み時のエラー
	 */
	public void prepare() throws IOException {
		if(state != PlaybackState.INIT){
			throw new IllegalStateException();
		}
		if(sources.size() == 0){
			throw new IllegalStateException();
		}
		// The list is copied to an array, so readers and positions share one index per source.
		final Source[] items = sources.toArray(new Source[sources.size()]);
		final WaveReader[] readers = new WaveReader[items.length];
		final long[] positions = new long[items.length];
		//	各データを読み込み、オフセット位置とデータの長さを記録する
		//	オフセットは直前のデータの終端からの相対値
		//	なお、最初(0番)のアイテムのフォーマットを参考にこのシーケンサの再生フォーマットを設定する
		WaveFormat format = null;
		long pcmLengthAbs = 0, totalLength = 0;
		int pcmLength;
		for(int i=0; i < items.length; ++i){
			final Source item = items[i];
			// Every reader stays open until the mixing loop below, so each source's header is
			// parsed once and its data is read later.
			readers[i] = item.waveSource.open();
			if(i == 0){
				format = readers[i].getFormat();
				// A blockAlign of zero or less would break the frame division below, so it is
				// rejected as malformed.
				if(format.getBlockAlign() <= 0){
					throw new WaveParseException(2);
				}
			}
			// The offset is converted to frames at the first source's rate: 500 ms at 44100 Hz
			// adds 22050 frames after the previous end. A start before zero is clamped, so -1000
			// ms after a source ending at frame 20000 gives 0.
			positions[i] = pcmLengthAbs + ((long) item.offsetMs * format.getSamplesPerSec()) / 1000;
			if(positions[i] < 0){
				positions[i] = 0;
			}
			// Each source's byte length is divided by the first source's blockAlign, so all data
			// is interpreted in that format. totalLength tracks the furthest end, because an
			// overlap can end earlier than a previous source.
			pcmLength = readers[i].getDataSize() / (format.getBlockAlign());
			pcmLengthAbs = positions[i] + pcmLength;
			totalLength = Math.max(totalLength, pcmLengthAbs);
		}

		if(format == null){
			throw new NullPointerException();
		}
		// The byte array index is an int, so a mix longer than Integer.MAX_VALUE bytes is
		// rejected; 88200 frames of stereo 16-bit need 352800 bytes.
		if(totalLength * format.getBlockAlign() > Integer.MAX_VALUE){
			throw new WaveParseException(2);
		}

		//	合成先の byte[] を用意
		final byte[] pcmData = new byte[(int) (totalLength * format.getBlockAlign())];
		//	8bit 以外の場合無音は値としては 0 になる筈
		switch(format.getBitsPerSample()){
			// Unsigned 8-bit PCM centres silence at 0x80, while signed 16-bit silence is 0.
			case 8:
				Arrays.fill(pcmData, 0, pcmData.length, (byte)0x80);
				break;
			default:
				Arrays.fill(pcmData, 0, pcmData.length, (byte)0x00);
				break;
		}

		//	各データを読み込みながら合成する
		for(int i=0; i < items.length; ++i){
			// Sources are mixed in list order, each onto the sum so far, and each reader is closed
			// after its data has been consumed.
			mixSource(pcmData, format, (int) positions[i], readers[i]);
			readers[i].close();
		}

		this.format = format;
		this.pcmData = pcmData;

		state = PlaybackState.PREPARED;
	}

	/**
	 * 8bit の符号なし整数である音声データから signed の値を取得する
	 * @param buffer 音声データ
	 * @param offset バッファ内におけるオフセット位置
	 * @return 取得した signed の値
	 */
	private static int readSample8(final byte[] buffer, final int offset){
		// 8-bit WAVE samples are unsigned, so 0x80 maps to 0, 0xFF to 127 and 0x00 to -128.
		final int sample = (((int)buffer[offset]) & 0xFF);
		return sample - 0x80;
	}

	/**
	 * 16ビットの signed な値を int 形式に整形して返す。
	 * value は little endian の2バイトからなる。
	 * @param buffer 元になる byte
	 * @param offset バッファ内における先頭位置
	 * @return 整形された結果
	 */
	private static int readSample16(final byte[] buffer, final int offset){
		final int low = (((int)buffer[offset]) & 0xFF);
		// The int cast keeps the sign of the high byte, so {0x00, 0x80} yields -32768.
		final int high = ((int)buffer[offset+1]) << 8; // 上位バイトは符号拡張される

		return high | low;
	}

	/**
	 * 2つの PCM データを合成し、範囲外の値は上下限に丸める
	 * @param dst 基準データ。合成後の結果も格納する
	 * @param dstBufferOffset 基準データの先頭位置
	 * @param sampleCount 比較するサンプル数
	 * @param channelCount チャネル数。モノラルなら1、ステレオなら2
	 * @param stream 合成参照するデータ
	 * @throws IOException stream.read でのエラー
	 */
	private static void mixPcm8(final byte[] dst, final int dstBufferOffset, final int sampleCount,
								final int channelCount, final InputStream stream) throws IOException {
		final byte[] buffer = new byte[1];
		int streamRead, value, pos = dstBufferOffset;
		// sampleCount counts frames, so the loop runs once per channel sample. It stops early at
		// the end of dst or when the source runs out.
		for(int i=0; i < (sampleCount*channelCount); ++i){
			if(pos < 0 || pos + 1 > dst.length){
				break;
			}
			streamRead = stream.read(buffer);
			if(streamRead < 1){
				LogUtil.error("WaveFileSequencer", "writeAudio: Insufficient source end");
				break;
			}
			// The sum is clipped to the signed range and shifted back to unsigned: 0xF0 plus 0xA0
			// is 112 + 32 = 144, clipped to 127, and stored as 0xFF.
			value = readSample8(dst, pos) + readSample8(buffer, 0);

			if(value > 127){
				value = 127;
			}else if(value < -128){
				value = -128;
			}

			//	signed な値を unsigned に変換
			value += 0x80;
			dst[pos] = (byte)value;
			++pos;
		}
	}

	/**
	 * 2つの PCM データを合成し、範囲外の値は上下限に丸める
	 * @param dst 基準データ。合成後の結果も格納する
	 * @param dstBufferOffset 基準データの先頭位置
	 * @param sampleCount 比較するサンプル数
	 * @param channelCount モノラルなら1、ステレオなら2
	 * @param stream 合成対象のデータ
	 * @throws IOException stream.read でのエラー
	 */
	private static void mixPcm16(final byte[] dst, final int dstBufferOffset, final int sampleCount,
								 final int channelCount, final InputStream stream) throws IOException {
		final byte[] buffer = new byte[2];
		int streamRead, value, pos = dstBufferOffset;
		for(int i=0; i < (sampleCount*channelCount); ++i){
			if(pos < 0 || pos + 2 > dst.length){
				break;
			}
			streamRead = stream.read(buffer);
			if(streamRead < 2){
				LogUtil.error("WaveFileSequencer", "writeAudio: Insufficient source end");
				break;
			}
			// The sum is clipped to the 16-bit range, so 30000 + 10000 is stored as 32767.
			value = readSample16(dst, pos) + readSample16(buffer, 0);

			if(value > 32767){
				value = 32767;
			}else if(value < -32768){
				value = -32768;
			}
			// The result is stored little-endian, low byte first, to match readSample16.
			dst[pos] = (byte)value;
			dst[pos+1] = (byte)(value >> 8);
			pos += 2;
		}
	}


	/**
	 * WaveReader から指定データを読み込んで既存の合成データと合成する
	 * @param dst 基準データ(合成先)
	 * @param dstFormat 基準データのPCMフォーマット
	 * @param mixOffsetFrame 合成先の開始位置(フレーム) ※dstに対して
	 * @param waveSrc 合成データ
	 * @throws IOException 合成データの読み込み時のエラー
	 */
	private static void mixSource(final byte[] dst, final WaveFormat dstFormat,
							final int mixOffsetFrame, final WaveReader waveSrc) throws IOException {

		final int bytesPerFrame = dstFormat.getBlockAlign();	//	全チャネル含めたサンプリング幅(byte)
		final int samplesPerFrame = dstFormat.getChannels();			//	チャネル数
		final int bytesPerSample = dstFormat.getBitsPerSample() / 8;	//	各サンプル(1チャネル)の幅(byte)

		// The frame offset becomes a byte offset in dst, and the source length in bytes is turned
		// into frames with the destination blockAlign.
		final int baseBufferOffset = mixOffsetFrame * bytesPerFrame;
		//	合成するフレーム数
		final int srcSampleCount = waveSrc.getDataSize() / bytesPerFrame;

		// Buffering keeps the one- and two-byte reads in mixPcm8 and mixPcm16 from each going to
		// the underlying stream.
		final InputStream stream = new BufferedInputStream(waveSrc.getDataStream());
		try{
			switch(bytesPerSample){
				case 1:
					mixPcm8(dst, baseBufferOffset, srcSampleCount, samplesPerFrame, stream);
					break;
				case 2:
					mixPcm16(dst, baseBufferOffset, srcSampleCount, samplesPerFrame, stream);
					break;
				// Sample widths other than 8 or 16 bits leave this source unmixed, and only an
				// error is logged.
				default:
					LogUtil.error("WaveFileSequencer", "writeAudio: Unknown bitsPerSample value(" +
							dstFormat.getBitsPerSample());
			}
		}finally{
			//	ストリームを閉じる
			try{
				stream.close();
			}catch(final Exception e){
				LogUtil.info("WaveFileSequencer", e);
			}
		}
	}

	/**
	 * 再生処理。別途 prepare メソッドで事前処理が必要。
	 */
	public void play(){
		if(state != PlaybackState.PREPARED){
			throw new IllegalStateException();
		}

		// The finally block below resets the state to PREPARED even if AudioTrack construction or
		// writing throws.
		state = PlaybackState.PLAYING;
		try{
			final WaveFormat format = this.format;

			final byte[] data = this.pcmData;
			int bufferSize = AudioTrack.getMinBufferSize(format.getSamplesPerSec(),
					toChannelConfig(format.getChannels()), encodingFor(format.getBitsPerSample()));
			// The buffer size is rounded up to whole frames: 7002 bytes with a blockAlign of 4
			// becomes 7004.
			if(bufferSize % format.getBlockAlign() != 0){
				bufferSize += format.getBlockAlign() - (bufferSize % format.getBlockAlign());
			}

			audioTrack = new AudioTrack(streamType,
					format.getSamplesPerSec(),
					toChannelConfig(format.getChannels()),
					encodingFor(format.getBitsPerSample()),
					bufferSize,
					AudioTrack.MODE_STREAM);
			// In stream mode, this first write fills the track before play starts; any bytes it
			// could not take are written in the loop below.
			final int written = audioTrack.write(data, 0, data.length);
			audioTrack.play();

			//	書き込めなかったサンプルがある場合、追記
			if(written < data.length){
				int totalWritten = written;
				boolean completed = false;
				while(true){
					final int remain = data.length - totalWritten;
					// A write that returns zero or less ends the loop; the wait is then skipped,
					// but the track is still released.
					final int currentWrite = audioTrack.write(data, totalWritten, remain);
					if(currentWrite <= 0){
						break;
					}
					totalWritten += currentWrite;
					if(totalWritten >= data.length){
						completed = true;
						break;
					}
				}
				//	全サンプルを書き込めた場合のみ、再生に必要な時間分待つ
				if(completed){
					// After the last write returns, about one buffer of audio may still be queued,
					// so the thread waits roughly that long before stopping the track.
					waitForPlayback(format, bufferSize);
				}
			}else{
				waitForPlayback(format, bufferSize);
			}
			// This release is reached only when nothing above has thrown.
			releaseTrack(audioTrack);
		}finally{
			//	再生後は PREPARED に戻す
			state = PlaybackState.PREPARED;
		}
	}

	/**
	 * {@link AudioTrack}を解放
	 * @param track 解放する {@link AudioTrack}
	 */
	private synchronized void releaseTrack(final AudioTrack track){
		try{
			// A track still playing is stopped before release; errors are logged, so release
			// problems never propagate out of play.
			if(track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
				try{
					track.stop();
				}catch(final IllegalStateException e){
					LogUtil.info("WaveFileSequencer", "cleanupAudioTrack: ERROR on stop AudioTrack", e);
				}
			}
			track.release();
		}catch(final Throwable t){
			LogUtil.warn("WaveFileSequencer", "cleanupAudioTrack: ERROR", t);
		}
	}

	/**
	 * formatBitsの生成型を{@link AudioFormat}型へ変換する
	 * @param formatBits フォーマットビット数
	 * @return {@link AudioFormat}型
	 */
	private static int encodingFor(final int formatBits){
		switch(formatBits){
			case 16:
				return AudioFormat.ENCODING_PCM_16BIT;
			case 8:
				return AudioFormat.ENCODING_PCM_8BIT;
		}
		// Widths other than 8 and 16 bits map to ENCODING_INVALID, and channel counts other than 1
		// and 2 map to CHANNEL_INVALID.
		return AudioFormat.ENCODING_INVALID;
	}

	/**
	 * channelsのチャンネル数を{@link AudioTrack}に設定するチャンネルコンフィグ値に変換する
	 * @param channels チャンネル数
	 * @return {@link AudioTrack}に設定するチャンネルコンフィグ値
	 */
	private static int toChannelConfig(final int channels) {
		return channelConfigFor(channels);
	}

	/**
	 * チャンネル数を {@link AudioTrack} 用のチャンネルコンフィグ値に変換する
	 * @param channels チャンネル数
	 * @return {@link AudioTrack}で使用するチャンネルコンフィグ値
	 */
	@TargetApi(5)
	private static int channelConfigFor(final int channels){
		int result;
		switch(channels){
			case 1:
				result = AudioFormat.CHANNEL_OUT_MONO;
				break;
			case 2:
				result = AudioFormat.CHANNEL_OUT_STEREO;
				break;
			default:
				result = AudioFormat.CHANNEL_INVALID;
		}
		return result;
	}

	/**
	 * 再生を待機する。実装的には同期オブジェクト自身を指定時間の間待つ
	 * @param format 再生中のデータのフォーマット(再生時間など分かるため)
	 * @param bufferSize sleep対象の再生待ち時間算出元となるバッファサイズ
	 */
	private synchronized void waitForPlayback(final WaveFormat format, final int bufferSize){
		try{
			// The wait lasts for the frames in one buffer, converted to milliseconds, plus 1: 7004
			// bytes at blockAlign 4 and 44100 Hz gives 1751 * 1000 / 44100 + 1 = 40 ms. The +1
			// keeps a tiny buffer from yielding wait(0), which would wait without a time limit.
			wait(((bufferSize/format.getBlockAlign())*1000)/format.getSamplesPerSec() + 1);
		}catch(final InterruptedException ie){
			LogUtil.verbose("WaveFileSequencer", ie);
		}
	}
}
