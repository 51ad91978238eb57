package com.obmetra.audio;

/**
 * SKELETON: completed in Step 4.
 */
public interface AudioRecordListener {
}
