// Stand-in for a store purchase: only the item (sku) it is for.
package com.welrelio.ie101.billing;

public class Purchase {
	String mSku;

	public Purchase(String sku) {
		mSku = sku;
	}

	public String getSku() {
		return mSku;
	}
}
