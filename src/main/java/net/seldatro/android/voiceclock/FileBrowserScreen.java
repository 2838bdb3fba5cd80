package net.seldatro.android.voiceclock;

import net.seldatro.android.voiceclock.service.FileBrowserScreenBase;

/**
 * ファイルブラウザ画面
 */
public class FileBrowserScreen extends FileBrowserScreenBase {
}
