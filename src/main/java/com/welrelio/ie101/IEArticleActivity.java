/*
 * Shows a web page whose address comes from the launching intent's "URL" extra, and closes on the
 * action bar's Up button. The WebViewClient loads each clicked link back into the same view, so
 * browsing stays on this screen.
 */
package com.welrelio.ie101;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page at the extra "URL", with links kept inside the view.
 */
public class IEArticleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article);

		WebView webView = (WebView) findViewById(R.id.webViewArticle);
		webView.setWebViewClient(new WebViewClient() {
			// Returning true after loading the link here stops the system from handing the URL to
			// an outside browser.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("URL"));

		ActionBar ac = getActionBar();
		if (ac != null)
			ac.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
