package com.akamai.amp.media.elements;

/**
 * One playable source of a Media: its URL and its MIME type, for example
 * "application/x-mpegURL" for HLS or "video/mp4".
 */
public class Source {

	private String src;
	private String type;

	public Source(String src, String type) {
		this.src = src;
		this.type = type;
	}

	public String getSrc() {
		return src;
	}

	public String getType() {
		return type;
	}
}
