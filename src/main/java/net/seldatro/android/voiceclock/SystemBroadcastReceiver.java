package net.seldatro.android.voiceclock;

/**
 * 各種システムメッセージ受信クラス<br>
 * 本クラスは、AndroidManifest.xmlに登録すること
 */
public class SystemBroadcastReceiver extends AppReceiverBase {
}
