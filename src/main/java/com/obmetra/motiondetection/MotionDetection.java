package com.obmetra.motiondetection;

import android.graphics.Bitmap;

/**
 * Motion detection for one camera by comparing each frame with the one before. Fetch threads
 * queue frames; the viewer's motion thread processes them and reads the result. Frames are
 * shrunk to a small grid of brightness values; motion is a large enough share of grid cells whose
 * brightness changed by more than the sensitivity's threshold.
 */
public class MotionDetection
{
	public enum SENSITIVITY
	{
		LOW(40, 4.0f),
		MEDIUM(25, 1.5f),
		HIGH(15, 0.5f);

		/** Brightness change (0-255) of a cell that counts as changed. */
		final int _iCellThreshold;
		/** Share of changed cells, in percent, that counts as motion. */
		final float _fPercentChanged;

		SENSITIVITY(int iCellThreshold, float fPercentChanged)
		{
			_iCellThreshold = iCellThreshold;
			_fPercentChanged = fPercentChanged;
		}
	}

	static final int GRID_WIDTH = 32;
	static final int GRID_HEIGHT = 24;
	/** Successive frames with motion that make wasMotionDetectedRepeatedly true. */
	static final int REPEATED_FRAMES = 2;

	volatile SENSITIVITY _sensitivity = SENSITIVITY.MEDIUM;

	Bitmap _queuedFrame;
	boolean _bQueuedReset;

	int[] _lastGrid;
	volatile boolean _bMotion;
	volatile int _iMotionFramesInRow;

	public void setSensitivity(SENSITIVITY sensitivity)
	{
		_sensitivity = sensitivity;
	}

	/**
	 * Queues a frame for comparison with the previous one. bNewConnection (a null frame with it
	 * means the connection dropped) starts the comparison over.
	 */
	public void queueFrame(Bitmap frame, boolean bNewConnection)
	{
		Bitmap small = frame != null ? Bitmap.createScaledBitmap(frame, GRID_WIDTH, GRID_HEIGHT, true) : null;
		synchronized (this) {
			if (bNewConnection)
				_bQueuedReset = true;
			_queuedFrame = small;
		}
	}

	public synchronized boolean needProcessing()
	{
		return _queuedFrame != null || _bQueuedReset;
	}

	public void doProcessing()
	{
		Bitmap frame;
		synchronized (this) {
			frame = _queuedFrame;
			_queuedFrame = null;
			if (_bQueuedReset) {
				_bQueuedReset = false;
				_lastGrid = null;
				_bMotion = false;
				_iMotionFramesInRow = 0;
			}
		}
		if (frame == null)
			return;

		int[] grid = new int[GRID_WIDTH * GRID_HEIGHT];
		frame.getPixels(grid, 0, GRID_WIDTH, 0, 0, GRID_WIDTH, GRID_HEIGHT);
		for (int i = 0; i < grid.length; i++) {
			int iPixel = grid[i];
			grid[i] = (((iPixel >> 16) & 0xff) * 299 + ((iPixel >> 8) & 0xff) * 587 + (iPixel & 0xff) * 114) / 1000;
		}

		if (_lastGrid != null) {
			SENSITIVITY sensitivity = _sensitivity;
			int iChanged = 0;
			for (int i = 0; i < grid.length; i++) {
				if (Math.abs(grid[i] - _lastGrid[i]) > sensitivity._iCellThreshold)
					iChanged++;
			}
			_bMotion = iChanged * 100.0f / grid.length > sensitivity._fPercentChanged;
			_iMotionFramesInRow = _bMotion ? _iMotionFramesInRow + 1 : 0;
		}
		_lastGrid = grid;
	}

	public boolean wasMotionDetected()
	{
		return _bMotion;
	}

	public boolean wasMotionDetectedRepeatedly()
	{
		return _iMotionFramesInRow >= REPEATED_FRAMES;
	}
}
