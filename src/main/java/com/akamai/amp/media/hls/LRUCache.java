package com.akamai.amp.media.hls;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Process-wide cache of downloaded data by url. When full, the least recently used entry goes.
 */
public class LRUCache extends LinkedHashMap<String, byte[]> {
	private static final long serialVersionUID = 1L;
	private static final int MAX_ENTRIES = 32;
	private static LRUCache instance;

	private LRUCache() {
		super(16, 0.75f, true);
	}

	public static synchronized LRUCache getInstance() {
		if (instance == null) {
			instance = new LRUCache();
		}
		return instance;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, byte[]> eldest) {
		return size() > MAX_ENTRIES;
	}
}
