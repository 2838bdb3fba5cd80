/*
 * Service base that feeds each start request into a single worker thread created by the subclass.
 */
package net.seldatro.android.util;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 受け取った{@link Intent}を1つのワーカー({@link QueuedIntentThread})で順に処理するServiceです。<br/>
 * ワーカーは処理中WakeLockを保持し、Intentごとに completeWakefulIntent を呼び、
 * キューが空になるとServiceの停止を試みます。
 */
public abstract class QueuedIntentService extends Service {

    private QueuedIntentThread thread;

    /**
     * Intentを処理するワーカーを生成します。
     */
    protected abstract QueuedIntentThread createThread();

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A finished worker is replaced by a new one on the next start request. onStartCommand and
        // onDestroy both run on the main thread, so thread is never touched concurrently from
        // here.
        if (thread == null || thread.isFinished()) {
            thread = createThread();
            thread.start();
        }
        thread.enqueue(intent, startId);
        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service to redeliver intents.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (thread != null) {
            thread.requestStop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null means clients cannot bind, so the service works only through start
        // requests.
        return null;
    }
}
