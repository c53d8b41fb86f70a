// Stand-in for a full-screen ad (there is no ad network). It never loads: loadAd reports "no fill"
// to the listener, posted to the main looper, isLoaded() is always false and show() does nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
	Context mContext;
	AdListener mListener;
	Handler mHandler = new Handler(Looper.getMainLooper());

	public InterstitialAd(Context context) {
		mContext = context;
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		mHandler.post(new Runnable() {
			public void run() {
				if (mListener != null)
					mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
