/*
 * Forwards each non-null broadcast to the control service named by the subclass and holds a wake
 * lock through the handoff.
 */
package net.seldatro.android.voiceclock.common;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import net.seldatro.android.util.LogUtil;

public abstract class VoiceClockReceiver extends WakefulBroadcastReceiver {

    /**
     * 処理を引き継ぐコンポーネントのクラス群を返します。
     */
    protected abstract AlarmController.ComponentClasses getTargetClass();

    @Override
    public void onReceive(Context context, Intent baseIntent) {
        if (baseIntent == null) {
            LogUtil.warn("BroadcastReceiver", "intent == null");
            return;
        }

        // Only a copy is retargeted, so the delivered intent stays untouched. startWakefulService
        // keeps the wake lock until that service completes the wakeful intent.
        final Intent intent = (Intent) baseIntent.clone();

        // 処理を ctrlService に引き継ぎます。
        intent.setClass(context, getTargetClass().getCtrlServiceClass());
        WakefulBroadcastReceiver.startWakefulService(context, intent);
    }

}
