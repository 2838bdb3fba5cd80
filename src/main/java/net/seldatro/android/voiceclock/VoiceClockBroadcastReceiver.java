package net.seldatro.android.voiceclock;

/**
 * アプリ固有のメッセージ受信クラス<br>
 * 本クラスは、AndroidManifest.xmlに登録すること
 */
public class VoiceClockBroadcastReceiver extends AppReceiverBase {
}
