package com.obmetra.ipcamviewerBasic.webserver;

import com.obmetra.WebCamViewerCommon.webserver.BaseWebServer;
import com.obmetra.ipcamviewerBasic.webserver.cgiactions.GetSetRecordPlayback;

import java.util.ArrayList;

import fi.iki.elonen.NanoHTTPD;

/**
 * The web server's get/set requests, /v1/get?key=... and /v1/set?key=..., with dotted keys such
 * as record_playback.list_recent_motion, each served by the first registered handler that
 * supports it.
 */
public class CgiAction {
	public static final String ACTION_GET = "get";
	public static final String ACTION_SET = "set";
	static final String PATH_PREFIX = "/v1/";
	static final String PARAM_KEY = "key";

	/**
	 * A section of keys. serve answers null for a request it leaves to the next handler.
	 */
	public abstract static class GetSetHandlerStub {
		/** When true, requests that name no account are refused before serve. */
		public abstract boolean isAuthRequired();

		public abstract boolean supports(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo);

		public abstract NanoHTTPD.Response serve(String strKey, String strAction, BaseWebServer.WebRequestInfo requestInfo);
	}

	static ArrayList<GetSetHandlerStub> g_handlers;

	static synchronized ArrayList<GetSetHandlerStub> getHandlers() {
		if (g_handlers == null) {
			g_handlers = new ArrayList<GetSetHandlerStub>();
			g_handlers.add(new GetSetRecordPlayback());
		}
		return g_handlers;
	}

	/**
	 * The answer to a get/set request whose authInfo is set; null when the request is none or no
	 * handler serves it.
	 */
	static NanoHTTPD.Response serve(BaseWebServer.WebRequestInfo requestInfo) {
		if (!requestInfo.uri.startsWith(PATH_PREFIX)) {
			return null;
		}
		String strAction = requestInfo.uri.substring(PATH_PREFIX.length());
		if (!ACTION_GET.equals(strAction) && !ACTION_SET.equals(strAction)) {
			return null;
		}
		String strKey = requestInfo.parms.get(PARAM_KEY);
		for (GetSetHandlerStub handler : getHandlers()) {
			if (handler.supports(strKey, strAction, requestInfo)) {
				if (handler.isAuthRequired() && requestInfo.authInfo == CgiAuthUtils.USER_TYPE.NONE) {
					NanoHTTPD.Response res = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.UNAUTHORIZED, NanoHTTPD.MIME_PLAINTEXT, "Unauthorized");
					CgiAuthUtils.addHeaderRequestAuth(res);
					return res;
				}
				NanoHTTPD.Response res = handler.serve(strKey, strAction, requestInfo);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}
}
