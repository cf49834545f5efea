/*
 * Declares what a bound client may ask of the cache service. Audioplayer casts the binder's
 * getService() result to it, switches to its cache file when connected, and asks hasCachedFile
 * before getCachedPath.
 */
package com.norlatia.djopus.goyangbodinandalia;

import android.app.PendingIntent;

/**
 * What bound clients of AudioCacheService call, through LocalBinder.getService().
 */
public interface AudioCacheControl {
    boolean download(String ssFromUrl, boolean bOverWrite, boolean bAutoPlay, PendingIntent pendingIntent);

    boolean downloadFile(String ssFromUrl);

    void cancelDownload(String ssFromUrl);

    boolean deleteCachedFile(String ssFromUrl);

    String getCacheDirectory();

    boolean isAvailable(String ssFromUrl);

    boolean hasCachedFile(String ssFromUrl);

    /**
     * Audioplayer calls this only after hasCachedFile returned true for the same URL.
     */
    String getCachedPath(String ssFromUrl);

    String getTempPath(String ssToUrl);

    CacheItem getCacheItem(String ssFromUrl);

    void setItemFlag(String ssFromUrl, boolean bValue);

    void setItemInt(String ssFromUrl, int iValue);

    void setItemState(String ssFromUrl, int iIndex, CacheItem.Status status);

    void setItemStatus(String ssFromUrl, CacheItem.Status status);

    void switchCacheFile(String ssFilename);

    void loadIfNotMissing(String ssFilename);
}
