package com.obmetra.webcamdrivers;

/**
 * The drivers' name for com.obmetra.androidutils.SystemFeatureUtils, whose static members it
 * inherits.
 */
public class SystemFeatureUtils extends com.obmetra.androidutils.SystemFeatureUtils {
}
