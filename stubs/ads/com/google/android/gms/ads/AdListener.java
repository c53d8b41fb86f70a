// Stand-in for the ad listener (there is no ad network). Only the callbacks the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLeftApplication() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
