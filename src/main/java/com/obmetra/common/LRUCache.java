package com.obmetra.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Map that drops its least recently used entry past a maximum size. Callers synchronize.
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;
	final int _iMaxEntries;

	public LRUCache(int iMaxEntries) {
		super(16, 0.75f, true);
		_iMaxEntries = iMaxEntries;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > _iMaxEntries;
	}
}
