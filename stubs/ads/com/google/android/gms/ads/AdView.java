// Stand-in for a banner ad view (there is no ad network). It draws nothing, takes no room unless
// the layout gives it an exact size, and every loadAd reports "no fill" to the listener, posted to
// the main looper. After destroy() nothing is reported.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	AdListener mListener;
	boolean mDestroyed = false;
	Handler mHandler = new Handler(Looper.getMainLooper());

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (mDestroyed)
			return;
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDestroyed && mListener != null)
					mListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
		mDestroyed = true;
		mListener = null;
	}
}
