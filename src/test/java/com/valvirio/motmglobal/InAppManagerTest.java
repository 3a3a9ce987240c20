/*
 * Drives InAppManager against a billing service registered under Robolectric and an in-process
 * receipt server. The tests check what reaches Unity, the alerts shown, the AdX events and which
 * purchases the store still owns. setUp gives each test a fresh store with two products. Tests
 * either call Init or call initBehindKeyCheck, which wires a helper to the store's own public key
 * and a running server. Asynchronous results are awaited by idling the main looper between short
 * sleeps.
 */
package com.valvirio.motmglobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.os.Looper;

import com.AdX.tag.AdXConnect;
import com.android.vending.billing.InAppBillingService;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.valvirio.motmglobal.server.ReceiptServer;
import com.valvirio.motmglobal.util.IabHelper;
import com.valvirio.motmglobal.util.Purchase;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InAppManagerTest {
	/**
	 * JUnit builds a new instance for every test, so each test gets its own activity and
	 * InAppManager.
	 */
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	InAppManager manager = new InAppManager();
	InAppBillingService store;
	ReceiptServer server;

	@Before
	public void setUp() throws Exception {
		// Both lists are static and outlive a test, so clearing them keeps an earlier test's
		// output from being seen.
		UnityPlayer.messages.clear();
		AdXConnect.events.clear();
		store = new InAppBillingService();
		// Prices are in micros: 990000 is listed as "USD 0.99" and 2490000 as 2.49, values the
		// tests below assert.
		store.addProduct(InAppManager.ProductHC10, "10 Gold Coins", "A pouch of gold", 990000, "USD");
		store.addProduct(InAppManager.ProductHC30, "30 Gold Coins", "A bag of gold", 2490000, "USD");
	}

	@After
	public void tearDown() {
		if (server != null) server.stop();
	}

	// Installs the store's billing service for the bind intent, as on a device with the store.
	void installStore() {
		// Without this the bind finds no service, which initWithoutBillingServiceComplains relies
		// on.
		shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), store);
	}

	// Init's work with a helper on the store's own public key, behind the purchase check, and the game's server.
	void initBehindKeyCheck(IabHelper.OnIabSetupFinishedListener setupFinished) throws Exception {
		installStore();
		server = new ReceiptServer(store.getPublicKey());
		manager.SetServerLink(server.start());
		manager.playerID = "player-1";
		manager.sessionID = "session-1";
		manager._activity = activity;
		manager._context = activity;
		// Set by hand instead of through Init, so the helper checks against the same key the store
		// signs with and the server verifies against.
		manager.mHelper = new IabHelper(activity, store.getPublicKey());
		manager.mHelper.startSetup(setupFinished);
		// Runs the connection callback on the main looper, so setupFinished has been called when
		// this returns.
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// Idles the main looper while the helper's and postData's threads work, until the condition holds.
	void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about ten seconds. Listeners posted to the main looper run
		// only during idle.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			idle();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	String sentToUnity(String method) {
		for (String[] message : UnityPlayer.messages) {
			if (message[0].equals("Player") && message[1].equals(method)) return message[2];
		}
		return null;
	}

	String lastAlert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void initWithoutBillingServiceComplains() {
		manager.Init(activity, activity);
		idle();
		// The alert's text is the failure message with this prefix; the rest of the text isn't
		// checked.
		assertTrue(lastAlert(), lastAlert().startsWith("Error: Problem setting up in-app billing: "));
	}

	@Test
	public void initLeavesAPurchaseThatFailsThePlaceholderKeyUnconsumed() throws Exception {
		store.setPaying(true);
		// Bought straight from the store, so the store owns it before Init runs.
		store.buy(InAppManager.ProductHC10, "HC10");
		installStore();
		manager.Init(activity, activity);
		// Uses fixed rounds, not waitFor, because the test checks that nothing happens: no alert,
		// and the purchase is still owned.
		for (int i = 0; i < 30; i++) {
			idle();
			Thread.sleep(10);
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, store.getPurchases().size());
	}

	@Test
	public void productDetailsComeFromTheStore() throws Exception {
		installStore();
		manager.Init(activity, activity);
		idle();
		manager.SendProductDetailsUnity();
		JSONArray products = new JSONArray(sentToUnity("OnProductItemsInfo"));
		assertEquals(2, products.length());
		JSONObject first = products.getJSONObject(0);
		// For example, 990000 micros becomes price "USD 0.99" with currency USD, and product_index
		// is 1 for the first product.
		assertEquals("10 Gold Coins|A pouch of gold|USD 0.99|USD|1", first.getString("title") + "|"
				+ first.getString("description") + "|" + first.getString("price") + "|"
				+ first.getString("local_price") + "|" + first.getInt("product_index"));
		assertEquals(2, products.getJSONObject(1).getInt("product_index"));
		assertEquals("2490000", manager.GetProductDetails(InAppManager.ProductHC30).getPriceAmountMicros());
		assertNull(manager.GetProductDetails(InAppManager.ProductHC1300));
	}

	@Test
	public void unpaidPurchaseIsCancelled() throws Exception {
		installStore();
		manager.Init(activity, activity);
		idle();
		manager.PurchaseHC10();
		// paying is off here, so the store returns no purchase and the helper reports a cancel.
		waitFor(() -> sentToUnity("InAppCancelled") != null);
		assertTrue(store.getPurchases().isEmpty());
	}

	@Test
	public void paidPurchaseIsConsumedAndVerifiedByTheServer() throws Exception {
		initBehindKeyCheck(result -> {});
		store.setPaying(true);
		manager.PurchaseHC10();
		waitFor(() -> !AdXConnect.events.isEmpty());
		assertEquals("You bought 10 gold coins", lastAlert());
		assertEquals("{\"result\":\"1\"}", sentToUnity("InAppHandler"));
		assertEquals(Arrays.asList("sale", "0.99", "USD"), Arrays.asList(AdXConnect.events.get(0)));
		assertTrue(store.getPurchases().isEmpty());
	}

	@Test
	public void ownedPurchaseIsRestoredAtSetup() throws Exception {
		store.setPaying(true);
		store.buy(InAppManager.ProductHC30, "HC30");
		// The setup listener starts the inventory query, which finds the HC30 bought above and
		// handles it the way a new purchase is handled.
		initBehindKeyCheck(result -> manager.mHelper.queryInventoryAsync(manager.mGotInventoryListener));
		waitFor(() -> !AdXConnect.events.isEmpty());
		assertEquals("You bought 30 gold coins", lastAlert());
		assertEquals("{\"result\":\"1\"}", sentToUnity("InAppHandler"));
		assertEquals(Arrays.asList("sale", "2.49", "USD"), Arrays.asList(AdXConnect.events.get(0)));
		assertTrue(store.getPurchases().isEmpty());
	}

	@Test
	public void serverRejectsAReceiptWhoseSignatureDoesNotVerify() throws Exception {
		initBehindKeyCheck(result -> {});
		store.setPaying(true);
		String[] bought = store.buy(InAppManager.ProductHC10, "HC10");
		String[] other = store.buy(InAppManager.ProductHC30, "HC30");
		manager.lastPurchase = new Purchase(bought[0], bought[1]);
		// The HC10 receipt is sent with the HC30 purchase's signature, so the server's RSA check
		// fails and it answers result 4.
		manager.postData(bought[0], other[1]);
		waitFor(() -> sentToUnity("InAppHandler") != null);
		assertEquals("{\"result\":\"4\"}", sentToUnity("InAppHandler"));
	}

	@Test
	public void replyWithAnotherSignIsASignError() throws Exception {
		// The data field is validly encrypted but the sign isn't its HMAC, so the reply must be
		// rejected with result 7.
		final byte[] reply = new JSONObject().put("data", manager.encryptData("{\"result\":\"1\"}"))
				.put("sign", "another sign").toString().getBytes("UTF-8");
		HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		other.createContext("/verifyAndroidReceiptSign.php", exchange -> {
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		other.start();
		try {
			manager.SetServerLink("http://127.0.0.1:" + other.getAddress().getPort());
			manager.postData("{}", "");
			waitFor(() -> sentToUnity("InAppHandler") != null);
			assertEquals("{\"result\":\"7\"}", sentToUnity("InAppHandler"));
		} finally {
			other.stop(0);
		}
	}

	@Test
	public void encryptionRoundTripsAndRefusesForeignText() {
		String secret = "{\"result\":\"1\"}";
		assertEquals(secret, manager.decryptData(manager.encryptData(secret)));
		assertEquals(secret, manager.decryptPredefKey(manager.encryptPredefKey(secret)));
		// Encrypting the same text twice must give different output.
		assertNotEquals(manager.encryptData(secret), manager.encryptData(secret));
		// Text that encryptData didn't produce decrypts to the empty string rather than throwing.
		assertEquals("", manager.decryptData("bm90IGl0cyBvd24gb3V0cHV0IGF0IGFsbA=="));
	}

	@Test
	public void hmacMatchesThePublishedVector() throws Exception {
		// RFC 4231, test case 2.
		assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
				HMAC.CalcHMAC("what do ya want for nothing?", "Jefe"));
	}

	@Test
	public void releaseUnbindsTheService() {
		installStore();
		manager.Init(activity, activity);
		idle();
		manager.Release();
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
	}
}
