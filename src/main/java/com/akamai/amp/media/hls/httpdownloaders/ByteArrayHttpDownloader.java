/*
 * Reads an HTTP response body into a byte array for the generic HttpDownloader, and reports its
 * length as the array length.
 */
package com.akamai.amp.media.hls.httpdownloaders;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteArrayHttpDownloader extends HttpDownloader<byte[]> {

	@Override
	String getTag() {
		return ByteArrayHttpDownloader.class.getSimpleName();
	}

	@Override
	public byte[] readInputStream(BufferedInputStream inputStream)
			throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		byte[] buffer = new byte[READ_BUFFER_SIZE]; 
		
		int bytesRead = -1;
		// read returns -1 only at end of stream, so the loop runs until the body is fully read.
		while ((bytesRead = inputStream.read(buffer)) >= 0)
		{
			// Once a cancel is seen, the partial data is dropped and null is returned.
			if (mCancel)
			{
				return null;
			}
			out.write(buffer, 0, bytesRead);
		}
		inputStream.close();
		out.close();
		
		return out.toByteArray();
	}

	@Override
	int getLengthInBytes(byte[] result) {
		return result.length;
	}

}
