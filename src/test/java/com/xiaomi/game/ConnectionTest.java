/*
 * Tests Connection against a throwaway local HTTP server that echoes what it receives, started on
 * a free port before each test and stopped after it. Requests run through offMain on a separate
 * thread because Connection refuses to run on the main thread. The tests cover the constructor
 * forms, signed GET and plain POST parameters, how failures map to result codes, the RetryHandler
 * rule and the certificate check of TrustAllManager.
 */
package com.xiaomi.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
	// A self-signed certificate that no platform trust store holds
	private static final String SELF_SIGNED = "-----BEGIN CERTIFICATE-----\n"
			+ "MIIBdDCCARugAwIBAgIURLL3DJWjb1rk3g3Id8/XsZpRqFowCgYIKoZIzj0EAwIw\n"
			+ "EDEOMAwGA1UEAwwFbG9jYWwwHhcNMjYxMjE1MTg0NDU4WhcNMzYxMjEyMTg0NDU4\n"
			+ "WjAQMQ4wDAYDVQQDDAVsb2NhbDBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABN2v\n"
			+ "LXrZqer3Vaqk7VcolxSQS4GsDuCAdmWV+DkWj91x3l1IMKcwc6wgCVN1WFWP7mIb\n"
			+ "IEzUH+Rey2gCmU+9egSjUzBRMB0GA1UdDgQWBBQG3Hl4ohIIWlm2wHoxX4dfDxl8\n"
			+ "kzAfBgNVHSMEGDAWgBQG3Hl4ohIIWlm2wHoxX4dfDxl8kzAPBgNVHRMBAf8EBTAD\n"
			+ "AQH/MAoGCCqGSM49BAMCA0cAMEQCIB19qsj9A7w45vEgZlSGDUNOlsn5INxywJn9\n"
			+ "xv4iHQcMAiACDrw5RcNa6nWoIzsVzeRCTu3TU2xGeRtSqqRoPgj9oQ==\n"
			+ "-----END CERTIFICATE-----\n";

	private HttpServer server;
	private String base;

	// Echoes the request as JSON, gzipped when the request asks for gzip; /fail answers 500,
	// /text a body that is no JSON, /empty errCode 201.
	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system pick a free port; the real one is read back into base once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
			// The echo keeps the query raw, still URL-encoded, so tests can check how Connection
			// encoded it, for example a space as '+'.
			String body = path.endsWith("/text") ? "not json" : path.endsWith("/empty") ? "{\"errCode\":201}"
					: "{\"method\":" + JSONObject.quote(exchange.getRequestMethod())
					+ ",\"query\":" + JSONObject.quote(exchange.getRequestURI().getRawQuery())
					+ ",\"body\":" + JSONObject.quote(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					+ ",\"accept\":" + JSONObject.quote(accept) + "}";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// Only an exact "gzip" header triggers compression, and the Content-Encoding header
			// tells the client to unzip before parsing.
			if ("gzip".equals(accept)) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				// Closing the gzip stream writes its trailer; toByteArray must come after that or
				// the client gets a truncated stream.
				try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
					gzip.write(bytes);
				}
				bytes = zipped.toByteArray();
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			// The length sent is that of the final bytes, the compressed ones when gzip applied;
			// /fail still sends a body, only with status 500.
			exchange.sendResponseHeaders(path.endsWith("/fail") ? 500 : 200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/**
	 * Runs request() on a fresh thread and waits up to 60 seconds; an exception inside comes back
	 * wrapped in ExecutionException, a hang as TimeoutException.
	 */
	static Connection.ResultCode offMain(Connection connection) throws Exception {
		FutureTask<Connection.ResultCode> task = new FutureTask<Connection.ResultCode>(connection::request);
		new Thread(task).start();
		return task.get(60, TimeUnit.SECONDS);
	}

	@Test
	public void urlForms() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// These calls run on the main thread yet return URL_ERROR instead of throwing, so the URL
		// check comes before the main-thread check.
		assertEquals(Connection.ResultCode.URL_ERROR, new Connection("no url").request());
		assertEquals(Connection.ResultCode.URL_ERROR, new Connection("ftp://localhost/echo").request());

		Connection joined = new Connection(base + "/", "/echo", context);
		assertEquals(Connection.ResultCode.OK, offMain(joined));
		// No setGetMethod call was made, so the default method is POST.
		assertEquals("POST", joined.getResult().getString("method"));
		assertEquals(Connection.ResultCode.OK, offMain(new Connection(new URL(base + "/echo"), context)));
	}

	@Test
	public void signedGetSendsParametersDeviceInfoAndSignatureAndUnzipsGzip() throws Exception {
		Connection connection = new Connection(base + "/echo?x=1");
		connection.setGetMethod(true);
		connection.setSigned(true);
		connection.addParameter("name", "a b");
		assertEquals(Connection.ResultCode.OK, offMain(connection));

		JSONObject result = connection.getResult();
		assertEquals("GET", result.getString("method"));
		assertEquals("gzip", result.getString("accept"));
		String query = result.getString("query");
		// The URL's own query stays first and the added parameters follow, joined with '&'.
		assertTrue(query, query.startsWith("x=1&"));
		assertTrue(query, query.contains("&name=a+b&"));
		assertTrue(query, query.contains("platform=android"));
		assertTrue(query, query.contains("&sdk=35&"));
		// The signature is 40 lowercase hex characters, either last or followed by further
		// parameters.
		assertTrue(query, query.matches(".*&signature=[0-9a-f]{40}(&.*|$)"));
	}

	@Test
	public void postSendsParametersInQueryAndBody() throws Exception {
		Connection connection = new Connection(base + "/echo");
		connection.setGetMethod(false);
		connection.addParameter("k", "v");
		assertEquals(Connection.ResultCode.OK, offMain(connection));
		JSONObject result = connection.getResult();
		assertEquals("POST", result.getString("method"));
		assertTrue(result.getString("body").contains("k=v"));
		// A POST sends the same encoded parameter string both in the query and as the body.
		assertEquals(result.getString("query"), result.getString("body"));
	}

	@Test
	public void resultCodes() throws Exception {
		// HTTP 500 gives IO_ERROR, a body that is not JSON RESULT_ERROR, errCode 201 RESULT_EMPTY
		// and an unresolvable host SERVER_ERROR.
		assertEquals(Connection.ResultCode.IO_ERROR, offMain(new Connection(base + "/fail")));
		assertEquals(Connection.ResultCode.RESULT_ERROR, offMain(new Connection(base + "/text")));
		assertEquals(Connection.ResultCode.RESULT_EMPTY, offMain(new Connection(base + "/empty")));
		assertEquals(Connection.ResultCode.SERVER_ERROR, offMain(new Connection("http://nowhere.example/echo")));
		try {
			// The test thread is Robolectric's main looper thread, so a valid request there throws
			// IllegalStateException.
			new Connection(base + "/echo").request();
			fail("a request on the main thread must be refused");
		} catch (IllegalStateException expected) {
		}

		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// With no active network the request stops with NETWORK_ERROR; the network is restored at
		// once so that the next check reaches the stopped server and gets IO_ERROR.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertEquals(Connection.ResultCode.NETWORK_ERROR, offMain(new Connection(base + "/echo")));
		shadowOf(cm).setActiveNetworkInfo(online);
		server.stop(0);
		assertEquals(Connection.ResultCode.IO_ERROR, offMain(new Connection(base + "/echo")));
	}

	@Test
	public void retryRule() {
		// The handler reads the request from the HTTP_REQUEST context attribute: a POST is retried
		// only after NoHttpResponseException and on an early attempt (1 yes, 3 no), while a GET is
		// retried even after a plain IOException.
		RetryHandler handler = new RetryHandler();
		BasicHttpContext context = new BasicHttpContext();
		context.setAttribute(ExecutionContext.HTTP_REQUEST, new HttpPost("http://localhost/"));
		assertTrue(handler.retryRequest(new NoHttpResponseException("dropped"), 1, context));
		assertFalse(handler.retryRequest(new NoHttpResponseException("dropped"), 3, context));
		assertFalse(handler.retryRequest(new IOException("reset"), 1, context));
		context.setAttribute(ExecutionContext.HTTP_REQUEST, new HttpGet("http://localhost/"));
		assertTrue(handler.retryRequest(new IOException("reset"), 2, context));
	}

	@Test
	public void httpsTrustsOnlyThePlatformStore() throws Exception {
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(SELF_SIGNED.getBytes(StandardCharsets.US_ASCII)));
		try {
			// Built with null, TrustAllManager still checks the chain against the platform trust
			// store and throws for this certificate.
			new TrustAllManager(null).checkServerTrusted(new X509Certificate[] { cert }, "ECDHE_ECDSA");
			fail("a certificate outside the platform's trust store must be refused");
		} catch (CertificateException expected) {
		}
	}
}
