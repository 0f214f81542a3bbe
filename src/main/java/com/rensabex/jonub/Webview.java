package com.rensabex.jonub;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows a tour page in a WebView. The file:/// URL comes under the extra key "value".
 */
public class Webview extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("value"));
	}
}
