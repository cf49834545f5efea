package com.norlatia.djopus.goyangbodinandalia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached and DOWNLOADED, with PATH's file name, in the cache file
 * AUDIO_CACHE_FILENAME (its registered map, else the file read, else a new map) and writes that
 * file, in the foreground. Replies SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA_PREFIX = "com.norlatia.djopus.goyangbodinandalia.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it enters the foreground while it works.
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.notification(this));
        String ssFilename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
        String ssKey = intent.getStringExtra(EXTRA_PREFIX + "KEY");
        String ssResult = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(ssFilename);
            if(map == null) {
                map = getFileStreamPath(ssFilename).exists() ?
                        AudioCacheLoader.read(this, ssFilename) :
                        new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            map.setFilename(ssKey, new File(intent.getStringExtra(EXTRA_PREFIX + "PATH")).getName());
            map.setCached(ssKey, true);
            map.setStatus(ssKey, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, ssFilename, map);
            ssResult = "SAVED";
        } catch (IOException exception) {
            exception.printStackTrace();
        }
        Intent reply = new Intent("com.norlatia.djopus.goyangbodinandalia.AudioCacheUpdater.broadcast." + ssResult);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
