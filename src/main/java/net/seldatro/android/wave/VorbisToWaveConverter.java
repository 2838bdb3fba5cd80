/*
 * Decodes the first Vorbis track of an Ogg stream into a 16-bit PCM WAVE file. convert wraps the
 * input in a BasicStream container, finds the track with findVorbisTrack, and builds a WaveFormat
 * from the identification header. It then copies decoded PCM in 256 KiB chunks into a
 * WaveFileWriter, swapping the byte order of each 16-bit sample on the way. The writer is closed
 * before the container, and both are closed in finally blocks, so the WAVE header sizes are
 * patched even when decoding stops early.
 */
package net.seldatro.android.wave;

import de.jarnbjo.ogg.BasicStream;
import de.jarnbjo.ogg.EndOfOggStreamException;
import de.jarnbjo.ogg.LogicalOggStream;
import de.jarnbjo.ogg.PhysicalOggStream;
import de.jarnbjo.vorbis.IdentificationHeader;
import de.jarnbjo.vorbis.VorbisStream;

import net.seldatro.android.util.LogUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class VorbisToWaveConverter extends AudioConverter {

    /**
     * Vorbis オーディオのトラック情報を探して返す
     * @param container コンテナ
     * @return Vorbis オーディオのトラック情報。見つからない場合は null
     * @throws IOException 対象のデータが読み出せなかった場合
     */
    private static VorbisStream findVorbisTrack( final PhysicalOggStream container) throws IOException {
        //  Vorbisのトラックを探す
        for(final Object o: container.getLogicalStreams()){
            // The logical stream list is untyped, so each element is cast, and only the first
            // track reporting the Vorbis MIME type is opened.
            final LogicalOggStream track = (LogicalOggStream) o;
            if("audio/x-vorbis".equals(track.getFormat())){
                //  オーディオトラックの場合はそのトラックを開く
                return new VorbisStream(track);
            }
        }
        //  見つからなかった
        return null;
    }

    @Override
    public void convert(final InputStream input, final File output) throws IOException {
        LogUtil.verbose("", "convert: start");

        final PhysicalOggStream container = new BasicStream(new BufferedInputStream(input));
        try {
            //  Vorbis のトラック情報を取得
            final VorbisStream vorbis = findVorbisTrack(container);
            if(vorbis == null){
                throw new ConversionException("Vorbis audio stream not found");
            }

            //  Vorbis音声の情報を取得する
            final IdentificationHeader audioInfo = vorbis.getIdentificationHeader();
            // Only mono and stereo pass, because the WAVE header written here has no channel mask
            // for more channels.
            if(audioInfo.getChannels() > 2){
                throw new ConversionException("Multi channel audio is not supported");
            }

            //  Vorbis音声の情報から、それを出力するWAVEの形式を設定する
            final WaveFormat outputFormat = new WaveFormat();
            outputFormat.setFormatTag(1);   //  PCM
            outputFormat.setBitsPerSample(16);  //  16 で固定
            outputFormat.setChannels(audioInfo.getChannels());
            // With 16 bits fixed, a frame is channels times two bytes; stereo at 44100 Hz gives
            // blockAlign 4 and avgBytesPerSec 176400.
            outputFormat.setBlockAlign(outputFormat.getChannels()*(outputFormat.getBitsPerSample()/8));
            outputFormat.setSamplesPerSec(audioInfo.getSampleRate());
            outputFormat.setAvgBytesPerSec(outputFormat.getSamplesPerSec()*outputFormat.getBlockAlign());

            // The output buffer matches the decode buffer in size, because swapping bytes keeps
            // the byte count unchanged.
            final byte[] buffer = new byte[256*1024];
            final ByteBuffer byteBuffer = ByteBuffer.allocate(buffer.length);
            //  格納するのは little-endian（変換元は big-endian）
            byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

            final WaveFileWriter writer = new WaveFileWriter(output, outputFormat);
            try {
                //  ストリームから取得できた byte データ数
                int read;
                // readPcm returns the number of bytes decoded; a result of zero or less ends the
                // loop, and end of stream can also arrive as EndOfOggStreamException, which is
                // caught below and simply ends the copy.
                while ((read = vorbis.readPcm( buffer, 0, buffer.length)) > 0) {
                    //  読み込んだ分の byteBuffer を wrap する
                    //  vorbis の音声 PCMフォーマットは16ビットで Big endian
                    final ByteBuffer readBuffer = ByteBuffer.wrap(buffer, 0, read);
                    readBuffer.order(ByteOrder.BIG_ENDIAN);

                    //  wrap した buffer から short になるよう little-endian で格納する
                    while(readBuffer.hasRemaining()){
                        // Reading each short as big-endian and putting it as little-endian swaps
                        // its two bytes, so 0x12 0x34 becomes 0x34 0x12.
                        byteBuffer.putShort(readBuffer.getShort());
                    }

                    // Exactly read bytes are written, the same count that readBuffer consumed, and
                    // clear rewinds byteBuffer for the next chunk.
                    writer.write(byteBuffer.array(), 0, read);
                    byteBuffer.clear();

                    //  次に読み込み
                }
            } catch (final EndOfOggStreamException ignored) {
            } finally {
                // Closing the writer patches the RIFF and data sizes; a failure here is only
                // logged, so it does not hide an exception thrown by the loop.
                try{
                    writer.close();
                }catch(final IOException e){
                    LogUtil.verbose("", "convert: IOException at writer.close", e);
                }
            }
        } finally {
            //  音声解析後は必ず閉じる
            try{
                // The container is closed whatever happened above, and any exception from close is
                // logged instead of thrown.
                container.close();
            } catch ( Exception e) {
                LogUtil.info("", e);
            }
        }
    }

}
