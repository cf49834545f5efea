package com.norlatia.djopus.goyangbodinandalia;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app file of that
 * name, in the foreground, and replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.norlatia.djopus.goyangbodinandalia.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache's workers show while they work, on the service's "audio_cache" channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build();
    }

    static void write(Context context, String ssFilename, AudioCacheMap map) throws IOException {
        OutputStream out = context.openFileOutput(ssFilename, Context.MODE_PRIVATE);
        try {
            map.writeTo(out);
        } finally {
            out.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Started with startForegroundService, so it enters the foreground while it works.
        startForeground(R.id.audio_cache_saver_notification, notification(this));
        String ssFilename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(ssFilename);
        String ssResult = "ERROR";
        if(map != null) {
            try {
                write(this, ssFilename, map);
                ssResult = "SAVED";
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        Intent reply = new Intent("com.norlatia.djopus.goyangbodinandalia.AudioCacheSaver.broadcast." + ssResult);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, ssFilename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        stopForeground(true);
    }
}
