/*
 * Keeps one lazily created map from url strings to downloaded bytes, which every caller reaches
 * through getInstance.
 */
package com.akamai.amp.media.hls;

import java.util.LinkedHashMap;

/**
 * Process-wide cache of downloaded data by url.
 */
public class LRUCache extends LinkedHashMap<String, byte[]> {
	private static final long serialVersionUID = 1L;
	private static LRUCache instance;

	private LRUCache() {
	}

	/**
	 * Synchronized so that threads calling this at the same time all get the same single instance.
	 */
	public static synchronized LRUCache getInstance() {
		if (instance == null) {
			instance = new LRUCache();
		}
		return instance;
	}
}
