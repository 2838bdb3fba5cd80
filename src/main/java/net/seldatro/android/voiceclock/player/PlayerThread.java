package net.seldatro.android.voiceclock.player;

import android.content.Context;

/**
 * 再生対象の音声を再生するスレッド
 */
abstract class PlayerThread extends Thread {
    /**
     * Defaults to three repetitions until setRepeat is called.
     */
    protected int repeat = 3;
    protected boolean looping = false;
    protected boolean cancelled = false;
    protected final Sound[] sounds;
    protected final Context context;
    protected PlayerListener listener;

    public PlayerThread(Context context, Sound[] sounds) {
        this.context = context;
        this.sounds = sounds;
    }

    abstract public void play();

    /**
     * The flag is set before waking waiters, so a thread woken from wait on this object sees the
     * cancellation.
     */
    public void cancel() {
        cancelled = true;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * 繰り返し回数を設定する
     *
     * @param repeat 繰り返し回数
     */
    public void setRepeat(int repeat) {
        this.repeat = repeat;
    }

    /**
     * リスナーを設定する
     *
     * @param listener リスナー
     */
    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public interface PlayerListener {
        void onStart();
        void onComplete();
        void onStop(PlayerThread playerThread);
        void onError3();
    }
}
