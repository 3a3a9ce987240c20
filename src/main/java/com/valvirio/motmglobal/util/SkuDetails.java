/*
 * Parses one product's details JSON into strings for the getters; optString turns any missing key
 * into "" rather than null.
 */
package com.valvirio.motmglobal.util;

import org.json.JSONException;
import org.json.JSONObject;

// A product's details as the store lists them.
public class SkuDetails {
	String mSku;
	String mTitle;
	String mDescription;
	String mPrice;
	String mPriceAmountMicros;
	String mCurrencyCode;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mTitle = o.optString("title");
		mDescription = o.optString("description");
		mPrice = o.optString("price");
		// A numeric value is kept as its text, so 2490000 micros reads back as "2490000".
		mPriceAmountMicros = o.optString("price_amount_micros");
		mCurrencyCode = o.optString("price_currency_code");
	}

	public String getTitle() {
		return mTitle;
	}

	public String getDescription() {
		return mDescription;
	}

	public String getPrice() {
		return mPrice;
	}

	public String getPriceAmountMicros() {
		return mPriceAmountMicros;
	}

	public String getCurrencyCode() {
		return mCurrencyCode;
	}
}
