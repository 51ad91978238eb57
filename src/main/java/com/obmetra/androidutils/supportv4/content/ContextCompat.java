package com.obmetra.androidutils.supportv4.content;

/**
 * The support library's ContextCompat (checkSelfPermission and the rest) under the name that
 * the drivers import.
 */
public class ContextCompat extends android.support.v4.content.ContextCompat {
	protected ContextCompat() {
	}
}
