/*
 * X509 trust manager for WaliSSLSocketFactory that hands server certificate checks to the
 * platform's default X509 trust manager, found once at construction. If no default manager can be
 * obtained, every server check throws a CertificateException instead of passing.
 */
package com.xiaomi.game;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class TrustAllManager implements X509TrustManager {
	private X509TrustManager systemTrustManager;

	TrustAllManager(HttpConnectionManager.WaliSSLSocketFactory factory) {
		// Server certificates are checked against the platform's default trust store
		try {
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Passing null makes the factory use the platform's installed certificates rather than
			// an app-supplied key store.
			trustManagerFactory.init((KeyStore) null);
			// The first X509TrustManager the factory returns is used and any others are ignored.
			for (TrustManager trustManager : trustManagerFactory.getTrustManagers()) {
				if (trustManager instanceof X509TrustManager) {
					systemTrustManager = (X509TrustManager) trustManager;
					break;
				}
			}
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType)
			throws java.security.cert.CertificateException {
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType)
			throws java.security.cert.CertificateException {
		if (systemTrustManager == null) {
			throw new CertificateException("no default trust manager available");
		}
		systemTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return null;
	}
}
