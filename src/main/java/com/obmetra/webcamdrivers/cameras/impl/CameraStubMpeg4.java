/*
 * Base for camera stubs that decode compressed video through a Mpeg4Utils.VideoDecoderWrapper,
 * with each instance holding at most one direct ByteBuffer drawn from a process-wide pool.
 * getVideoByteBuffer checks out the smallest free pooled buffer that is large enough, or allocates
 * and pools a new one. releaseVideoByteBuffer marks it free and sometimes prunes buffers that have
 * sat unused for a long time. Buffers are returned on lostFocus, on discard, and through the
 * DeallocBufSrc callback registered with WeakReferenceWithDealloc in the constructor. The decode
 * methods forward to the decoder.
 */
package com.obmetra.webcamdrivers.cameras.impl;

import android.graphics.Bitmap;
import android.util.Log;

import com.obmetra.common.ByteBufferUtils;
import com.obmetra.common.Ptr;
import com.obmetra.common.WeakReferenceWithDealloc;
import com.obmetra.mpeg4.Mpeg4Utils;
import com.obmetra.webcamdrivers.cameras.CameraInterface;
import com.obmetra.webcamdrivers.cameras.CameraProviderInterface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;

public abstract class CameraStubMpeg4 extends CameraInterface.Stub {
	/**
	 * Pruning is considered only while the pool holds more entries than this.
	 */
	static final int PRUNE_AFTER_CACHE_BUFSIZE_COUNT = 6;
	
	/**
	 * Holds only the stub's Ptr, so the buffer can be returned from the pointer alone.
	 */
	static public class DeallocBufSrc implements WeakReferenceWithDealloc.GcCallback {
		Ptr<ByteBuffer> _pBufSrc;
		public DeallocBufSrc(Ptr<ByteBuffer> pBufSrc) {
			_pBufSrc = pBufSrc;
		}
		
		@Override
		public void dealloc() {
			releaseVideoByteBuffer(_pBufSrc);
		}
	}
	
	/**
	 * Null whenever this instance has no buffer checked out.
	 */
	private Ptr<ByteBuffer> _pBufVideo = new Ptr<ByteBuffer>();
	private Mpeg4Utils.VideoDecoderWrapper _decoder;
	
	/**
	 * Pool entry: _bCheckedOut marks it as in use, and _lLastCheckOutMillis is the age that
	 * pruning checks.
	 */
	static class BufSrcInfo {
		ByteBuffer _bufSrc;
		int _iBufSrcSize;
		boolean _bCheckedOut;
		long _lLastCheckOutMillis;
	}
	
	/**
	 * Shared by all instances, created on first use, and accessed only under the
	 * CameraStubMpeg4.class lock.
	 */
	static LinkedList<BufSrcInfo> g_cacheBufSrc;
	static long g_lLastCacheBufSrcPrune;
	
	public CameraStubMpeg4(CameraProviderInterface provider,
			String strUrlRoot, String strUsername, String strPassword) {
		super(provider, strUrlRoot, strUsername, strPassword);
		
		DeallocBufSrc cleanUp = new DeallocBufSrc(_pBufVideo);
		new WeakReferenceWithDealloc(this, cleanUp);
		_decoder = new Mpeg4Utils.VideoDecoderWrapper();
	}
	
	protected void setCodec(int enumVideoCodecType, int enumVideoColorSpace) {
		_decoder.setCodec(enumVideoCodecType, enumVideoColorSpace);
	}
	
	protected boolean isCodecInited() {
		return _decoder.isCodecInited();
	}
	
	/**
	 * maxLength matters only when no buffer is held; a held buffer is returned even if it is
	 * smaller. For example, with free buffers of 64 KiB and 256 KiB, a request for 100 KiB gets
	 * the 256 KiB buffer, and a request for 300 KiB allocates and pools a new one.
	 */
	protected ByteBuffer getVideoByteBuffer(int maxLength) {
		ByteBuffer bufVideo = _pBufVideo.get();
		if (bufVideo == null) {
			synchronized (CameraStubMpeg4.class) {
				if (g_cacheBufSrc == null) {
					g_cacheBufSrc = new LinkedList<BufSrcInfo>();
					g_lLastCacheBufSrcPrune = System.currentTimeMillis();
				}
				
				// pick the smallest free cached buffer that is big enough
				BufSrcInfo bestBufSrcInfo = null;
				for (BufSrcInfo bufSrcInfo : g_cacheBufSrc) {
					if ( !bufSrcInfo._bCheckedOut && (bufSrcInfo._iBufSrcSize >= maxLength) ) {
						if (bestBufSrcInfo == null) {
							bestBufSrcInfo = bufSrcInfo;
						} else {
							if (bestBufSrcInfo._iBufSrcSize > bufSrcInfo._iBufSrcSize) {
							bestBufSrcInfo = bufSrcInfo;
							}
						}
					}
				}
				
				if (bestBufSrcInfo != null) {
					bestBufSrcInfo._bCheckedOut = true;
					bestBufSrcInfo._lLastCheckOutMillis = System.currentTimeMillis();
					_pBufVideo.set(bestBufSrcInfo._bufSrc);
					bufVideo = _pBufVideo.get();
				} else {
					BufSrcInfo bufSrcInfo = new BufSrcInfo();
					bufSrcInfo._bufSrc = ByteBufferUtils.allocateDirectWithArrayAccessIfPossible(maxLength);
					bufSrcInfo._iBufSrcSize = maxLength;
					bufSrcInfo._bCheckedOut = true;
					bufSrcInfo._lLastCheckOutMillis = System.currentTimeMillis();
					
					_pBufVideo.set(bufSrcInfo._bufSrc);
					bufVideo = _pBufVideo.get();
					g_cacheBufSrc.add(bufSrcInfo);
				}
				
				return bufVideo;
			}
		}

		return bufVideo;
	}
	
	/**
	 * Marks the matching entry free and clears the Ptr; an unknown buffer is only logged.
	 */
	static void releaseVideoByteBuffer(Ptr<ByteBuffer> pBufVideo) {
		ByteBuffer bufVideo = pBufVideo.get();
		if (bufVideo != null) {
		synchronized (CameraStubMpeg4.class) {
			if (bufVideo != null) {
				boolean bFound = false;
				for (BufSrcInfo bufSrcInfo : g_cacheBufSrc) {
					if (bufSrcInfo._bufSrc == bufVideo) {
						bufSrcInfo._bCheckedOut = false;
						pBufVideo.set(null);
						bFound = true;
						break;
					}
				}
				
				if (!bFound) {
					Log.e("releaseVideoByteBuffer", "called but BufSrcInfo not found");
				}
				
				// Pruning runs when the pool has more than 6 entries and at least 5 minutes have
				// passed since the last prune; it removes free entries last checked out more than
				// 10 minutes ago. For example, with 7 entries and the last prune 6 minutes ago, a
				// free buffer checked out 11 minutes ago is dropped.
				if (g_cacheBufSrc.size() > PRUNE_AFTER_CACHE_BUFSIZE_COUNT) {
					long lNow = System.currentTimeMillis();
					if (lNow - g_lLastCacheBufSrcPrune > 5 * 60 * 1000) {
						g_lLastCacheBufSrcPrune = System.currentTimeMillis();
						
						ArrayList<BufSrcInfo> arrRemove = new ArrayList<BufSrcInfo>();
						for (BufSrcInfo bufSrcInfo : g_cacheBufSrc) {
							if (lNow - bufSrcInfo._lLastCheckOutMillis > 10 * 60 * 1000) {
								if (!bufSrcInfo._bCheckedOut) {
									arrRemove.add(bufSrcInfo);
								} else {
									Log.e("releaseVideoByteBuffer", "checked out for too long");
								}
							}
						}
						if (arrRemove.size() > 0) {
							for (BufSrcInfo bufSrcInfo : arrRemove) {
								g_cacheBufSrc.remove(bufSrcInfo);
								bufSrcInfo._bufSrc = null;
							}
							arrRemove.clear();
							
							System.gc();
						}
					}
				}
			}
		}
		}
	}
	
	void releaseVideoByteBuffer() {
		releaseVideoByteBuffer(_pBufVideo);
	}
	
	protected boolean isVideoStale() {
		return _decoder.isVideoStale();
	}
	
	protected Bitmap grabCurrentFrame() {
		Bitmap output = _decoder.grabCurrentFrame();
		return output;
	}	
	
	protected boolean processFrame(byte[] buf, int iOffset, int iLength,
			int iScreenWidth, int iScreenHeight) {
		return _decoder.processFrame(buf, iOffset, iLength, iScreenWidth, iScreenHeight);
	}
	
	protected Bitmap decodeVideoFrame(byte[] buf, int iOffset, int iLength,
	int iScreenWidth, int iScreenHeight) {
		return _decoder.decodeVideoFrame(buf, iOffset, iLength, iScreenWidth, iScreenHeight);
	}
	
	protected boolean processFrame(ByteBuffer buf, int iOffset, int iLength,
	int iScreenWidth, int iScreenHeight) {
		return _decoder.processFrame(buf, iOffset, iLength, iScreenWidth, iScreenHeight);
	}
	
	protected Bitmap decodeVideoFrame(ByteBuffer buf, int iOffset, int iLength,
	int iScreenWidth, int iScreenHeight) {
		return _decoder.decodeVideoFrame(buf, iOffset, iLength, iScreenWidth, iScreenHeight);
	}

	protected Bitmap decodeVideoFrame(byte[] buf, int iLength, int iScreenWidth, int iScreenHeight) {
		return decodeVideoFrame(buf, 0, iLength, iScreenWidth, iScreenHeight);
	}

	protected Bitmap decodeVideoFrame(ByteBuffer buf, int iLength, int iScreenWidth, int iScreenHeight) {
		return decodeVideoFrame(buf, 0, iLength, iScreenWidth, iScreenHeight);
	}

	
	/**
	 * Returns the buffer to the pool; the next getVideoByteBuffer checks one out again.
	 */
	@Override
	public void lostFocus() {
		releaseVideoByteBuffer();
		super.lostFocus();
	}
	
	@Override
	public void discard() {
		if (_decoder != null) {
			_decoder.discard();
		}
		releaseVideoByteBuffer();
		super.discard();
	}
	
	/**
	 * Discards the decoder's state but keeps the wrapper object; unlike discard, it does not
	 * return the buffer.
	 */
	public void restartDecoder() {
		_decoder.discard();
	}
}
