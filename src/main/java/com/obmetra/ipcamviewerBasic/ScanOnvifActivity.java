/*
 * Scans the local network for ONVIF cameras with a WS-Discovery probe and lets the user pick one
 * to open in the camera editor. Pressing Start clears the shared result lists, shows a cancelable
 * progress dialog and runs a StoppableThread. That thread starts a receiver thread on a random UDP
 * port, multicasts one probe from the same socket, and waits for the receiver to finish. Results,
 * status text and completion are posted as messages to m_handler, and only its handler changes the
 * list and the dialog, on the UI thread. Selecting a row enables Add, which checks the camera
 * limit and hands the chosen CameraRow to EditCameraActivity; onStart takes Wi-Fi and wake locks
 * and onStop stops the scan and releases them.
 */
package com.obmetra.ipcamviewerBasic;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obmetra.WebCamViewerCommon.BaseListActivity;
import com.obmetra.WebCamViewerCommon.SoundUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.StringUtils;
import com.obmetra.webcamdatabase.CameraRow;
import com.obmetra.webcamdatabase.WebCamCamerasDb;
import com.obmetra.webcamdatabase.WebCamCamerasDbUtils;
import com.obmetra.webcamdrivers.NetworkUtils;
import com.obmetra.webcamdrivers.WebCamUtils;
import com.obmetra.webcamdrivers.cameras.CameraUtils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ScanOnvifActivity extends BaseListActivity
{
	
	/**
	 * Standard WS-Discovery IPv4 multicast group and port; the system properties
	 * onvif.discovery.address and onvif.discovery.port send the probe elsewhere.
	 */
	private static final String WS_DISCOVERY_ADDRESS_IPv4 = "239.255.255.250";
	private static final int    WS_DISCOVERY_PORT         = 3702;
	/**
	 * 4000 ms receive timeout on the socket; the receive loop also uses it as the window after the
	 * first reply, and run waits this plus 1000 ms for the receiver.
	 */
	private static final int    WS_DISCOVERY_TIMEOUT      = 1000 * 4;

	private static final String WS_DISCOVERY_PROBE_MESSAGE =
			    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			    "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:tns=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:dp0=\"http://www.onvif.org/ver10/network/wsdl\">\r\n" +
			    "   <soap:Header>\r\n" +
			    "      <wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action>\r\n" +
			    "      <wsa:MessageID>urn:uuid:</wsa:MessageID>\r\n" +
			    "      <wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>\r\n" +
			    "   </soap:Header>\r\n" +
			    "   <soap:Body>\r\n" +
			    "      <tns:Probe>\r\n" +
			    "         <tns:Types>dp0:NetworkVideoTransmitter</tns:Types>\r\n" +
			    "      </tns:Probe>\r\n" +
			    "   </soap:Body>\r\n" +
			    "</soap:Envelope>";

	private static final String TAG = ScanOnvifActivity.class.getSimpleName();
	
	/**
	 * Message codes for m_handler; they only need to differ from each other, and each branch casts
	 * obj to what its sender posts: CameraRow, Boolean, String and String.
	 */
	private static final int HANDLER_ADD_TYPE = 0xdeadbeef+2;
	private static final int HANDLER_TEST_DONE = 0xdeadbeef;
	private static final int HANDLER_UPDATE_STATUS = 0xdeadbeef+1;
	private static final int HANDLER_NO_CONNECTION = 0xdeadbeef+3;
	
	public static Intent createIntent(Context context)
	{
		Intent i = new Intent(context, ScanOnvifActivity.class);
		return i;
	}
	
	ListView _listView;
	private Handler m_handler;
	/**
	 * The scan this activity currently owns; cancel and onStop set it to null, so a thread that
	 * compares itself with it can tell whether it is still current.
	 */
	StoppableThread _threadBackground;
	ProgressDialog _pd;
	Settings _settings;
	Button _btnAdd;
	ArrayAdapter<String> _listAdapter;
	
	/**
	 * Kept index-aligned with _arrFound: list row i shows _listNames.get(i) and stands for
	 * _arrFound.get(i), because both are appended together in HANDLER_ADD_TYPE and cleared
	 * together on Start.
	 */
	static ArrayList<String> _listNames;

	static ArrayList<CameraRow> _arrFound;
	
	WifiManager.WifiLock _wifiLock;
	PowerManager.WakeLock _wl;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.scan_onvif);

		ImageButton btnBack = (ImageButton)this.findViewById(R.id.back);
		btnBack.setOnClickListener(new OnClickListener() {            	
            @Override
            public void onClick(View v) {           	
           	 
            	doBack();
            }
           });	
		
		SharedPreferences prefs = getSharedPreferences("SharedPrefs", Context.MODE_PRIVATE);
		_settings = Settings.createFromSharedPreferences(prefs);

		_listView = getListView();
		_listView.setItemsCanFocus(false);
		_listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		
		_listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id)
			{
				// Add is disabled on every Start and only re-enabled once a row has been picked.
				_btnAdd.setEnabled(true);
			}});
		
		// the found list survives activity re-creation
		if (_listNames == null)
		{
			_listNames = new ArrayList<String>();	
			_arrFound = new ArrayList<CameraRow>();
		}

		// The adapter wraps _listNames itself, so adding to or clearing that list followed by
		// notifyDataSetChanged is all the view needs.
		_listAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_single_choice, _listNames);

		this.setListAdapter(_listAdapter); 
		
		m_handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{	
				if (msg.what == HANDLER_TEST_DONE)
				{
					// The obj is the thread's stop flag; the empty-list text is shown only for a
					// scan that was not stopped and found nothing, so a cancel leaves the text
					// blank.
					if (_pd != null)
					{
						_pd.dismiss();
						_pd = null;
					}
					
					boolean bStop = (Boolean)msg.obj;
					if (!bStop && _listNames.size() == 0)
					{
						TextView tvListStatus = (TextView)findViewById(android.R.id.empty);
						tvListStatus.setText(getString(R.string.scan_onvif_no_cameras_found));
					}
					
				}
				else if (msg.what == HANDLER_UPDATE_STATUS)
				{
					String strMsg = (String)msg.obj;
					if (_pd != null)
					{
						_pd.setMessage(strMsg);
					}	
				}
				else if (msg.what == HANDLER_ADD_TYPE)
				{
					// Name and row are appended in the same step so their indexes keep matching.
					CameraRow found = (CameraRow)msg.obj;
					
					
					_listNames.add(found.name);
					_arrFound.add(found);
					_listAdapter.notifyDataSetChanged();
					
					SoundUtils.playWavFromRaw(getApplicationContext(), "full");
				}
				else if (msg.what == HANDLER_NO_CONNECTION)
				{
					// Used when no network is found before scanning; the dialog is closed before
					// the alert so they do not overlap.
					if (_pd != null)
					{
						_pd.dismiss();
						_pd = null;
					}
					
					String strMsg = (String)msg.obj;


					AlertDialog alertDialog = new AlertDialog.Builder(ScanOnvifActivity.this)
							.setMessage(strMsg)
				            .setPositiveButton(android.R.string.ok, null)
				             .create();
					 alertDialog.show();				
				}
			}
		};
		
		Button btnCancel = (Button)this.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Intent intent = CamerasActivity.getActivityIntent(ScanOnvifActivity.this);	
				startActivity(intent);
				
				finish();		
			}
			});
		
		Button btnStart = (Button)this.findViewById(R.id.btnStart);
		btnStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Results are reset before the new thread starts, so positions in the list restart
				// at 0 for this scan.
				_listNames.clear();
				_arrFound.clear();
				_listAdapter.notifyDataSetChanged();
				
				_listView.setVisibility(View.VISIBLE);
				_btnAdd.setEnabled(false);
				
				TextView tvStatus = (TextView)findViewById(android.R.id.empty);
				tvStatus.setText("");

				InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(_listView.getWindowToken(), 0);
				
				// Because the dialog is cancelable, pressing back cancels it, which sets the stop
				// flag, interrupts the thread and drops the reference so the thread's final report
				// is skipped.
				_pd = ProgressDialog.show(ScanOnvifActivity.this, "Search Network", "Starting...", true, true);
				_pd.setIndeterminate(true);
				_pd.setCancelable(true);
				
				_pd.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (_threadBackground != null)
						{
							_threadBackground.setStop();
							_threadBackground.interrupt();
							_threadBackground = null;
						}
					}});
				
				_threadBackground = new StoppableThread();
				// A daemon thread does not keep the process alive on its own.
				_threadBackground.setDaemon(true);
				_threadBackground.start();

			}});
		
		_btnAdd = (Button)this.findViewById(R.id.btnAdd);
		_btnAdd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v)
			{
		    	// The stored camera count decides the limit; for example with 6 cameras saved and
		    	// no upgrade the toast shows and nothing opens.
		    	final WebCamCamerasDb dbHelper = new WebCamCamerasDb(ScanOnvifActivity.this);
				dbHelper.open();	
				int iTotalCount = WebCamCamerasDbUtils.getTotalCameraCount(dbHelper);
				dbHelper.close();
				
				// the basic version is limited to 6 cameras
				if (!UpgradeUtils.isUpgraded(ScanOnvifActivity.this)
						&& iTotalCount >= 6)
				{
					String strMsg = getResources().getString(R.string.max_cameras_reached, 6);
					
					Toast t = Toast.makeText(ScanOnvifActivity.this,
							strMsg,
                            Toast.LENGTH_LONG);

	                		t.setGravity(Gravity.CENTER, 0, 0);

	                		t.show();
				}
				else
				{
					// createCameraRow can return null when no row is checked; the extra is put as
					// it is.
					CameraRow row = createCameraRow();
					Intent i = new Intent(ScanOnvifActivity.this, EditCameraActivity.class);
					i.putExtra("cameraRow", row);
					i.putExtra("returnToLastActivity", true);
					
					startActivity(i);
				}
			}});
	}
	
	/**
	 * Returns the found row at the checked position, or null when the position is -1 (nothing
	 * checked) or past the end of _arrFound. It renames the row held in _arrFound, so each later
	 * Add of the same row can append another suffix: "Cam" with 3 saved cameras and an existing
	 * "Cam" becomes "Cam 4".
	 */
	CameraRow createCameraRow()
	{
		int i = _listView.getCheckedItemPosition();
		CameraRow row = ((_arrFound.size() > i) && i >= 0) ? _arrFound.get(i) : null;

		if (row != null)
		{
			WebCamCamerasDb dbHelper = new WebCamCamerasDb(this);
			dbHelper.open();
			
			// make the name unique if a camera with that name already exists
			if (dbHelper.fetchRowByCameraName(row.name) != null)
				row.name = row.name + " " + (WebCamCamerasDbUtils.getTotalCameraCount(dbHelper) + 1);
			
			dbHelper.close();
		}
		
		return row;
	}
	
	/**
	 * The Wi-Fi lock keeps the radio on for the multicast replies and the bright wake lock keeps
	 * the screen on while the activity is visible; onStop releases both.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        _wifiLock = wifi.createWifiLock("wifilock");
        _wifiLock.acquire();
		
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
	  _wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getSimpleName());
	  _wl.acquire();
	}
	
	/**
	 * Stops the scan the same way a dialog cancel does, then dismisses the dialog and releases the
	 * locks taken in onStart.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		if (_threadBackground != null)
		{
			try
			{
				_threadBackground.setStop();
				_threadBackground.interrupt();
			}
			catch (Exception e)
			{
				
			}
			_threadBackground = null;
		}
		
		if (_pd != null)
		{
			_pd.dismiss();
			_pd = null;
		}
		
	    if (_wifiLock != null)
	    {
	    	_wifiLock.release();
	    	_wifiLock = null;
	    }
		
	   	if (_wl != null)
		   	_wl.release();
	}
	
	/**
	 * Same as the Cancel button: opens the camera list and finishes; true reports the back press
	 * as handled.
	 */
	@Override
	protected boolean doBack()
	{
		Intent intent = CamerasActivity.getActivityIntent(ScanOnvifActivity.this);	
		startActivity(intent);
		
		finish();
		
		return true;
	}
	
	/**
	 * Runs one scan; _bStop is volatile because the UI thread sets it while this thread and its
	 * receiver thread read it.
	 */
	class StoppableThread extends Thread
	{

	  volatile boolean _bStop;
		
		public void setStop()
		{
			_bStop = true;
		}
	  
		@Override
	  public void run()
	  {
			// Captured so the finally block checks this scan thread, not the receiver thread.
			final Thread currentThread = Thread.currentThread();

			try
			{
			// With no network the scan ends here; the finally block still runs, and if the thread
			// is still current it also posts HANDLER_TEST_DONE, so the empty-list text appears
			// under the alert.
			if (!NetworkUtils.hasNetwork(ScanOnvifActivity.this, true))
			{
				String strMsg = getString(R.string.scan_onvif_alert_no_network);
				Message msg = m_handler.obtainMessage(HANDLER_NO_CONNECTION,strMsg);
				m_handler.sendMessage(msg);	
				return;
			}
			
		    // serverStarted lets the sender wait until the receiver thread is running before
		    // probing; serverFinished lets run wait until the receiver has stopped.
		    final CountDownLatch serverStarted = new CountDownLatch(1);
		    final CountDownLatch serverFinished = new CountDownLatch(1);
		    
		    // A fresh UUID per scan is put into the empty MessageID element by string replacement.
		    final String uuid = UUID.randomUUID().toString();
		    final String probe = (
			    "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
			    "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:tns=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\" xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\" xmlns:dp0=\"http://www.onvif.org/ver10/network/wsdl\">\r\n" +
			    "   <soap:Header>\r\n" +
			    "      <wsa:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</wsa:Action>\r\n" +
			    "      <wsa:MessageID>urn:uuid:</wsa:MessageID>\r\n" +
			    "      <wsa:To>urn:schemas-xmlsoap-org:ws:2005:04:discovery</wsa:To>\r\n" +
			    "   </soap:Header>\r\n" +
			    "   <soap:Body>\r\n" +
			    "      <tns:Probe>\r\n" +
			    "         <tns:Types>dp0:NetworkVideoTransmitter</tns:Types>\r\n" +
			    "      </tns:Probe>\r\n" +
			    "   </soap:Body>\r\n" +
			    "</soap:Envelope>")
			       .replace("<wsa:MessageID>urn:uuid:</wsa:MessageID>", "<wsa:MessageID>urn:uuid:" + uuid + "</wsa:MessageID>");
	
		    // random local port in the range 40000-59999
		    final int port = (int)(Math.random() * 20000) + 40000;
		    // One socket both sends the probe and receives the replies, which come back to this
		    // port; if the port is taken the constructor throws and the outer catch logs it.
		    final DatagramSocket server = new DatagramSocket(port);
		    server.setSoTimeout(WS_DISCOVERY_TIMEOUT);
		    
		    Thread threadServer = new Thread() {
		        @Override
		        public void run() {
		    	   try
		    	   {
		    		   serverStarted.countDown();
		    		   
			    	   DatagramPacket packet; 
				       byte buffer[] = new byte[4096];
				       packet = new DatagramPacket(buffer, buffer.length);
				       
				       // keep receiving until the timeout elapses after the first response
				       long timerStarted = -1;
				       final ArrayList<String> listSent = new ArrayList<String>();
				       do
				       {
				    	   // Each receive can block up to 4 s; for replies at 0.5 s and 1 s
				    	   // followed by silence, the next receive times out near 5 s and the
				    	   // SocketTimeoutException ends the loop, skipping the "Search
				    	   // completed." status.
				    	   server.receive(packet);
				    	   
				    	   if (timerStarted == -1)
				    		   timerStarted = System.currentTimeMillis();
				    	   
				    	   // Decoded with the platform default charset, using only the bytes
				    	   // received.
				    	   String strResponse = new String(packet.getData(), 0, packet.getLength());
				    	   
				    	   // Device URL is the text after the first "XAddrs>" up to the next "<",
				    	   // with its path replaced by "/".
				    	   String strUrl = StringUtils.getValueBetween(strResponse, "XAddrs>", "<");
				    	   strUrl = WebCamUtils.replaceUrlPath(strUrl, "/");
				    	   
				    	   String strName = StringUtils.getValueBetween(strResponse, "www.onvif.org/name/", "<");
				    	   strName = StringUtils.getValueBetween(strName, null, " ");
				    	   if (strName == null)
				    		   strName = "";
				    	   
				    	   String strHardware = StringUtils.getValueBetween(strResponse, "www.onvif.org/hardware/", "<");
				    	   strHardware = StringUtils.getValueBetween(strHardware, null, " ");
				    	   
				    	   if (!StringUtils.isEmpty(strHardware) && !strName.contains(strHardware))
				    	   {
				    		   if (!StringUtils.isEmpty(strName))
				    			   strName += " ";
				    		   
				    		   strName += strHardware;
				    	   }

				    	   Ptr<String> pIp = new Ptr<String>();
				    	   WebCamUtils.getHostAndPortFromUrl(strUrl, -1, pIp, null, null);
				    	   
				    	   if (!StringUtils.isEmpty(pIp.get()))
				    	   {
				    		   if (StringUtils.isEmpty(strName))
				    			   strName = pIp.get();
				    		   else
				    			   strName += " (" + pIp.get() + ")";
				    	   }
				    	   
				    	   // Replies without a name or URL are only logged; listSent holds
				    	   // composed names for this scan, so a device that answers twice is added
				    	   // once.
				    	   if (StringUtils.isEmpty(strName) || StringUtils.isEmpty(strUrl))
				    	   {
				    		   Log.e(TAG, "could not parse onvif discovery: " + strResponse);
				    	   }
				    	   else if (!listSent.contains(strName))
				    	   {
				    		   listSent.add(strName);
				    		   CameraRow row = new CameraRow();
				    		   
				    		   row.name  = strName;
				    		   row.type  = " ONVIF Camera";
				    		   row.url = CameraUtils.fixUrlRoot(strUrl);
				    		   row.camInstance = "";
				    		   row.username = "";
				    		   row.password = "";
				    		   row.enabled = null;
				    		   
				    		   // a stopped scan's rows are dropped only once a newer scan has started
				    		   if (!_bStop || _threadBackground == null)
				    		   {
				    			   Message msg = m_handler.obtainMessage(HANDLER_ADD_TYPE, row);
				    			   m_handler.sendMessage(msg);
				    		   }
				    	   }
				    	   
				       }
				       while(System.currentTimeMillis() - timerStarted < WS_DISCOVERY_TIMEOUT);
				       
				       // Reached only when the loop ends by elapsed time rather than by a receive
				       // timeout.
				       Message msg = m_handler.obtainMessage(HANDLER_UPDATE_STATUS, "Search completed.");
					   m_handler.sendMessage(msg);	
				   	}
				   	catch (SocketTimeoutException e)
				   	{
				   		// no more responses
				   	}
				   	catch (Exception e)
				   	{
				   		e.printStackTrace();
				   	}
					finally
		    	    {
					   // Signals the waiting scan thread, then closes the socket whatever ended
					   // the loop.
					   serverFinished.countDown();
					   server.close();
		    	    }
				       
		        }
		    };
		    
		    threadServer.start();

		    try
			{
				// Waits at most 1 s; an interrupt here is only printed and the probe is still
				// sent.
				serverStarted.await(1000L, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		    
		    DatagramPacket packet = new DatagramPacket(probe.getBytes(), probe.length(), InetAddress.getByName(System.getProperty("onvif.discovery.address", WS_DISCOVERY_ADDRESS_IPv4)), Integer.getInteger("onvif.discovery.port", WS_DISCOVERY_PORT));
		    server.send(packet);	
	
			Message msg = m_handler.obtainMessage(HANDLER_UPDATE_STATUS, "Sent broadcast, waiting...");
			m_handler.sendMessage(msg);		
			
			try
			{
				// Caps the wait at 5000 ms; the receiver can still be running and posting rows
				// after run returns.
				serverFinished.await(WS_DISCOVERY_TIMEOUT + 1000, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			}
		  catch (Exception e)
		  {
				Log.e(TAG, "scan onvif exceptioned", e);
		  }
		  finally
		  {
			   // Catching InterruptedException clears the interrupt flag, so a cancel during a
			   // wait is not seen here. The identity check below keeps such a cancelled or
			   // replaced scan from posting HANDLER_TEST_DONE and closing a newer scan's dialog.
			   if (currentThread.isInterrupted())
			    {
					Message msg = m_handler.obtainMessage(HANDLER_UPDATE_STATUS, "Search cancelled.");
					m_handler.sendMessage(msg);	
			    }
			    
	    	  if (!currentThread.isInterrupted())
	    	  {
	    		  if (currentThread == _threadBackground)
	    		  {
						Message msg = m_handler.obtainMessage(HANDLER_TEST_DONE, (Boolean)_bStop);
						m_handler.sendMessage(msg);			   
	    		  }
	    	  }
		  }
	  } // end run
	}	
}
