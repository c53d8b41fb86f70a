// Stand-in for a store item's details: the item (sku) and its price text.
package com.welrelio.ie101.billing;

public class SkuDetails {
	String mSku;
	String mPrice;

	public SkuDetails(String sku, String price) {
		mSku = sku;
		mPrice = price;
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
