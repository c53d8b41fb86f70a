/*
 * Shows a remote feedback page inside a WebView and keeps the user inside the app while it loads.
 * The page URL is built from global settings plus a viewed count, which is taken from saved state
 * or the launching intent. The screen orientation is fixed at launch. MyWebViewClient shows and
 * hides the progress bar around each page load, and MyWebChromeViewClient feeds intermediate
 * progress through setValue. A main-frame load error replaces the page with an inline HTML
 * message.
 */
package com.welrelio.ie101V1;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.Surface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welrelio.ie101.GlobalVars;
import com.welrelio.ie101.R;

public class OnlineFeedbackActivity extends Activity {
	/**
	 * Stays 0 unless saved state or intent extras supply it; onSaveInstanceState writes it back so
	 * a recreated activity keeps the same value.
	 */
	int NumTViewed;

	WebView myWebView = null;
	ProgressBar loadingBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_feedback);
		// Pins the screen to whatever orientation it has now; see lockOrientation for how rotation
		// picks normal or reverse.
		lockOrientation();
		// Saved state is checked before the intent, so after recreation the stored count is used
		// even if extras exist.
		if (savedInstanceState != null)
			NumTViewed = savedInstanceState.getInt("NumTViewed");
		else if (getIntent().getExtras() != null)
			NumTViewed = getIntent().getExtras().getInt("NumTViewed");

		loadingBar = (ProgressBar) findViewById(R.id.progressBarOnlineFeedback);
		// 100 matches the 0–100 scale that onProgressChanged reports, so progress values are
		// passed through unchanged.
		loadingBar.setMax(100);

		myWebView = (WebView) findViewById(R.id.webViewOnlineFeedback);
		// enable js
		myWebView.getSettings().setJavaScriptEnabled(true);
		// prevent link launches in external browser
		myWebView.setWebViewClient(new MyWebViewClient());
		// Both clients drive loadingBar: the WebViewClient at page start and finish, the
		// WebChromeClient in between.
		myWebView.setWebChromeClient(new MyWebChromeViewClient());
		// With NumTViewed 3 the query reads "?username=<user>&viewed=3&a=<app id>&dbv=<db
		// version>" appended to the feedback base plus "TestFeedback101".
		String url = GlobalVars.gFeedbackURL + "TestFeedback101" + "?username="
				+ GlobalVars.gUserName + "&viewed="
				+ String.valueOf(NumTViewed) + "&a="
				+ String.valueOf(GlobalVars.gAppID) + "&dbv="
				+ GlobalVars.gDBVersion;
		myWebView.loadUrl(url);

		initActionBar();
	}

	/**
	 * Shared by both inner clients; only sets progress, while visibility is switched in
	 * onPageStarted and onPageFinished.
	 */
	public void setValue(int newProgress) {
		loadingBar.setProgress(newProgress);
	}

	/**
	 * Maps the configuration orientation and display rotation to a fixed requested orientation;
	 * below Gingerbread only plain landscape or portrait is requested. In landscape, rotation 0 or
	 * 90 gives LANDSCAPE and 180 or 270 gives REVERSE_LANDSCAPE; in portrait, 0 or 270 gives
	 * PORTRAIT and 90 or 180 gives REVERSE_PORTRAIT, so a phone held upside down (180) locks to
	 * REVERSE_PORTRAIT. Any other orientation value matches no case and leaves the orientation
	 * free.
	 */
	@SuppressLint("InlinedApi")
	private void lockOrientation() {

		switch (getResources().getConfiguration().orientation) {
		case Configuration.ORIENTATION_LANDSCAPE:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			} else {
				int rotation = getWindowManager().getDefaultDisplay()
						.getRotation();
				// if rotation is 0 or 1
				if (rotation == Surface.ROTATION_0
						|| rotation == Surface.ROTATION_90) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				}
			}
			break;

		case Configuration.ORIENTATION_PORTRAIT:
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				int rotation = getWindowManager().getDefaultDisplay()
						.getRotation();

				if (rotation == Surface.ROTATION_0
						|| rotation == Surface.ROTATION_270) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				}
			}
			break;

		}
	}

	/**
	 * The home item is the Up arrow enabled in initActionBar and closes the page; other items get
	 * default handling and its result.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * The action bar exists only from Honeycomb and can be null for themes without one; any
	 * exception is swallowed so a missing bar does not stop the screen.
	 */
	@SuppressLint("NewApi")
	private void initActionBar() {
		int sdkVersion = Build.VERSION.SDK_INT;
		try {
			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar ac = getActionBar();
				if (ac != null)
					ac.setDisplayHomeAsUpEnabled(true);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Stores the count under the same key onCreate reads it back from.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("NumTViewed", NumTViewed);
		super.onSaveInstanceState(outState);
	}

	private class MyWebViewClient extends WebViewClient {
		/**
		 * Returning true after loadUrl tells WebView the navigation is handled here, so each link
		 * opens in this same view.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		/**
		 * Runs for every finished load, including the inline error page, so the bar is always
		 * hidden afterwards.
		 */
		public void onPageFinished(WebView view, String url) {
			loadingBar.setVisibility(WebView.GONE);
			setValue(100);
			super.onPageFinished(view, url);
		}

		/**
		 * Each new page, error page included, shows the bar again from 0.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loadingBar.setVisibility(WebView.VISIBLE);
			setValue(0);
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * API 23 callback. A connection error, or an error of a resource inside the page, returns
		 * early and leaves the page as it is. Any other error replaces it with the inline message.
		 */
		@TargetApi(23)
		public void onReceivedError(WebView view, WebResourceRequest request,
				WebResourceError error) {
			if (error.getErrorCode() == WebViewClient.ERROR_CONNECT || !request.isForMainFrame()) {
				return;
			}
			String errorMsg = "<html><body><b>Aw, Snap. Error connecting to IE Home server</b><br>";
			errorMsg += "It wasn't me. It would be because: <br>";
			errorMsg += "<ul><li>You were not connected to the internet</>";
			errorMsg += "<li>Our server was offline (to be updated - be sure that we are working hard to get it back online soon)</li>";
			errorMsg += "<li>Of something else!!!</li>";
			errorMsg += "</body></html>";
			// Loading this page fires onPageStarted and onPageFinished again, which resets and
			// then hides the progress bar.
			view.loadData(errorMsg, "text/html", null);
			return;
		}

		/**
		 * Older-style callback for platforms before API 23; unlike the newer one it makes no
		 * exception for connection errors and always swaps in the message page.
		 */
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			String errorMsg = "<html><body><b>Aw, Snap. Error connecting to IE Home server</b><br>";
			errorMsg += "It wasn't me. It would be because: <br>";
			errorMsg += "<ul><li>You were not connected to the internet</>";
			errorMsg += "<li>Our server was offline (to be updated - be sure that we are working hard to get it back online soon)</li>";
			errorMsg += "<li>Of something else!!!</li>";
			errorMsg += "</body></html>";
			view.loadData(errorMsg, "text/html", null);
			return;
		}
	}

	/**
	 * Forwards each 0–100 progress update to setValue.
	 */
	private class MyWebChromeViewClient extends WebChromeClient {

		public void onProgressChanged(WebView view, int newProgress) {
			setValue(newProgress);
			super.onProgressChanged(view, newProgress);
		}

	}
}
