package com.akamai.amp.media.elements;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a media item: title, poster, duration, metadata, its DRM keys and the sources it can
 * be played from. Built by MediaParser from the "media" object of a config or of setMediaData(),
 * or by the app itself for setMedia().
 */
public class Media {

	private String title;
	private String poster;
	/**
	 * In seconds; -1 when unknown, as in MediaResource.
	 */
	private int duration = -1;
	/**
	 * The metadata as JSON object text; null when there is none.
	 */
	private String metadata;
	private ArrayList<DRMKey> drmKeys = new ArrayList<DRMKey>();
	private List<Source> source;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPoster() {
		return poster;
	}

	public void setPoster(String poster) {
		this.poster = poster;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getMetadata() {
		return metadata;
	}

	public void setMetadata(String metadata) {
		this.metadata = metadata;
	}

	/**
	 * Never null; empty when the media has no DRM.
	 */
	public ArrayList<DRMKey> getDrmKeys() {
		return drmKeys;
	}

	public List<Source> getSource() {
		return source;
	}

	public void addSource(Source s) {
		if (source == null) {
			source = new ArrayList<Source>();
		}
		source.add(s);
	}
}
