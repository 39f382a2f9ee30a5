/*
 * Reads a response body as text line by line for HttpDownloader, ending every line with "\n" and
 * stopping when mCancel is set.
 */
package com.akamai.amp.media.hls.httpdownloaders;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class StringHttpDownloader extends HttpDownloader<String> {

    private static final String TAG = "StringHttpDownloader";

    @Override
    String getTag() {
        return TAG;
    }

    @Override
    public String readInputStream(BufferedInputStream inputStream) throws IOException {
        InputStreamReader in = new InputStreamReader(inputStream);

        BufferedReader br = new BufferedReader(in);
        String line;
        StringBuilder result = new StringBuilder();
        // readLine drops "\r\n" or "\n", so "a\r\nb" becomes "a\nb\n".
        while ((line = br.readLine()) != null) {
            //Check if the user has cancelled the process
            if(mCancel){
                // Returning null makes read treat the download as failed and skip postRead.
                return null;
            }

            result.append(line + "\n");
        }

        br.close();
        in.close();
        inputStream.close();

        return result.toString();
    }

    @Override
    int getLengthInBytes(String result) {

        // Counts UTF-16 characters, not encoded bytes.
        return result.length();
    }
}
