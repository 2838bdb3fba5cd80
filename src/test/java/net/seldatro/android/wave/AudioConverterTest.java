package net.seldatro.android.wave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioConverterTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void oggVorbisBecomesWaveWithTheInputsFormat() throws IOException {
        final File output = new File(context.getCacheDir(), "tone.wav");
        try (InputStream input = getClass().getResourceAsStream("/wave/tone.ogg")) {
            AudioConverter.create(context).convert(input, output);
        }

        final WaveReader reader = new WaveReader(new FileInputStream(output));
        try {
            final WaveFormat format = reader.getFormat();
            assertEquals(1, format.getFormatTag());
            assertEquals(2, format.getChannels());
            assertEquals(22050, format.getSamplesPerSec());
            assertEquals(16, format.getBitsPerSample());
            assertEquals(4, format.getBlockAlign());
            // the data chunk holds every decoded sample and nothing else: 0.25 s of stereo 16-bit
            assertEquals(output.length() - 44, reader.getDataSize());
            final int frames = reader.getDataSize() / format.getBlockAlign();
            assertTrue("frames: " + frames, Math.abs(frames - 5512) < 256);
        } finally {
            reader.close2();
        }
    }

    @Test
    public void inputItCannotConvertIsRefused() throws IOException {
        final File output = new File(context.getCacheDir(), "bad.wav");
        final byte[] text = "this is no ogg vorbis stream".getBytes("US-ASCII");
        try {
            AudioConverter.create(context).convert(new ByteArrayInputStream(text), output);
            fail("converted data that is no Ogg Vorbis");
        } catch (IOException expected) {
            // the Ogg reader refuses it
        }
        try (InputStream input = getClass().getResourceAsStream("/wave/three_channels.ogg")) {
            AudioConverter.create(context).convert(input, output);
            fail("converted three channels");
        } catch (ConversionException expected) {
            assertEquals("Multi channel audio is not supported", expected.getMessage());
        }
    }
}
