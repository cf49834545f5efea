/*
 * Runs each load request on the IntentService worker thread. The named app-private file is parsed
 * into a fresh map and handed to AudioCacheService's static registry, and the outcome goes out as
 * a local broadcast. read is shared with AudioCacheUpdater, which uses it when no map is
 * registered.
 */
package com.norlatia.djopus.goyangbodinandalia;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new cache map, registers it with AudioCacheService under that
 * name and replies LOADED, FILE_NOT_FOUND or ERROR, each with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.norlatia.djopus.goyangbodinandalia.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.norlatia.djopus.goyangbodinandalia.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * The new map has the service's default size and no delete listener, so items evicted while
     * reading drop their cached files unannounced. The stream is closed even when parsing throws.
     */
    static AudioCacheMap read(Context context, String ssFilename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        InputStream in = context.openFileInput(ssFilename);
        try {
            map.readFrom(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String ssFilename = intent.getStringExtra(EXTRA_FILENAME);
        String ssResult = "ERROR";
        // A null or empty name skips all file access and stays ERROR. A missing file is reported
        // apart from one that fails to parse.
        if(ssFilename != null && ssFilename.length() > 0) {
            if(!getFileStreamPath(ssFilename).exists()) {
                ssResult = "FILE_NOT_FOUND";
            } else {
                try {
                    AudioCacheService.putCacheMap(ssFilename, read(this, ssFilename));
                    ssResult = "LOADED";
                } catch (IOException exception) {
                    exception.printStackTrace();
                }
            }
        }
        Intent reply = new Intent("com.norlatia.djopus.goyangbodinandalia.AudioCacheLoader.broadcast." + ssResult);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, ssFilename);
        // Only echoed back, false when absent, for the receiver to act on.
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
