/*
 * Displays the about page from the app's assets in a WebView found in the content view, which this
 * class never sets itself.
 */
package net.seldatro.android.voiceclock;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * このアプリケーションに関する情報を表示する画面です．<br />
 * 
 */
public class AboutScreen extends BaseActivity {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final WebView view = (WebView) this.findViewById(R.id.webview_html);
		view.loadUrl("file:///android_asset/about.html");
	}
}
