/*
 * Tests of AudioConverter and WaveReader. A bundled Ogg Vorbis resource is decoded to a WAV file
 * whose header and data size are read back, a hand-built WAVE_FORMAT_EXTENSIBLE file with an
 * odd-sized chunk is parsed through a small-buffered stream, and input that is not Ogg Vorbis or
 * has three channels must be refused with the expected exception.
 */
package net.seldatro.android.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class AudioConverterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void oggVorbisBecomesWaveWithTheInputsFormat() throws IOException {
        final File output = new File(context.getCacheDir(), "tone.wav");
        try (InputStream input = getClass().getResourceAsStream("/wave/tone.ogg")) {
            AudioConverter.create(context).convert(input, output);
        }

        // The reader keeps the file stream open until it is closed in the finally block, even when
        // an assertion fails.
        final WaveReader reader = new WaveReader(new FileInputStream(output));
        try {
            final WaveFormat format = reader.getFormat();
            // Tag 1 is plain PCM, and the channel count and rate follow the input.
            assertEquals(1, format.getFormatTag());
            assertEquals(2, format.getChannels());
            assertEquals(22050, format.getSamplesPerSec());
            assertEquals(16, format.getBitsPerSample());
            // Block align is channels × bytes per sample: 2 × 16 / 8 = 4 bytes per frame.
            assertEquals(4, format.getBlockAlign());
            // the data chunk holds every decoded sample and nothing else: 0.25 s of stereo 16-bit
            assertEquals(output.length() - 44, reader.getDataSize());
            final int frames = reader.getDataSize() / format.getBlockAlign();
            // 0.25 s at 22050 Hz is 5512.5 frames; the decoder's count may differ from 5512 by up
            // to 255 frames.
            assertTrue("frames: " + frames, Math.abs(frames - 5512) < 256);
        } finally {
            reader.close();
        }
    }

    @Test
    public void waveWithTheExtensibleFormatAndAnOddSizedChunkIsRead() throws IOException {
        // 84 bytes in total: 12 for the RIFF header, 8 + 40 for fmt, 8 + 3 + 1 pad for LIST and 8
        // + 4 for data.
        final ByteBuffer wave = ByteBuffer.allocate(84).order(ByteOrder.LITTLE_ENDIAN);
        // The 40-byte fmt body holds tag 0xFFFE, 1 channel, 8000 Hz, 16000 bytes per second, block
        // align 2 and 16 bits, then an extension size of 22 and 22 extension bytes.
        wave.put("RIFFxxxxWAVEfmt ".getBytes("US-ASCII")).putInt(40).putShort((short) 0xFFFE).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16).putShort((short) 22).put(new byte[22]);
        // three bytes of list data and the pad byte after them
        wave.put("LIST".getBytes("US-ASCII")).putInt(3).put(new byte[4]);
        // The data chunk holds four bytes, 1 to 4.
        wave.put("data".getBytes("US-ASCII")).putInt(4).put(new byte[]{1, 2, 3, 4});
        // a buffered stream skips no further than its buffer holds
        final WaveReader reader = new WaveReader(new BufferedInputStream(new ByteArrayInputStream(wave.array()), 6));
        // The tag was written as the short -2 and must come back unsigned as 0xFFFE (65534).
        assertEquals(0xFFFE, reader.getFormat().getFormatTag());
        assertEquals(4, reader.getDataSize());
        final byte[] data = new byte[8];
        // An 8-byte read returns only 4 because the data stream stops at the chunk's size.
        assertEquals(4, reader.getDataStream().read(data));
        // data[3] equal to 4 shows the pad byte after the odd-sized LIST chunk was skipped;
        // otherwise the data chunk would be read one byte off.
        assertEquals(4, data[3]);
        reader.close();
    }

    @Test
    public void inputItCannotConvertIsRefused() throws IOException {
        final File output = new File(context.getCacheDir(), "bad.wav");
        final byte[] text = "this is no ogg vorbis stream".getBytes("US-ASCII");
        try {
            // Plain ASCII text is not an Ogg stream, so the converter must fail with an
            // IOException before any audio is converted.
            AudioConverter.create(context).convert(new ByteArrayInputStream(text), output);
            fail("converted data that is no Ogg Vorbis");
        } catch (IOException expected) {
            // the Ogg reader refuses it
        }
        try (InputStream input = getClass().getResourceAsStream("/wave/three_channels.ogg")) {
            AudioConverter.create(context).convert(input, output);
            fail("converted three channels");
        } catch (ConversionException expected) {
            // The three-channel resource is valid Ogg Vorbis, so the refusal comes from the
            // channel check, with this exact message.
            assertEquals("Multi channel audio is not supported", expected.getMessage());
        }
    }
}
