package net.seldatro.android.voiceclock;

/**
 * アプリケーションクラス
 */
public class MyApplication extends VoiceClockAppBase {
}
