/*
 * startSetup binds the billing service and, once it connects, keeps it in mService, which
 * launchPurchaseFlow, queryInventory and consumeAsync then call; dispose unbinds and clears it.
 * verifyPurchase checks each purchase the service returns against the constructor's public key. A
 * failing purchase becomes a verification failure in launchPurchaseFlow and is left out by
 * queryInventory. launchPurchaseFlow calls the store on the caller's thread but still passes its
 * result to the listener through mHandler, as the Async calls do.
 */
package com.valvirio.motmglobal.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.InAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import org.json.JSONException;

// Talks to the store's billing service: setup, inventory, purchase and consume.
// The Async calls reach the store off the main thread and answer their listeners on the main thread.
public class IabHelper {
	/**
	 * Codes 0, 1 and 3 come from the store, while the negative codes are produced only by this
	 * helper, so they can't clash with a store answer; IabResult.isSuccess counts only 0 as
	 * success.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;

	Context mContext;
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * Set when the connection comes up and cleared on disconnect or dispose. Before setup
	 * connects, a purchase or an async inventory query ends in IABHELPER_BAD_RESPONSE.
	 */
	InAppBillingService mService;
	ServiceConnection mServiceConn;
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

	// base64PublicKey: the app's public key from the store's console; purchases are verified against it.
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		final IabResult unavailable = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing service unavailable on device.");
		mServiceConn = new ServiceConnection() {
			// Android delivers this on the main thread. The cast works only when the binder is an
			// InAppBillingService object itself, and it throws otherwise; a null binder reports
			// unavailable.
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = (InAppBillingService) service;
				listener.onIabSetupFinished(mService == null ? unavailable
						: new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			public void onServiceDisconnected(ComponentName name) {
				// Store calls fail until the service reconnects, and reconnecting runs
				// onServiceConnected and the setup listener again.
				mService = null;
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// A refused bind reports unavailable at once, on the caller's thread and before startSetup
		// returns. Clearing mServiceConn keeps dispose from unbinding a connection that was never
		// made.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(unavailable);
		}
	}

	public void dispose() {
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	// The store answers at once, so the purchase finishes with its answer, and no activity result is awaited.
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String payload) {
		// This result stands when the store answers null: the listener gets response 1, "User
		// canceled.", with a null purchase.
		IabResult result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled.");
		Purchase purchase = null;
		try {
			String[] bought = mService.buy(sku, payload);
			// bought[0] is the purchase JSON and bought[1] its signature. The JSON becomes a
			// Purchase only after it verifies, so an unverified purchase never reaches the
			// listener.
			if (bought != null && !verifyPurchase(mSignatureBase64, bought[0], bought[1])) {
				result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + sku);
			} else if (bought != null) {
				purchase = new Purchase(bought[0], bought[1]);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			}
		} catch (Exception e) {
			result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to buy " + sku + ": " + e);
		}
		final IabResult finalResult = result;
		final Purchase finalPurchase = purchase;
		// The call is posted rather than made directly, so the listener runs on the main thread
		// after launchPurchaseFlow returns, even though the result is already known here.
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(finalResult, finalPurchase);
			}
		});
	}

	// Owned purchases whose signature verifies, and with querySkuDetails the details of moreSkus.
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws JSONException {
		Inventory inv = new Inventory();
		for (String[] owned : mService.getPurchases()) {
			if (verifyPurchase(mSignatureBase64, owned[0], owned[1])) {
				Purchase purchase = new Purchase(owned[0], owned[1]);
				// Keyed by SKU, so if two owned purchases share a SKU, the later one in the list
				// replaces the earlier.
				inv.mPurchaseMap.put(purchase.getSku(), purchase);
			} else if (mDebugLog) {
				Log.d("IabHelper", "Purchase signature verification FAILED: " + owned[0]);
			}
		}
		if (querySkuDetails) {
			// moreSkus is read only here, so it may be null when querySkuDetails is false. A
			// product the store doesn't return has no entry, and getSkuDetails gives null for it.
			for (String json : mService.getSkuDetails(moreSkus)) {
				SkuDetails details = new SkuDetails(json);
				inv.mSkuMap.put(details.mSku, details);
			}
		}
		return inv;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				Inventory inv = null;
				try {
					inv = queryInventory(false, null);
				} catch (Exception e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
				}
				final IabResult finalResult = result;
				final Inventory finalInv = inv;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				// The store's code passes through unchanged. For example, 0 gives "Successful
				// consume of sku S" and isSuccess is true, while any other code gives the error
				// text with that code.
				int response = mService.consume(purchase.mToken);
				final IabResult result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK
						? "Successful consume of sku " : "Error consuming sku ") + purchase.getSku());
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, result);
					}
				});
			}
		}).start();
	}

	// Whether signature is the SHA1withRSA signature of signedData by the key (Base64 X.509).
	public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
		// Any failure along the way is logged and returns false rather than throwing. This covers
		// malformed Base64, a null argument, or a key that isn't RSA.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e("IabHelper", "Signature verification failed: " + e);
			return false;
		}
	}
}
