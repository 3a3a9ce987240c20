package com.valvirio.motmglobal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.valvirio.motmglobal.server.ReceiptServer;
import com.valvirio.motmglobal.util.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// The start: does the host's part that the game's Unity scripts do on a device, under Robolectric as the
// Android host, and prints what reaches Unity and each alert shown. Run: mvn -B test -Dtest=InAppManagerExample
@RunWith(RobolectricTestRunner.class)
public class InAppManagerExample {
	@Test
	public void run() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		// The store, with the eight products as its console holds them, installed for the bind intent.
		InAppBillingService store = new InAppBillingService();
		String[] skus = {InAppManager.ProductHC10, InAppManager.ProductHC30, InAppManager.ProductHC50,
				InAppManager.ProductHC100, InAppManager.ProductHC330, InAppManager.ProductHC600,
				InAppManager.ProductHC1300, InAppManager.ProductHCStarterPack};
		String[] titles = {"10 Gold Coins", "30 Gold Coins", "50 Gold Coins", "100 Gold Coins", "330 Gold Coins",
				"600 Gold Coins", "1300 Gold Coins", "Starter Pack"};
		// Prices in micros: 990000 is 0.99 USD, listed by the store as "USD 0.99".
		long[] prices = {990000, 2490000, 3990000, 7990000, 19990000, 34990000, 69990000, 1990000};
		for (int i = 0; i < skus.length; i++) {
			store.addProduct(skus[i], titles[i], titles[i] + " for your kingdom", prices[i], "USD");
		}
		// Without this, the bind finds no service and setup ends with billing unavailable.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		// The server checks receipts against the store's own key, so receipts the store signed
		// verify.
		ReceiptServer server = new ReceiptServer(store.getPublicKey());

		// What the game's scripts call.
		InAppManager game = new InAppManager();
		game.SetServerLink(server.start());
		game.playerID = "player-1";
		game.sessionID = "session-1";
		game.Init(activity, activity);
		// Setup's callback is posted to the main looper, so it must run before product details are
		// asked for.
		runMainThread();
		game.SendProductDetailsUnity();
		SkuDetails details = game.GetProductDetails(InAppManager.ProductHC10);
		System.out.println("GetProductDetails: " + details.getTitle() + ", " + details.getPrice());
		// The store was never set to pay, so this purchase ends cancelled.
		game.PurchaseHC10();
		runMainThread();
		String encrypted = game.encryptData("{\"result\":\"1\"}");
		System.out.println("encryptData: " + encrypted);
		System.out.println("decryptData: " + game.decryptData(encrypted));
		game.Release();
		System.out.println("Release: service connections unbound: "
				+ shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		server.stop();
		// Alerts print in the order they were shown.
		for (Dialog alert : ShadowDialog.getShownDialogs()) {
			System.out.println("Alert shown: " + shadowOf((AlertDialog) alert).getMessage());
		}
	}

	// Lets the helper's threads reach the store and runs what they hand back to the main thread.
	static void runMainThread() throws InterruptedException {
		// About half a second in all (50 rounds of 10 ms); a thread slower than that is missed.
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
