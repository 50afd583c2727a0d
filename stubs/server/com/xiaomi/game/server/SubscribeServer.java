// Stand-in for the game-center subscribe server, not the real one: it answers GET
// /migcsupport/page/subscribe/doSubscribeSign, checks the signature as Connection.Parameter.sign()
// makes it (the other non-empty parameters sorted, HMAC-SHA1 hex with the server key) and flips the
// user's subscription (packageName, fid, imei) between subscribed (1) and unsubscribed (2).
// It speaks HTTPS with the key pair in target/subscribe.p12, which the build makes with keytool and
// hands to the tests' JVM as its trust store.
// Start: java stubs/server/com/xiaomi/game/server/SubscribeServer.java
// Settings: -Dsubscribe.port (443), -Dsubscribe.key (the app's key, YOUR_SERVER_KEY),
// -Dsubscribe.keystore (target/subscribe.p12, password changeit).
package com.xiaomi.game.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SubscribeServer {
	public static final String PATH = "/migcsupport/page/subscribe/doSubscribeSign";

	private final String key;
	private final Map<String, Integer> statuses = new ConcurrentHashMap<String, Integer>();

	private SubscribeServer(String key) {
		this.key = key;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.getInteger("subscribe.port", 443), System.getProperty("subscribe.key", "YOUR_SERVER_KEY"));
		System.out.println("subscribe server listening on port " + Integer.getInteger("subscribe.port", 443));
	}

	public static HttpServer start(int port, String key) throws IOException {
		SubscribeServer server = new SubscribeServer(key);
		HttpsServer http = HttpsServer.create(new InetSocketAddress(port), 0);
		char[] password = "changeit".toCharArray();
		try (FileInputStream in = new FileInputStream(System.getProperty("subscribe.keystore", "target/subscribe.p12"))) {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(in, password);
			KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			managers.init(keys, password);
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(managers.getKeyManagers(), null, null);
			http.setHttpsConfigurator(new HttpsConfigurator(tls));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		http.createContext(PATH, server::handle);
		http.start();
		return http;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String signature = params.remove("signature");
		String answer;
		if (signature == null || !signature.equals(sign(params))) {
			answer = "{\"errCode\":401,\"errMsg\":\"bad signature\"}";
		} else {
			String user = params.get("packageName") + "|" + params.get("fid") + "|" + params.get("imei");
			int status = statuses.merge(user, 1, (old, one) -> old == 1 ? 2 : 1);
			answer = "{\"errCode\":200,\"subscribeStatus\":" + status + "}";
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String sign(Map<String, String> params) {
		List<String> keys = new ArrayList<String>(params.keySet());
		Collections.sort(keys, Collator.getInstance());
		StringBuilder sb = new StringBuilder();
		for (String k : keys) {
			String v = params.get(k);
			if (!k.isEmpty() && v != null && !v.isEmpty()) {
				sb.append(sb.length() == 0 ? "" : "&").append(k).append('=').append(v);
			}
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(sb.toString().getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
