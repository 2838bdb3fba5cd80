/*
 * Shows the bundled usage.html asset in the webview_html view, which must already be in the layout
 * set up by super.onCreate.
 */
package net.seldatro.android.voiceclock;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * 使い方ヘルプを表示するためのアクティビティです。
 */
public class UsageScreen extends BaseActivity {
	/**
	 * アクティビティの生成
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        WebView wv = (WebView) findViewById(R.id.webview_html);
        wv.loadUrl("file:///android_asset/usage.html");
	}
}
