/*
 * Fetches camera frames either as one snapshot request per call or from a persistent MJPEG stream,
 * and sends pan, preset, relay, light and motion commands as plain HTTP requests. The first
 * snapshot is timed to choose the frame mode, which is stored in m_bUseMjpeg. createAudio reads
 * that same field, so it returns null until getBitmap has made its choice. The stream connection
 * in _s and _is stays open across getBitmap calls and is closed through dropBitmapConnection.
 * While audio is active, frames come from the MJPEG audio stub instead.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.audio.AudioStub;
import com.obmetra.common.CloseUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.ClassStub;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface.CompatibleMakeModel;
import com.obmetra.webcamdrivers.cameras.ExtraButtons;
import com.obmetra.webcamdrivers.cameras.ExtraButtons.EXTRA_LABEL;
import com.obmetra.webcamdrivers.cameras.PanDirection;

import java.io.InputStream;

public class CameraLinksysWvcSeries extends CameraInterface.Stub
{
	static final String URL_PATH_IMAGE="/img/snapshot.cgi?size=3";
	static final String URL_PATH_MJPEG="/img/video.mjpeg";	
	
	/**
	 * Default frame delimiter for the stream reader, used when the first stream byte is neither
	 * '0' nor 'M'.
	 */
	static final byte[] END_MARKER="--Th".getBytes();	
	static final ExtraButtons.EXTRA_LABEL[] g_extraLabels=new ExtraButtons.EXTRA_LABEL[] 
		{ 
			ExtraButtons.EXTRA_LABEL.PAN_HORZ, 
			ExtraButtons.EXTRA_LABEL.PATROL,
			ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS,
			ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS 			
		};
	
	static final int CAPABILITIES=21007;
	
	InputStream _is;
	byte[] endMarker;
	
	/**
	 * Three states: null means the snapshot has not yet been timed, true means read frames from
	 * the stream, and false means use snapshots.
	 */
	Boolean m_bUseMjpeg=null;
	/**
	 * Held open between getBitmap calls while streaming; null means the next streaming call opens
	 * a new connection.
	 */
	WebCamUtils.CreateSocketResponse _s;
	
	/**
	 * Set only by createAudio in MJPEG mode; while the microphone or speaker is on, getBitmap
	 * takes frames from this stub.
	 */
	AudioLinksysWvcMjpeg _lastAudioStub;
	
	public static final String CAMERA_LINKSYS_WVC="Linksys WVC Series";
	public static final String CAMERA_SERCOMM_RC8030="Sercomm RC8030";	
	public static final String CAMERA_LEVELONE_FCS3031="LevelOne FCS-3031";		
	public static final String CAMERA_CLAS_OHLSON_NC802APT="Clas Ohlson NC802APT";
	public static final String CAMERA_EYESPY247PTZ="EyeSpy247PTZ";
	public static final String CAMERA_CISCO_WVC="Cisco WVC Series";	
	public static final String CAMERA_ALLNET_2250="Allnet 2250";
	public static final String CAMERA_LEVELONE_0010="LevelOne 0010/0020";
	public static final String CAMERA_LEVELONE_WCS0040="LevelOne WCS-0040";
	
	
	/** Constructor
	 * 
	 * @param strBaseUrl
	 */
	public CameraLinksysWvcSeries(CameraProviderInterface parentClassStub,String strBaseUrl,String strUsername,String strPassword)
	{
		super(parentClassStub,strBaseUrl,strUsername,strPassword);				
	}
	
	@Override
	public Bitmap getBitmap(int iScreenWidth,int iScreenHeight,boolean bIsVisible)
	{									
			/**Try to get bitmap from an FFMPEG instance if it is still alive*/
			Bitmap lastBitmap=getLastFrameFromAudioFfmpeg();
			if (lastBitmap!=null)
				return lastBitmap;
			
			int iScaleDown=this.getScaleState().getScaleDown(bIsVisible);						
			
			// The audio stub reads the camera's stream itself, so our own connection is closed
			// first; if the stub has no frame yet, wait 500 ms and fall back to the cached last
			// frame for this camera.
			if ((_lastAudioStub!=null)&&((isMicrophoneOn())||(isSpeakerOn())))
			{										
				dropBitmapConnection();				
				lastBitmap=_lastAudioStub.getBitmap(iScaleDown);
				if (lastBitmap==null)
				{
					try {Thread.sleep(500);} catch (Exception ex) {}
					lastBitmap=LastBitmapCache.getLastBitmap(this.getUrlRoot());
				}									
			} else
			{
				// Forgetting the stub once audio is off means a later getBitmap never pulls frames
				// from an old audio session.
				_lastAudioStub=null;				
				//image method is fastest so try to use it first
				if ((!bIsVisible)||(m_bUseMjpeg==null)||(Boolean.FALSE.equals(m_bUseMjpeg)))
				{
					// Snapshots are separate requests, so any open stream is closed before one is
					// taken, including when the view is hidden.
					dropBitmapConnection();				
					String strUrl=this.m_strUrlRoot+URL_PATH_IMAGE;
					
					// The first call times a snapshot to pick the mode; for example, a 2000 ms
					// response sets true, so the next visible call opens the stream, while 800 ms
					// sets false. The mode is set even if the bitmap came back null.
					if (m_bUseMjpeg==null)
					{
						long lTime=System.currentTimeMillis();
						lastBitmap=WebCamUtils.loadWebCamBitmapManual(strUrl,this.getUsername(),this.getPassword(),iScaleDown);
						
						//slow snapshot responses switch to MJPEG
						if (System.currentTimeMillis()-lTime>1500)
						{
							m_bUseMjpeg=true;
						} else
						{
							m_bUseMjpeg=false;
						}
					} else
					{
						lastBitmap=WebCamUtils.loadWebCamBitmapManual(strUrl,this.getUsername(),this.getPassword(),iScaleDown);	
					}
				} else
				{
					boolean bNewConn=false;
					int iJpegSize=0;
					// The content length from the response is passed to the frame reader as a size
					// hint; it stays 0 on calls that reuse the connection.
					if (_s==null) //need to create a connection
					{
						bNewConn=true;
						
						String strUrl=this.m_strUrlRoot+URL_PATH_MJPEG;		
						try
						{
							
							_s=WebCamUtils.createSocketResponse(strUrl,this.getUsername(),this.getPassword(),WebCamUtils.getFirefoxRequestHeader(),WebCamUtils.READ_TIMEOUT,null,true);
							_is=_s.getInputStream();								
							iJpegSize=_s.getContentLength();								
						} catch (Exception ex)
						{
							Log.d(TAG,"create mjpeg connection failed",ex);
							// A failed connect switches to snapshots for good; _s stays null, so
							// the block below is skipped and this call returns null.
							m_bUseMjpeg=false;
						}																		
					}							
					
					if (_s!=null)
					{
						try
						{														
							if (bNewConn)
							{
								//check to see if this is a goofy hand crafted mjpeg device (begins with 0)
								_is.mark(1024);
								
								// mark(1024) before the one-byte peek lets reset put the byte
								// back, so the frame reader still sees the whole stream.
								int iTest=_is.read();							
								if (iTest=='0') //then we have to use the image method instead
								{
									// Setting false skips the stream read below, leaving
									// lastBitmap null, which drops the connection and retries
									// through the snapshot path.
									m_bUseMjpeg=false;
								} else if (iTest=='M') //then we have to use a weird laid out mjpeg
								{
									// A stream starting with 'M' has frames delimited by "MJPG"
									// instead of the usual boundary.
									endMarker="MJPG".getBytes();									
								} else //use the normal format, boundary marker --Th
								{
									endMarker=END_MARKER;	
								}
								_is.reset();																									
							}							
							
							if (m_bUseMjpeg)
							{							
								lastBitmap=WebCamUtils.readBitmapFromInputStreamMjpeg(_is,false,iScaleDown,endMarker,null,iJpegSize);
							}
						} catch (Exception ex)
						{
						}
						
						// A missing frame or an interrupted thread closes the stream, so the next
						// call reconnects from scratch.
						if ((lastBitmap==null)||(Thread.currentThread().isInterrupted()))
						{
							dropBitmapConnection();
						}
						
						if (bNewConn)
						{
							// Only a fresh connection that yields no frame abandons MJPEG. The
							// recursive call ends because m_bUseMjpeg is now false and the
							// snapshot branch is taken.
							if (lastBitmap==null) //forget it. go normal method
							{
								m_bUseMjpeg=false;
								if (!Thread.currentThread().isInterrupted())
								{
									//try again
									lastBitmap=getBitmap(iScreenWidth,iScreenHeight,bIsVisible);
								}
							}
						}						
					}					
				}								
			}				
			
			return lastBitmap;
	}	
	
	
	/**
	 * Closes and clears both the stream and its socket response; with _s null, the next streaming
	 * getBitmap opens a new connection.
	 */
	public void dropBitmapConnection()
	{
		CloseUtils.close(_is);
		_is=null;
		WebCamUtils.close(_s);
		_s=null;
	}
	

	/**
	 * Also forgets the audio stub, so frames are not taken from it after focus returns.
	 */
	@Override
	public void lostFocus()
	{
		dropBitmapConnection();		
		_lastAudioStub=null;
	}

	@Override
	public boolean gotoHomePosition()
	{		
		String strUrl=this.m_strUrlRoot+"/pt/ptctrl.cgi?mv=H,5";				
		// Command requests ignore the response body and use a 15000 ms timeout; true is returned
		// whatever the camera answers.
		WebCamUtils.loadWebCamTextManual(strUrl,this.getUsername(),this.getPassword(),15000);
		return true;		
	}	
	
	@Override
	public boolean gotoPreset(int iPreset)
	{		
		String strUrl=this.m_strUrlRoot+"/pt/ptctrl.cgi?preset=move,"+iPreset;				
		WebCamUtils.loadWebCamTextManual(strUrl,this.getUsername(),this.getPassword(),15000);
		return true;		
	}	
	
	@Override
	public boolean panKeyDown(PanDirection pan)
	{
		// Only the four listed directions build a request; any other PanDirection returns false
		// without contacting the camera.
		boolean bReturn=false;
		String strUrl=null;
		
		switch (pan)
		{
			case Up:
				strUrl=m_strUrlRoot+"/pt/ptctrl.cgi?mv=U,5";
			break;
			case Down:
				strUrl=m_strUrlRoot+"/pt/ptctrl.cgi?mv=D,5";
			break;			
			case Left:
				strUrl=m_strUrlRoot+"/pt/ptctrl.cgi?mv=L,5";
			break;
			case Right:
				strUrl=m_strUrlRoot+"/pt/ptctrl.cgi?mv=R,5";
			break;
		}
		
		if (strUrl!=null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl,this.getUsername(),this.getPassword(),15000);
			bReturn=true;
		}		
		
		return bReturn;		
	}
	
	@Override
	public boolean setRelay(int iRelay,boolean bOn)
	{
		// bOn maps to 1 or 0 in the output_1 parameter.
		String strUrl=this.m_strUrlRoot+"/io/ioctrl.cgi?output_1="+(bOn?"1":"0");				
		WebCamUtils.loadWebCamTextManual(strUrl,this.getUsername(),this.getPassword(),15000);
		return true;				
	}	
	
	@Override
	public AudioStub createAudio()
	{
		// The audio type follows the frame mode chosen in getBitmap. MJPEG mode returns a stub
		// kept in _lastAudioStub so getBitmap can read frames from it. Snapshot mode returns an
		// AudioFfmpeg stream that also retrieves video and is not kept. Before the mode is chosen,
		// null is returned.
		if ((m_bUseMjpeg!=null)&&(m_bUseMjpeg))
		{
			String strUrlPlayback=this.m_strUrlRoot+"/img/mjpeg.cgi?Speed=1";
			String strUrlRecord=this.m_strUrlRoot+"/img/g726.cgi";										
			_lastAudioStub=new AudioLinksysWvcMjpeg(strUrlPlayback,strUrlRecord,this.getUsername(),this.getPassword(),true);
			return _lastAudioStub;
		} else if ((m_bUseMjpeg!=null)&&(!m_bUseMjpeg))
		{
			String strUrl=this.m_strUrlRoot+"/img/video.asf";							
			AudioFfmpeg af2=new AudioFfmpeg(strUrl,this.getUsername(),this.getPassword());
			af2.setRetrieveVideo(true);
			return af2;
		} 

		return null;
	}

	@Override
	public EXTRA_LABEL getExtraButtonLabel(int buttonIndex)
	{
		// Maps a button position onto g_extraLabels.
		return ExtraButtons.getExtraButtonLabel(g_extraLabels,buttonIndex);			
	}


	@Override
	public EXTRA_LABEL[] getExtraButtonList(String strLabel)
	{
		// Only the motion and light option buttons open a submenu; any other label gets null.
		EXTRA_LABEL[] arRet=null;
		
		if (ExtraButtons.EXTRA_LABEL.MOTION_OPTIONS.getLabel().equals(strLabel))
			arRet=ExtraButtons.g_extraLabelsMotion;
		else if (ExtraButtons.EXTRA_LABEL.LIGHT_OPTIONS.getLabel().equals(strLabel))
			arRet=ExtraButtons.g_extraLabelsLight;

		
		return arRet;
	}

	@Override
	public boolean extraButtonKeyDown(EXTRA_LABEL extraLabel)
	{
		boolean bReturn=false;
		String strUrl=null;
		// Patrol and horizontal pan are sent as preset moves to 101 and 102; labels without a case
		// return false and send nothing.
		switch (extraLabel)
		{
			case PATROL:
				strUrl=m_strUrlRoot+"/pt/ptctrl.cgi?preset=move,101";
			break;
			case PAN_HORZ:
				strUrl=m_strUrlRoot+"/pt/ptctrl.cgi?preset=move,102";
			break;
			case LIGHT_ON:
				strUrl=m_strUrlRoot+"/io/wlledctrl.cgi?action=1";
			break;
			case LIGHT_OFF:
				strUrl=m_strUrlRoot+"/io/wlledctrl.cgi?action=0";
			break;
			case MOTION_ON:
				strUrl=m_strUrlRoot+"/adm/file.cgi?h_alerts=enable&todo=save";
			break;			
			case MOTION_OFF:
				strUrl=m_strUrlRoot+"/adm/file.cgi?h_alerts=disable&todo=save";
			break;
		}		
		
		if (strUrl!=null)
		{
			WebCamUtils.loadWebCamTextManual(strUrl,this.getUsername(),this.getPassword(),15000);
			bReturn=true;
		}		
		
		return bReturn;
	}	
	
	public static CompatibleMakeModel[] getCompatibleMakeModels()
	{		
		// Three of the five entries share the CAMERA_SERCOMM_RC8030 driver id.
		CompatibleMakeModel[] arMakeModel=new CompatibleMakeModel[5];
		
		arMakeModel[0]=new CompatibleMakeModel("LevelOne","LevelOne FCS-3051",CAMERA_LEVELONE_FCS3031);	
		arMakeModel[1]=new CompatibleMakeModel("Sercomm","Sercomm DC401",CAMERA_SERCOMM_RC8030);
		arMakeModel[2]=new CompatibleMakeModel("Sercomm","Sercomm RC4120/8120/8030",CAMERA_SERCOMM_RC8030);		
		arMakeModel[3]=new CompatibleMakeModel("LevelOne","LevelOne FCS-0040",CAMERA_LEVELONE_WCS0040);
		arMakeModel[4]=new CompatibleMakeModel("Clas Ohlson","Clas Ohlson RC8030",CAMERA_SERCOMM_RC8030);
		
		return arMakeModel;		
	}		
	
	@Override
	public boolean isBackgroundForegroundBitmapMethodsDifferent()
	{
		// True because a hidden view always takes snapshots, while a visible one may read the
		// stream.
		return true;
	}			
	
	/**
	 * Registers this driver's make and model with the fixed CAPABILITIES value and supplies the
	 * setup hint shown to the user.
	 */
	public static class CameraProvider extends ClassStub
	{
		public CameraProvider(String strMake,String strModel)
		{
			super(strMake,strModel,CAPABILITIES);			
		}		
		
		@Override
		public String getComment()
		{
			return "Enable MJPEG image mode and select G726 16kps Audio in camera settings. Some models require 320x240 resolution for audio to work.";
		}
	}	
}
