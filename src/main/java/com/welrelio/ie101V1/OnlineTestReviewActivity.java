/*
 * Shows the online review of one test in a WebView, identified by a TestID from saved state or the
 * launching intent, and may show an interstitial ad when the user leaves. onCreate builds the page
 * URL, creates the interstitial and sets mNoAds from the app type, a global permission flag and
 * the time since the last ad click. If ads are allowed, a delayed runnable starts the ad load.
 * onPause shows the ad once it has loaded, and onDestroy cancels a still-pending load. Page
 * progress and error handling work as on the feedback screen.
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
import android.os.Handler;
import android.view.MenuItem;
import android.view.Surface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.welrelio.ie101.GlobalVars;
import com.welrelio.ie101.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class OnlineTestReviewActivity extends Activity {
	/**
	 * Empty until onCreate reads it; written back in onSaveInstanceState under the same key.
	 */
	String TestID = "";
	WebView myWebView = null;
	ProgressBar loadingBar = null;
	/**
	 * Created in onCreate before the runnable is posted; the runnable loads it and showAds
	 * displays it.
	 */
	InterstitialAd mInterstitialAd;
	/**
	 * Only created when ads are allowed, which is why onDestroy checks it for null.
	 */
	private Handler adHandler;
	/**
	 * True means no ad is loaded or shown; decided once in onCreate.
	 */
	boolean mNoAds;

	/**
	 * Posted with a delay from onCreate; builds a request that marks the emulator and one listed
	 * device as test devices, then starts loading. Any exception is dropped, so a failed load only
	 * means no ad.
	 */
	private Runnable runnable = new Runnable() {

		public void run() {
			try {
				AdRequest adRequest = new AdRequest.Builder()
						.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
						.addTestDevice("YOUR_TEST_DEVICE_ID")
						.build();
				mInterstitialAd.loadAd(adRequest);
			} catch (Exception ex) {
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_test_review);
		lockOrientation();
		// Without saved state the intent must carry extras, since getExtras() is used here without
		// a null check.
		if (savedInstanceState != null)
			TestID = savedInstanceState.getString("TestID");
		else
			TestID = getIntent().getExtras().getString("TestID");

		loadingBar = (ProgressBar) findViewById(R.id.progressBarOnlineTestReview);
		loadingBar.setMax(100);

		myWebView = (WebView) findViewById(R.id.webViewOnlineTestReview);
		WebSettings webSettings = myWebView.getSettings();
		// enable js
		webSettings.setJavaScriptEnabled(true);
		// prevent link launches in external browser
		myWebView.setWebViewClient(new MyWebViewClient());
		myWebView.setWebChromeClient(new MyWebChromeViewClient());
		// With TestID "T1" the query reads "?username=<user>&testcode=T1&a=<app id>&dbv=<db
		// version>" after the list-test base URL.
		String url = GlobalVars.gListTestURL + "?username="
				+ GlobalVars.gUserName + "&testcode=" + TestID + "&a="
				+ String.valueOf(GlobalVars.gAppID) + "&dbv="
				+ GlobalVars.gDBVersion;
		myWebView.loadUrl(url);
		initActionBar();

		// Create the interstitial.
		mInterstitialAd = new InterstitialAd(this);
		mInterstitialAd.setAdUnitId(GlobalVars.myAdInterstitialID);

		// Create ad listener.
		mInterstitialAd.setAdListener(new AdListener() {
			// The time recorded here is a shared global that the gap check below reads on later
			// visits, so one click suppresses ads for gBetweenClicks ms.
			public void onAdLeftApplication() {
				GlobalVars.gLastTimeClickOnAd = System.currentTimeMillis();
			}
		});
		// Starts true; only the free app with gShowAdAllowed equal to 1 turns it false, so any
		// other app id never shows ads.
		mNoAds = true;
		if (GlobalVars.gAppID == GlobalVars.gAPP_FREE) {
			if (GlobalVars.gShowAdAllowed == 1)
				mNoAds = false;
		}

		// Milliseconds since the last ad click. For example, if gBetweenClicks is 60000 and the
		// click was 20000 ms ago, iGap is 20000 and ads stay off.
		long iGap = System.currentTimeMillis() - GlobalVars.gLastTimeClickOnAd;
		// Runs after the app check, so it can only turn ads off, never on.
		if (iGap < GlobalVars.gBetweenClicks)
			mNoAds = true;
		// If the activity pauses before MilliSecsBetweenAds4Samples has passed, nothing is loaded
		// yet and showAds shows nothing.
		if (!mNoAds) {
			adHandler = new Handler();
			adHandler.postDelayed(runnable,
					GlobalVars.MilliSecsBetweenAds4Samples);
		}
	}

	/**
	 * isLoaded stays false until the delayed load completes, so both conditions are needed before
	 * show().
	 */
	private void showAds() {
		if (!mNoAds && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
	}

	/**
	 * Called by both inner clients to move the progress bar.
	 */
	public void setValue(int newProgress) {
		loadingBar.setProgress(newProgress);
	}

	/**
	 * Same orientation lock as the feedback screen: in landscape, 0 or 90 gives LANDSCAPE and
	 * otherwise REVERSE_LANDSCAPE; in portrait, 0 or 270 gives PORTRAIT and otherwise
	 * REVERSE_PORTRAIT; below Gingerbread only the plain forms are used.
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
	 * Up arrow closes the review; other items get default handling.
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
	 * Enables the Up arrow only where an action bar exists; any failure is ignored.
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

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("TestID", TestID);
		super.onSaveInstanceState(outState);
	}

	/**
	 * The interstitial appears when the user leaves this screen, provided ads are on and the load
	 * has finished.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		showAds();
	}

	/**
	 * Removes a still-pending ad load so it cannot start after the activity is gone; the guard
	 * matches the only case in which adHandler is created.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			if (!mNoAds && adHandler != null)
				adHandler.removeCallbacks(runnable);
		} catch (Exception ex) {
		}
	}

	private class MyWebViewClient extends WebViewClient {
		/**
		 * Keeps every link in this WebView by handling it and returning true.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		/**
		 * Also runs after the inline error page, hiding the bar.
		 */
		public void onPageFinished(WebView view, String url) {
			loadingBar.setVisibility(WebView.GONE);
			setValue(100);
			super.onPageFinished(view, url);
		}

		/**
		 * Resets the bar to 0 and shows it for each new load.
		 */
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			loadingBar.setVisibility(WebView.VISIBLE);
			setValue(0);
			super.onPageStarted(view, url, favicon);
		}

		/**
		 * Connection errors, and errors of resources inside the page, keep the current page. All
		 * other errors show the inline message.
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
			view.loadData(errorMsg, "text/html", null);
			return;
		}

		/**
		 * Older callback; every error it reports, connection errors included, replaces the page
		 * with the message.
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
	 * Passes 0–100 progress to setValue.
	 */
	private class MyWebChromeViewClient extends WebChromeClient {

		public void onProgressChanged(WebView view, int newProgress) {
			setValue(newProgress);
			super.onProgressChanged(view, newProgress);
		}

	}
}
