/*
 * Turns each Sound into raw audio bytes. Its raw resource is converted by AudioConverter into a
 * cache file named after the resource ID. The file is then read fully into memory and deleted, and
 * the bytes are wrapped with the sound's delay in a RawVoiceSegment. The output keeps the input
 * order, one segment per sound.
 */
package net.seldatro.android.voiceclock.player;

import android.content.Context;
import android.content.res.Resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import net.seldatro.android.util.LogUtil;
import net.seldatro.android.wave.AudioConverter;

/**
 * Sound配列からRawVoiceSegment配列を作成するクラス
 */
class SoundLoader {

    /**
     * Sound配列からRawVoiceSegment配列を作成する
     * @param context    Context
     * @param sounds     再生対象の音声の配列
     * @return RawVoiceSegment配列
     * @throws IOException 読込中の例外
     */
    static RawVoiceSegment[] loadSounds(Context context, Sound[] sounds) throws IOException {
        final ArrayList<RawVoiceSegment> segmentArray = new ArrayList<>(sounds.length);
        final Resources resource = context.getResources();
        final File cacheDir = context.getCacheDir();

        for (Sound sound : sounds) {
            // Every element must be a ResourceSound; any other Sound subclass throws
            // ClassCastException here.
            final ResourceSound resourceSound = (ResourceSound) sound;
            final int resId = resourceSound.resourceId;
            // The file name depends only on the resource ID, so a repeated resource reuses the
            // same path. Deleting the file each time keeps that reuse from mixing data.
            final File tmpFile = new File(cacheDir, String.valueOf(resId));

            AudioConverter.create(context).convert(resource.openRawResource(resId), tmpFile);

            final byte[] bytes = new byte[(int) tmpFile.length()];
            final InputStream is = new FileInputStream(tmpFile);
            // A single read may return fewer bytes than the file length. The shortfall is only
            // logged, so the unread tail stays zero-filled.
            final long readBytes = is.read(bytes);
            if (readBytes != bytes.length) {
                LogUtil.warn("PlayerUtils", "Failed to read tmp file. file length=" + bytes.length + ", actual read=" + readBytes);
            }
            is.close();

            // A failed delete is only logged, and loading goes on with the next sound.
            if (!tmpFile.delete()) {
                LogUtil.warn("PlayerUtils", "Failed to delete tmp file");
            }

            // The delay is carried over unchanged from the source sound.
            segmentArray.add(new RawVoiceSegment(bytes, sound.delay));
        }

        return segmentArray.toArray(new RawVoiceSegment[0]);
    }
}
