package com.obmetra.webcamdrivers;

import com.obmetra.common.StringUtils;
import com.obmetra.jsputils.EncodingUtils;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTTP and RTSP Digest authentication (RFC 2617). Server challenges are kept under a key made of
 * method, credentials and URL, and also under the URL root, so that other requests to the same
 * camera can answer at once; the Authorization values are computed from them.
 */
public class DigestAuthUtils {
	/** Bit option: the digest uri is the URL's path only, even for an RTSP URL. */
	public static final int OPTION_URI_PATH_ONLY = 1;

	static final String SEP = "\n";
	static final Pattern PARAM = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]*))");
	static final SecureRandom g_random = new SecureRandom();
	static final HashMap<String, DigestInfoFromServer> g_cache = new HashMap<String, DigestInfoFromServer>();

	/** One Digest challenge, with the uri and options chosen when it was stored. */
	public static class DigestInfoFromServer {
		String _strRealm;
		String _strNonce;
		String _strOpaque;
		String _strQop;
		String _strAlgorithm;
		String _strForceHa2Url;
		int _iBitOptions;
		int _iNonceCount;
	}

	/** The cache key of a request: method, credentials and URL. */
	public static String getDigestCacheKeyMethod(String strUrl, String strUsername, String strPassword, String strMethod) {
		return strMethod + SEP + StringUtils.toString(strUsername, "") + SEP + StringUtils.toString(strPassword, "") + SEP + strUrl;
	}

	static String getRootKey(String strKey) {
		String[] parts = strKey.split(SEP, 4);
		String strUrl = parts[3];
		String strRoot = strUrl.substring(0, strUrl.length() - WebCamUtils.getUrlPathAndBeyond(strUrl).length());
		return SEP + parts[1] + SEP + parts[2] + SEP + strRoot;
	}

	/** The Digest challenge in response headers (or in a bare "Digest ..." value), null if none. */
	static DigestInfoFromServer parseChallenge(String strResponseHeaders) {
		if (strResponseHeaders == null) {
			return null;
		}
		for (String strLine : strResponseHeaders.split("\n")) {
			String strValue = strLine.trim();
			if (strValue.regionMatches(true, 0, "WWW-Authenticate:", 0, 17)) {
				strValue = strValue.substring(17).trim();
			}
			if (!strValue.regionMatches(true, 0, "Digest ", 0, 7)) {
				continue;
			}
			HashMap<String, String> params = new HashMap<String, String>();
			Matcher matcher = PARAM.matcher(strValue.substring(7));
			while (matcher.find()) {
				params.put(matcher.group(1).toLowerCase(Locale.US), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
			}
			DigestInfoFromServer info = new DigestInfoFromServer();
			info._strRealm = StringUtils.toString(params.get("realm"), "");
			info._strNonce = StringUtils.toString(params.get("nonce"), "");
			info._strOpaque = params.get("opaque");
			info._strQop = params.get("qop");
			info._strAlgorithm = params.get("algorithm");
			return info;
		}
		return null;
	}

	public static String storeDigestCacheForResponse(String strUrl, String strUsername, String strPassword, String strMethod,
			String strResponseHeaders) {
		return storeDigestCacheForResponse(strUrl, strUsername, strPassword, strMethod, strResponseHeaders, null, 0);
	}

	public static String storeDigestCacheForResponse(String strUrl, String strUsername, String strPassword, String strMethod,
			String strResponseHeaders, String strForceHa2Url) {
		return storeDigestCacheForResponse(strUrl, strUsername, strPassword, strMethod, strResponseHeaders, strForceHa2Url, 0);
	}

	public static String storeDigestCacheForResponse(String strUrl, String strUsername, String strPassword, String strMethod,
			String strResponseHeaders, int iBitOptions) {
		return storeDigestCacheForResponse(strUrl, strUsername, strPassword, strMethod, strResponseHeaders, null, iBitOptions);
	}

	/**
	 * Keeps the Digest challenge of a 401 answer for the request and for its URL root.
	 * strForceHa2Url, when set, is the uri to sign instead of the one taken from the URL.
	 * @return the cache key of the request
	 */
	public static String storeDigestCacheForResponse(String strUrl, String strUsername, String strPassword, String strMethod,
			String strResponseHeaders, String strForceHa2Url, int iBitOptions) {
		String strKey = getDigestCacheKeyMethod(strUrl, strUsername, strPassword, strMethod);
		DigestInfoFromServer info = parseChallenge(strResponseHeaders);
		if (info != null) {
			info._strForceHa2Url = strForceHa2Url;
			info._iBitOptions = iBitOptions;
			synchronized (g_cache) {
				g_cache.put(strKey, info);
				g_cache.put(getRootKey(strKey), info);
			}
		}
		return strKey;
	}

	public static void storeDigestCache(String strKey, DigestInfoFromServer info) {
		synchronized (g_cache) {
			if (info != null) {
				g_cache.put(strKey, info);
			} else {
				g_cache.remove(strKey);
			}
		}
	}

	/** The challenge kept for a request or, failing that, for its URL root. */
	static DigestInfoFromServer getInfo(String strKey) {
		synchronized (g_cache) {
			DigestInfoFromServer info = g_cache.get(strKey);
			return info != null ? info : g_cache.get(getRootKey(strKey));
		}
	}

	public static DigestInfoFromServer getDigestCache(String strUrl, String strUsername, String strPassword, String strMethod) {
		return getInfo(getDigestCacheKeyMethod(strUrl, strUsername, strPassword, strMethod));
	}

	/** The parameters of the Authorization value (what follows "Digest "), null without a challenge. */
	public static String getDigestCache(String strKey) {
		return calculateResponse(strKey, null);
	}

	public static void clearDigestCacheKeyAndRoot(String strKey) {
		synchronized (g_cache) {
			g_cache.remove(strKey);
			g_cache.remove(getRootKey(strKey));
		}
	}

	/** The whole Authorization value ("Digest ..."), null when no challenge is kept. */
	public static String calculateDigestForClientResponseFromCache(String strUrl, String strUsername, String strPassword,
			String strMethod, String strForceHa2Url) {
		return calculateDigestForClientResponseFromCache(getDigestCacheKeyMethod(strUrl, strUsername, strPassword, strMethod), strForceHa2Url);
	}

	public static String calculateDigestForClientResponseFromCache(String strKey, String strForceHa2Url) {
		String strResponse = calculateResponse(strKey, strForceHa2Url);
		return strResponse != null ? "Digest " + strResponse : null;
	}

	/** Lower-case hex MD5, as digest wants it. */
	static String md5(String str) {
		return EncodingUtils.md5EncodeHex(str).toLowerCase(Locale.US);
	}

	static String calculateResponse(String strKey, String strForceHa2Url) {
		DigestInfoFromServer info = getInfo(strKey);
		if (info == null) {
			return null;
		}
		String[] parts = strKey.split(SEP, 4);
		String strMethod = parts[0], strUsername = parts[1], strPassword = parts[2], strUrl = parts[3];
		String strUri = strForceHa2Url != null ? strForceHa2Url : info._strForceHa2Url;
		if (strUri == null) {
			boolean bPathOnly = (info._iBitOptions & OPTION_URI_PATH_ONLY) != 0 || strUrl.startsWith("http");
			strUri = bPathOnly || !strUrl.contains("://") ? WebCamUtils.getUrlPathAndBeyond(strUrl) : strUrl;
			if (strUri.length() == 0) {
				strUri = "/";
			}
		}
		String strCnonce = Long.toHexString(g_random.nextLong());
		String strHa1 = md5(strUsername + ":" + info._strRealm + ":" + strPassword);
		if ("MD5-sess".equalsIgnoreCase(info._strAlgorithm)) {
			strHa1 = md5(strHa1 + ":" + info._strNonce + ":" + strCnonce);
		}
		String strHa2 = md5(strMethod + ":" + strUri);
		StringBuilder sb = new StringBuilder();
		sb.append("username=\"").append(strUsername).append("\", realm=\"").append(info._strRealm)
				.append("\", nonce=\"").append(info._strNonce).append("\", uri=\"").append(strUri).append('"');
		boolean bQop = info._strQop != null && info._strQop.toLowerCase(Locale.US).matches("(.*[ ,])?auth([ ,].*)?");
		if (bQop) {
			String strNc;
			synchronized (info) {
				strNc = String.format(Locale.US, "%08x", ++info._iNonceCount);
			}
			sb.append(", response=\"").append(md5(strHa1 + ":" + info._strNonce + ":" + strNc + ":"
					+ strCnonce + ":auth:" + strHa2)).append("\", qop=auth, nc=").append(strNc)
					.append(", cnonce=\"").append(strCnonce).append('"');
		} else {
			sb.append(", response=\"").append(md5(strHa1 + ":" + info._strNonce + ":" + strHa2)).append('"');
		}
		if (info._strAlgorithm != null) {
			sb.append(", algorithm=").append(info._strAlgorithm);
		}
		if (info._strOpaque != null) {
			sb.append(", opaque=\"").append(info._strOpaque).append('"');
		}
		return sb.toString();
	}
}
