package com.obmetra.webcamdrivers.cameras;

/**
 * SKELETON: completed in Step 6.
 */
public class HostInfoPersisted {
}
