// Stand-in for the game's server, not the server itself: verifyAndroidReceiptSign.php as a small HTTP
// server on 127.0.0.1 and a free port, started in-process by the example and the tests. It reads the
// AES-encrypted, HMAC-signed request as InAppManager.postData sends it, checks the receipt against the
// store's public key, and answers {"data": AES(JSON), "sign": HMAC(JSON)}, JSON being {"result": code}:
// 7 when the request's sign doesn't match, 4 when the receipt's signature doesn't verify, else 1.
package com.valvirio.motmglobal.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valvirio.motmglobal.Encryption;
import com.valvirio.motmglobal.HMAC;
import com.valvirio.motmglobal.util.IabHelper;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

public class ReceiptServer {
	// The keys that InAppManager shares with the server.
	static final String AES_KEY = "YOUR_AES_KEY_16B";
	static final String HMAC_KEY = "YOUR_HMAC_KEY";

	final String storePublicKey;
	HttpServer server;

	public ReceiptServer(String storePublicKey) {
		this.storePublicKey = storePublicKey;
	}

	// Starts the server and returns the link to hand to InAppManager.SetServerLink.
	public String start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/verifyAndroidReceiptSign.php", new HttpHandler() {
			public void handle(HttpExchange exchange) {
				try {
					byte[] reply = verify(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next())
							.getBytes("UTF-8");
					exchange.sendResponseHeaders(200, reply.length);
					OutputStream out = exchange.getResponseBody();
					out.write(reply);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					exchange.close();
				}
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	String verify(String form) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : form.split("&")) {
			String[] field = pair.split("=", 2);
			fields.put(field[0], URLDecoder.decode(field[1], "UTF-8"));
		}
		String data = Encryption.decrypt(AES_KEY, fields.get("action"));
		String result = "7";
		if (HMAC.CalcHMAC(data, HMAC_KEY).equals(fields.get("sign"))) {
			JSONObject request = new JSONObject(data);
			result = IabHelper.verifyPurchase(storePublicKey, request.getString("receipt"),
					request.getString("signature")) ? "1" : "4";
		}
		String json = new JSONObject().put("result", result).toString();
		return new JSONObject().put("data", Encryption.encrypt(AES_KEY, json)).put("sign", HMAC.CalcHMAC(json, HMAC_KEY))
				.toString();
	}
}
