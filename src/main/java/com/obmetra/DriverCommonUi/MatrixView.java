/*
 * Draws a grid of camera tiles and routes taps, flings and D-pad keys to a LoadListener; each tile
 * can show a bitmap, a name label, a busy wedge, a recording-off icon and a focus border.
 * setCameraCount allocates one ImageStruct per camera and clears _bInitializedGrids, and the next
 * onDraw calls initializeGrids. That call builds the tile rectangles, paints, gesture detector and
 * Handler from the current view size. setCamera writes per-tile state and, on a failed update,
 * posts a message whose handler calls postInvalidate; onDraw reposts it with a one-second delay
 * while any drawn tile is still failing, which animates the wedge. Layout-dependent state, such as
 * tile rectangles and focus, is only valid after the first draw following the last
 * reinitialization.
 */
package com.obmetra.DriverCommonUi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.obmetra.WebCamViewerCommon.SoundUtils;
import com.obmetra.common.ThreadUtils;
import com.obmetra.webcamdrivers.LastBitmapCache;
import com.obmetra.webcamdrivers.R;

import java.util.Date;

public class MatrixView extends View {
    /**
     * Used only as msg.what for the busy-animation message, so removeMessages and hasMessages on
     * it affect just that message.
     */
    private static final int HANDLER_ANIMATE_BUSY = 0xDEADBEEF;  // message type

    /**
     * Per-camera state written by setCamera and read by onDraw; m_corners and m_rectProgressBar
     * are filled by initializeGrids and stay null until then.
     */
    public static class ImageStruct {
        boolean m_bShowRecordingOff = false;  // whether or not to show the recording-off icon

        String m_strName;
        /**
         * Set by setCamera; false makes onDraw draw the busy wedge and color the name white or
         * red.
         */
        boolean m_updateWasSuccessful;  // most recent update result
        /**
         * Compared with m_updateWasSuccessful in onDraw to detect a success-to-failure change for
         * the connection-loss sound.
         */
        boolean m_previousUpdateWasSuccessful;  // previous m_updateWasSuccessful

        // last time the image was updated, null if never
        Date m_updateDatetime;
        volatile Bitmap m_image; // bitmap to show
        boolean m_bBusy;  // not used at the moment.  Instead show busy animation when updateWasSuccessful==false

        Rect m_corners;   // image location
        /**
         * Start angle in degrees of the 45-degree busy arc; onDraw steps it by 45 each second,
         * e.g. 225, 270, 315, 0.
         */
        float m_fProgressBarWedgeStart = 225f;

        long m_lLastWedgeUpdateMillis;  // track last time wedge was updated so can auto-cycle
        /**
         * Square centered in the tile whose side is a quarter of the tile's shorter side, e.g. 75
         * px for a 333x300 tile.
         */
        RectF m_rectProgressBar;

        /**
         * Name color that replaces the computed one when nonzero; 0 means no override.
         */
        int _textColorOverride;

        /**
         * Scratch rectangles reused on every draw for the image target, the text bounds and the
         * icon box, so onDraw allocates nothing per tile.
         */
        Rect m_rectTemp = new Rect();
        RectF m_rectTempF = new RectF();

        ImageStruct() {
        }
    }

    /**
     * Receives the results of touch and key input as tile indexes, which are row-major positions
     * in the camera array; a tap outside every tile reports -1.
     */
    public interface LoadListener {
        /**
         * Fired whenever the focus state changes.
         * 
         * Can use this to maintain state of the currently focused tile.
         * 
         * @param iFocusTile
         */
        void onFocusChanged(int iFocusTile);

        /**
         * flingDir: 0=user swiped right; 1=user swiped left
         * 
         * @param flingDir
         * @return True if handled
         */
        boolean onFling(int flingDir);

        /**
         * 
         * @param iTile
         * @return True if handled
         */
        boolean onSingleTap(int iTile);

        /**
         * 
         * @param iTile
         * @return True if handled
         */
        boolean onDoubleTap(int iTile);

        /**
         * Called at the end of each initializeGrids layout pass, on the drawing thread while the
         * view's lock is held, once getCameraRect can return rectangles.
         */
        void notifyInitializedGrids();
    }

    //
    // members 
    //

    Paint m_paintFocus;
    /**
     * Pixel height of the glyph "A" at the initial text size, used as the baseline offset for tile
     * names.
     */
    int m_textHeight;

    int _iNameFontSize = -1;  // override of font size if set

    // icon to draw if m_bShowRecordingOff is true
    Bitmap m_iconRecordingOff;

    /**
     * Created on the first initializeGrids; until then onTouchEvent falls back to View's own
     * handling.
     */
    private GestureDetectorCompat m_gestureDetector;

    LoadListener _loadListener;

    /**
     * Ringtone URI passed to SoundUtils when a tile goes from success to failure; null disables
     * the sound.
     */
    String _strUriConnLossSound;

    /**
     * Created in initializeGrids with the looper of the thread that first draws; null before the
     * first draw, so setCamera skips posting the busy message until then.
     */
    Handler m_handler;
    /**
     * Cleared by forceReinitializeGrids and set at the end of initializeGrids, both while
     * synchronized on this view.
     */
    volatile boolean _bInitializedGrids;

    // size of entire matrix
    int m_matrixWidth;
    /**
     * Grid rows, with m_matrixWidth above holding columns; both come from initializeGrids, and
     * tile i sits at row i / m_matrixWidth, column i % m_matrixWidth.
     */
    int m_matrixHeight;

    // dimensions to use for fixed # columns
    int _iColumnCount;

    /**
     * Stroke paints for the full busy ring and its moving 45-degree wedge; their width shrinks as
     * the grid grows.
     */
    Paint m_paintProgressBarBackground;
    Paint m_paintProgressBarWedge;

    // aspect ratio
    boolean _bIgnoreAspectRatio;

    public MatrixView(Context context) {
        super(context);
    }

    public MatrixView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Only this two-argument constructor, the one used for XML inflation, sets the background
        // drawable.
        setBackgroundResource(R.drawable.matrix_view_background);
    }

    public MatrixView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoadListener(LoadListener value) {
        _loadListener = value;
    }

    public void setSounds(String strConnLossSound) {
        _strUriConnLossSound = strConnLossSound;
    }

    /**
     * Size in points; values above 0 replace the width-derived default but are still clamped to
     * 6..28 at layout time.
     */
    public void setNameFontSize(int value) {
        _iNameFontSize = value;
    }

    /**
     * When true, every image is stretched to fill its tile and onDraw skips the black letterbox
     * fill.
     */
    public void setIgnoreAspectRatio(boolean value) {
        _bIgnoreAspectRatio = value;
    }

    /**
     * When false, onDraw still measures and fits the name but skips its background box and text;
     * the recording-off icon and sound are unaffected.
     */
    boolean _bDrawName = true;

    public void setDrawName(boolean value) {
        _bDrawName = value;
    }

    /**
     * Values above 0 switch initializeGrids and onMeasure to a fixed column count with rows
     * derived from the camera count; 0 or less uses the built-in layout table.
     */
    public void setColumnCount(int value) {
        _iColumnCount = value;
    }

    /**
     * Replaces all tile state with fresh ImageStructs, dropping names and bitmaps, and flags the
     * layout for rebuild at the next draw.
     */
    public void setCameraCount(int count) {
        m_images = new ImageStruct[count];
        for (int i = 0; i < count; i++) {
            m_images[i] = new ImageStruct();
        }

        // update layout in case count changed
        forceReinitializeGrids();
    }

    /**
     * Returns the tile's own Rect object, not a copy, or null before the first layout or for an
     * index past the end.
     */
    public Rect getCameraRect(int i) {
        Rect rect = null;

        if (_bInitializedGrids && m_images != null && i < m_images.length) {
            MatrixView.ImageStruct imageStruct = m_images[i];

            rect = imageStruct.m_corners;
        }

        return rect;
    }

    /**
     * Updates one tile and returns its current rectangle, which is null before the first layout. A
     * null updateDatetime or bitmap keeps the earlier value. This method only triggers a redraw on
     * failure, through the busy message.
     */
    public Rect setCamera(int i, String strName, Date updateDatetime, boolean updateWasSuccessful,
            Bitmap original, boolean bShowRecordingOff) {
        Rect rect = null;
        if (m_images != null) {
            final ImageStruct imageStruct = m_images[i];
            assert (imageStruct != null);

            // update name/etc
            imageStruct.m_previousUpdateWasSuccessful = imageStruct.m_updateWasSuccessful;
            imageStruct.m_strName = strName;
            imageStruct.m_updateWasSuccessful = updateWasSuccessful;
            if (updateDatetime != null) {
                imageStruct.m_updateDatetime = updateDatetime;
            }
            if (original != null) {
                imageStruct.m_image = original;
            }

            // kick timer event that will animate busy if updateWasSuccessful==false
            if (updateWasSuccessful == false) {
                // reset wedge so the next draw advances it
                imageStruct.m_lLastWedgeUpdateMillis = 0L;

                // start over in a good spot if we were having success and now failing
                if (imageStruct.m_previousUpdateWasSuccessful == true) {
                    imageStruct.m_fProgressBarWedgeStart = 225f;
                }

                // Collapses any pending busy message into one immediate message, whose handler
                // calls postInvalidate, so the wedge appears without waiting a second.
                if (m_handler != null) {
                    m_handler.removeMessages(HANDLER_ANIMATE_BUSY);
                    Message msg = m_handler.obtainMessage(HANDLER_ANIMATE_BUSY, this);
                    m_handler.sendMessage(msg);
                }
            }

            rect = imageStruct.m_corners;

            imageStruct.m_bShowRecordingOff = bShowRecordingOff;
        }

        return rect;
    }

    /**
     * Invalidates only when the color actually changes, and only the tile's rectangle; off the UI
     * thread, the invalidate is posted to m_handler instead.
     */
    public void setTextColorOverride(int i, int iColor) {
        final ImageStruct imageStruct = m_images[i];
        int iColorOld = imageStruct._textColorOverride;
        imageStruct._textColorOverride = iColor;
        if (iColor != iColorOld) {
            final Rect rect = getCameraRect(i);
            if (rect != null) {
                if (ThreadUtils.isUiThread()) {
                    invalidate(rect);
                } else {
                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            invalidate(rect);
                        }
                    });
                }
            }
        }
    }

    Paint m_paintImageBackground;

    /**
     * onDraw fills the whole canvas with this paint before drawing tiles, and it takes priority
     * over the black letterbox fill.
     */
    public void setImageBackground(int color) {
        m_paintImageBackground = new Paint();
        m_paintImageBackground.setColor(color);
    }

    /**
     * Returns the last non-null bitmap given to setCamera for this tile, or null before any or
     * after clearImages.
     */
    public Bitmap getBitmapForCamera(int iCam) {
        Bitmap bitmap = null;

        if (m_images != null) {
            final ImageStruct imageStruct = m_images[iCam];
            assert (imageStruct != null);

            bitmap = imageStruct.m_image;
        }

        return bitmap;
    }

    /**
     * Returns the first tile whose rectangle contains the point, or -1. Rect.contains includes the
     * left and top edges and excludes the right and bottom, so with 333-pixel tiles x = 333 maps
     * to the second column.
     */
    public int getCameraIndexForPixel(int x, int y) {
        int output = -1;

        for (int i = 0; m_images != null && i < m_images.length; i++) {
            if (m_images[i].m_corners != null && m_images[i].m_corners.contains(x, y)) {
                output = i;
                break;
            }
        }

        return output;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        //If the size has changed, recalculate the sizes of the objects
        forceReinitializeGrids();
    }

    /**
     * Only clears the flag; initializeGrids rebuilds the layout lazily on the next onDraw, and
     * nothing here requests that draw.
     */
    public void forceReinitializeGrids() {
        synchronized (this) {
            _bInitializedGrids = false;
        }
    }

    float[] m_gridPts;  // grid lines

    /**
     * Lays out the tiles (by fixed column count or by camera count and orientation),
     * computes grid lines, tile rectangles and the paints used for drawing.
     * 
     * iWidth & iHeight are in pixels.
     */
    void initializeGrids() {
        // After a layout, every draw returns here until forceReinitializeGrids clears the flag.
        if (_bInitializedGrids) {
            return;
        }

        if (m_gestureDetector == null) {
            m_gestureDetector = new GestureDetectorCompat(getContext(),
                    new GestureDetector.SimpleOnGestureListener() {

                        // Returning true on down lets the detector receive the rest of the
                        // gesture.
                        @Override
                        public boolean onDown(MotionEvent e) {
                            return true;
                        }

                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e) {
                            // Event coordinates are view-local, matching the tile rectangles; a
                            // tap between tiles passes -1 to the listener.
                            final int iTile = getCameraIndexForPixel((int)e.getX(), (int)e.getY());

                            return _loadListener != null ? _loadListener.onSingleTap(iTile)
                                    : false;
                        }

                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            final int iTile = getCameraIndexForPixel((int)e.getX(), (int)e.getY());

                            return _loadListener != null ? _loadListener.onDoubleTap(iTile) : false;
                        }

                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                float velocityY) {
                            final int iFlingDir;

                            boolean bHandled = true;
                            // With a missing start or end event, bHandled stays true and the
                            // listener is not called.
                            if (e1 == null || e2 == null) {
                                iFlingDir = -1;
                            } else {
                                final int iThresholdDp = 120;
                                final int iGestureThreshold;
                                float scale = getResources().getDisplayMetrics().density;
                                // Converts 120 dp to rounded pixels; at density 2.0 the threshold
                                // is 240 px.
                                iGestureThreshold = (int) (iThresholdDp * scale + 0.5f);

                                // Example at density 2.0: a drag from raw x=100 to x=400 gives
                                // deltaX 300 > 240, so iFlingDir is 0; a 200 px drag either way
                                // gives -1.
                                final int deltaX = (int) (e2.getRawX() - e1.getRawX());
                                final int deltaY = (int) (e2.getRawY() - e1.getRawY());

                                // Only a mostly horizontal drag can count as a fling;
                                // vertical-dominant drags report -1 and return false.
                                if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                    // user is swiping left/right.  tell the parent that it
                                    // shouldn't intercept this.
                                    getParent().requestDisallowInterceptTouchEvent(true);

                                    if (deltaX > iGestureThreshold) {
                                        iFlingDir = 0;  // user swiped right
                                    } else if (deltaX < -iGestureThreshold) {
                                        iFlingDir = 1;
                                    } else {
                                        iFlingDir = -1;
                                    }
                                } else {
                                    iFlingDir = -1;
                                }
                                // Handled only when a direction was found, a listener exists and
                                // the listener accepts it.
                                bHandled = iFlingDir > -1 ? _loadListener != null ? _loadListener
                                        .onFling(iFlingDir) : false : false;
                            }

                            return bHandled;
                        }

                    });
        }

        // guard against concurrent reinitialization
        synchronized (this) {
            // Rechecked under the lock because _bInitializedGrids was read without it at the top
            // of this method.
            if (!_bInitializedGrids) {
                if (m_handler == null) {
                    // The default Handler binds to the current thread's looper, here the thread
                    // running onDraw; handling the message just calls postInvalidate.
                    m_handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case HANDLER_ANIMATE_BUSY: {
                                    // handle like onTimer
                                    postInvalidate();
                                }
                                    break;
                            }
                        }
                    };
                }

                int iWidth = getWidth();
                int iHeight = getHeight();
                // Orientation only matters for the built-in table; a square view counts as
                // landscape.
                boolean bPortrait = iWidth < iHeight;

                final int count = m_images.length;

                // In this branch the grid has _iColumnCount columns and just enough rows for every
                // camera, e.g. 7 cameras in 3 columns gives 3 rows.
                if (_iColumnCount > 0) {
                    // fixed # columns.  Means that width of each cell will be fixed and can calculate
                    // # of rows
                    m_matrixWidth = _iColumnCount;

                    Point xyGrid = calculateCellSizeForFixedColumns(iWidth, _iColumnCount);

                    m_matrixHeight = calculateCellRowsForFixedColumns(m_images.length, _iColumnCount);
                } else {
                    // dynamic layout based on camera count and orientation

                    if (bPortrait == false) {
                        // Landscape table picks the smallest listed grid with at least count
                        // cells, e.g. 5 cameras gives 3 columns by 2 rows.
                        if (count <= 2) {
                            m_matrixWidth = 2;
                            m_matrixHeight = 1;
                        } else if (count <= 4) {
                            m_matrixHeight = 2;
                            m_matrixWidth = 2;
                        } else if (count <= 6) {
                            m_matrixWidth = 3;
                            m_matrixHeight = 2;
                        } else if (count <= 9) {
                            m_matrixWidth = 3;
                            m_matrixHeight = 3;
                        } else if (count <= 12) {
                            m_matrixWidth = 4;
                            m_matrixHeight = 3;
                        } else if (count <= 16) {
                            m_matrixWidth = 4;
                            m_matrixHeight = 4;
                        } else if (count <= 20) {
                            m_matrixWidth = 5;
                            m_matrixHeight = 4;
                        } else {
                            // just work out something reasonable via loop
                            m_matrixHeight = 2;
                            // Beyond 20 cameras, the square grows until it holds count, e.g. 25
                            // cameras tries 3x3 and 4x4, then stops at 5x5 = 25.
                            m_matrixWidth = 2;
                            while (m_matrixWidth * m_matrixHeight < count) {
                                m_matrixWidth++;
                                m_matrixHeight = m_matrixWidth;  // make square
                            }
                        }
                    } else {
                        // Portrait table favors more rows than columns, e.g. 3 cameras stack in
                        // one column of 3 rows.
                        if (count <= 2) {
                            m_matrixWidth = 1;
                            m_matrixHeight = 2;
                        } else if (count <= 3) {
                            m_matrixWidth = 1;
                            m_matrixHeight = 3;
                        } else if (count <= 6) {
                            m_matrixWidth = 2;
                            m_matrixHeight = 3;
                        } else if (count <= 8) {
                            m_matrixWidth = 2;
                            m_matrixHeight = 4;
                        } else if (count <= 10) {
                            m_matrixWidth = 2;
                            m_matrixHeight = 5;
                        } else if (count <= 15) {
                            m_matrixWidth = 3;
                            m_matrixHeight = 5;
                        } else if (count <= 18) {
                            m_matrixWidth = 3;
                            m_matrixHeight = 6;
                        } else {
                            // calculate with loop, twice as tall as wide
                            m_matrixWidth = 1;
                            // Beyond 18 cameras, the height stays twice the width, e.g. 20 cameras
                            // tries 2x4 and 3x6 (18 cells), then stops at 4 columns by 8 rows.
                            m_matrixHeight = m_matrixWidth * 2;
                            while (m_matrixWidth * m_matrixHeight < count) {
                                m_matrixWidth++;
                                m_matrixHeight = m_matrixWidth * 2;
                            }
                        }
                    }
                }

                m_paintGrid = new Paint();
                m_paintGrid.setColor(Color.LTGRAY);

                // A 1x1 grid has no interior lines, so m_gridPts stays null and the loops below do
                // not run; otherwise each of the (columns-1)+(rows-1) lines takes four floats,
                // e.g. 12 floats for 3x2.
                m_gridPts = null;
                if (m_matrixWidth > 1 || m_matrixHeight > 1) {
                    m_gridPts = new float[((m_matrixWidth - 1) + (m_matrixHeight - 1)) * 4];
                }

                int i;
                int iGrid = 0;

                // Horizontal lines sit at i*iHeight/rows across the full width, e.g. a 600 px tall
                // 2-row grid gets one line at y=300.
                for (i = 1; i < m_matrixHeight; i++) {
                    int j = i * iHeight / m_matrixHeight;
                    m_gridPts[iGrid++] = 0;
                    m_gridPts[iGrid++] = j;
                    m_gridPts[iGrid++] = iWidth;
                    m_gridPts[iGrid++] = j;
                }
                // Vertical lines sit at i*iWidth/columns across the full height.
                for (i = 1; i < m_matrixWidth; i++) {
                    int j = i * iWidth / m_matrixWidth;
                    m_gridPts[iGrid++] = j;
                    m_gridPts[iGrid++] = 0;
                    m_gridPts[iGrid++] = j;
                    m_gridPts[iGrid++] = iHeight;
                }

                //
                // initialize rectangle for images, once the matrix size is known.
                //

                for (int y = 0; y < m_matrixHeight; y++) {
                    for (int x = 0; x < m_matrixWidth; x++) {
                        // Row-major index; cells past the camera count get no rectangle.
                        i = y * m_matrixWidth + x;
                        if (i < m_images.length) {
                            ImageStruct imageStruct = m_images[i];

                            imageStruct.m_corners = new Rect();
                            // The left edge uses the same rounding as the grid lines, while the
                            // width is a separate integer division, e.g. 1000 px over 3 columns
                            // gives [0,333), [333,666) and [666,999).
                            imageStruct.m_corners.left = x * iWidth / m_matrixWidth;
                            imageStruct.m_corners.right = imageStruct.m_corners.left + iWidth
                                    / m_matrixWidth;
                            imageStruct.m_corners.top = y * iHeight / m_matrixHeight;
                            imageStruct.m_corners.bottom = imageStruct.m_corners.top + iHeight
                                    / m_matrixHeight;

                            // set this up too.
                            imageStruct.m_rectProgressBar = new RectF();
                            float fRadius = (float) imageStruct.m_corners.width();
                            if (fRadius > imageStruct.m_corners.height()) {
                                fRadius = imageStruct.m_corners.height();
                            }
                            // The radius is an eighth of the shorter tile side, e.g. 37.5 px for a
                            // 333x300 tile.
                            fRadius = fRadius / 2f * .25f;  // quarter of the half-size
                            imageStruct.m_rectProgressBar.set(imageStruct.m_corners.centerX()
                                    - fRadius, imageStruct.m_corners.centerY() - fRadius,
                                    imageStruct.m_corners.exactCenterX() + fRadius,
                                    imageStruct.m_corners.centerY() + fRadius);
                        }
                    }
                }

                // Half-transparent black box drawn behind each name.
                m_paintTextBackground = new Paint();
                m_paintTextBackground.setColor(Color.BLACK);
                m_paintTextBackground.setAlpha(128);

                m_paintText = new Paint();
                final Typeface font = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

                float scale = getResources().getDisplayMetrics().density;

                // font size in points, derived from the tile width unless overridden
                float f = (float) _iNameFontSize;
                // The default size is the view width in inches at 160 px per inch times density,
                // divided among the columns, then over 22 and in points. For example, 1920 px at
                // density 2 is 6 inches; 3 columns give 2 inches each, and 2/22*72 is about 6.5
                // pt.
                if (_iNameFontSize <= 0) {
                    int MODEL_MATRIX_FONT_SIZE = 22;

                    final float fWidthInches = (float) iWidth / (160f * scale);

                    final float DEFAULT_MATRIX_FONT_SIZE = fWidthInches / m_matrixWidth
                            / (float) MODEL_MATRIX_FONT_SIZE * 72f;

                    f = DEFAULT_MATRIX_FONT_SIZE;
                }
                // Points are clamped to 6..28 whether computed here or set by setNameFontSize.
                f = Math.max(f, 6f);  // impose limits
                f = Math.min(f, 28f);

                // convert points (72 per inch) to pixels
                final float SCREEN_DPI = 160f;
                // Points to pixels, e.g. 6.5 pt / 72 * 160 * 2 is about 29 px.
                f /= 72f;
                f *= SCREEN_DPI;
                f *= scale;
                m_paintText.setTextSize(f);
                m_paintText.setTypeface(font);
                m_paintText.setAntiAlias(true);

                {
                    Rect rect = new Rect();
                    m_paintText.getTextBounds("A", 0, 1, rect);
                    m_textHeight = rect.bottom - rect.top;
                }

                // Strokes thin as the larger grid dimension grows: 10 / (max/2) dp, floored at 2
                // dp, then multiplied by density. For example, a 3x2 grid gives 6.7 dp and a 5x5
                // grid 4 dp.
                float fScaleDown = (float) (m_matrixWidth < m_matrixHeight ? m_matrixHeight
                        : m_matrixWidth) / 2f;

                float fLineThickness = 10f;
                float fLineThicknessMin = 2f;
                fLineThickness /= fScaleDown;
                fLineThickness = Math.max(fLineThicknessMin, fLineThickness);

                fLineThickness *= getResources().getDisplayMetrics().density;

                m_paintProgressBarBackground = new Paint();
                m_paintProgressBarBackground.setColor(Color.LTGRAY);
                m_paintProgressBarBackground.setStyle(Paint.Style.STROKE);
                m_paintProgressBarBackground.setStrokeWidth(fLineThickness);
                m_paintProgressBarBackground.setAlpha(128);

                m_paintProgressBarWedge = new Paint();
                m_paintProgressBarWedge.setColor(Color.WHITE);
                m_paintProgressBarWedge.setStyle(Paint.Style.STROKE);
                m_paintProgressBarWedge.setStrokeWidth(fLineThickness);

                // reset focus to the first tile
                _iFocusX = 0;
                _iFocusY = 0;

                m_paintFocus = new Paint();
                m_paintFocus.setColor(Color.parseColor("#A033b5e5"));
                m_paintFocus.setStyle(Paint.Style.STROKE);
                // The focus border width is recomputed with the same formula as the progress bar
                // strokes.
                fLineThickness = 10f;
                fLineThickness /= fScaleDown;
                fLineThickness = Math.max(fLineThicknessMin, fLineThickness);
                fLineThickness *= getResources().getDisplayMetrics().density;
                m_paintFocus.setStrokeWidth(fLineThickness);
                m_paintFocus.setAlpha(128);

                // Set only after every field above is ready, so onDraw and getCameraRect never see
                // a partial layout.
                _bInitializedGrids = true;

                if (_loadListener != null) {
                    _loadListener.notifyInitializedGrids();
                }
            }
        }

        // Decoded once and kept across relayouts.
        if (m_iconRecordingOff == null) {
            m_iconRecordingOff = BitmapFactory.decodeResource(getResources(), R.drawable.record_off);
        }
    }

    Paint m_paintGrid;
    /**
     * Reused buffer for the canvas clip bounds in onDraw.
     */
    Rect m_rectClip = new Rect();

    @Override
    protected void onDraw(Canvas canvas) {
        if (m_images != null) {
            // Lazy layout that runs only when the flag is clear, using the current view size.
            initializeGrids();

            // fill background color, aka letterbox color :)
            if (m_paintImageBackground != null) {
                canvas.drawPaint(m_paintImageBackground);
            } else if (_bIgnoreAspectRatio == false) {
                canvas.drawColor(Color.BLACK);
            }

            if (m_gridPts != null) {
                canvas.drawLines(m_gridPts, m_paintGrid);
            }

            canvas.getClipBounds(m_rectClip);

            boolean bAtLeast1Busy = false;

            int iFocus;

            // only show the focused tile while the view has focus
            if (isFocused()) {
                iFocus = _iFocusY * m_matrixWidth + _iFocusX;  // convert from X/Y coords to 1D array
            } else {
                iFocus = -1;
            }

            for (
                int i = 0; i < m_images.length; i++) {
                ImageStruct imageStruct = m_images[i];

                // if  image isn't on screen, don't waste clock cycles resizing it
                boolean bNeedToDraw;
                // An empty clip draws every tile; otherwise tiles outside the dirty area are
                // skipped, which also leaves them out of the busy check below.
                if (m_rectClip == null || m_rectClip.isEmpty()
                        || Rect.intersects(m_rectClip, imageStruct.m_corners)) {
                    bNeedToDraw = true;
                } else {
                    bNeedToDraw = false;
                }

                if (bNeedToDraw) {
                    Bitmap b = imageStruct.m_image;
                    if (b != null) {
                        // aspect ratio handling
                        imageStruct.m_rectTemp.set(imageStruct.m_corners);
                        imageStruct.m_rectTemp.inset(0, 1);
                        float fAspectSrc = (float) b.getWidth() / b.getHeight();
                        float fAspectDest = (float) imageStruct.m_rectTemp.width()
                                / imageStruct.m_rectTemp.height();
                        // Ratio of the source aspect to the target aspect; from 0.8 to 1.2 the
                        // image is stretched to fill, otherwise it is fitted and centered. For
                        // example, a 16:9 frame (1.78) in a 333x298 target (1.12) gives 1.59, so
                        // the height becomes 333/1.78 = 187 and the top moves down (298-187)/2 =
                        // 55 px.
                        float fDiffAspectRatio = fAspectSrc / fAspectDest;

                        // close enough aspect ratios are just stretched
                        boolean bIgnoreAspectRatio = _bIgnoreAspectRatio;
                        if (bIgnoreAspectRatio == false) {
                            if (fDiffAspectRatio >= .8f && fDiffAspectRatio <= 1.2f) {
                                bIgnoreAspectRatio = true;
                            }
                        }

                        if (bIgnoreAspectRatio == false) {
                            if (fAspectSrc > fAspectDest) {
                                int iDestHeight = (int) ((float) imageStruct.m_rectTemp.width() / fAspectSrc);
                                imageStruct.m_rectTemp.top += (imageStruct.m_rectTemp.height() - iDestHeight) / 2;
                                imageStruct.m_rectTemp.bottom = imageStruct.m_rectTemp.top
                                        + iDestHeight;
                            } else if (fAspectSrc < fAspectDest) {
                                // A source taller than the target keeps the full height, shrinks
                                // the width and is centered horizontally.
                                int iDestWidth = (int) ((float) imageStruct.m_rectTemp.height() * fAspectSrc);
                                imageStruct.m_rectTemp.left += (imageStruct.m_rectTemp.width() - iDestWidth) / 2;
                                imageStruct.m_rectTemp.right = imageStruct.m_rectTemp.left
                                        + iDestWidth;
                            }
                        }

                        // The null source rectangle draws the whole bitmap scaled into the
                        // computed rectangle.
                        canvas.drawBitmap(b, null, imageStruct.m_rectTemp, null);
                    }
                    if (imageStruct.m_updateWasSuccessful == false) {
                        bAtLeast1Busy = true;

                        // advance the busy wedge at most once per second
                        if (System.currentTimeMillis() - imageStruct.m_lLastWedgeUpdateMillis > 1000) {
                            // Because setCamera zeroes the timestamp, the first draw after a
                            // failure advances the wedge at once.
                            imageStruct.m_fProgressBarWedgeStart = (imageStruct.m_fProgressBarWedgeStart + 45f)
                                    % 360f;
                            imageStruct.m_lLastWedgeUpdateMillis = System.currentTimeMillis();
                        }

                        // The full grey ring is drawn first, then the white 45-degree wedge on top
                        // at the current start angle.
                        canvas.drawArc(imageStruct.m_rectProgressBar, 0f, 360f, false,
                                m_paintProgressBarBackground);
                        canvas.drawArc(imageStruct.m_rectProgressBar,
                                imageStruct.m_fProgressBarWedgeStart, 45f, false,
                                m_paintProgressBarWedge);
                    }

                    // The name, the recording-off icon and the connection-loss sound are all
                    // inside this block, so a tile with a null or empty name gets none of them.
                    if (imageStruct.m_strName != null && imageStruct.m_strName.length() > 0) {
                        final int TEXT_BACKGROUND_INSET = 2;
                        imageStruct.m_rectTemp.set(imageStruct.m_corners);
                        imageStruct.m_rectTemp.inset(1, 1);

                        // shrink the font until the name fits in the tile
                        while (true) {
                            m_paintText.getTextBounds(imageStruct.m_strName, 0,
                                    imageStruct.m_strName.length(), imageStruct.m_rectTemp);
                            // The text bounds overwrite m_rectTemp here, and the font shrinks in 1
                            // px steps down to 2 px. Because m_paintText is shared, the reduced
                            // size carries over to later tiles and frames until initializeGrids
                            // builds a new paint.
                            int iWidth = imageStruct.m_rectTemp.width();
                            if (iWidth < imageStruct.m_corners.width()) {
                                break;
                            }
                            float fSize = m_paintText.getTextSize();
                            if (fSize > 2) {
                                m_paintText.setTextSize(fSize - 1f);
                            } else {
                                break;
                            }
                        }
                        // The box is the text bounds moved to 10,8 inside the tile, then grown by
                        // 2 px on each side and 3 px above and below.
                        imageStruct.m_rectTempF.set(imageStruct.m_rectTemp);
                        imageStruct.m_rectTempF.offsetTo(imageStruct.m_corners.left + 10,
                                imageStruct.m_corners.top + 8);
                        imageStruct.m_rectTempF.inset(-TEXT_BACKGROUND_INSET,
                                -(TEXT_BACKGROUND_INSET + 1));

                        if (_bDrawName) {
                            canvas.drawRoundRect(imageStruct.m_rectTempF, 6f, 6f,
                                    m_paintTextBackground);
                        }

                        // Green for success; on failure, white if the tile was never updated or
                        // holds the same object LastBitmapCache.getBitmapLoading returns, red
                        // otherwise.
                        int iColor = Color.GREEN;
                        if (imageStruct.m_updateWasSuccessful == false) {
                            // if no update date, showing bitmap_loading anyway, so skip red text
                            if (imageStruct.m_updateDatetime == null
                                    || imageStruct.m_image == LastBitmapCache
                                            .getBitmapLoading(getResources())) {
                                iColor = Color.WHITE;
                            } else {
                                iColor = Color.RED;
                            }
                        }

                        if (imageStruct._textColorOverride != 0) {
                            iColor = imageStruct._textColorOverride;
                        }

                        m_paintText.setColor(iColor);

                        if (_bDrawName) {
                            // The baseline is m_textHeight below the 8 px offset, measured from
                            // "A" at the initial size, so it does not follow the per-tile shrink.
                            canvas.drawText(imageStruct.m_strName, imageStruct.m_corners.left + 10,
                                    imageStruct.m_corners.top + m_textHeight + 8, m_paintText);
                        }

                        //
                        // add record-off icon
                        //
                        if (imageStruct.m_bShowRecordingOff) {
                            final int PADX = 10;

                            // The icon box reuses the name box's height: it ends 10 px from the
                            // tile's right edge, starts 5 px below the top, and is text height + 3
                            // tall and text height + 6 wide.
                            imageStruct.m_rectTempF.left = imageStruct.m_corners.right - PADX;
                            imageStruct.m_rectTempF.right = imageStruct.m_rectTempF.left;

                            imageStruct.m_rectTempF.top = imageStruct.m_corners.top + 5;
                            imageStruct.m_rectTempF.bottom = imageStruct.m_rectTempF.top
                                    + imageStruct.m_rectTemp.height() + 3f;

                            // extend to the left by the icon width
                            imageStruct.m_rectTempF.left -= imageStruct.m_rectTemp.height() + 6;

                            canvas.drawBitmap(m_iconRecordingOff, null, imageStruct.m_rectTempF,
                                    null);
                        }

                        // play connection loss sound when the camera goes from success to failure
                        if (_strUriConnLossSound != null
                                && imageStruct.m_previousUpdateWasSuccessful == true
                                && imageStruct.m_updateWasSuccessful == false) {
                            SoundUtils.playRingtoneNotification(
                                    getContext().getApplicationContext(), _strUriConnLossSound);
                            // Cleared so the sound plays once per success-to-failure change rather
                            // than on every frame.
                            imageStruct.m_previousUpdateWasSuccessful = false;
                        }
                    }

                    // draw a rect around the focused tile
                    if (i == iFocus) {
                        // inset by half the stroke so the border isn't clipped at the edges
                        imageStruct.m_rectTemp.set(imageStruct.m_corners);
                        final int iWidth = (int) (m_paintFocus.getStrokeWidth() / 2f);
                        imageStruct.m_rectTemp.inset(iWidth, iWidth);
                        canvas.drawRect(imageStruct.m_rectTemp, m_paintFocus);
                    }
                }
            }

            // if any tiles are in loading state, schedule a redraw so the busy wedge "animates"
            // on an interval until all updates succeed.
            if (bAtLeast1Busy && m_handler.hasMessages(HANDLER_ANIMATE_BUSY) == false) {
                // The hasMessages check keeps at most one busy message pending; when no drawn tile
                // is failing, nothing is reposted and the animation stops.
                Message msg = m_handler.obtainMessage(HANDLER_ANIMATE_BUSY, this);
                m_handler.sendMessageDelayed(msg, 1000);
            }
        }

        super.onDraw(canvas);
    }

    Paint m_paintTextBackground;
    Paint m_paintText;

    /**
     * Drops bitmap references and recording-off flags but keeps names, status and layout.
     */
    public void clearImages() {
        if (m_images != null) {
            // for all loaded images
            for (ImageStruct imageStruct : m_images) {
                // release the bitmaps
                imageStruct.m_image = null;
                imageStruct.m_bShowRecordingOff = false;
            }
        }
    }

    /**
     * Removes the pending busy message and nulls the array, after which onDraw draws nothing until
     * setCameraCount supplies tiles again.
     */
    public void destroy() {
        if (m_handler != null) {
            m_handler.removeMessages(HANDLER_ANIMATE_BUSY);
        }
        clearImages();
        m_images = null;
    }

    /**
     * Null until setCameraCount and after destroy; index i is the tile at row i / m_matrixWidth,
     * column i % m_matrixWidth.
     */
    volatile ImageStruct[] m_images;

    /**
     * Column and row of the focused tile, reset to 0,0 by every layout and changed only by
     * onKeyDown.
     */
    int _iFocusX;
    int _iFocusY;

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean bHandled = false;
        if (m_gestureDetector == null) {
            bHandled = super.onTouchEvent(e);
        } else {
            bHandled = m_gestureDetector.onTouchEvent(e);
        }

        return bHandled;
    }

    /**
     * Get number of rows to draw
     */
    static int calculateCellRowsForFixedColumns(int iCamCount, int iColumnCount) {
        // Ceiling division, e.g. 7 cameras in 3 columns gives (2+7)/3 = 3 rows; 0 cameras gives 0.
        int output = (iColumnCount - 1 + iCamCount) / iColumnCount;

        return output;
    }

    /**
     * Cell size for a fixed number of columns, using a 4:3 aspect ratio
     */
    static Point calculateCellSizeForFixedColumns(int iViewWidth, int iColumnCount) {
        // For example, 900 px over 3 columns gives cells 300 wide and 300*480/640 = 225 tall.
        final int cellwidth = iViewWidth / iColumnCount;

        int cellheight = cellwidth * 480 / 640; // standard aspect ratio for fixed columns

        Point output = new Point(cellwidth, cellheight);

        return output;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // EXACTLY (value is forced e.g., match_parent, or a hard number (dp)). This mode indicates that the view wants to be given an exact amount of space.
        // AT_MOST (value is wrap_content, e.g., a wrap-around value): The child can be as large as it wants up to the specified size.
        // UNSPECIFIED (some layout that doesn't restrict the child size): The parent has not imposed any constraint on the child. It can be whatever size it wants.

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (heightMode == MeasureSpec.EXACTLY) {
            // Use the known/declared height passed in 
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        } else if (heightMode == MeasureSpec.AT_MOST) {
            // let normal measure do its job
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        } else {
            // UNSPECIFIED: fill to the bottom of the parent, or size by rows for fixed columns
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);

            int parentWidth = ((View) getParent()).getMeasuredWidth();
            int parentHeight = ((View) getParent()).getMeasuredHeight();

            int newHeight = heightSize;
            // A zero spec size falls back to the parent's measured height minus the parent's own
            // top margin; the cast requires the parent's layout params to be MarginLayoutParams.
            if (newHeight == 0) {
                // missing this case results in 0-height matrix
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) ((View) getParent())
                        .getLayoutParams();
                int parentTopMargin = lp.topMargin;

                newHeight = parentHeight - parentTopMargin;
            }

            // With fixed columns, the height becomes cell height times rows, e.g. 900 px wide, 3
            // columns and 7 cameras give 225 * 3 = 675 px; with no cameras yet, one row is
            // assumed.
            if (_iColumnCount > 0) {
                // fixed # columns.  Means that width of each cell will be fixed and can calculate
                // # of rows
                Point xyGrid = calculateCellSizeForFixedColumns(widthSize, _iColumnCount);

                int rows = calculateCellRowsForFixedColumns(m_images != null ? m_images.length : 1,
                        _iColumnCount);

                newHeight = xyGrid.y * rows;
            }
            setMeasuredDimension(widthSize, newHeight);

        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bHandled = false;

        // Linear index from the focus row and column; the arrow keys move it, and the result is
        // clamped back into [0, count-1].
        int iFocus = _iFocusY * m_matrixWidth + _iFocusX;

        int count = m_images.length;

        if (count > 0 && isFocused())
        {
            // Activation posts onSingleTap to the handler instead of calling it during the key
            // event.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_SPACE) {
                if (_loadListener != null) {
                    final int iCam = iFocus;

                    m_handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _loadListener.onSingleTap(iCam);
                        }
                    });
                }
                bHandled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Left and right step through the linear index, so left from the start of a row
                // goes to the end of the previous row; at tile 0, focus moves to the neighboring
                // view.
                if (iFocus == 0) {
                    View v = focusSearch(FOCUS_LEFT);
                    if (v != null) {
                        v.requestFocus();
                    }
                } else {
                    iFocus--;
                }
                bHandled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (iFocus >= count - 1) {
                    View v = focusSearch(FOCUS_RIGHT);
                    if (v != null) {
                        v.requestFocus();
                    }
                } else {
                    iFocus++;
                }
                bHandled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                // Up and down step a whole row; on the last or first row, focus moves to another
                // view. For example, with 3 columns and 5 cameras, pressing down on index 2 gives
                // 5, which is clamped to 4.
                if (_iFocusY == m_matrixHeight - 1) {
                    View v = focusSearch(FOCUS_DOWN);
                    if (v != null) {
                        v.requestFocus();
                    }
                } else {
                    iFocus += m_matrixWidth;
                }
                bHandled = true;
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (_iFocusY == 0) {
                    View v = focusSearch(FOCUS_UP);
                    if (v != null) {
                        v.requestFocus();
                    }
                } else {
                    iFocus -= m_matrixWidth;
                }
                bHandled = true;
            }

            iFocus = Math.max(0, iFocus);
            iFocus = Math.min(count - 1, iFocus);

            // Converted back so _iFocusX and _iFocusY match the clamped index.
            _iFocusY = iFocus / m_matrixWidth;
            _iFocusX = iFocus % m_matrixWidth;
        }

        // onFocusChanged receives the clamped index even when focus has moved to another view;
        // invalidate redraws the focus border.
        if (bHandled) {
            if (_loadListener != null) {
                _loadListener.onFocusChanged(iFocus);
            }

            invalidate();
        } else {
            bHandled = super.onKeyDown(keyCode, event);
        }
        return bHandled;
    }
}
