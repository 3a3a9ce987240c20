/*
 * Bridges Google Play in-app billing and a Unity game, then checks each purchase with a remote
 * server. Init builds the billing helper, and once setup succeeds it queries inventory so owned
 * products get consumed. Purchases started from Unity finish in the purchase listener, which
 * consumes them; the consume listener then calls postData. postData sends the receipt to the
 * server on a new thread, signed with an HMAC and optionally AES-encrypted, and verifies the
 * reply's signature before passing the result to Unity. The listeners share mHelper and
 * lastPurchase, and Release sets mHelper to null so that late callbacks exit early.
 */
package com.valvirio.motmglobal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

import com.AdX.tag.AdXConnect;
import com.valvirio.motmglobal.util.IabHelper;
import com.valvirio.motmglobal.util.IabResult;
import com.valvirio.motmglobal.util.Inventory;
import com.valvirio.motmglobal.util.Purchase;
import com.valvirio.motmglobal.util.SkuDetails;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class InAppManager {

	/**
	 * Result codes that pair with the numeric "result" values Unity receives; only code 7
	 * (signature mismatch) is built in this class.
	 */
	public enum PurchaseResult {
		PR_PRODUCT_PURCHASED(1),
		PR_INVALID_PRODUCT_ID(2),
		PR_PRODUCT_ALREADY_PURCHASED(3),
		PR_RECEIPT_IS_INVALID(4),
		PR_CURRENCY_UPDATE_ERROR(5),
		PR_PRODUCT_PURCHASE_ERROR(6);
		
		private final int resultCode;
	    
	    private PurchaseResult(int resultCode) {
	        this.resultCode = resultCode;
	    }
	}
	
	/**
	 * Set by Init; alert uses _context to build dialogs and postData uses _activity for the sale
	 * event, so Init must run first.
	 */
	Activity _activity = null;
	Context _context = null;
	IabHelper mHelper;
	/**
	 * Written by the purchase and consume listeners and read later on the postData thread to look
	 * up price details for the sale event.
	 */
	Purchase lastPurchase;
	
	/**
	 * playerID and sessionID are written by the caller and read when postData builds the receipt
	 * JSON, so set them before any purchase completes.
	 */
	public String playerID;
	public String sessionID;
	public String serverLink;
	public String pruchaseItem;

	
	// Bu bir anahtar degildir. mHelper.launchPurchaseFlow kullanildigi zaman yapilan alisverisi almak 
	// zorunda oldugumuz bir degiskendir.
	static final int RC_REQUEST = 10001;
	
	// For Encrypting aes.
	Boolean bAES_ENCRYPTION = true;
	
	// Urunler. Google playden olusturulan urunlerin degerleriyle ayni olmalidir.
	static final String ProductHC10 = "com.valvirio.iskenderglobal.p1";
	static final String ProductHC30 = "com.valvirio.iskenderglobal.p2";	
	static final String ProductHC50 = "com.valvirio.iskenderglobal.p3";	
	static final String ProductHC100 = "com.valvirio.iskenderglobal.p4";	
	static final String ProductHC330 = "com.valvirio.iskenderglobal.p5";
	static final String ProductHC600 = "com.valvirio.iskenderglobal.p6";	
	static final String ProductHC1300 = "com.valvirio.iskenderglobal.p7";
	static final String ProductHCStarterPack = "com.valvirio.iskenderglobal.p8";
	
	/**
	 * serverLink is the base of the verification URL; postData appends
	 * "/verifyAndroidReceiptSign.php" to it.
	 */
	public void SetServerLink (String _serverLink){
		serverLink = _serverLink;
	}
	
	
	// Alisverisi yapmadan once cagrilmali
	public void Init(Activity activity, Context context)
	{		
		_activity = activity;
		_context = context;
		
		// Anahtarimiz. IabHelper tarafindan kullanilir.
		String base64EncodedPublicKey = 
				"YOUR_BASE64_ENCODED_PUBLIC_KEY";

		Log.d("", "Creating IAB helper.");
		mHelper = new IabHelper(_context, base64EncodedPublicKey);

		mHelper.enableDebugLogging(BuildConfig.DEBUG);

		Log.d("", "Starting setup.");
		// Setup is asynchronous; the inventory query is started only inside this callback, after
		// setup has succeeded.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d("", "Setup finished.");

				if (!result.isSuccess()) {					
					complain("Problem setting up in-app billing: " + result);
					return;
				}							
				
				// The null check covers Release having run while setup was still pending.
				if (mHelper != null) mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}	
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		// Consumes at most one owned product per inventory query, whichever comes first in the
		// chain below; consuming it leads to postData through mConsumeFinishedListener.
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {				
			Log.d("", "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;
			
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				return;
			}

			Log.d("", "Query inventory was successful.");
			
			Purchase HC10Purchase = inventory.getPurchase(ProductHC10);
			Purchase HC30Purchase = inventory.getPurchase(ProductHC30);
			Purchase HC50Purchase = inventory.getPurchase(ProductHC50);
			Purchase HC100Purchase = inventory.getPurchase(ProductHC100);
			Purchase HC330Purchase = inventory.getPurchase(ProductHC330);
			Purchase HC600Purchase = inventory.getPurchase(ProductHC600);
			Purchase HC1300Purchase = inventory.getPurchase(ProductHC1300);			
			Purchase HCStarterPackPurchase = inventory.getPurchase(ProductHCStarterPack);
			
			// Because this is an else-if chain, if several products are owned only the first is
			// consumed now, and the rest stay owned until a later query.
			if (HC10Purchase != null)
				mHelper.consumeAsync(inventory.getPurchase(ProductHC10), mConsumeFinishedListener);
			else if (HC30Purchase != null)
				mHelper.consumeAsync(inventory.getPurchase(ProductHC30), mConsumeFinishedListener);
			else if (HC50Purchase != null)
				mHelper.consumeAsync(inventory.getPurchase(ProductHC50), mConsumeFinishedListener);
			else if (HC100Purchase != null)
				mHelper.consumeAsync(inventory.getPurchase(ProductHC100), mConsumeFinishedListener);
			else if (HC330Purchase != null)
				mHelper.consumeAsync(inventory.getPurchase(ProductHC330), mConsumeFinishedListener);
			else if (HC600Purchase != null)
				mHelper.consumeAsync(inventory.getPurchase(ProductHC600), mConsumeFinishedListener);
			else if (HC1300Purchase != null)
				mHelper.consumeAsync(inventory.getPurchase(ProductHC1300), mConsumeFinishedListener);
			else if (HCStarterPackPurchase != null)
				mHelper.consumeAsync(inventory.getPurchase(ProductHCStarterPack), mConsumeFinishedListener);

		}
	};	
	
	// Bu listener alisveris bittigi zaman cagirilacak.
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Called after launchPurchaseFlow finishes; a failed or cancelled purchase sends
		// InAppCancelled to Unity, and a successful one is consumed so it can be bought again.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (mHelper == null) {
				// Dispose edildiyse cik.
				return;
			}
			
			if (result.isFailure()) {
				// Alisveris basarisiz oldu.
				UnityPlayer.UnitySendMessage("Player", "InAppCancelled", "");
				return;
			}
			
			// Stored before consuming so postData can still find the SKU if consumption fails.
			lastPurchase = purchase;
			// Tekrar tekrar alinabilir urunler asagidaki gibi tuketilmelidir.
	        // Boylece tekrar alinabilir.
			if (purchase.getSku().equals(ProductHC10)){
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			if (purchase.getSku().equals(ProductHC30)) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			else if (purchase.getSku().equals(ProductHC50)) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			else if (purchase.getSku().equals(ProductHC100)) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			else if (purchase.getSku().equals(ProductHC330)) {				
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			else if (purchase.getSku().equals(ProductHC600)) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			else if (purchase.getSku().equals(ProductHC1300)) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			else if (purchase.getSku().equals(ProductHCStarterPack)) {
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
			//yukarda olmayan urunler alinabilir fakat bir daha alinamaz.
			else if (purchase.getSku().equals("non consumable product")){
			}
		}
	};
	
	// Consume tamamladigi zaman cagirilacak listener
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		// Runs after each consumeAsync, both from a new purchase and from the startup inventory
		// query.
		public void onConsumeFinished(Purchase purchase, IabResult result) {			
			alert("Consumption finished.");
			
			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;
						
			lastPurchase = purchase;
			// Called before result is checked, so the receipt goes to the server whether or not
			// consumption succeeded.
			postData(purchase.getOriginalJson(), purchase.getSignature());
																
			if (result.isSuccess()) {				

				if (purchase.getSku().equals(ProductHC10)) {
					alert("You bought 10 gold coins");
				}
				else if (purchase.getSku().equals(ProductHC30)) {
					alert("You bought 30 gold coins");
				}
				else if (purchase.getSku().equals(ProductHC50)) {
					alert("You bought 50 gold coins");
				}
				else if (purchase.getSku().equals(ProductHC100)) {
					alert("You bought 100 gold coins");
				}
				else if (purchase.getSku().equals(ProductHC330)) {
					alert("You bought 330 gold coins");
				}
				else if (purchase.getSku().equals(ProductHC600)) {
					alert("You bought 600 gold coins");
				}
				else if (purchase.getSku().equals(ProductHC1300)) {
					alert("You bought 1300 gold coins");
				}
				else if (purchase.getSku().equals(ProductHCStarterPack)){
					alert("You bought Starter Pack");
				}
			}
			else {				
				complain("Error while consuming: " + result);
			}
		}
	};		
	
	
	/**
	 * Runs on a new thread so the HTTP request does not block the caller. The flow is: build JSON
	 * {receipt, signature, player_id, session_id}, HMAC the plain JSON, optionally encrypt it,
	 * POST it as form fields action and sign, then verify the reply's sign against an HMAC of the
	 * decrypted data.
	 */
	public void postData(final String receipt, final String signature) {
		Log.d("Test", "1");
		
		new Thread(new Runnable() {
	        public void run() {
	            try {
	            	HttpClient httpclient = new DefaultHttpClient();
	            	final String link = String.format("%s/verifyAndroidReceiptSign.php", serverLink);
	        	    HttpPost httppost = new HttpPost(link);
	        	    
	        	    Log.d("InApp Link: %s", link);

	        	    try {
	        	            JSONObject jSON = new JSONObject();
	        	            jSON.put("receipt", receipt);
	        	            jSON.put("signature", signature);
	        	            jSON.put("player_id", playerID);
	        	            jSON.put("session_id", sessionID);
	        	                
	        	            //key for sign.
	        	            final String _hmacKey = "YOUR_HMAC_KEY";
	        	                
	        	            //make data
	        	            String data = jSON.toString();
	        	            
	        	            //make sign. sign must be predefined key.(MAIN SECUIRITY KEY)
	        	            String hmac = "";
	        	            try {
	        	            	// The HMAC is taken over the plain JSON before encryption, so the
	        	            	// server must decrypt before it can check the signature.
	        	            	hmac = HMAC.CalcHMAC(data, _hmacKey);
		        	            Log.d("hmac: ", hmac);
        	            	} 
	        	            catch (Exception e) {        	            		
	        	            }     
	        	            
	        	            // if bAES_ENCRYPTION is true then encrypted data.
			                if(bAES_ENCRYPTION){
			                	// With bAES_ENCRYPTION set, the action field carries the Base64
			                	// IV+ciphertext from Encryption.encrypt instead of the raw JSON.
			                	data = encryptData(data);
			                }
			                
			                /*******   Check Your Sign   ******/
	        	            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        	            // Form fields: action holds the (possibly encrypted) payload and sign
	        	            // holds the HMAC of the plain JSON.
	        	            nameValuePairs.add(new BasicNameValuePair("action", data));
	        	            nameValuePairs.add(new BasicNameValuePair("sign", hmac));
	        	            
	        	            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	        	            
	        	            // Execute HTTP Post Request
	        	            HttpResponse response = httpclient.execute(httppost);
	        	            
	        	            String responseString = EntityUtils.toString(response.getEntity());
	        	            // read response
	        	            JSONObject json = new JSONObject(responseString);
	
	        	            // The reply must be JSON with string fields data and sign; if either
	        	            // is missing, getString throws and the outer catch only logs it.
	        	            String result_data = json.getString("data");
	        	            String result_sign = json.getString("sign");
	        	      
	        	            if(bAES_ENCRYPTION){
	        	            	result_data = decryptData(result_data);
	        	            }
	        	            
	        	         			           
	        	          //make hmac to check sign key is not modify.
	        	            String hmacValue = "";
	        	            try{
	        	            	hmacValue = HMAC.CalcHMAC(result_data, _hmacKey);
	        	            }
		        	        catch (Exception e) {
		        	        }
		        	            
	        	            
	        	            // Unity receives result_data only when the server's sign matches a
	        	            // locally computed HMAC of the decrypted data; otherwise it receives
	        	            // result 7.
	        	            if(result_sign.equals(hmacValue)) {
	        	            	UnityPlayer.UnitySendMessage("Player", "InAppHandler", result_data);
	
	        	            	// GetProductDetails makes a blocking billing query, which is
	        	            	// acceptable here because this runs on the background thread.
	        	            	SkuDetails purchasedItem = GetProductDetails(lastPurchase.getSku());
	                    		String amountPrice = purchasedItem.getPriceAmountMicros();
	                    		String currencyCode = purchasedItem.getCurrencyCode();
	                    		// Micros are millionths of the currency unit; for example "990000"
	                    		// / 1000000 gives 0.99.
	                    		float price = Float.valueOf(amountPrice) / 1000000;
								AdXConnect.getAdXConnectEventInstance(_activity.getApplicationContext(),
										"sale", Float.toString(price), currencyCode);

	        	            }
	        	            else
	        	            {
	        	            	//     7 = sign error(protect hacker)
	        	            	UnityPlayer.UnitySendMessage("Player", "InAppHandler", "{\"result\":\"7\"}");
	        	            }		            	            
	        	    }
	        	    catch (ClientProtocolException e) {
	        	    	e.printStackTrace();
	        	    }
	        	    catch (IOException e) {
	        	            // write error message
	        	    	e.printStackTrace();
	        	    }                           
	            }
	            catch(Exception e){
	        	e.printStackTrace();
	            }
	        }
	  }).start();
	}
	
	// urun hakkinda bilgi alir.
	public SkuDetails GetProductDetails (String productID){

		// Queries details for a single SKU; returns null if the query throws or the SKU is not
		// known to the store.
		List<String> skuList = new ArrayList<String>();
		skuList.add(productID);
		SkuDetails detailsItem = null;
    	 
		try {				
			// Synchronous call with details requested (true), so it blocks until the store
			// answers.
			Inventory inventory = mHelper.queryInventory(true, skuList);
			detailsItem  = inventory.getSkuDetails(productID);	            
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return detailsItem;
	}
	
	// tum product bilgilerini alip Unity'ye gonderir.
	public void SendProductDetailsUnity(){	
		
		List<String> skuList = new ArrayList<String>();
		JSONArray dataArray = new JSONArray(); 
		
		skuList.add(ProductHC10);
		skuList.add(ProductHC30);
		skuList.add(ProductHC50);
		skuList.add(ProductHC100);
		skuList.add(ProductHC330);
		skuList.add(ProductHC600);
		skuList.add(ProductHC1300);
		skuList.add(ProductHCStarterPack);
		
		// Item Price ve tum data
		Log.d("Price", "PricePrice");
		String countString = Integer.toString(skuList.size());
		Log.d("Price : ", countString);
		
		
	    // Each pass re-queries all eight SKUs and then picks one; if one pass throws, that product
	    // is left out and the rest still get sent.
	    for (int i =0; i < skuList.size();i++)
	    {
			Log.d("Price Check : ", countString);
			try {				
				Inventory loInventory = mHelper.queryInventory(true, skuList);
		   		SkuDetails detailsItem  = loInventory.getSkuDetails(skuList.get(i));
		   		JSONObject itemObject = new JSONObject();
		   		itemObject.put("title", detailsItem.getTitle());
		   		itemObject.put("description", detailsItem.getDescription());
		   		itemObject.put("price", detailsItem.getPrice());
		   		itemObject.put("local_price", detailsItem.getCurrencyCode());
		   		// product_index is 1-based and follows the order of skuList, so HC10 is 1 and the
		   		// starter pack is 8, even if an earlier entry was skipped.
		   		itemObject.put("product_index", i+1);
		   		dataArray.put(itemObject);	   		
		   		
		   		Log.d("Price : ", "Price " + detailsItem.getPrice() + " - " + detailsItem.getCurrencyCode());
			} catch (Exception ex) {
				ex.printStackTrace();
				Log.d("Price : Error", countString);
			}		
	    }	    
	    
	    // Sent once after the loop, as a JSON array of objects with title, description, price,
	    // local_price and product_index.
	    UnityPlayer.UnitySendMessage("Player", "OnProductItemsInfo", dataArray.toString());
	}
	

	// Unity tarafindan erisilebilir alisveris fonksiyonlari
	public void PurchaseHC10() {		
		// The payload is a fixed label per product; all purchase methods share RC_REQUEST and
		// mPurchaseFinishedListener.
		final String payload = "HC10";
		Log.d("Test 3", "1");
		// Only logs the null case; launchPurchaseFlow is still called, so Init must have run
		// first.
		if(mHelper == null) Log.d("Test mHelper is null", "1");
		mHelper.launchPurchaseFlow(_activity, ProductHC10, RC_REQUEST, mPurchaseFinishedListener, payload);
		Log.d("Test 4", "1");
	}
	
	public void PurchaseHC30() {		
		final String payload = "HC30";
		mHelper.launchPurchaseFlow(_activity, ProductHC30, RC_REQUEST, mPurchaseFinishedListener, payload);
	}
	
	public void PurchaseHC50() {		
		final String payload = "HC50";
		mHelper.launchPurchaseFlow(_activity, ProductHC50, RC_REQUEST, mPurchaseFinishedListener, payload);
	}
	
	public void PurchaseHC100() {		
		final String payload = "HC100";
		mHelper.launchPurchaseFlow(_activity, ProductHC100, RC_REQUEST, mPurchaseFinishedListener, payload);		
	}
	
	public void PurchaseHC330() {		
		final String payload = "HC330";
		mHelper.launchPurchaseFlow(_activity, ProductHC330, RC_REQUEST, mPurchaseFinishedListener, payload);
	}
	
	public void PurchaseHC600() {		
		final String payload = "HC600";
		mHelper.launchPurchaseFlow(_activity, ProductHC600, RC_REQUEST, mPurchaseFinishedListener, payload);
	}	
	
	public void PurchaseHC1300() {		
		final String payload = "HC1300";
		mHelper.launchPurchaseFlow(_activity, ProductHC1300, RC_REQUEST, mPurchaseFinishedListener, payload);
	}
	
	public void PurchaseStarterPack() {		
		final String payload = "StarterPack";
		mHelper.launchPurchaseFlow(_activity, ProductHCStarterPack, RC_REQUEST, mPurchaseFinishedListener, payload);
	}
	
	// Default data encrypt.
	public String encryptData(String message) {
	    //predefine key
	    String _aesKey = "YOUR_AES_KEY_16B";
	    
	    // encryptData and decryptData share one key, and postData uses both, so the server must
	    // use that key too; the predefined-key pair uses a separate key.
	    return Encryption.encrypt(_aesKey, message);
	}
	
	// Default data decrypt.
	public String decryptData(String message) {
	    //predefine key
	    String _aesKey = "YOUR_AES_KEY_16B";
	        
	    return Encryption.decrypt(_aesKey, message);
	}
	
	// Predefine key encrypt.
	public String encryptPredefKey(String message) {
	    //predefine key
        String _preKey = "YOUR_PREDEF_K16B";
	    
	    return Encryption.encrypt(_preKey, message);
	}		
	
	// Predefine key decrypt.
	public String decryptPredefKey(String message) {
	    //predefine key
	    String _preKey = "YOUR_PREDEF_K16B";
	    
	    return Encryption.decrypt(_preKey, message);
	}		
	
	/**
	 * Setting mHelper to null after dispose is what the listeners' null checks rely on to ignore
	 * callbacks that arrive late.
	 */
	public void Release()
	{
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}	
		
	// Hata mesaji icin
	void complain(String message) {
		Log.e("", "Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		// Builds the dialog from _context, so it needs Init to have run and a context that can
		// show dialogs.
		AlertDialog.Builder bld = new AlertDialog.Builder(_context);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}
}
