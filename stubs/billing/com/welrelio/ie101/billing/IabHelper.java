// Stand-in for the store billing helper. There is no real store: setup succeeds, nothing is owned
// unless a test called setOwnedForTest, item details carry a fixed price, and a purchase never
// completes (the listener gets a failed result and no Purchase). Every answer is posted to the main
// looper, like a real asynchronous store. After dispose() no callback is delivered, and a purchase
// throws IllegalStateException, as it does on a helper that is not set up.
package com.welrelio.ie101.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_PURCHASE_NOT_COMPLETED = -1005;
	public static final String STAND_IN_PRICE = "$2.99";

	// Items owned in this process. Only tests change it (setOwnedForTest / clearOwnedForTest);
	// consumeAsync removes an item.
	static final Set<String> sOwned = new HashSet<String>();

	Context mContext;
	String mPublicKey;
	boolean mDebugLog = false;
	boolean mSetupDone = false;
	boolean mDisposed = false;
	Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/** Test only: makes the stand-in store report sku as owned. No app code calls this. */
	public static void setOwnedForTest(String sku) {
		synchronized (sOwned) {
			sOwned.add(sku);
		}
	}

	/** Test only: forgets every owned item. */
	public static void clearOwnedForTest() {
		synchronized (sOwned) {
			sOwned.clear();
		}
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx;
		mPublicKey = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mSetupDone = true;
		post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful (store stand-in)"));
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inv = new Inventory();
		synchronized (sOwned) {
			for (String sku : sOwned)
				inv.addPurchase(new Purchase(sku));
		}
		if (querySkuDetails && moreSkus != null) {
			for (String sku : new ArrayList<String>(moreSkus))
				inv.addSkuDetails(new SkuDetails(sku, STAND_IN_PRICE));
		}
		post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv);
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		if (!mSetupDone)
			throw new IllegalStateException("Billing stand-in: not set up");
		post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_PURCHASE_NOT_COMPLETED, "Purchase not completed: store stand-in"), null);
			}
		});
	}

	public void flagEndAsync() {
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		if (purchase != null) {
			synchronized (sOwned) {
				sOwned.remove(purchase.getSku());
			}
		}
		post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume"));
			}
		});
	}

	public void dispose() {
		mDisposed = true;
		mSetupDone = false;
		mContext = null;
	}

	// Delivers a callback later on the main looper, unless the helper was disposed by then.
	void post(final Runnable r) {
		if (mDisposed)
			return;
		mHandler.post(new Runnable() {
			public void run() {
				if (!mDisposed)
					r.run();
			}
		});
	}
}
