package com.akamai.amp.media.elements;

import com.akamai.amp.media.exowrapper2.DrmScheme;
import com.akamai.amp.utils.LogManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MediaResource {

	public static final String VIDEO_CONTENT_LIVE = "LIVE";
	public static final String VIDEO_CONTENT_VOD = "VOD";

	private String description;
	/**
	 * -1 means the duration has not been set. isDurationSet() and getDuration() rely on this
	 * value.
	 */
	private int duration = -1;
	private String guid;
	private int height; // video height resolution
	private int width; // video width resolution
	private String videoContentType; // LIVE or VOD (taken from feed)
	private String poster;
	private String title;
	private JSONObject metadata;
	private String temporalType;
	private String url; // use getUrl to retrieve this!
	private String mimeType;
	private String redirectedUrl;
	private String category;
	private ArrayList<DRMKey> drmKeys;
	private DrmScheme selectedScheme;
	private String rating;
	private List<String> genres;
	private List<String> categories;
	private String extension;

	public MediaResource() {

	}

	public MediaResource(String sURL, String sMimeType ) {
		url = sURL;
		mimeType = sMimeType;

		LogManager.log("MediaResource", "MediaResource [ URL: " + (sURL != null ? sURL:"null") + " MimeType: " + (sMimeType != null ? sMimeType:"null") + "]");
	}

	/**
	 *
	 * @return current description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 *
	 * @param description
	 *            to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 *
	 * @return the current duration or -1 if duration has no been set.
	 */
	public int getDuration() {
		return duration;
	}

	/**
	 * Note: Must not be called with duration == -1.
	 *
	 * @param duration
	 *            to set
	 */
	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 *
	 * @return current GUID
	 */
	public String getGuid() {
		return guid;
	}

	/**
	 *
	 * @param guid
	 *            to set
	 */
	public void setGuid(String guid) {
		this.guid = guid;
	}

	/**
	 *
	 * @return current HEIGHT
	 */
	public int getHeight() {
		return height;
	}

	/**
	 *
	 * @param height
	 *            to set
	 */
	public void setHeight(int height) {
		this.height = height;
	}

	/**
	 *
	 * @return current WIDTH
	 */
	public int getWidth() {
		return width;
	}

	/**
	 *
	 * @param width
	 *            to set
	 */
	public void setWidth(int width) {
        this.width = width;
	}

	/**
	 *
	 * @return VideoContentType ("LIVE" or "VOD")
	 */
	public String getVideoContentType() {
		return videoContentType;
	}

	/**
	 *
	 * @param type
	 *            to set
	 */
	public void setVideoContentType(String type) {
		videoContentType = type;
	}

	/**
	 *
	 * @return Poster URL
	 */
	public String getPoster() {
		return poster;
	}

	/**
	 *
	 * @param poster
	 *            to set
	 */
	public void setPoster(String poster) {
		this.poster = poster;
	}

	/**
	 *
	 * @return Title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 *
	 * @param title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 *
	 * @return metadata
	 */
	public JSONObject getMetadata() {
		return metadata;
	}

	/**
	 *
	 * @param metadata to set
	 */
	public void setMetadata(JSONObject metadata) {
		this.metadata = metadata;
	}

	/**
	 *
	 * @return the Temporal Type.
	 */
	public String getTemporalType() {
		return temporalType;
	}

	/**
	 *
	 * @param type
	 *            to set
	 */
	public void setTemporalType(String type) {
		temporalType = type;
	}

	/**
	 * Returns the media url.
	 *
	 * @return media url set.
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * Sets the Url.
	 *
	 * @param url
	 *            to set
	 */

	public void setUrl(String url) {
		this.url = url;
	}

	public String getRedirectedUrl() {
		return redirectedUrl;
	}

	public void setRedirectedUrl(String redirectedUrl) {
		this.redirectedUrl = redirectedUrl;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getUrlWithoutQueryString() {
		String url = getResourceUrl();
		int iPos = url.indexOf("?");
		if (iPos > 0)
			url = url.substring(0, iPos);
		return url;
	}

	/**
	 * A non-empty redirected URL wins over the original. An empty redirected URL falls back to
	 * url.
	 */
	public String getResourceUrl() {
		if (redirectedUrl != null && redirectedUrl.length() > 0)
			return redirectedUrl;
		return url;
	}

	/**
	 * Writes the same field as setUrl. The redirected URL is left untouched, so it still takes
	 * precedence.
	 */
	public void setResourceURL(String sURL) {
		url = sURL;
	}

	public String getMimeType() {
		// Never returns null. An unset mime type reads as "".
		return mimeType == null ? "" : mimeType;
	}

	public void setMimeType( String sMimeType ) {
		mimeType = sMimeType;
	}

	/**
	 * Appends to the list and creates it on first use. Keys with the same scheme are all kept, but
	 * getDRMKey only ever finds the first one.
	 */
	public void setDRMKey(DRMKey drmKey) {
		if (drmKeys == null) {
			drmKeys = new ArrayList<DRMKey>();
		}
		drmKeys.add(drmKey);
	}

	/**
	 * Returns the first key whose scheme matches by reference (==). Returns null when nothing is
	 * stored or nothing matches.
	 */
	public DRMKey getDRMKey(DrmScheme drmScheme) {
		DRMKey drmKey = null;
		if (drmKeys == null || drmKeys.size() == 0) {
			return null;
		}
		for (DRMKey key : drmKeys) {

			if (key.getDRMScheme() == drmScheme) {

				drmKey = key;
				break;
			}

		}
		return drmKey;
	}

	/**
	 * Stores the caller's list itself, so later setDRMKey calls add to that same list. Passing
	 * null clears all keys.
	 */
	public void setDRMKeys(ArrayList<DRMKey> drmKeys) {
		this.drmKeys = drmKeys;
	}

	public DrmScheme getSelectedScheme() {
		return selectedScheme;
	}

	public void setSelectedScheme(DrmScheme scheme) {

		selectedScheme = scheme;

	}

	public void setRating(String rating) {
		this.rating = rating;
	}

	public void setGenres(List<String> genres) {
		this.genres = genres;
	}

	public void setCategories(List<String> categories) {
		this.categories = categories;
	}

	public String getRating() {
		return rating;
	}

	public List<String> getGenres() {
		return genres;
	}

	public List<String> getCategories() {
		return categories;
	}

	public boolean isDurationSet() {
		if( duration == -1 )
			return false;
		return true;
	}

	public void setExtension(String extension) {
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}
}
