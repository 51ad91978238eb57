/*
 * Runs a GcCallback after a watched object is garbage collected. Each instance registers on the
 * shared watchForGcQueue and is also held in g_listWeakRefs. A daemon thread takes each enqueued
 * reference and calls its dealloc, which removes the reference from the list and invokes the
 * callback.
 */
package com.obmetra.common;

import android.util.Log;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Garbage collection for non-java objects.  Weak reference is notified when object is GC.
 *
 */
public class WeakReferenceWithDealloc extends WeakReference<Object> {
    /**
     * Called from WeakReferenceWithDealloc after the watched object
     * has been garbage collected.
     */
    public interface GcCallback {
        void dealloc();
    }

    static class CleanupThread extends Thread {
        CleanupThread() {
            setName("WeakReferenceWithDealloc-thread");
            // As a daemon, this thread does not keep the process alive.
            setDaemon(true);
        }

        @Override
        public void run() {
            // The remove call blocks until a reference is enqueued; an interrupt is only printed,
            // and the loop keeps waiting.
            while (true) {
                try {
                    WeakReferenceWithDealloc ref = (WeakReferenceWithDealloc) watchForGcQueue.remove();
                    ref.dealloc();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static final String TAG = WeakReferenceWithDealloc.class.getPackage().getName();
    static final long MILLIS_CHECK_GC = 30000;

    /**
     * This strong set keeps each reference object reachable, since a reference that is itself
     * collected is never enqueued and its callback would never run.
     */
    static ConcurrentLinkedQueue<WeakReferenceWithDealloc> g_listWeakRefs = new ConcurrentLinkedQueue<WeakReferenceWithDealloc>();

    static Thread g_threadCleanUp = new CleanupThread();

    static {
        g_threadCleanUp.start();
    }


    static ReferenceQueue<Object> watchForGcQueue = new ReferenceQueue<Object>();

    GcCallback _gcCallback;

    public WeakReferenceWithDealloc(Object objWatchForGc, GcCallback gcCallback) {
        super(objWatchForGc, watchForGcQueue);
        _gcCallback = gcCallback;
        g_listWeakRefs.add(this);
    }

    /**
     * Called by the cleanup thread once the watched object has been collected.
     */
    protected void dealloc() {
        g_listWeakRefs.remove(this);
        try {
            // Callback exceptions are logged so the cleanup thread survives them.
            _gcCallback.dealloc();
        } catch (Exception e) {
            Log.e(TAG, "dealloc exceptioned:", e);
            e.printStackTrace();
        }
    }
}
