package com.velvovan.DCPortableGameClient.Utility;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * In-app browser started by DCPlatformKit.openURLWithInAppBrowser. The URL comes under the
 * ACTION_WEB_SEARCH extra key.
 */
public class WebViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final boolean bEnableAutoUrlDetection = getIntent().getBooleanExtra("enable_auto_url_detection", false);

		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String sUrl) {
				// With auto detection a link that is not http or https goes to the app that
				// handles it, if any; every other link loads here.
				if (bEnableAutoUrlDetection)
				{
					Uri uri = Uri.parse(sUrl);
					if (!"http".equals(uri.getScheme()) && !"https".equals(uri.getScheme()))
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						if (intent.resolveActivity(getPackageManager()) != null)
						{
							startActivity(intent);
							return true;
						}
					}
				}
				return false;
			}
		});
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(Intent.ACTION_WEB_SEARCH));
	}
}
