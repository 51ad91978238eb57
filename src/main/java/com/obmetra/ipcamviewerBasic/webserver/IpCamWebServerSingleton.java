package com.obmetra.ipcamviewerBasic.webserver;

/**
 * SKELETON placeholder of the built-in web server (owned by the web-server step), with only the
 * member that Settings needs to load.
 */
public class IpCamWebServerSingleton {

	/**
	 * The default port of the web server.
	 */
	public static int getRandomPort() {
		return 8080;
	}
}
