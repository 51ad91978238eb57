/*
 * For CUSTOM roots, downloads the state's camera JSON feed and keeps it for two minutes in a
 * HostInfo shared per site name and class. It picks the entry whose trimmed name equals the camera
 * instance and takes its huge or full JPEG URL, depending on fullSize. The refresh and the scan
 * both run under a lock on that HostInfo, so cameras of the same site share one download.
 * Non-custom roots use the generic implementation.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.content.Context;
import android.graphics.Bitmap;

import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.HostInfo;

public class CameraTrafficCamsUsMa extends CameraTrafficCamsGeneric {
	public static class CameraProvider extends CameraTrafficCamsGeneric.CameraProvider {
		public CameraProvider(String strCameraMakeModel, String filenameCameras) {
			super(strCameraMakeModel, filenameCameras);
		}
	}

	public CameraTrafficCamsUsMa(Context context, CameraProviderInterface cameraProvider, String strUrlRoot) {
		super(context, cameraProvider, strUrlRoot);
	}

	@Override
	public Bitmap getBitmap(int screenWidth, int screenHeight, boolean fullSize) {
		Bitmap bmp=null;

		TrafficCamUtils.RootUrlInfo info = getRootInfo();
		if (info!=null) {
			int iScaleDown = getScaleState().getScaleDown(fullSize);
			if (info._call==TrafficCamUtils.CALL.CUSTOM) {
				String strImageUrl=null;
				String strUrlList = "https://dotfeeds.state.ma.us/api/trafficland1?type=json";
				HostInfo hi = HostInfo.getHostInfo(m_strSiteName, getClass());
				synchronized (hi) {
					// 2*60*1000 = 120000 ms. A failed load keeps the previous text and time, so
					// the next call tries again.
					if (hi._miscString==null || System.currentTimeMillis()-hi._miscTime>2*60*1000) {
						try {
							// Switches this thread to HTTP 1.1 for the feed request only. The
							// finally block puts it back to 1.0 for later loads.
							WebCamUtils.setThreadLocalHttpVersion("1.1");
							String temp = WebCamUtils.loadWebCamTextManual(strUrlList, null, null, 15000);
							if (temp!=null)	{
								hi._miscString=temp;
								hi._miscTime=System.currentTimeMillis();
							}
						} finally {
							WebCamUtils.setThreadLocalHttpVersion("1.0");	
						}
					}

					if (hi._miscString!=null) {
						String strName = m_strCamInstance.trim();
						// ptr carries the search position from one record to the next. The loop
						// ends when no record is found, a name matches, or ptr goes negative.
						Ptr<Integer> ptr = new Ptr<Integer>(0);
						String strIndiv;
						do {
							strIndiv = StringUtils.getValueBetween(hi._miscString, "{\"mdotId\":\"", "}},", ptr);
							if (strIndiv==null)
								break;
							String strFindName=StringUtils.getValueBetween(strIndiv, "\"name\":\"", "\"");
							if (strFindName!=null)
								strFindName=strFindName.trim();
							// Both names are trimmed before the comparison.
							if (StringUtils.equals(strName, strFindName)) {
								// Full size uses "hugeJpeg"; otherwise "fullJpeg".
								if (fullSize)
									strImageUrl=StringUtils.getValueBetween(strIndiv, "\"hugeJpeg\":\"", "\"");
								else
									strImageUrl=StringUtils.getValueBetween(strIndiv, "\"fullJpeg\":\"", "\"");
								break;
							}
						} while (ptr.get()>=0);
					}
				}
				
				if (strImageUrl!=null) {
					strImageUrl=strImageUrl.replaceAll("\\\\u0026", "&");
					bmp = WebCamUtils.loadWebCamBitmapManual(strImageUrl, null, null, iScaleDown);
				}
				
				delayIfNeeded(bmp, fullSize);
			}
			else {
				bmp=super.getBitmap(screenWidth, screenHeight, fullSize);
			}

		}
		return bmp;
	}
}
