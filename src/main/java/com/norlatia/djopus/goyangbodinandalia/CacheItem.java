package com.norlatia.djopus.goyangbodinandalia;

import java.util.HashMap;
import java.util.Map;

/**
 * The cache's entry for one URL: the file name under the cache directory, whether that file is
 * complete, the download status and the values set through setItemInt and setItemState.
 */
public class CacheItem {

    public enum Status {
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR
    }

    private static final CacheItem EMPTY = new CacheItem();

    String filename = "";
    boolean cached;
    Status status = Status.READY;
    int value;
    final Map<Integer, Status> states = new HashMap<>();

    /**
     * The one shared item that stands for a URL the cache does not hold. It is never changed.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
