/*
 * Holds device, platform, license and event details for a tracking request and flattens them into
 * a query string. setEvent and setLicenseData update fields in place, so one instance can be
 * reused for successive events.
 */
package com.akamai.amp.tracker;

public class AkamaiMetaData {
	private String os;
	private String osVersion;
	private String platform;
	private AkamaiEvent eventType;
	private String licenseString;
	private String packageName;
	private long daysUntilExpiration;
	private static final String playerVersion = "9.0.5";

	AkamaiMetaData(String os, String osVersion, String platform, AkamaiEvent eventType) {
		this.os = os;
		this.osVersion = osVersion;
		this.platform = platform;
		this.eventType = eventType;
	}
	
	public void setEvent(AkamaiEvent eventType) {
		this.eventType = eventType;
	}
	
	public void setLicenseData(String license, String packageName, long daysUntilExpiration) {
		this.licenseString = license;
		this.packageName = packageName;
		this.daysUntilExpiration = daysUntilExpiration;
	}
	/**
	 * Values are joined without encoding. A null field appears as the text "null", and eventType
	 * contributes its toString() value.
	 */
	public String toQueryString() {
		return "prodver=" + playerVersion + "&os=" + os + "&osver=" + osVersion + "&lic=" + licenseString +"&pkg=" +packageName+"&platform=" + platform + "&event=" + eventType;
	}
	/**
	 * Requires eventType to be non-null, or this throws NullPointerException.
	 */
	public String getEventType(){
		return eventType.toString();
	}

}
