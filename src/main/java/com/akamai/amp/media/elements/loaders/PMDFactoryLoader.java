package com.akamai.amp.media.elements.loaders;

import com.akamai.amp.media.elements.MediaResource;

import java.util.Locale;

/**
 * Tells whether a resource is progressive media (one downloadable file, such as an mp4 or mp3)
 * rather than an adaptive stream (HLS, DASH, Smooth Streaming).
 */
public class PMDFactoryLoader {

	private static final String[] PMD_EXTENSIONS = { "mp4", "m4v", "m4a", "mp3", "3gp", "webm" };

	public static boolean canHandle(MediaResource resource) {
		String mime = resource.getMimeType().toLowerCase(Locale.US);
		if (mime.startsWith("video/mp4") || mime.startsWith("audio/")) {
			return true;
		}

		String extension = resource.getExtension();
		if (extension == null && resource.getUrl() != null) {
			String path = resource.getUrlWithoutQueryString();
			int dot = path.lastIndexOf('.');
			if (dot > path.lastIndexOf('/')) {
				extension = path.substring(dot + 1);
			}
		}
		if (extension == null) {
			return false;
		}

		extension = extension.toLowerCase(Locale.US);
		if (extension.startsWith(".")) {
			extension = extension.substring(1);
		}
		for (String pmd : PMD_EXTENSIONS) {
			if (pmd.equals(extension)) {
				return true;
			}
		}
		return false;
	}
}
