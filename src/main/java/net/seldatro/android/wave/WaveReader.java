/*
 * Parses a RIFF WAVE header from an InputStream and exposes the sample bytes of its data chunk.
 * The constructor reads the header straight away: RIFF and WAVE tags, the fmt chunk with optional
 * extension data, then any chunks skipped until "data". A read-only copy of the parsed format is
 * published. The data is served through a LimitedInputStream capped at the data-chunk size, so
 * callers cannot read past it. Header problems surface as WaveParseException (code 1 for premature
 * end, code 2 for malformed fields) or as UnsupportedEncodingException when the fmt chunk is not
 * where it is expected.
 */
package net.seldatro.android.wave;

import net.seldatro.android.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * WAVE ファイルを読み込むクラス
 */
public class WaveReader{
	/**
	 * stream is the raw input; dataStream wraps that same stream, so both read from one shared
	 * position, which is left at the first sample byte.
	 */
	private final InputStream stream, dataStream;
	private final WaveFormat format, outputFormat;

	/**
	 * This is the byte length of the data chunk taken from the header; it is never negative once
	 * the constructor returns.
	 */
	private int dataSize = 0;
	protected boolean closed = false;

	/**
	 * オーディオファイルを読み込むコンストラクタ
	 * @param stream WAVE ファイル
	 * @throws UnsupportedEncodingException WAVE ファイルではない場合
	 */
	public WaveReader(final InputStream stream) throws UnsupportedEncodingException {
		if(stream == null){
			throw new NullPointerException();
		}
		this.stream = stream;
		format = new WaveFormat();
		// The header must be parsed before the limited stream is built, because its cap is
		// dataSize.
		readHeader();

		outputFormat = format.asReadOnly();
		dataStream = new LimitedInputStream(this.stream, dataSize);
	}

	private void readHeader() throws UnsupportedEncodingException {
		final byte[] buffer = new byte[4];
		//	ヘッダ
		readBytes(buffer);
		if(buffer[0] != 'R' || buffer[1] != 'I' || buffer[2] != 'F' || buffer[3] != 'F'){
			throw new WaveParseException(2);
		}

		//	データサイズ
		skipBytes(4);

		//	WAVEフォーマット
		readBytes(buffer);
		if(buffer[0] != 'W' || buffer[1] != 'A' || buffer[2] != 'V' || buffer[3] != 'E'){
			throw new WaveParseException(2);
		}

		//	fmt チャンク
		readBytes(buffer);
		if(buffer[0] != 'f' || buffer[1] != 'm' || buffer[2] != 't' || buffer[3] != ' '){
			throw new UnsupportedEncodingException();
		}

		//	fmt データサイズ
		readBytes(buffer);
		// The fmt chunk must hold at least the 16 bytes of the basic PCM fields read below.
		final int formatSize = littleEndianInt(buffer);
		if(formatSize < 16){
			throw new WaveParseException(2);
		}

		//	format tag
		readFully(buffer, 2);
		// The mask keeps tags above 0x7FFF positive; 0xFFFE reads as 65534 rather than -2.
		format.setFormatTag(littleEndianShort(buffer) & 0xFFFF);
		//	channels
		readFully(buffer, 2);
		format.setChannels(littleEndianShort(buffer));
		//	samples / sec
		readBytes(buffer);
		format.setSamplesPerSec(littleEndianInt(buffer));
		readBytes(buffer);
		//	avg bytes / sec
		format.setAvgBytesPerSec(littleEndianInt(buffer));
		//	block align
		readFully(buffer, 2);
		format.setBlockAlign(littleEndianShort(buffer));
		//	bits / sample
		readFully(buffer, 2);
		format.setBitsPerSample(littleEndianShort(buffer));

		// A fmt chunk larger than 16 bytes must include the 2-byte cbSize, so sizes 17 and
		// anything else below 18 are rejected.
		if(formatSize > 16){
			if(formatSize < 18){
				throw new WaveParseException(2);
			}
			//	cbSize
			readFully(buffer, 2);
			final short ebSize = littleEndianShort(buffer);
			format.setCbSize(ebSize);

			// When cbSize is positive it must account for all remaining fmt bytes: formatSize 40
			// requires cbSize 22. When cbSize is zero, leftover bytes are skipped, and formatSize
			// 18 skips nothing.
			if(ebSize > 0){
				//	ヘッダに入っている拡張情報のサイズと拡張情報部に書かれている情報のサイズが不一致
				if(ebSize != formatSize - 18){
					throw new WaveParseException(2);
				}
				final byte[] ebData = new byte[ebSize];
				readBytes(ebData);
				format.setExtraData(ebData);
			}else{
				skipBytes(formatSize - 18);
			}
		}


		// Chunks are read until one is tagged "data"; a stream that ends first raises
		// WaveParseException with code 1 from readFully.
		while(true){
			//	data chunk
			readBytes(buffer);
			if(buffer[0] == 'd' && buffer[1] == 'a' && buffer[2] == 't' && buffer[3] == 'a'){
				break;
			}
			//	data chunk の手前にある他のチャンクは読み飛ばす（fact など）、奇数サイズなら埋め草の1バイトも
			readBytes(buffer);
			final int chunkSize = littleEndianInt(buffer);
			// RIFF pads odd-sized chunks to an even length, so a chunk of 5 bytes skips 6.
			skipBytes(chunkSize + (chunkSize & 1));
		}
		//	data chunk size
		readBytes(buffer);
		dataSize = littleEndianInt(buffer);
		// A size of 0x80000000 or more reads as a negative int and is rejected.
		if(dataSize < 0){
			throw new WaveParseException(2);
		}
	}

	private void readFully(final byte[] buffer, final int byteCount){
		int bytesReadTotal = 0;
		while(bytesReadTotal < byteCount) {
			final int result;
			try{
				// The read is repeated until byteCount bytes arrive, because a single read may
				// return fewer. I/O errors are wrapped as WaveParseException, and end of stream
				// gives code 1.
				result = stream.read(buffer, bytesReadTotal, byteCount - bytesReadTotal);
			}catch(final Exception e){
				throw new WaveParseException(e);
			}
			if (result == -1) {
				throw new WaveParseException(1);
			}
			bytesReadTotal += result;
		}
	}

	private void readBytes(final byte[] buffer){
		readFully(buffer, buffer.length);
	}

	private void skipBytes(final int byteCount){
		try {
			//	skip は要求より少なく進むことがあるので、終端に達するまで繰り返す
			long remain = byteCount;
			if(remain < 0){
				throw new WaveParseException(1);
			}
			while(remain > 0){
				// When skip makes no progress, a single read tells a stalled stream from one at
				// its end: at the end it throws code 1; otherwise it consumes that one byte.
				final long skipped = stream.skip(remain);
				if(skipped > 0){
					remain -= skipped;
				}else if(stream.read() == -1){
					throw new WaveParseException(1);
				}else{
					--remain;
				}
			}
		}catch(final WaveParseException e){
			// Code-carrying exceptions thrown inside the try are rebuilt with the same code, so
			// they are not wrapped by the general catch below.
			throw new WaveParseException(e.getCode());
		}catch(final Throwable t){
			throw new WaveParseException(t);
		}
	}

	public void close(){
		// Closing runs once. The data stream is closed before the raw stream, and failures are
		// logged so that both closes are attempted.
		if(!closed){
			try{
				dataStream.close();
			}catch(final Exception e){
				LogUtil.debug(LibraryInfo.tag, e);
			}
			try{
				stream.close();

			}catch (final Exception e){
				LogUtil.debug(LibraryInfo.tag, e);
			}
			closed = true;
		}
	}

	public WaveFormat getFormat(){
		return outputFormat;
	}

	public int getDataSize(){
		return dataSize;
	}

	public InputStream getDataStream(){
		if(closed){
			throw new IllegalStateException();
		}
		return dataStream;
	}

	/**
	 * An InputStream view that returns at most dataLength bytes of the base stream and then
	 * reports end of stream; closing it closes the base stream.
	 */
	protected static class LimitedInputStream extends InputStream{
		private InputStream stream;
		private long dataLength, position;
		private boolean closed = false;

		public LimitedInputStream(InputStream baseStream, long dataLength){
			if(baseStream == null){
				throw new NullPointerException("baseStream == null");
			}
			if(dataLength < 0){
				throw new IllegalArgumentException("dataLength out of range: " + dataLength);
			}
			this.stream = baseStream;
			this.dataLength = dataLength;
			this.position = 0;
		}

		private void checkOpen() {
			if(closed){
				throw new IllegalStateException();
			}
		}

		@Override
		public synchronized void close() throws IOException {
			if(!closed){
				stream.close();
				closed = true;
			}
		}

		@Override
		public int read() throws IOException {
			int result = -1;
			// Past the limit, -1 is returned without touching the base stream, and position
			// advances only on a real byte.
			if(position< dataLength){
				if((result = stream.read()) != -1){
					++position;
				}
			}
			return result;
		}

		@Override
		public int read(byte[] buffer) throws IOException {
			return read(buffer, 0, buffer.length);
		}

		@Override
		public int read(byte[] buffer, int byteOffset, int byteCount)
				throws IOException {
			checkOpen();
			if(buffer == null){
				throw new NullPointerException("buffer == null");
			}
			if(byteOffset < 0){
				throw new IllegalArgumentException("offset < 0");
			}
			if(byteCount < 0){
				throw new IllegalArgumentException("length < 0");
			}
			if(byteOffset >= buffer.length){
				throw new ArrayIndexOutOfBoundsException(byteOffset);
			}
			if(byteOffset + byteCount > buffer.length){
				throw new ArrayIndexOutOfBoundsException(buffer.length);
			}

			// Once the limit is reached, -1 is returned; otherwise the request is cut to what
			// remains, so 100 bytes left and a request of 4096 reads at most 100.
			final long remainLength = dataLength - position;
			if(remainLength <= 0){
				return -1;
			}
			final int result;
			if(remainLength < byteCount){
				byteCount = (int) remainLength;
			}
			result = stream.read(buffer, byteOffset, byteCount);
			if(result > 0){
				position += result;
			}
			return result;
		}

		@Override
		public long skip(long byteCount) throws IOException {
			long result = 0;
			if(byteCount < 0){
				throw new IOException();
			}
			// Skipping is cut to the bytes left; position advances by what the base stream
			// actually skipped.
			final long remainLength = dataLength - position;
			if(remainLength < byteCount){
				byteCount = remainLength;
			}
			if(byteCount < 0){
				return result;
			}
			result = stream.skip(byteCount);
			position += result;
			return result;
		}
	}

	/**
	 * The high byte is sign-extended and the low byte masked, so {0x34, 0x12} gives 0x1234 and
	 * {0x00, 0x80} gives -32768.
	 */
	private static short littleEndianShort(byte[] buffer){
		final byte high = buffer[1];
		final byte low = buffer[0];
		short result = (short) (((short) high) << 8);
		result |= ((short) low) & 0x00FF;
		return result;
	}

	/**
	 * Only the top byte keeps its sign; the lower three are masked, so {0x10, 0, 0, 0} gives 16.
	 */
	private static int littleEndianInt(byte[] buffer){
		final byte highHigh = buffer[3];
		final byte high = buffer[2];
		final byte low  = buffer[1];
		final byte lowLow = buffer[0];
		int result = ((int) highHigh) << 24;
		result |= (((int) high) & 0x000000FF) << 16;
		result |= (((int) low ) & 0x000000FF) << 8;
		result |= (((int) lowLow) & 0x000000FF);
		return result;
	}
}
