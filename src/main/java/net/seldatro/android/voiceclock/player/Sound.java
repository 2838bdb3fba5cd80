package net.seldatro.android.voiceclock.player;

/**
 * 再生対象を表すクラス
 */
abstract class Sound {
    /**
     * 音声の拡大率
     */
    public int volume;

    /**
     * Volume is stored as given, with no range check.
     */
    Sound(int volume) {
        this.volume = volume;
    }
}
