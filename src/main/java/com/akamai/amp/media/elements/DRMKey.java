package com.akamai.amp.media.elements;

import com.akamai.amp.media.exowrapper2.DrmScheme;

/**
 * The license server of one DRM scheme for a MediaResource.
 */
public class DRMKey {
	private String licenseURL;
	private DrmScheme drmScheme;

	public DRMKey(String licenseURL, DrmScheme drmScheme) {
		this.licenseURL = licenseURL;
		this.drmScheme = drmScheme;
	}

	public String getLicenseURL() {
		return licenseURL;
	}

	public DrmScheme getDRMScheme() {
		return drmScheme;
	}
}
