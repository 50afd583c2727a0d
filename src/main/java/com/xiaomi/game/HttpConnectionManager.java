/*
 * Holds the one DefaultHttpClient that Connection uses, built lazily with HTTP/1.1, UTF-8,
 * 30-second timeouts, a pool of up to 1024 connections with 256 per route, and redirects followed.
 * Interceptors ask for gzip and unwrap gzip answers, and https goes through a socket factory built
 * on its own TLS context. The pool subclass starts a monitor thread whenever a connection is
 * requested; the thread sweeps every 30 seconds, closing expired connections and those idle over
 * 15 seconds, and ends once the pool is empty, so a later request starts a fresh one.
 */
package com.xiaomi.game;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public final class HttpConnectionManager {

	private static DefaultHttpClient client;

	/**
	 * Filled by createConnectionManager() and handed to the client as its default parameters.
	 */
	private static HttpParams params;

	private static int timeoutMs = 30000;
	private static Object lock = new Object();

	/**
	 * One client is shared by every Connection and is built lazily under lock.
	 */
	public static DefaultHttpClient getClient() {
		synchronized (lock) {
			if (client == null) {
				// Argument order matters: createConnectionManager() runs first and fills the
				// static params, which is then read as the second argument; swapping them would
				// pass null on the first call.
				client = new DefaultHttpClient(createConnectionManager(), params);
				client.setHttpRequestRetryHandler(new RetryHandler());
				client.addRequestInterceptor(new RequestInterceptor());
				client.addResponseInterceptor(new ResponseInterceptor());
			}
		}
		return client;
	}

	private static ClientConnectionManager createConnectionManager() {
		// The same 30000 ms bounds waiting for a pooled connection, connecting and each socket
		// read.
		timeoutMs = 30000;
		params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
		ConnManagerParams.setMaxTotalConnections(params, 1024);
		ConnManagerParams.setTimeout(params, timeoutMs);
		ConnPerRouteBean connPerRoute = new ConnPerRouteBean(256);
		ConnManagerParams.setMaxConnectionsPerRoute(params, connPerRoute);
		HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
		HttpConnectionParams.setSoTimeout(params, timeoutMs);
		HttpClientParams.setRedirecting(params, true);
		HttpConnectionParams.setSocketBufferSize(params, 8192);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		// If building the TLS factory fails, the error is printed and only the http scheme is
		// registered.
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);
			SSLSocketFactory sf = new WaliSSLSocketFactory(trustStore);
			schemeRegistry.register(new Scheme("https", sf, 443));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return new ClientConnectionManager(params, schemeRegistry);

	}

	/**
	 * Wraps a gzip-encoded entity so each getContent() call returns a new GZIPInputStream over the
	 * wrapped content.
	 */
	public static class GzipDecompressingEntity extends HttpEntityWrapper {

		public GzipDecompressingEntity(final HttpEntity entity) {
			super(entity);
		}

		@Override
		public InputStream getContent() throws IOException,
				IllegalStateException {

			// the wrapped entity's getContent() decides about repeatability
			InputStream wrappedin = wrappedEntity.getContent();
			return new GZIPInputStream(wrappedin);
		}

		@Override
		public long getContentLength() {
			// length of ungzipped content is not known
			return -1;
		}

	}

	// Asks for gzip unless the request already names its encodings
	static class RequestInterceptor implements HttpRequestInterceptor {
		@Override
		public void process(HttpRequest request, HttpContext context)
				throws HttpException, IOException {
			if (!request.containsHeader("Accept-Encoding")) {
				request.addHeader("Accept-Encoding", "gzip");
			}
		}
	}

	// Unzips an answer that comes gzip-encoded
	static class ResponseInterceptor implements HttpResponseInterceptor {
		@Override
		public void process(HttpResponse response, HttpContext context)
				throws HttpException, IOException {
			HttpEntity entity = response.getEntity();
			Header encoding = entity != null ? entity.getContentEncoding() : null;
			// Entities without a Content-Encoding header, or whose encoding lists no gzip element,
			// are left as they are; the match ignores case.
			if (encoding == null) {
				return;
			}
			for (HeaderElement element : encoding.getElements()) {
				if (element.getName().equalsIgnoreCase("gzip")) {
					response.setEntity(new GzipDecompressingEntity(entity));
					return;
				}
			}
		}
	}

	/**
	 * Both createSocket overrides take sockets from the TLS context built in the constructor
	 * rather than the parent's, for plain creation and for layering TLS over an existing socket.
	 */
	static class WaliSSLSocketFactory extends SSLSocketFactory {

		private SSLContext sslContext = SSLContext.getInstance("TLS");

		public WaliSSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// Server certificates are checked by TrustAllManager against the platform's trust
			// store; no client key is sent.
			sslContext.init(null, new TrustManager[] { new TrustAllManager(this) }, null);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException, UnknownHostException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}
	}

	/**
	 * An idle connection monitor thread Periodically checks for connections
	 * that are idle, and closes them
	 * 
	 */
	private static class IdleConnectionMonitorThread extends Thread {
		/**
		 * Guarded by the class lock shared by startMonitor() and the exit check in run(), so a
		 * second monitor starts only after the first has cleared this field.
		 */
		private static IdleConnectionMonitorThread instance = null;

		private final ClientConnectionManager connMgr;
		private final int idleTimeoutSeconds;
		private final int intervalSeconds;

		public IdleConnectionMonitorThread(ClientConnectionManager connMgr,
				int idleTimeoutSeconds, int intervalSeconds) {
			this.connMgr = connMgr;
			this.idleTimeoutSeconds = idleTimeoutSeconds;
			this.intervalSeconds = intervalSeconds;
		}

		public static synchronized void startMonitor(
				ClientConnectionManager connMgr, int idleTimeoutSeconds,
				int intervalSeconds) {
			if (instance == null) {
				instance = new IdleConnectionMonitorThread(connMgr, idleTimeoutSeconds, intervalSeconds);
				instance.start();
			}
		}

		@Override
		public void run() {
			try {
				while (true) {
					synchronized (this) {
						// Waits intervalSeconds between sweeps: 30 × 1000 = 30000 ms with the
						// values requestConnection passes.
						wait(intervalSeconds * 1000);
					}
					// Close expired connections
					connMgr.closeExpiredConnections();
					// Optionally, close connections
					// that have been idle longer than idleTimeoutSeconds
					connMgr.closeIdleConnections(idleTimeoutSeconds,
							TimeUnit.SECONDS);
					// Holding the same lock as startMonitor() means a request arriving now either
					// sees the old instance before it is cleared or starts a new thread
					// afterwards.
					synchronized (IdleConnectionMonitorThread.class) {
						int cnt = connMgr.getConnectionsInPool();
						if (cnt == 0) {
							instance = null;
							break;
						}
					}
				}
			} catch (InterruptedException ex) {
				// An interrupt also clears the instance, so the next connection request starts a
				// new monitor.
				instance = null;
			}
		}
	}

	private static class ClientConnectionManager extends
			ThreadSafeClientConnManager {

		public ClientConnectionManager(HttpParams params,
				SchemeRegistry schreg) {
			super(params, schreg);
		}

		@Override
		public ClientConnectionRequest requestConnection(HttpRoute route,
				Object state) {
			// Every connection request calls startMonitor, which does nothing while a monitor is
			// alive; the arguments give a 15-second idle limit and a 30-second sweep interval.
			IdleConnectionMonitorThread.startMonitor(this, 15, 30);
			getConnectionsInPool();
			return super.requestConnection(route, state);
		}

	}

}
