package net.seldatro.android.voiceclock.player;

/**
 * リソースから得られる音声
 */
class ResourceSound extends Sound {
    /**
     * 音声リソースのリソースID
     */
    public final int resourceId;

    /**
     * コンストラクタ
     *
     * @param resourceId 音声リソースのリソースID
     * @param volume     音声の拡大率
     */
    public ResourceSound(int resourceId, int volume) {
        // The ID is kept as given; SoundLoader opens it as a raw resource.
        super(volume);
        this.resourceId = resourceId;
    }
}
