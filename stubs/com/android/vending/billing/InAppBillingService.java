// Stand-in for the store's in-app billing service, not the store itself: an in-memory android.os.Binder
// that the example and the tests register for the bind intent. It lists the products its caller adds,
// keeps the purchases owned until they are consumed, and signs each purchase it makes with its own RSA
// key pair, whose public half it hands out as a store's console does. It answers unpaid ("user cancelled")
// unless a test's own call to setPaying(true) sets it to pay.
package com.android.vending.billing;

import android.os.Binder;
import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class InAppBillingService extends Binder {
	final Map<String, String> products = new LinkedHashMap<String, String>();
	final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	final KeyPair keys;
	boolean paying = false;

	public InAppBillingService() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
	}

	public synchronized void addProduct(String sku, String title, String description, long priceMicros,
			String currency) throws Exception {
		products.put(sku, new JSONObject().put("productId", sku).put("title", title).put("description", description)
				.put("price", String.format(Locale.US, "%s %.2f", currency, priceMicros / 1e6))
				.put("price_amount_micros", priceMicros).put("price_currency_code", currency).toString());
	}

	public synchronized void setPaying(boolean paying) {
		this.paying = paying;
	}

	public String getPublicKey() {
		return Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
	}

	// The details JSON of each asked product that the store has.
	public synchronized List<String> getSkuDetails(List<String> skus) {
		List<String> details = new ArrayList<String>();
		for (String sku : skus) {
			if (products.containsKey(sku)) details.add(products.get(sku));
		}
		return details;
	}

	// {purchase JSON, signature} of each purchase owned.
	public synchronized List<String[]> getPurchases() {
		return new ArrayList<String[]>(owned.values());
	}

	// A new owned purchase {JSON, signature}, or null when the user doesn't pay or the product is unknown.
	public synchronized String[] buy(String sku, String payload) throws Exception {
		// Answers at once with no purchase screen, unlike the store, whose purchase goes through
		// its own screen and an activity result.
		if (!paying || !products.containsKey(sku)) return null;
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("orderId", "order." + token).put("productId", sku)
				.put("purchaseTime", System.currentTimeMillis()).put("developerPayload", payload)
				.put("purchaseToken", token).toString();
		Signature signer = Signature.getInstance("SHA1withRSA");
		signer.initSign(keys.getPrivate());
		signer.update(json.getBytes("UTF-8"));
		String[] purchase = {json, Base64.encodeToString(signer.sign(), Base64.NO_WRAP)};
		owned.put(token, purchase);
		return purchase;
	}

	// 0 (OK) when the purchase was owned and is now consumed, 8 (item not owned) otherwise.
	public synchronized int consume(String purchaseToken) {
		return owned.remove(purchaseToken) != null ? 0 : 8;
	}
}
