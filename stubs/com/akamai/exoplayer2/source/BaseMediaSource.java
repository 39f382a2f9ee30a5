// Stand-in for the exoplayer2 fork's engine (com.akamai.exoplayer2): not the engine itself; only what the project uses.
package com.akamai.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.akamai.exoplayer2.ParserException;
import com.akamai.exoplayer2.host.MediaInfo;
import com.akamai.exoplayer2.upstream.DataSource;
import com.akamai.exoplayer2.upstream.DataSpec;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A source read from one URI through a data source factory. Reading it fetches the URI; what a
 * real engine would learn by parsing and decoding it (duration, live window, tracks) comes from
 * the {@link MediaInfo} registered for the URI. With none, the media cannot be read.
 */
public abstract class BaseMediaSource implements MediaSource {
    /** One listener call. */
    public interface EventCall {
        void send(MediaSourceEventListener listener);
    }

    /** Says whether posted calls may still be delivered. */
    public interface Guard {
        boolean active();
    }

    private final List<Object[]> listeners = new CopyOnWriteArrayList<>();
    protected final Uri uri;
    protected final DataSource.Factory dataSourceFactory;

    protected BaseMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    public Uri getUri() {
        return uri;
    }

    @Override
    public final void addEventListener(Handler handler, MediaSourceEventListener eventListener) {
        listeners.add(new Object[]{handler, eventListener});
    }

    @Override
    public boolean isLive() {
        MediaInfo info = MediaInfo.getMediaInfo(uri.toString());
        return info != null && info.isLive();
    }

    /** The sources actually read, in order (a merge gives its children). */
    public void collectLeaves(List<BaseMediaSource> leaves) {
        leaves.add(this);
    }

    /** Whether preparing needs a media chunk loaded, to learn the formats, before the tracks are known. */
    public boolean loadsChunkToPrepare() {
        return false;
    }

    /** Fetches the URI and returns what it holds. */
    public MediaInfo load() throws IOException {
        DataSource.readAll(dataSourceFactory.createDataSource(), new DataSpec(uri));
        MediaInfo info = MediaInfo.getMediaInfo(uri.toString());
        if (info == null) {
            throw new ParserException("None of the available extractors could read the stream: " + uri);
        }
        return info;
    }

    /** Posts the call to each listener on its handler, delivered while the guard is active. */
    public final void dispatch(final Guard guard, final EventCall call) {
        for (Object[] entry : listeners) {
            final MediaSourceEventListener listener = (MediaSourceEventListener) entry[1];
            ((Handler) entry[0]).post(new Runnable() {
                @Override
                public void run() {
                    if (guard.active()) {
                        call.send(listener);
                    }
                }
            });
        }
    }
}
