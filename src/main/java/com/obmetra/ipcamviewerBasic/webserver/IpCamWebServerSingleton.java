package com.obmetra.ipcamviewerBasic.webserver;

/**
 * SKELETON of a10's web server singleton, only with what Settings calls.
 */
public class IpCamWebServerSingleton
{
	public static int getRandomPort()
	{
		return 0;
	}
}
