/*
 * Hands out one shared TLS socket factory whose trust manager runs no checks, so a connection goes
 * ahead whatever certificate the server presents. Each createSocket call delegates to the platform
 * factory of that context, then passes the new socket through limit. A static flag, set by
 * setDisableNewerTls11Plus, decides whether limit strips TLS 1.1, 1.2 and 1.3 from the socket's
 * enabled protocols. The flag is read as each socket is made, so sockets made earlier keep their
 * protocols.
 */
package com.obmetra.jsputils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL for cameras, which mostly carry self-signed certificates.
 */
public class SslUtils {
	/**
	 * Socket factory that accepts any server certificate. With the newer-TLS option set, the
	 * sockets offer only the protocols older than TLS 1.1, for cameras that fail the newer handshakes.
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory {
		/**
		 * Nonzero turns the protocol limit on for sockets made after it is set.
		 */
		static int g_iDisableNewerTls11Plus;
		static MySSLSocketFactory g_singleton;
		final SSLSocketFactory _factory;

		public static void setDisableNewerTls11Plus(int iDisable) {
			g_iDisableNewerTls11Plus = iDisable;
		}

		public static synchronized MySSLSocketFactory getSingleton() {
			// Built on first call under the class lock; if the TLS context fails,
			// IllegalStateException is thrown and the field stays null, so the next call tries
			// again.
			if (g_singleton == null) {
				g_singleton = new MySSLSocketFactory();
			}
			return g_singleton;
		}

		MySSLSocketFactory() {
			try {
				SSLContext context = SSLContext.getInstance("TLS");
				// The empty check methods accept every chain; the null SecureRandom leaves the
				// default source.
				context.init(null, new TrustManager[] { new X509TrustManager() {
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				} }, null);
				_factory = context.getSocketFactory();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		/**
		 * For example, supported TLSv1, TLSv1.1 and TLSv1.2 leave only TLSv1 enabled; if nothing
		 * would remain, the socket keeps its default protocols.
		 */
		Socket limit(Socket s) {
			if (g_iDisableNewerTls11Plus != 0 && s instanceof SSLSocket) {
				SSLSocket ssl = (SSLSocket) s;
				ArrayList<String> protocols = new ArrayList<String>(Arrays.asList(ssl.getSupportedProtocols()));
				protocols.removeAll(Arrays.asList("TLSv1.1", "TLSv1.2", "TLSv1.3"));
				if (!protocols.isEmpty()) {
					ssl.setEnabledProtocols(protocols.toArray(new String[0]));
				}
			}
			return s;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return _factory.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return _factory.getSupportedCipherSuites();
		}

		/**
		 * Layers TLS over an existing socket; with autoClose, closing the TLS socket closes that
		 * one too.
		 */
		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return limit(_factory.createSocket(s, host, port, autoClose));
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			return limit(_factory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return limit(_factory.createSocket(host, port, localHost, localPort));
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			return limit(_factory.createSocket(host, port));
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return limit(_factory.createSocket(address, port, localAddress, localPort));
		}
	}
}
