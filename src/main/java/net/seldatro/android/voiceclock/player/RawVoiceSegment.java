package net.seldatro.android.voiceclock.player;

/**
 * 生音声データを表す。
 */
class RawVoiceSegment extends Sound {
    /**　生音声データ */
    public byte [] audioData;

    /**
     * コンストラクタ
     * @param audioData 生音声データ
     * @param delay 音声開始時間(ms)
     */
    public RawVoiceSegment(byte [] audioData, int delay){
        super(delay);
        // ThreadedPlayer sets this to null after preparing the sequencer.
        this.audioData = audioData;
    }
}
