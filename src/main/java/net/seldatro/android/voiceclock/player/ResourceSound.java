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
     * @param delay      音声開始までの待ち時間(ms)
     */
    public ResourceSound(int resourceId, int delay) {
        // The ID is kept as given; SoundLoader opens it as a raw resource.
        super(delay);
        this.resourceId = resourceId;
    }
}
