package com.obmetra.webcamdrivers.cameras;

/**
 * After IFRAME_START iframes, pframes are measured between the next two iframes. The number
 * arriving in the first second becomes the allowed rate, and later pframes beyond that rate are
 * marked stale.
 */
public class PFrameThrottling
{
    static final String TAG=PFrameThrottling.class.getSimpleName();
    static final int IFRAME_START=3; // iframes to pass before looking at pframes
    static final int MAX_PFRAME_THROTTLING=3;

    int _iMaxPFrameRate;

    // serial iframe counter. we don't look at pframe info until after a few iframes pass.
    int _iIFrameCount;
    // millis when we started consecutive pframe count
    long _lMillisStartPFrameCount;
    // consecutive pframe count
    int _iPFrameCount;
    // num pframes counted within the first second
    int _iPFramesAllowed;
    // count of fetched pframes while throttling is active, -1 when inactive
    int _iPFrameCountAdjusted;
    // this run of pframes
    int _iPFrameThrottlingRun;
    // true when the last pframe should be skipped
    boolean _bLastFrameStale;
    // whether the last reported frame was a pframe
    boolean _bLastFrameIsPFrame;

    public PFrameThrottling(int iMaxPFrameRate) {
        _iMaxPFrameRate = iMaxPFrameRate;
        restart();
    }

    public void restart() {
        _iIFrameCount=0;
        _lMillisStartPFrameCount =0;
        _iPFrameCount=0;
        _iPFramesAllowed=0;
        _bLastFrameStale=false;
        _iPFrameThrottlingRun=0;
        _bLastFrameIsPFrame=false;
        _iPFrameCountAdjusted=-1;
    }

    public void reportIFrame() {
        _bLastFrameIsPFrame=false;

        // Wrapping to 100 keeps the counter past IFRAME_START+3, so the setup never reruns.
        _iIFrameCount++;
        // guard against counter wrap-around
        if (_iIFrameCount==0)
            _iIFrameCount=100;

        // keep counting until at least one pframe has arrived
        if (_iIFrameCount == IFRAME_START+2 && _iPFrameCount==0)
            _iIFrameCount=IFRAME_START+1;

        // Timing starts at the fourth iframe. If no pframe arrived before the fifth, the counter
        // is held at four, so the window restarts.
        if (_iIFrameCount==IFRAME_START+1) {
            // start counting pframes
            _lMillisStartPFrameCount = System.currentTimeMillis();
        } else if (_iIFrameCount==IFRAME_START+2) {
            // stop counting pframes
            _lMillisStartPFrameCount =0;

            // we might not like the calculated _iPFramesAllowed
            if (_iPFramesAllowed>_iMaxPFrameRate)
                _iPFramesAllowed=_iMaxPFrameRate;
            else if (_iPFramesAllowed<2 && _iPFrameCount>=2) {
                // minimum for feed with indeterminate pframes per second or pframes can be ignored
                _iPFramesAllowed=2;
            }
                
            // cap the pframe count at MAX_PFRAME_THROTTLING times the allowed rate
            if (_iPFramesAllowed>0 && _iPFrameCount/_iPFramesAllowed>MAX_PFRAME_THROTTLING) {
                // For example, with 5 allowed and 20 counted, 20/5=4 exceeds 3, so the count
                // becomes 15.
                _iPFrameCount=_iPFramesAllowed*MAX_PFRAME_THROTTLING;
            }

            // setup for frame throttling
            if (_iPFramesAllowed<_iPFrameCount) {
                // start counting fetched pframes
                _iPFrameCountAdjusted=0;
            }
        } else if (_iIFrameCount==IFRAME_START+3) {
            // shut off pframe throttling code
            _iPFrameCountAdjusted=-1;
        }
        _iPFrameThrottlingRun=0;
        _bLastFrameStale=false;
    }

    public void reportPFrame() {
        _bLastFrameIsPFrame=true;
        
        if (_iIFrameCount > IFRAME_START) {
            if (_iIFrameCount == IFRAME_START+1) {
                // count the serial (directly after iframe(s)) pframes
                _iPFrameCount++;
                // The window closes on the first pframe after 1000 ms, and that pframe is still
                // counted as allowed.
                if (_lMillisStartPFrameCount>0) {
                    // count the pframes received within the first second
                    _iPFramesAllowed++;
                    // stop this count after one second
                    if (System.currentTimeMillis()-_lMillisStartPFrameCount>1000)
                        _lMillisStartPFrameCount=0;
                }
            } else if (_iPFramesAllowed < _iPFrameCount) { // more pframes than allowed: skip some
                _iPFrameThrottlingRun += _iPFramesAllowed;
                _bLastFrameStale=true;
                if (_iPFrameThrottlingRun>=_iPFrameCount) {
                    _iPFrameThrottlingRun-=_iPFrameCount;
                    _bLastFrameStale=false;
                }
            }
        }
    }

    public boolean isPFrameStale() {
        return _bLastFrameStale;
    }
    
    /**
     * This counts only between iframes IFRAME_START+2 and +3, and only when the last reported
     * frame was a pframe.
     */
    public void reportGettingFrame() {
        // count fetched pframes while throttling
        if (_iPFrameCountAdjusted >= 0 && _bLastFrameIsPFrame)
            _iPFrameCountAdjusted++;
    }
}
