package com.valvirio.motmglobal.util;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase as the store answered it: its JSON (the receipt) and the store's signature of that JSON.
public class Purchase {
	String mSku;
	String mToken;
	String mOriginalJson;
	String mSignature;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		// A missing field becomes an empty string; only unparsable JSON throws.
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		// Kept exactly as received, since the signature covers these bytes.
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}
}
