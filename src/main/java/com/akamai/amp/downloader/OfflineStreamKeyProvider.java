package com.akamai.amp.downloader;

import android.net.Uri;

import com.akamai.exoplayer2.offline.StreamKey;

import java.util.List;

/**
 * Gives the stream keys of the downloaded (offline) tracks of a stream, so the player plays only
 * those.
 */
public interface OfflineStreamKeyProvider {

	List<StreamKey> getOfflineStreamKeys(Uri uri);
}
