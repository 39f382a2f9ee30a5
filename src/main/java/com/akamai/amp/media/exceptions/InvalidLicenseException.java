package com.akamai.amp.media.exceptions;

/**
 * Thrown by the license checks when a license is missing, malformed, expired or for another
 * package.
 */
public class InvalidLicenseException extends RuntimeException {

	public InvalidLicenseException(String message) {
		super(message);
	}
}
