package com.obmetra.jsputils;

import com.obmetra.common.Tuple;

import java.net.URLDecoder;
import java.util.ArrayList;

/**
 * URL query parameters.
 */
public class ParamUtils {
	/**
	 * The decoded value of a parameter of a URL or query string, or null when absent.
	 */
	public static String getParameterValue(String strUrlOrQuery, String strName) {
		if (strUrlOrQuery == null) {
			return null;
		}
		int iQuery = strUrlOrQuery.indexOf('?');
		String strQuery = iQuery >= 0 ? strUrlOrQuery.substring(iQuery + 1) : strUrlOrQuery;
		for (String strPair : strQuery.split("&")) {
			int iEquals = strPair.indexOf('=');
			String strKey = iEquals >= 0 ? strPair.substring(0, iEquals) : strPair;
			if (strKey.equals(strName)) {
				try {
					return iEquals >= 0 ? URLDecoder.decode(strPair.substring(iEquals + 1), "UTF-8") : "";
				} catch (Exception e) {
					return strPair.substring(iEquals + 1);
				}
			}
		}
		return null;
	}

	/**
	 * "k1=v1&k2=v2" from name/value pairs, each URL encoded.
	 */
	public static String toQueryString(ArrayList<Tuple> params) {
		StringBuilder sb = new StringBuilder();
		for (Tuple param : params) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(EncodingUtils.urlEncode(String.valueOf(param.get())));
			sb.append('=');
			sb.append(EncodingUtils.urlEncode(String.valueOf(param.get2())));
		}
		return sb.toString();
	}
}
