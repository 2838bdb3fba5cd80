/*
 * Abstract base for threads that play a Sound array. The caller sets the stream type, looping and
 * listener before play runs. cancel lets another thread stop playback by setting a flag and waking
 * any thread waiting on this object's monitor.
 */
package net.seldatro.android.voiceclock.player;

import android.content.Context;
import android.media.AudioManager;

/**
 * 再生対象の音声を再生するスレッド
 */
abstract class PlayerThread extends Thread {
    /**
     * Defaults to the music stream until setStreamType is called.
     */
    protected int streamType = AudioManager.STREAM_MUSIC;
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
     * The flag is set before notifyAll so that a subclass thread woken from wait() on this object
     * sees the cancellation when it checks.
     */
    public void cancel() {
        cancelled = true;
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * 音声ストリームタイプを設定する
     *
     * @param streamType 音声ストリームタイプ
     */
    public void setStreamType(int streamType) {
        this.streamType = streamType;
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
        void onError();
        void onContinue();
        void onPrepare(PlayerThread playerThread);
        void onCompletion();
    }
}
