package com.norlatia.djopus.goyangbodinandalia;

/**
 * Told of every status change of a cache item, keyed by the item's URL.
 */
public interface StatusListener {
    void onStatusChange(String ssKey, CacheItem.Status status);
}
