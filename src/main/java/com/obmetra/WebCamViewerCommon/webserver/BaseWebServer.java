package com.obmetra.WebCamViewerCommon.webserver;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;

import fi.iki.elonen.NanoHTTPD;

/**
 * NanoHTTPD server base: each request goes to serve(WebRequestInfo) with its path, headers and
 * parameters; a null answer is a 404 and an exception a 500.
 */
public abstract class BaseWebServer extends NanoHTTPD {
	public static final String TAG = BaseWebServer.class.getSimpleName();

	public static class WebRequestInfo {
		public String uri;
		public Method method;
		public Map<String, String> headers;
		public Map<String, String> parms;
		/** Whatever the server's authentication made of the request. */
		public Object authInfo;
	}

	/** A null or empty host name listens on every address. */
	public BaseWebServer(String strHostname, int iPort) {
		super(strHostname == null || strHostname.length() == 0 ? null : strHostname, iPort);
	}

	/** Serves HTTPS with the first key and certificate of a PKCS12 key store. */
	public void makeSecure(InputStream keyStoreStream, char[] password) throws IOException {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(keyStoreStream, password);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, password);
			makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, kmf), null);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	protected abstract Response serve(WebRequestInfo requestInfo) throws Exception;

	@Override
	public Response serve(IHTTPSession session) {
		WebRequestInfo requestInfo = new WebRequestInfo();
		requestInfo.uri = session.getUri();
		requestInfo.method = session.getMethod();
		requestInfo.headers = session.getHeaders();
		requestInfo.parms = session.getParms();
		Response res;
		try {
			res = serve(requestInfo);
			if (res == null) {
				res = newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
			}
		} catch (Exception e) {
			Log.e(TAG, "failed to serve " + requestInfo.uri, e);
			res = newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Error");
		}
		return res;
	}
}
