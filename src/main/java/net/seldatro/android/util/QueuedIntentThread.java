/*
 * Runs queued service Intents one at a time on a background thread while holding a partial wake
 * lock. enqueue adds an IntentTask and wakes the thread. run acquires the lock and calls
 * processQueue, which passes each task to onHandleTask and completes its wakeful hold. When the
 * queue empties, processQueue asks waitForTask whether to continue. waitForTask either lets the
 * subclass's trySelfStop end the loop, or waits in 250 ms slices for enqueue or requestStop.
 * stopped and finished are volatile flags shared between callers and the worker.
 */
package net.seldatro.android.util;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * {@link Intent}のキューを破棄することなく順番に処理するためのクラスです。<br/>
 */
public abstract class QueuedIntentThread extends Thread {

	/**
	 * コンストラクター<br/>
	 * スレッドインスタンスを生成します。<br/>
	 * スレッド自体はrunが呼ばれるまで始まりません。
	 * @param context コンテキスト
	 */
	public QueuedIntentThread(final Context context) {
		super();
		this.context = context;
		taskQueue = new ConcurrentLinkedQueue<IntentTask>();
	}

	/**
	 * スレッドを停止させるよう要求します。<br/>
	 * 実際にスレッドが停止されるのは現在処理中のIntentがあった場合それが
	 * {@link #onHandleTask(IntentTask)}から復帰された後となります。<br/>
	 */
	public synchronized void requestStop() {
		stopped = true;
		notifyAll();
	}

	/**
	 * {@link Intent}をキューに格納します。
	 * @param intent ServiceIntetとして受け取った{@link Intent}
	 * @param startId ServiceのstartId
	 */
	public synchronized void enqueue(final Intent intent, final int startId) {
		// The add and notify run under the same lock that waitForTask waits on, so an enqueue
		// cannot slip between its locked empty check and its wait.
		taskQueue.add(createTask(intent, startId));
		notifyAll();
	}

	/**
	 * {@link IntentTask}でラップした{@link Intent}を新規に生成します。
	 * @param intent ServiceIntetとして受け取った{@link Intent}
	 * @param startId ServiceのstartId
	 */
	protected IntentTask createTask(final Intent intent, final int startId) {
		return new IntentTask(intent, startId);
	}

	/**
	 * 単一の{@link Intent}を処理します。<br/>
	 * この{@link IntentTask}を処理し終わった時点で、{@link IntentTask#intent}に対する完了処理が呼ばれます。
	 * @param intentTask {@link #enqueue(Intent, int)}でキューに加えられた{@link IntentTask}。
	 */
	protected abstract void onHandleTask(final IntentTask intentTask);

	/**
	 * キューを処理し終えた時にServiceを停止させるか否かを確認します。<br/>
	 * 実装はServiceに依存するため、具体的な手段は実装しているServiceの開発者に任されています。<br/>
	 * この確認は{@link #onHandleTask(IntentTask)}で処理中のIntentがない時にのみ発生します。<br/>
	 * @param finalStartId 最後に処理した{@link IntentTask}のstartID
	 * @return Serviceを停止させるならtrue
	 */
	protected abstract boolean trySelfStop(final int finalStartId);

	/**
	 * {@link #taskQueue}が空の間、タスクの追加を待機するか、Serviceの停止を試みます。<br/>
	 * 戻り値が"false"の場合、キューを再チェックする必要があります。<br/>
	 * @param lastTask 最後に処理した{@link IntentTask}
	 * @return {@link #taskQueue}が空のままServiceを停止させる場合、true
	 */
	protected boolean waitForTask(final IntentTask lastTask) {
		boolean result = true;
		while(taskQueue.isEmpty()){
			// lastTask is null only before the first task has been handled, so a thread that has
			// run nothing just waits instead of offering to stop.
			if(lastTask != null){
				// キューが空になったのでServiceの停止を試みる
				if (trySelfStop(lastTask.startId)) {
					finished = true;
				} else {
					// Serviceを停止しない場合、キューを再チェックする
					result = false;
				}
				// A false return makes processQueue loop and call back in, so trySelfStop is asked
				// again with the same startId until it agrees or a task arrives.
				return result;
			}else{
				// キューが空の場合、requestStop()もしくはenqueue()の呼び出しを待つ
				synchronized(this){
					if(stopped){
						// requestStop()が呼ばれた場合、呼び出し元のループで終了させる
						return false;
					}
					// 直前のチェックの後にenqueue()で追加されているかも知れないため、ロック内で再チェックする
					if(taskQueue.isEmpty()){
						try {
							// 待たなくても定期的に気付ければいいので250ms待機とする
							// requestStop()やenqueue()にてnotifyを呼ぶのでその場合待機せずに処理を再開するはず
							wait(250);
						} catch (InterruptedException e) {
							LogUtil.debug("ServiceIntentThread", e);
						}
					}
				}
			}
		}
		// Reached only once the queue is non-empty; returning false tells processQueue to run its
		// loop body and drain it.
		LogUtil.debug("ServiceIntentThread", "PST: New task found.");
		result = false;
		return result;
	}

	/**
	 * {@link #taskQueue}を処理します。
	 */
	private void processQueue() {
		IntentTask lastTask = null;
		// requestStop()が呼ばれておらず、キューにIntentがあるかServiceを停止しない間ループ
		while(!stopped && (!taskQueue.isEmpty() || !waitForTask(lastTask))){
			if(stopped){
				finished = true;
				break;
			}
			while(!taskQueue.isEmpty()){
				final IntentTask holdTask;
				// The poll is locked like enqueue's add; a null poll just ends this drain pass.
				synchronized(this) {
					holdTask = taskQueue.poll();
					if (holdTask == null) {
						break;
					}
				}
				try{
					onHandleTask(holdTask);
				}catch (Exception e){
					LogUtil.warn("ServiceIntentThread", e);
				}finally{
					// The finally completes the wakeful Intent even when onHandleTask throws,
					// since handler exceptions are only logged.
					android.support.v4.content.WakefulBroadcastReceiver.completeWakefulIntent(holdTask.intent);
				}
				lastTask = holdTask;
			}
			if(stopped){
				finished = true;
				break;
			}
			// キューが空になったのでtrySelfStop()の機会
		}

		// while()条件によりループを抜けた場合、finishedが設定されていないため設定する
		finished = true;
	}

	/**
	 * ServiceIntentThreadが停止しているか否かを取得します。<br/>
	 * {@link #requestStop()}を呼んでから停止するまでに時間が必要な処理を行っている場合、
	 * {@link #requestStop()}とisFinished()が"true"になる間のズレが発生します。<br/>
	 * @return 処理が停止している場合、true
	 */
	public boolean isFinished(){
		return finished;
	}

	/**
	 * The wake lock is released in finally, so it is dropped even if processQueue throws.
	 */
	@Override
	public void run() {
		// 処理中にCPUがスリープしないようWakeLockを保持する
		final PowerManager.WakeLock wakeLock = WakeLocks.newWakeLock(context, getClass().getName());
		try {
			wakeLock.acquire();
			LogUtil.verbose("ServiceIntentThread", "start");
			processQueue();
		} finally {
			LogUtil.verbose("ServiceIntentThread", "end");
			wakeLock.release();
		}
	}

	/**
	 * {@link #taskQueue}の要素としての{@link Intent}を保持するクラスです。<br/>
	 */
	public static class IntentTask {
		public IntentTask(final Intent intent, final int startId){
			this.intent = intent;
			this.startId = startId;
		}
		public final Intent intent;
		public final int startId;
	}

    /**
     * {@link Intent}のキューを保持します。
     */
    protected final ConcurrentLinkedQueue<IntentTask> taskQueue;

    /**
     * WakeLockを得るためのコンテキストです。
     */
    protected final Context context;

    /**
     * ServiceIntentThread自身に終了を要求するためのフラグを表します。
     */
    protected volatile boolean stopped = false;

    /**
     * ServiceIntentThreadが終了しているか否かを表します。
     */
    protected volatile boolean finished = false;
}
