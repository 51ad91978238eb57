/*
 * Grabs frames from an RTSP URL. A Java delegate is tried first, chosen by getRealCameraDriver
 * from the URL's scheme, host, tcp or http suffix or image extension; otherwise a NativeLib
 * container is opened and packets are read until a video frame decodes. Audio decoded meanwhile
 * goes into the AudioPushBlocks from createAudio. The container handle in _pDecoder is read, set
 * and freed under the _nativeLib lock by the frame loop, disconnect, discard and the interrupt
 * call. An adopted delegate receives the frame, focus, logout and audio calls. Static helpers add
 * or strip credentials and rewrite HTTP URLs as RTSP.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioPlaybackListener;
import com.obmetra.audio.AudioRecordListener;
import com.obmetra.audio.AudioStub;
import com.obmetra.audio.AudioStub.RecordOnlyDelegate;
import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.common.WeakReferenceWithDealloc;
import com.obmetra.libffmpeg.NativeLib;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraFactory;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraUtils;
import com.obmetra.webcamdrivers.cameras.HostInfo;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class CameraStubRtsp extends CameraInterface.Stub implements RecordOnlyDelegate
{
	final static String TAG = "CameraStubRtsp";
	
	/**
	 * Provider base for these drivers: a custom-port protocol whose default port is DEFAULT_PORT
	 * (554), labelled "RTSP Port".
	 */
	public abstract static class CameraProvider extends CameraProviderInterface.ClassStub
	{
		public CameraProvider ( String strBrandModelRegEx , String helpTopic , int iCapabilities )
		{
			super( strBrandModelRegEx , helpTopic , iCapabilities );
		}
		public CameraProviderInterface.PROTOCOL getProtocol(){return CameraProviderInterface.PROTOCOL.CUSTOM_PORT;}
		public int getDefaultPort(){return DEFAULT_PORT;}
		public String getPortLabel(){return "RTSP Port";}

	}
	boolean _bSupportsAudioBackChannel=false;
	RecordOnlyDelegate _audioBackChannelRecordPart=null;
	/**
	 * Java driver adopted after it returned a first frame; while set, frames, lifecycle and audio
	 * calls go to it instead of the native container.
	 */
	CameraInterface _realCameraDriver;
	public static final int DEFAULT_PORT=554;
	/**
	 * Time of the last accepted video frame, 0 after a connect; it gates audio playback (750 ms
	 * window) and the frame throttle.
	 */
	long _lastFrameMillis;
	/**
	 * Passed to the native container and used as the minimum buffer size for manual delegates.
	 */
	int _iImageBufferKiloBytes=450;
	/**
	 * Packet budget: the read loop gives up after this many consecutive packets without a handled
	 * video frame; raised for hidden first attempts and for plain RTSP.
	 */
	int _iPacketsBeforeGivingUpOnVideo=150;
	/**
	 * Counts lostFocus calls while hidden with keep-connection on; disconnect resets it.
	 */
	int _iLostFocusCount;
	boolean _bWasVisible;
	/**
	 * Frames dropped at the start of a hidden fresh connection; when 0, up to two gray frames are
	 * dropped instead.
	 */
	int _iSkipInitialVisibleFrames=0;
	float _fMaxAnalyzeDurationMultiplier=1.0f;
	/**
	 * Bitmap handed to the native decoder for each frame and reused until replaced; _iBufSize
	 * holds its byte size and _lBufCreationTime its creation time.
	 */
	Bitmap _bmpImage;
	int _iBufSize;
	long _lBufCreationTime;
	String _strForceDescribePath;
	RecordOnlyDelegate _recordPart;
	/**
	 * Keeps the native connection open after hidden frames and through interrupts without
	 * reconnect; lostFocus then may wait for a second call.
	 */
	boolean _bKeepConnectionUntilLogout;
	
	public void setForceRtspManualDriver ( boolean b ){_bForceRtspManualDriver=b;}
	boolean _bForceRtspManualDriver;
	public void setForceDescribePath ( String path ){ _strForceDescribePath=path; }
	public boolean isNativeLoaded () {return NativeLib._bNativeLoaded;}
	boolean _bForceHttp10=false;
	boolean _bDisableListenToCamera;
	/**
	 * Field initializers, including _nativeLib and _pDecoder, run before this body, so the dealloc
	 * task gets the live NativeLib and the same Ptr that later holds the container handle; it is
	 * registered with this object through WeakReferenceWithDealloc.
	 */
	public CameraStubRtsp ( CameraProviderInterface provider , String strUrlRoot , String strUsername , String strPassword )
	{
		super( provider , strUrlRoot , strUsername , strPassword );
		getScaleState().setInitialScaleDown( 1 , 1 );
		Mpeg4Utils.DeallocFfmpegContainer task=new Mpeg4Utils.DeallocFfmpegContainer( _nativeLib , _pDecoder );
		new WeakReferenceWithDealloc(this,task);
		
	}
	NativeLib _nativeLib=new NativeLib();
	public void setDisableListenToCamera(){_bDisableListenToCamera=true;}
	Ptr<Long> _pDecoder=new Ptr<Long>(0l);
	ByteBuffer _audioBuf=null;
	public void setSupportsAudioBackChannel(boolean bFlag)
	{
		_bSupportsAudioBackChannel=bFlag;
	}
	/**
	 * Inserts "username:password@" at the position StringUtils.indexOf reports for "://", escaping
	 * ':', '@', '?' and '&' in the password, so p:w@? becomes p%3Aw%40%3F; a null password counts
	 * as empty. Nothing changes when the username is empty, no scheme is found, or a ':' comes
	 * before an '@' after the scheme.
	 */
	public static String addAuthToHttpUrl(String url,String strUsername,String strPassword)
	{
		if(!StringUtils.isEmpty(strUsername))
		{
			int iSchemePos=StringUtils.indexOf(url,"://",0,true);
			if(iSchemePos>0)
			{
				int atPos=url.indexOf("@",iSchemePos);
				int colonPos=url.indexOf(":",iSchemePos);
				if(atPos<=0 || colonPos<=0 || atPos<colonPos)
				{
					url=url.substring(0,iSchemePos)+strUsername+":"+StringUtils.toString(strPassword,"").
					replaceAll("\\:","%3A").
					replaceAll("\\@","%40").
					replaceAll("\\?","%3F").
					replaceAll("\\&","%26")+"@"+url.substring(iSchemePos);
				}
			}
		}
		return(url);
	}
	/**
	 * Splits the text from the reported scheme position up to the first '@' on ':', gives the
	 * first piece as username and the second as password, and returns the URL without that text
	 * and the '@'. With no '@' followed by more text, or no ':' before it, the URL comes back
	 * unchanged and both outputs are set to null; null holders are skipped.
	 */
	public static String removeAuthFromUrl(String url,Ptr<String> usernameOut,Ptr<String> passwordOut)
	{
		String username=null;
		String password=null;
		int iSchemePos=StringUtils.indexOf(url,"://",0,true);
		if(iSchemePos>0)
		{
			int atPos=url.indexOf("@",iSchemePos);
			if(atPos>0 && atPos+1<url.length())
			{
				String uphStr=url.substring(iSchemePos,atPos);
				if(uphStr.contains(":"))
				{
					String parts[]=uphStr.split(":");
					if(parts!=null && parts.length>0)
					{
						username=parts[0];if(parts.length>1)password=parts[1];
						url=url.substring(0,iSchemePos)+url.substring(atPos+1);
					}
				}
			}
		}
		if(usernameOut!=null)usernameOut.set(username);
		if(passwordOut!=null)passwordOut.set(password);
		return(url);
	}
	public static String convertHttpUrlToRtsp ( String url , String strUsername , String strPassword , boolean bForceTcp , boolean bHttps ) 
	{
		if(bHttps)
		{
			url=url.replaceFirst("rtsp:","http:");
			url=url.replaceFirst("rtsps:","https:");
			url=WebCamUtils.replaceDefaultPort(url,-1);
		}
		url=addAuthToHttpUrl(url,strUsername,strPassword);
		url=url.replaceFirst("http://","rtsp://");
		url=url.replaceFirst("https://","rtsps://");
		if(bForceTcp || bHttps)
		{
			String proto="http";if(bForceTcp)proto="tcp";
			if(!url.contains("?"+proto) && !url.contains("&"+proto))
			{
				if(url.contains("?"))
					url=url+"&"+proto;
				else
					url=url+"?"+proto;
			}
		}
		return(url);
	}
	
	/**
	 * Hook that may replace the URL root in getRtspUrl before credentials are added.
	 */
	public static interface GetRealUrl
	{
		public String getRtspUrl ( CameraInterface camRtsp, String strUrlRoot );
	}
	GetRealUrl _interfaceGetRealUrl;
	public void setInterfaceGetRealUrl ( GetRealUrl interfaceGetRealUrl ){_interfaceGetRealUrl=interfaceGetRealUrl;}
	
	/**
	 * This version ignores its three arguments, which getBitmapRtspInternal fills with the image
	 * width, height and visibility.
	 */
	protected String getRtspUrl ( int iLiveOrSub , int iSubLabel , boolean bHq )
	{
		String strUrlRoot=getUrlRoot();
		if(_interfaceGetRealUrl!=null)strUrlRoot=_interfaceGetRealUrl.getRtspUrl(this,strUrlRoot);
		return(addAuthToHttpUrl(strUrlRoot,getUsername(),getPassword()));
	}
	CameraInterface getRealCameraDriver(String strRtsp,boolean bForceManual)
	{
		CameraInterface driver=null;
		Ptr<String> strOutHost=new Ptr<String>();
		WebCamUtils.getHostAndPortFromUrl(strRtsp,-1,strOutHost,null,null);
		boolean bBracketed=StringUtils.startsWith(strOutHost.get(),"[");
			
		if(((strRtsp.startsWith("rtsps:") || bBracketed || bForceManual)
		&& (strRtsp.endsWith("?tcp") || strRtsp.endsWith("&tcp")))
		)
		{
			CameraProviderInterface cameraProvider=CameraFactory.getSingleton().getProvider(" Generic RTSP over TCP (w/SSL)");
			int iIdx=0;
			String strLocalRtsp=strRtsp;
			strLocalRtsp=strLocalRtsp.substring(iIdx,strLocalRtsp.length()-4);
			
			Ptr<String> user=new Ptr<String>();
			Ptr<String> password=new Ptr<String>();
			String strUrlRoot=removeAuthFromUrl(strLocalRtsp,user,password);
			CameraStubRtspManualOverTcp camera=new CameraStubRtspManualOverTcp(cameraProvider,strUrlRoot,user.get(),password.get());
			driver=camera;
			// Manual drivers inherit option bits, the keep-connection flag and the host info of
			// this camera's own URL root, and their image buffer is raised to at least this
			// camera's size.
			camera.setBitOptions(getBitOptions());
			camera._bKeepConnectionUntilLogout=_bKeepConnectionUntilLogout;
			HostInfo trueHostInfo=HostInfo.getHostInfo(m_strUrlRoot,getClass());
			camera.setTrueHostInfo(trueHostInfo);
			int iImageBufferKiloBytes=camera.getImageBufferKiloBytes();
			if(iImageBufferKiloBytes<_iImageBufferKiloBytes)camera.setImageBufferKiloBytes(_iImageBufferKiloBytes);
			// Only the TCP driver takes the forced describe path.
			if(_strForceDescribePath!=null)
				camera.setForceDescribePath(_strForceDescribePath);
		}
		else if(((strRtsp.startsWith("rtsps:") || strRtsp.startsWith("https:") || bBracketed || bForceManual)
				&& (strRtsp.endsWith("?http") || strRtsp.endsWith("&http")))
			)
		{
			CameraProviderInterface cameraProvider=CameraFactory.getSingleton().getProvider(" Generic RTSP over HTTPS");
			String strLocalRtsp=strRtsp;
			strLocalRtsp=strLocalRtsp.substring(0,strLocalRtsp.length()-5);
			
			Ptr<String> user=new Ptr<String>();
			Ptr<String> password=new Ptr<String>();
			String strUrlRoot=removeAuthFromUrl(strLocalRtsp,user,password);
			CameraStubRtspManualOverHttp camera=new CameraStubRtspManualOverHttp(cameraProvider,strUrlRoot,user.get(),password.get());
			driver=camera;
			camera.setBitOptions(getBitOptions());
			camera._bKeepConnectionUntilLogout=_bKeepConnectionUntilLogout;
			HostInfo trueHostInfo=HostInfo.getHostInfo(m_strUrlRoot,getClass());
			camera.setTrueHostInfo(trueHostInfo);
			int iImageBufferKiloBytes=camera.getImageBufferKiloBytes();
			if(iImageBufferKiloBytes<_iImageBufferKiloBytes)camera.setImageBufferKiloBytes(_iImageBufferKiloBytes);
		}
		else if(strRtsp.endsWith(".mjpg") 
		|| strRtsp.endsWith(".jpg") 
		|| strRtsp.endsWith(".gif") 
		|| strRtsp.endsWith(".png")
		)
		{
			CameraProviderInterface cameraProvider=CameraFactory.getSingleton().getProvider(" Generic URL (e.g. http://x.com/image.jpg)");
			CameraGenericUrlImage camera=new CameraGenericUrlImage(cameraProvider,strRtsp,getUsername(),getPassword());
			driver=camera;
			camera.setBitOptions(getBitOptions());
		}
		return(driver);
	}
	RecordOnlyDelegate getAudioBackChannelRecordPart ( String strRtsp )
	{
		RecordOnlyDelegate recordPart=null;
		
		if((strRtsp.startsWith("rtsp://") && strRtsp.endsWith("tcp")))
		{
			String strLocalRtsp=strRtsp;
			strLocalRtsp=strLocalRtsp.substring(0,strLocalRtsp.length()-4);
			
			Ptr<String> user=new Ptr<String>();
			Ptr<String> password=new Ptr<String>();
			String strUrlRoot=removeAuthFromUrl(strLocalRtsp,user,password);
			recordPart=new AudioRtspTcps.RecordPart(strUrlRoot,user.get(),password.get());
		}
		else if((strRtsp.startsWith("rtsp://") && strRtsp.endsWith("http")))
		{
			String strLocalRtsp=strRtsp;
			strLocalRtsp=strLocalRtsp.substring(0,strLocalRtsp.length()-5);
			
			Ptr<String> user=new Ptr<String>();
			Ptr<String> password=new Ptr<String>();
			String strUrlRoot=removeAuthFromUrl(strLocalRtsp,user,password);
			recordPart=new AudioRtspHttps.RecordPart(strUrlRoot,user.get(),password.get());
		}
		return(recordPart);
	}
	/**
	 * Sends Wake-on-LAN with the URL root and configured MAC address only when enabled and the
	 * provider reports capability flag 65536.
	 */
	protected void sendWakeOnLanIfNeeded()
	{
		if(getWakeOnLanInfo()._bEnabled && getProvider().hasCapability(65536))
		{
			WebCamUtils.sendWakeOnLan(m_strUrlRoot,getWakeOnLanInfo()._strMacAddress);
		}
	}
	/**
	 * Null until the first connection attempt; both visibility cases set it true, and only a
	 * hidden first attempt also doubles the budget (150 becomes 300).
	 */
	Boolean _bIgnoreInitialNonKeyFrames;
	/**
	 * Connects if no container is open, then reads packets until a video frame is accepted; the
	 * finally block decides whether the connection stays. bRetryOnEof allows one reconnect when
	 * reading returns -9990032; the nested call passes false, so it cannot repeat.
	 */
	public Bitmap getBitmapRtspInternal(int imageWidth,int imageHeight,boolean bVisible,boolean bRetryOnEof)
	{
		// Kept so lostFocus can decide whether a kept connection should close.
		_bWasVisible=bVisible;
		if(_realCameraDriver!=null)
		{
			Bitmap bmp=_realCameraDriver.getBitmap(imageWidth,imageHeight,bVisible);
			return(bmp);
		}
		
		Bitmap bmpIn=null;
		Thread thread=Thread.currentThread();
		long lDecoder=0;
		// Read under the lock because disconnect, discard and the interrupt call change or use the
		// handle from other threads.
		synchronized(_nativeLib)
		{
			lDecoder=_pDecoder.get();
		}
		// True when this call opens the connection; it enables key-frame skipping, initial frame
		// skipping and the budget change after the first frame.
		boolean bFirstFrameToBeRead=lDecoder==0;
		// plain rtsp:// url, neither forced over tcp nor over http
		boolean bPlainRtsp=false;
		try
		{
			if(lDecoder==0 && !thread.isInterrupted())
			{
				sendWakeOnLanIfNeeded();
				if(_bIgnoreInitialNonKeyFrames==null)
				{
					if(!bVisible)
					{
						_bIgnoreInitialNonKeyFrames=true;
						_iPacketsBeforeGivingUpOnVideo=Math.max(200,_iPacketsBeforeGivingUpOnVideo*2);
					}
					else
					{
						_bIgnoreInitialNonKeyFrames=true;
					}
				}
				String strRtsp=getRtspUrl(imageWidth,imageHeight,bVisible);
				// Returning inside try still runs finally, which disconnects because no bitmap was
				// obtained.
				if(strRtsp==null)return(null);
				// Any earlier delegate is torn down before one is chosen for this URL.
				discardRealCameraDriver();
				CameraInterface realCameraDriver=getRealCameraDriver(strRtsp,_bForceRtspManualDriver);
				// A delegate is adopted only if it returns a first frame; otherwise it is
				// disconnected, logged out and discarded, and the native path is tried.
				if(realCameraDriver!=null)
				{
					Bitmap bmp=realCameraDriver.getBitmap(imageWidth,imageHeight,bVisible);
					if(bmp!=null)
					{
						bmpIn=bmp;
						_realCameraDriver=realCameraDriver;
						return(bmpIn);
					}
					CameraUtils.disconnect(realCameraDriver,true,true);
					CameraUtils.logout(realCameraDriver);
					CameraUtils.discard(realCameraDriver);
				}
				if(WebCamUtils.isThreadCancelled())return(null);
				// Every new plain connection doubles the budget with a floor of 200: from 150 it
				// goes to 300, then 600, and after a first frame set 10000 a reconnect gives
				// 20000.
				bPlainRtsp=strRtsp.startsWith("rtsp://") && !strRtsp.endsWith("tcp") && !strRtsp.endsWith("http");
				if(bPlainRtsp)
				{
					_iPacketsBeforeGivingUpOnVideo=Math.max(200,_iPacketsBeforeGivingUpOnVideo*2);
					_bSupportsAudioBackChannel=false;
				}
				// Built once, and only when no explicit record part is set.
				if(_recordPart==null && (_bSupportsAudioBackChannel && _audioBackChannelRecordPart==null))
				{
					_audioBackChannelRecordPart=getAudioBackChannelRecordPart(strRtsp);
				}

				int flags=(!bVisible && !_bKeepConnectionUntilLogout)?-9999:-1;
				if(_bDisableListenToCamera)flags=-9999;
				lDecoder=_nativeLib.initContainerPath(strRtsp,imageWidth,imageHeight,-1,flags);
				// Published under the lock so threads that disconnect or interrupt see the new
				// handle.
				synchronized(_nativeLib)
				{
					_pDecoder.set(lDecoder);
				}
				_nativeLib.setImageBufferKiloBytes(lDecoder,_iImageBufferKiloBytes);
				// These settings are applied before connectContainer; the delay-until-audio
				// setting is skipped for plain RTSP and when option bit 32 is set.
				if(!bPlainRtsp && !isOptionSet(32L))_nativeLib.setDelayVideoUntilAudioEmptied(lDecoder);
				if(_bIgnoreInitialNonKeyFrames)_nativeLib.setIgnoreInitialNonKeyFrames(lDecoder);
				_nativeLib.setContainerDestVideoColorSpace(lDecoder,3);
				_nativeLib.setMaxAnalyzeDurationMultiplier(lDecoder,_fMaxAnalyzeDurationMultiplier);
				if(_bForceHttp10)_nativeLib.forceHttp10(lDecoder);
				int iRet=_nativeLib.connectContainer(lDecoder);
				if(WebCamUtils.isThreadCancelled())return(null);
				// bit 0 set means the container has a video stream
				if(iRet>=0 && (iRet&1)!=0)
				{
					_lastFrameMillis=0;
				}
				else
				{
					// The failed container is freed first. Three result codes, for rtsp URLs
					// ending in tcp, record -9303 as the last URL response and store the URL's
					// port as the host's media port; one code records 401; any other failure
					// retries with the manual driver forced.
					disconnect();
					if(iRet==-901005 || iRet==-901110 || iRet==-901060)
					{
						if(strRtsp.startsWith("rtsp") && strRtsp.endsWith("tcp"))
						{
							WebCamUtils.getLastUrlResponse().set(null,-1,-9303,null);
							Ptr<Integer> outPort=new Ptr<Integer>();
							WebCamUtils.getHostAndPortFromUrl(strRtsp,-1,null,outPort,null);
							HostInfo hostInfo=HostInfo.getHostInfo(m_strUrlRoot,getClass());
							hostInfo._iMediaPort=outPort.get();
						}
					}
					else if(iRet==-826143872)
					{
						WebCamUtils.getLastUrlResponse().set(null,-1,401,null);
					}
					else
					{
						// fall back to the manual rtsp driver
						CameraInterface driver=getRealCameraDriver(strRtsp,true);
						// A driver exists here only for URLs ending in ?tcp, &tcp, ?http, &http or
						// an image extension; otherwise the method returns null below.
						if(driver!=null && !WebCamUtils.isThreadCancelled())
						{
							Bitmap bmp=driver.getBitmap(imageWidth,imageHeight,bVisible);
							if(bmp!=null)
							{
								bmpIn=bmp;
								_realCameraDriver=driver;
								return(bmpIn);
							}
							CameraUtils.disconnect(driver,true,true);
							CameraUtils.logout(driver);
							CameraUtils.discard(driver);
						}
					}
					// The finally block calls disconnect again, which does nothing once the handle
					// is 0.
					return(null);
				}
			}
			// Frame skipping applies only to a hidden fresh connection: with
			// _iSkipInitialVisibleFrames at 3 the first three accepted frames are dropped; at 0,
			// up to two gray frames are dropped instead.
			int iSkipInitialVisibleFrames=0;
			if(bFirstFrameToBeRead && !bVisible)iSkipInitialVisibleFrames=_iSkipInitialVisibleFrames;

			int iSkipGrayFrames=bFirstFrameToBeRead && !bVisible && _iSkipInitialVisibleFrames==0?2:0;
			// number of packets read since the last video frame
			int i=0;
			while(lDecoder!=0)
			{
				if(thread.isInterrupted())break;
				// Counts consecutive packets without a handled frame, since i resets to 1 after
				// one.
				if(i>=_iPacketsBeforeGivingUpOnVideo)
				{
					Log.d(TAG,String.format("no video found after %1$d packets",i));
					break;
				}
				int iRet=_nativeLib.readNextPacket(lDecoder);
				if(iRet==-9990032 && bRetryOnEof)
				{
					disconnect();
					bmpIn=getBitmapRtspInternal(imageWidth,imageHeight,bVisible,false);
					return(bmpIn);
				}
				// Any other negative result ends the loop, and finally disconnects if no frame was
				// kept.
				if(iRet<0)break;

				int my_temp_audio_length=_nativeLib.isAudioReady(lDecoder);
				boolean my_isencoded_video_in_derect=_nativeLib.isVideoReady(lDecoder);
				boolean bVideoHandled=false;
				if(my_temp_audio_length!=0 || my_isencoded_video_in_derect)
				{
					// Pending audio is drained before the video is examined: it is decoded and
					// queued only while listening is enabled, an audio object exists and a frame
					// was accepted within 750 ms, otherwise cleared. Since _lastFrameMillis is 0
					// after a connect, audio before the first accepted frame is cleared.
					while(my_temp_audio_length>0 && !thread.isInterrupted())
					{
						if(!_bDisableListenToCamera && _audio!=null && System.currentTimeMillis()-_lastFrameMillis<=750)
						{
							// Allocated once, at most 8192 bytes, in native byte order;
							// createAudio sizes its blocks with the same minimum.
							if(_audioBuf==null)
							{
								int iMaxAudioBufLen=_nativeLib.getMaxAudioBufLen();
								_audioBuf=ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(Math.min(8192,iMaxAudioBufLen));
								_audioBuf.order(ByteOrder.nativeOrder());
							}
							((Buffer)_audioBuf).position(0);
							int iAudioDecLen;
							// A direct buffer with zero array offset is filled in place; otherwise
							// decoding goes through the backing array.
							if(_audioBuf.isDirect() && _audioBuf.arrayOffset()==0)
							{
								iAudioDecLen=_nativeLib.getDecodedAudioDirect(lDecoder,_audioBuf);
							}
							else
							{
								byte []pcm_data=_audioBuf.array();
								iAudioDecLen=_nativeLib.getDecodedAudio(lDecoder,pcm_data,pcm_data.length);
							}
							synchronized(_audioLock)
							{
								if(_audio!=null)
									((AudioPushBlocks)_audio).addPlaybackBlock(_audioBuf.array(),0,iAudioDecLen);
							}	
						}
						else
						{
							_nativeLib.clearDecodedAudio(lDecoder);
						}
						my_temp_audio_length=_nativeLib.isAudioReady(lDecoder);
					}
					if(my_isencoded_video_in_derect && !thread.isInterrupted())
					{
						bVideoHandled=true;
						if(bFirstFrameToBeRead && _nativeLib.isContainerVideoFramePorB(lDecoder))
						{
							//skip until the first key frame
						}
						else
						{
							// Throttle: a frame is taken only 50 ms after the last, or 100 ms
							// while audio plays, and never when the container reports it stale.
							// With audio on, a frame 70 ms after the last is passed over, yet
							// bVideoHandled stays true, so the packet counter still resets.
							long lCurMillis=System.currentTimeMillis();
							if(
							(lCurMillis-_lastFrameMillis)>=50
								&&
							(_bDisableListenToCamera || _audio==null || (lCurMillis-_lastFrameMillis)>=100)
							&& !_nativeLib.isContainerVideoStale(lDecoder))
							{
								// The reused bitmap is replaced once it is older than an hour
								// (3,600,000 ms).
								if(_bmpImage!=null && _lBufCreationTime>0 &&
								System.currentTimeMillis()-_lBufCreationTime>(1000*60*60))
								{
									_bmpImage=null;
									_lBufCreationTime=0;
									System.gc();
								}
								if(_bmpImage==null)
								{
									// RGB_565 takes 2 bytes per pixel, so 640x480 gives _iBufSize
									// 614400.
									int iWidth=_nativeLib.getDecodedVideoWidth(lDecoder);
									int iHeight=_nativeLib.getDecodedVideoHeight(lDecoder);
									_iBufSize=iWidth*iHeight*2;
									_bmpImage=Bitmap.createBitmap(iWidth,iHeight,Bitmap.Config.RGB_565);
									_lBufCreationTime=System.currentTimeMillis();
								}
								// Generation ids before and after the native write feed the
								// replacement check below.
								int iBmpId1=_bmpImage.getGenerationId();
								int iLen=_nativeLib.getDecodedVideoRGBBitmap(lDecoder,_bmpImage);
								int iBmpId2=_bmpImage.getGenerationId();
								// A failed write counts the packet toward the budget.
								if(iLen<=0)
								{
									bVideoHandled=false;
								}
								else
								{
									// bmpIn and _bmpImage are the same bitmap, so unless the field
									// is cleared the next decode call gets the bitmap just
									// returned; it is cleared when the length exceeds _iBufSize,
									// the generation id did not change, or it exceeds 162000.
									bmpIn=_bmpImage;
									// let the next frame get a new bitmap
									if(iLen>_iBufSize || iBmpId1==iBmpId2 || iBmpId1>162000)_bmpImage=null;
									if(bFirstFrameToBeRead && bmpIn!=null)
									{
										if(bPlainRtsp)_iPacketsBeforeGivingUpOnVideo=10000;
										bFirstFrameToBeRead=false;
									}
									// Skipped frames stay in bmpIn, so if the loop ends before an
									// accepted frame, the last skipped one is returned.
									if(bmpIn!=null && iSkipInitialVisibleFrames>0)
									{
										iSkipInitialVisibleFrames--;
									}
									else if(bmpIn!=null && iSkipGrayFrames>0 && Mpeg4Utils.isFfmpegGray(bmpIn))
									{
										iSkipGrayFrames--;
									}
									else
									{
										// Only an accepted frame updates _lastFrameMillis, which
										// opens the 750 ms audio window and restarts the throttle.
										_lastFrameMillis=System.currentTimeMillis();
										break;
									}
								}
							}
						}
					}
				}
				i=bVideoHandled?1:i+1;
			}
		}
		catch(Exception e)
		{
			Log.e(TAG,"get rtsp frame failed", e);
		}
		finally
		{
			// Without a frame, or when interrupted, the container closes unless keep-connection is
			// on and the thread was interrupted; with a frame it stays open only when visible or
			// keep-connection is on, so hidden snapshots reconnect on each call.
			if(bmpIn==null || thread.isInterrupted())
			{
				if(_bKeepConnectionUntilLogout && thread.isInterrupted())
				{
				
				}
				else
				{
					disconnect();
				}
			}
			else
			{
				if(_bKeepConnectionUntilLogout || bVisible)
				{
					
				}
				else
				{
					disconnect();
				}
			}
			// waits until no other thread holds the decoder lock
			synchronized(_nativeLib)
			{
			}
		}
		return bmpIn;
	}
	
	/**
	 * Allows one reconnect on the end-of-stream result.
	 */
	@Override
	public Bitmap getBitmap ( int imageWidth , int imageHeight , boolean bVisible )
	{
		return getBitmapRtspInternal(imageWidth,imageHeight,bVisible,true);
	}
	/**
	 * Reads the handle without the lock.
	 */
	boolean wasConnected ( )
	{
		long lDecoder=_pDecoder.get();
		return lDecoder!=0;
	}
	/**
	 * Tears down any delegate, then frees the container under the lock and zeroes the handle so
	 * repeated calls do nothing; also resets the lost-focus count.
	 */
	void disconnect ( )
	{
		discardRealCameraDriver();
		synchronized(_nativeLib)
		{
			long lDecoder=_pDecoder.get();
			if(lDecoder!=0)
			{
				_nativeLib.disconnectContainer(lDecoder);
				_nativeLib.deallocContainer(lDecoder);
				_pDecoder.set(0l);
			}
		}
		_iLostFocusCount=0;
	}
	/**
	 * Shuts the delegate down in lostFocus, logout, discard order, then drops it so later calls
	 * take the native path.
	 */
	void discardRealCameraDriver ()
	{
		CameraInterface driver=_realCameraDriver;
		if(driver!=null)
		{
			driver.lostFocus();
			driver.logout();
			driver.discard();
			_realCameraDriver=null;
		}
	}
	/**
	 * With a delegate the call is forwarded. Without keep-connection the container closes at once;
	 * with it, a visible last request also closes it, while hidden use needs two calls: the first
	 * only counts, the second disconnects, and disconnect resets the count.
	 */
	@Override
	public void lostFocus ( )
	{
		if(_realCameraDriver!=null)
		{
			_realCameraDriver.lostFocus();
		}
		else
		{
			boolean bDisconnect=!_bKeepConnectionUntilLogout;
			if(!bDisconnect)
			{
				if(_bWasVisible)
				{
					bDisconnect=true;
				}
				else
				{
					_iLostFocusCount++;
					if(_iLostFocusCount>=2)bDisconnect=true;
				}
			}
			if(bDisconnect)
			{
				disconnect();
				super.lostFocus();
			}
		}
	}
	/**
	 * Forwards to the delegate if present; otherwise closes the container before the base logout.
	 */
	@Override
	public void logout ( )
	{
		if(_realCameraDriver!=null)
		{
			_realCameraDriver.logout();
		}
		else
		{
			disconnect();
			super.logout();
		}
	}
	/**
	 * Same teardown as disconnect, done inline under the lock, then the base discard; the
	 * lost-focus count is left unchanged.
	 */
	@Override
	public void discard ( )
	{
		discardRealCameraDriver();
		synchronized(_nativeLib)
		{
			long lDecoder=_pDecoder.get();
			NativeLib nativeLib=_nativeLib;
			if(nativeLib!=null && lDecoder!=0)
			{
				_nativeLib.disconnectContainer(lDecoder);
				_nativeLib.deallocContainer(lDecoder);
				_pDecoder.set(0l);
			}
		}
		super.discard();
	}
	/**
	 * Does nothing when autoReconnect is 0 and keep-connection is on, so the open container is
	 * left alone; otherwise any open container is interrupted under the lock.
	 */
	@Override
	public void unsynchronizedInterruptToStop(int autoReconnect)
	{
		if(autoReconnect==0 && _bKeepConnectionUntilLogout)
		{
			
		}
		else
		{
			synchronized(_nativeLib)
			{
				long lDecoder=_pDecoder.get();
				if(lDecoder!=0)
				{
					_nativeLib.interruptToStopContainer(lDecoder);
				}
			}
		}
	}
	/**
	 * A manual delegate receives the explicit record part and back-channel flag before its
	 * createAudio. Without a delegate, null comes back when listening is disabled or no container
	 * is open; otherwise an AudioPushBlocks is built with PCM_16BIT and min(8192, max audio buffer
	 * length), with this object as its record delegate, routing recording through the record
	 * methods below.
	 */
	@Override
	public AudioStub createAudio ( )
	{
		AudioStub audio=null;
		if(_realCameraDriver!=null)
		{
			if(_realCameraDriver instanceof CameraStubRtspManualOverTcp)
			{
				CameraStubRtspManualOverTcp camera=(CameraStubRtspManualOverTcp)_realCameraDriver;
				if(_recordPart!=null)
					camera.setRecordOnlyDelegate(_recordPart);
				camera.setSupportsAudioBackChannel(_bSupportsAudioBackChannel);
			}
			else if(_realCameraDriver instanceof CameraStubRtspManualOverHttp)
			{
				CameraStubRtspManualOverHttp camera=(CameraStubRtspManualOverHttp)_realCameraDriver;
				if(_recordPart!=null)
					camera.setRecordOnlyDelegate(_recordPart);
				camera.setSupportsAudioBackChannel(_bSupportsAudioBackChannel);
			}	
			audio=_realCameraDriver.createAudio();
		}
		else 
		{
			if(_bDisableListenToCamera)
			{
				return(null);
			}
			synchronized(_nativeLib)
			{
				long lDecoder=_pDecoder.get();
				if(lDecoder!=0)
				{
					int iMaxAudioBufLen=_nativeLib.getMaxAudioBufLen();
					int min=Math.min(8192,iMaxAudioBufLen);
					audio=new AudioPushBlocks(AudioPushBlocks.ENCODING.PCM_16BIT,min);
					((AudioPushBlocks)audio).setRecordOnlyDelegate(this);
				}
			}
		}
		return(audio);
	}
	/**
	 * This and the microphone and speaker methods below forward to the delegate when one is
	 * adopted, otherwise to the base class.
	 */
	@Override
	public boolean isMicrophoneOn ()
	{
		if(_realCameraDriver!=null)
		{
			return _realCameraDriver.isMicrophoneOn();
		}
		return(super.isMicrophoneOn());
	}

	@Override
	public void turnMicrophoneOn ( AudioPlaybackListener listener )
	{
		if(_realCameraDriver!=null)
		{
			_realCameraDriver.turnMicrophoneOn(listener);
		}
		else
		{
			super.turnMicrophoneOn(listener);
		}
	}
	@Override
	public void turnMicrophoneOff ( )
	{
		if(_realCameraDriver!=null)
		{
			_realCameraDriver.turnMicrophoneOff();
		}
		else
		{
			super.turnMicrophoneOff();
		}
	}
	@Override
	public boolean isSpeakerOn ( )
	{
		if(_realCameraDriver!=null)
		{
			return(_realCameraDriver.isSpeakerOn());
		}
		return(super.isSpeakerOn());
	}
	@Override
	public void turnSpeakerOn ( AudioRecordListener listener )
	{
		if(_realCameraDriver!=null)
		{
			_realCameraDriver.turnSpeakerOn(listener);
		}
		else
		{
			super.turnSpeakerOn(listener);
		}
	}
	@Override
	public void turnSpeakerOff ( )
	{
		if(_realCameraDriver!=null)
		{
			_realCameraDriver.turnSpeakerOff();
		}
		else
		{
			super.turnSpeakerOff();
		}
	}
	/**
	 * This and the record methods below prefer the explicit record part over the back-channel one.
	 */
	@Override
	public void recordAudioInitialize ( AudioStub audio )
	{
		RecordOnlyDelegate recordPart=null;
		if(_recordPart!=null)recordPart=_recordPart;
		else if(_audioBackChannelRecordPart!=null)recordPart=_audioBackChannelRecordPart;
		if(recordPart!=null)recordPart.recordAudioInitialize(audio);
	}
	@Override
	public boolean recordSocketPlay()throws Exception
	{
		boolean bRet=false;
		RecordOnlyDelegate recordPart=null;
		if(_recordPart!=null)recordPart=_recordPart;
		else if(_audioBackChannelRecordPart!=null)recordPart=_audioBackChannelRecordPart;
		if(recordPart!=null)bRet=recordPart.recordSocketPlay();
		return(bRet);
	}
	@Override
	public void recordSocketStop ( )
	{
		RecordOnlyDelegate recordPart=null;
		if(_recordPart!=null)recordPart=_recordPart;
		else if(_audioBackChannelRecordPart!=null)recordPart=_audioBackChannelRecordPart;
		if(recordPart!=null)recordPart.recordSocketStop();
	}
	/**
	 * Only the explicit record part is disposed and cleared; the back-channel part is left in
	 * place.
	 */
	@Override
	public void recordAudioDispose ( )
	{
		RecordOnlyDelegate recordPart=null;
		if(_recordPart!=null)recordPart=_recordPart;
		if(recordPart!=null)
		{
			recordPart.recordAudioDispose();
			_recordPart=null;
		}
	}
	/**
	 * Probes DEFAULT_PORT (554) through canConnectPort with three flags.
	 */
	@Override
	public boolean canConnect ( NetworkUtils.TcpPortProbeInfo tcpPortProbeInfo )
	{
		return( canConnectPort( tcpPortProbeInfo,DEFAULT_PORT,true,true,false) );
	}
}
