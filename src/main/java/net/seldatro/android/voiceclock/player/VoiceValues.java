/*
 * Abstract holder of the delays and raw-resource IDs used to build a spoken time announcement. The
 * constructor reads three delays from an integer-array resource and fills fixed ID tables. The
 * hour tables are indexed 0 to 23. In the minute tables, index 0 holds 0, meaning no sound.
 * Subclasses supply getSounds and getTitle and can read voiceDelay, which starts at 0 until
 * setVoiceDelay is called.
 */
package net.seldatro.android.voiceclock.player;

import android.content.Context;
import android.content.res.Resources;

import net.seldatro.android.resource.R;

/**
 * アプリに定義する音声のリソースIDを保持するクラス
 */
abstract class VoiceValues {
    /**
     * 読み上げ遅延時間(ms)
     */
    int voiceDelay;

    /**
     * 遅延時間(1番目)
     */
    final int firstDelay;

    /**
     * 遅延時間(2番目)
     */
    final int secondDelay;

    /**
     * 遅延時間(3番目)
     */
    final int thirdDelay;

    /**
     * 時(hour)の名称を表す音声のリソースID
     */
    final int[] hourNameIds;

    /**
     * 時(hour)をコード表記した音声のリソースID
     */
    final int[] hourCodeIds;

    /**
     * 分のすぐ前に読むフレーズ(音声)のリソースIDの配列
     */
    final int[] minuteTitleIds;

    /**
     * 分をコード表記した音声のリソースID
     */
    final int[] minuteCodeIds;

    /**
     * 分の名称を表す音声のリソースID
     */
    final int[] minuteNameIds;

    /**
     * All tables are fixed at construction; only voiceDelay can change afterwards.
     */
    VoiceValues(Context context) {
        final Resources res = context.getResources();

        // 遅延時間を読み込む
        final int[] ids;
        // The resource array must have at least three values, or the lookups below throw
        // ArrayIndexOutOfBoundsException.
        ids = res.getIntArray(R.array.voice_delay_values);
        firstDelay = ids[0];
        secondDelay = ids[1];
        thirdDelay = ids[2];

        // リソースIDを取得
        hourNameIds = new int[]{
                R.raw.hn0,
                R.raw.hn1,
                R.raw.hn2,
                R.raw.hn3,
                R.raw.hn4,
                R.raw.hn5,
                R.raw.hn6,
                R.raw.hn7,
                R.raw.hn8,
                R.raw.hn9,
                R.raw.hn10,
                R.raw.hn11,
                R.raw.hn12,
                R.raw.hn13,
                R.raw.hn14,
                R.raw.hn15,
                R.raw.hn16,
                R.raw.hn17,
                R.raw.hn18,
                R.raw.hn19,
                R.raw.hn20,
                R.raw.hn21,
                R.raw.hn22,
                R.raw.hn23,
        };

        // Same layout as hourNameIds: 24 entries indexed directly by hour 0 to 23.
        hourCodeIds = new int[]{
                R.raw.hc0,
                R.raw.hc1,
                R.raw.hc2,
                R.raw.hc3,
                R.raw.hc4,
                R.raw.hc5,
                R.raw.hc6,
                R.raw.hc7,
                R.raw.hc8,
                R.raw.hc9,
                R.raw.hc10,
                R.raw.hc11,
                R.raw.hc12,
                R.raw.hc13,
                R.raw.hc14,
                R.raw.hc15,
                R.raw.hc16,
                R.raw.hc17,
                R.raw.hc18,
                R.raw.hc19,
                R.raw.hc20,
                R.raw.hc21,
                R.raw.hc22,
                R.raw.hc23,
        };

        // 先頭(0)は音声なし
        minuteTitleIds = new int[]{
                0,
                R.raw.mt1,
                R.raw.mt2,
                R.raw.mt3,
                R.raw.mt4,
                R.raw.mt5,
        };

        // Six entries, indices 0 to 5, with index 0 set to 0 as in minuteTitleIds. Zero is not a
        // valid Android resource ID, so such an entry must not reach SoundLoader, which opens
        // every ID as a raw resource.
        minuteCodeIds = new int[]{
                0,
                R.raw.mc1,
                R.raw.mc2,
                R.raw.mc3,
                R.raw.mc4,
                R.raw.mc5,
        };

        // Ten entries, indices 0 to 9. Index 0 again holds 0 and has no sound.
        minuteNameIds = new int[]{
                0,
                R.raw.mn1,
                R.raw.mn2,
                R.raw.mn3,
                R.raw.mn4,
                R.raw.mn5,
                R.raw.mn6,
                R.raw.mn7,
                R.raw.mn8,
                R.raw.mn9
        };
    }

    /**
     * Stored without a range check; getSounds adds it to the offsets of the later segments.
     */
    void setVoiceDelay(int voiceDelay) {
        // The constructor never sets this field, so it stays 0 until this is called.
        this.voiceDelay = voiceDelay;
    }


    /**
     * 再生対象となる音声の一覧を返す
     *
     * @return 音声
     */
    abstract Sound[] getSounds();

    /**
     * 音声リストの名称を取得する
     *
     * @return 音声リストの名称
     */
    abstract String getTitle();
}
