/*
 * Keeps connection and session state for camera drivers, one shared entry per URL root in a static
 * map, reused only while the requesting driver class matches. Drivers hold control and data
 * sockets, a session key, headers and per-channel frame buffers here. close() resets an entry's
 * state but keeps it mapped, clear() removes and closes entries, and clearOld() does the same by
 * age since creation. startSynchronizedAccess and endSynchronizedAccessViaUrlRoot form a queue of
 * threads that admits one thread at a time per entry.
 */
package com.obmetra.webcamdrivers.cameras;

import android.graphics.Bitmap;

import com.obmetra.common.CloseUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.jsputils.ApacheHttpCompat.Header;
import com.obmetra.webcamdrivers.WebCamUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HostInfo {
    
    // NOTE - static map could dissapear while object in use? Fix?
    static HashMap<String,HostInfo> g_mapHostInfos = null;
    
    long _createdMillis;
    
    public HostInfo() {
        _createdMillis=System.currentTimeMillis();
    }
    
    /**
     * Returns the cached entry for this root, but if the cached entry was made for another driver
     * class, a fresh entry overwrites it in the map and the old one is not closed here.
     */
    static public synchronized HostInfo getHostInfo(String strUrlRoot, Class clzDriver) {
        if (g_mapHostInfos == null)
            g_mapHostInfos = new HashMap<String,HostInfo>();
        HostInfo output = g_mapHostInfos.get(strUrlRoot);
        if (output != null && output._clzDriver != clzDriver)
            output = null;
        if (output == null) {
            output = new HostInfo();
            output._clzDriver = clzDriver;
            g_mapHostInfos.put(strUrlRoot, output);
        }
        return output;
    }
    
    public String _strSessionKey;
    public String _strLastChannel;
    
    public Object _miscData;
    public byte[] _miscBytes;
    public long _miscTime;
    public String _miscString;
    
    public boolean _bLoggedIn;

    public Socket _sControl;
    public OutputStream _osControl;
    public InputStream _isControl;
    public Socket _sData;
    public OutputStream _osData;
    public InputStream _isData;
    
    Class _clzDriver;
    
    public List<Header> _headers;
    public int _iMediaPort;

    HostInfoPersisted _persisted;

    /**
     * The persisted state of the account at this root, loaded on the first call and shared by
     * every later caller of this entry. The password takes no part in the key.
     */
    public synchronized HostInfoPersisted getPersistedInfo(String strUrlRoot, String strUsername, String strPassword) {
        // Once an object exists, later calls return it unchanged, so a different root or username
        // passed later has no effect.
        if (_persisted == null)
            _persisted = new HostInfoPersisted(strUrlRoot, strUsername);
        return _persisted;
    }
    
    PerChannel[] _channels;
    
    public class PerChannel {
        public int _dataLength;
        public byte[] _data;
        public ByteBuffer _dataDirect;
        Bitmap _bitmap;
        public void setBitmap(Bitmap value) { _bitmap=value; }
        /**
         * Hands the bitmap over once: it is returned and the field is cleared, so a second call
         * returns null until setBitmap is called again.
         */
        public Bitmap getBitmap() { Bitmap output=_bitmap; _bitmap=null; return output; }
    }
    
    public void closeControl() {
        CloseUtils.close(_isControl);
        _isControl=null;
        CloseUtils.close(_osControl);
        _osControl=null;
        CloseUtils.close(_sControl);
        _sControl=null;
    }
    
    public void closeData() {
        CloseUtils.close(_isData);
        _isData=null;
        CloseUtils.close(_osData);
        _osData=null;
        CloseUtils.close(_sData);
        _sData=null;
    }

    static public synchronized void close(String strUrlRoot) {
        if (g_mapHostInfos == null)
            return;
        HostInfo hostInfo = g_mapHostInfos.get(strUrlRoot); 
        if (hostInfo != null)
            synchronized(hostInfo) {
                // The entry and its thread queue stay in the map, so later getHostInfo calls for
                // this root reuse the reset object.
                hostInfo.close();
            }
    }

    public void close() {
        closeData();
        closeControl();
        _strSessionKey = null;
        _strLastChannel = null;
        _miscData = null;
        _miscBytes = null;
        _miscTime=0;
        _miscString=null;
        _headers = null;
        _iMediaPort = 0;
        _bLoggedIn = false;
        _channels = null;
    }
    
    static protected synchronized void clear(String strUrlRoot) {
        if (g_mapHostInfos == null)
            return;
        HostInfo hostInfo = g_mapHostInfos.get(strUrlRoot); 
        if (hostInfo != null) {
            // Removing first means a getHostInfo call after this builds a new entry instead of
            // getting the closed one.
            g_mapHostInfos.remove(strUrlRoot);
            synchronized(hostInfo) {
                hostInfo.close();
                hostInfo.closeSynchronization();
            }
        }
    }
    
    static public synchronized void clear() {
        if (g_mapHostInfos == null)
            return;
        for (String strKey : g_mapHostInfos.keySet()) {
            HostInfo hostInfo = g_mapHostInfos.get(strKey); 
            synchronized(hostInfo) {
                hostInfo.close();
                hostInfo.closeSynchronization();
            }
        }
        // The map is emptied only after the loop, because removing keys while iterating keySet
        // would throw ConcurrentModificationException.
        g_mapHostInfos.clear();
    }
    
    static public synchronized void clearOld(long lMaxAgeMillis) {
        long lCurr = System.currentTimeMillis();
        if (g_mapHostInfos == null)
            return;
        // Keys are collected first because clear(strKey) removes from the map, which cannot happen
        // while iterating its keySet.
        ArrayList<String> arrRemoveKeys = new ArrayList<String>();
        for (String strKey : g_mapHostInfos.keySet()) {
            HostInfo hostInfo = g_mapHostInfos.get(strKey);
            // Age counts from creation, not last use: with a 300000 ms limit, an entry created
            // 301000 ms ago is cleared even if it is in use now.
            if (lCurr - hostInfo._createdMillis > lMaxAgeMillis)
                arrRemoveKeys.add(strKey);
        }
        for (String strKey : arrRemoveKeys) {
            clear(strKey);
        }
    }
    
    protected void closeSynchronization() {
        ArrayList<Thread> arrOld = _arrSynchronizedAccessViaUrlRoot;
        // Waiting threads see the null list on their next poll and return null from
        // startSynchronizedAccess.
        _arrSynchronizedAccessViaUrlRoot=null;
        if (arrOld != null)
            arrOld.clear();
    }
    
    public ArrayList<Thread> _arrSynchronizedAccessViaUrlRoot;
    public Thread startSynchronizedAccess() {
        if (WebCamUtils.isThreadCancelled())
            return null;
        Thread lStart = Thread.currentThread();
        boolean bReadyToRun=false;
        synchronized(this) {
            if (_arrSynchronizedAccessViaUrlRoot == null)
                _arrSynchronizedAccessViaUrlRoot = new ArrayList<Thread>();
            // "re-entrance"
            if (_arrSynchronizedAccessViaUrlRoot.size() > 0 && _arrSynchronizedAccessViaUrlRoot.get(0) == lStart) {
                // The running thread is at index 0, so a nested call adds another copy in front.
                // Each end removes only the first copy: [T, U] becomes [T, T, U], then after two
                // ends it is [U] and U may run.
                _arrSynchronizedAccessViaUrlRoot.add(0, lStart);
                bReadyToRun=true;
            } else {
                _arrSynchronizedAccessViaUrlRoot.add(lStart);
                if (_arrSynchronizedAccessViaUrlRoot.size() == 1)
                    bReadyToRun=true;
            }
        }
        try
        {
            while (true) {
                if (bReadyToRun)
                    break;
                // Waiters poll every 500 ms instead of being notified.
                ThreadUtils.sleep(500);
                if (WebCamUtils.isThreadCancelled())
                    return null;
                synchronized(this) {
                    // A thread dropped from the queue, for example by clear(), gives up instead of
                    // waiting.
                    if (_arrSynchronizedAccessViaUrlRoot == null || !_arrSynchronizedAccessViaUrlRoot.contains(lStart))
                        return null;
                    if (_arrSynchronizedAccessViaUrlRoot.size() > 0) {
                        Thread lNextToRun = _arrSynchronizedAccessViaUrlRoot.get(0);
                        if (lNextToRun == lStart) {
                            bReadyToRun=true;
                        } else if (!lNextToRun.isAlive())
                            _arrSynchronizedAccessViaUrlRoot.remove(0);
                    }
                }
            }
        } finally {
        	// On cancellation or an exception the thread removes its own queue entry, so it does
        	// not block those behind it.
        	if (!bReadyToRun)
	            endSynchronizedAccessViaUrlRoot();
        }
        return bReadyToRun ? lStart : null;
    }

    public void endSynchronizedAccessViaUrlRoot() {
        // Checked again under the lock because clear() can null the list between the two checks.
        if (_arrSynchronizedAccessViaUrlRoot != null)
            synchronized(this) {
                if (_arrSynchronizedAccessViaUrlRoot != null) {
                    Thread lStart = Thread.currentThread();
                    _arrSynchronizedAccessViaUrlRoot.remove(lStart);
                }
            }
    }
    
    public PerChannel getPerChannel(int iMaxChannels, int iChannel) {
        PerChannel output = null;
        if (_channels==null) {
            // The array size is fixed by the first call's iMaxChannels; later calls with a larger
            // value do not grow it, and an index past its end yields null.
            _channels=new PerChannel[iMaxChannels];
            for (int i=0; i<iMaxChannels; i++)
                _channels[i]=new PerChannel();
        }
        if (_channels.length > iChannel)
            output=_channels[iChannel];
        return output;
    }
}
