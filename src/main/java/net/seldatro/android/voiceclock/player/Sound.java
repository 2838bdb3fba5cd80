package net.seldatro.android.voiceclock.player;

/**
 * 再生対象を表すクラス
 */
abstract class Sound {
    /**
     * 音声開始までの待ち時間(ms)
     */
    public int delay;

    /**
     * The delay is stored as given, with no range check.
     */
    Sound(int delay) {
        this.delay = delay;
    }
}
