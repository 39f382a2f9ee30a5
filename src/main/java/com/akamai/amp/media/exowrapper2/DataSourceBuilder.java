/*
 * Builds ExoPlayer data source factories that read media through a shared on-disk download cache
 * and otherwise fetch from the network or local sources. HTTP requests carry the default user
 * agent plus headers from AMPPreSettings. The cache and its directory are static, created lazily
 * on first use and then reused for the whole process, so the first Context passed decides the
 * location.
 */
package com.akamai.amp.media.exowrapper2;

import android.content.Context;

import com.akamai.amp.utils.Utils;
import com.akamai.exoplayer2.upstream.DataSource;
import com.akamai.exoplayer2.upstream.DefaultDataSourceFactory;
import com.akamai.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.akamai.exoplayer2.upstream.FileDataSourceFactory;
import com.akamai.exoplayer2.upstream.HttpDataSource;
import com.akamai.exoplayer2.upstream.cache.Cache;
import com.akamai.exoplayer2.upstream.cache.CacheDataSourceFactory;
import com.akamai.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.akamai.exoplayer2.upstream.cache.SimpleCache;
import com.akamai.exoplayer2.util.AMPPreSettings;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DataSourceBuilder {

	private static final String DOWNLOAD_CONTENT_DIRECTORY = "downloads";

	private static Cache downloadCache;
	private static File downloadDirectory;

	public static DataSource.Factory buildDataSourceFactory (Context context) {
		// The upstream factory serves http(s) through the header-bearing HTTP factory and other
		// URI schemes locally, and the cache wraps it so stored downloads are read first.
		DefaultDataSourceFactory upstreamFactory =
				new DefaultDataSourceFactory(context, buildHttpDataSourceFactory());
		return buildReadOnlyCacheDataSource(upstreamFactory, getDownloadCache(context));
	}

	public static HttpDataSource.Factory buildHttpDataSourceFactory() {
        DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory(Utils.getDefaultUserAgent());

        // Headers are copied in at build time, so settings changed later only affect factories
        // built afterwards.
        HashMap<String, String> httpHeaders = AMPPreSettings.getPreSettingsInstance().getHttpHeaders();
        setProperties(httpHeaders, httpDataSourceFactory);

        return httpDataSourceFactory;
	}

	public static boolean useExtensionRenderers() {
		return "withExtensions".equals("");
	}

	/*
		build & use read-only cache
	 */
	public static synchronized Cache getDownloadCache(Context context) {
		// Synchronized so concurrent first calls create only one SimpleCache over the downloads
		// folder, and NoOpCacheEvictor never removes entries.
		if (downloadCache == null) {
			File downloadContentDirectory = new File(getDownloadDirectory(context), DOWNLOAD_CONTENT_DIRECTORY);
			downloadCache = new SimpleCache(downloadContentDirectory, new NoOpCacheEvictor());
		}
		return downloadCache;
	}

	public static File getDownloadDirectory(Context context) {
		if (downloadDirectory == null) {
			downloadDirectory = context.getExternalFilesDir(null);
			// getExternalFilesDir returns null when external storage is unavailable, and the
			// internal files directory is then used.
			if (downloadDirectory == null) {
				downloadDirectory = context.getFilesDir();
			}
		}
		return downloadDirectory;
	}

	private static CacheDataSourceFactory buildReadOnlyCacheDataSource(
			DefaultDataSourceFactory upstreamFactory, Cache cache) {
		// A null write sink factory means data fetched upstream is never stored in the cache,
		// while FileDataSourceFactory reads the spans already cached.
		return new CacheDataSourceFactory(cache, upstreamFactory,
				new FileDataSourceFactory(),
				/* cacheWriteDataSinkFactory= */ null,
				/* flags= */ 2, /* eventListener= */ null);

	}

	private static void setProperties(HashMap<String, String> requestProperties, DefaultHttpDataSourceFactory httpDataSourceFactory) {
		// A null header map adds nothing, and each entry otherwise becomes a default request
		// property sent on every request.
		if( null != requestProperties ) {
			Iterator it = requestProperties.entrySet().iterator();
			// Keys and values must be non-null for toString.
			while (it.hasNext()) {
				Map.Entry pair = (Map.Entry) it.next();
				httpDataSourceFactory.setDefaultRequestProperty(pair.getKey().toString(), pair.getValue().toString());
			}
		}
	}
}
