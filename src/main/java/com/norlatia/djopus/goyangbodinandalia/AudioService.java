/*
 * Plays the location carried by a PLAY start command, one MediaPlayer at a time. The static
 * playlist, set through onPlaylistLoaded or onPlaylistExpanded, only supplies the notification
 * title. Each play releases the previous player, enters the foreground and prepares synchronously.
 * An IOException releases the player and leaves the foreground. Binding returns no binder.
 */
package com.norlatia.djopus.goyangbodinandalia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays one track at a time with MediaPlayer, in the foreground with a notification that shows
 * the playlist's name and the track's title. The playlist managers hand it the playlist they
 * loaded or expanded.
 */
public class AudioService extends Service {

    static final String ACTION_PLAY = "com.norlatia.djopus.goyangbodinandalia.AudioService.action.PLAY";
    static final String EXTRA_LOCATION = "com.norlatia.djopus.goyangbodinandalia.extra.LOCATION";
    static final String EXTRA_TITLE = "com.norlatia.djopus.goyangbodinandalia.extra.TITLE";

    /**
     * Static, so it can be set with no service instance. Volatile, so play sees the latest
     * assignment. While null, the notification title is empty.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist from API 26 on. The id must match the one play's builder
        // uses.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(new NotificationChannel(
                    "audio_playback",
                    getString(R.string.audio_service_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            ));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ( intent != null && ACTION_PLAY.equals(intent.getAction()) ) {
            play(intent.getStringExtra(EXTRA_LOCATION), intent.getStringExtra(EXTRA_TITLE));
        }
        // The system does not restart the service after its process is killed. A null intent is
        // ignored anyway.
        return START_NOT_STICKY;
    }

    /**
     * Replaces what plays with the file at ssLocation. A file that cannot be read stops playing.
     */
    private void play(String ssLocation, String ssTitle) {
        // Releasing first keeps a single player. stopPlaying also leaves the foreground, which the
        // next lines enter again.
        stopPlaying();
        Notification notification = new NotificationCompat.Builder(this, "audio_playback")
                .setContentTitle(playlist != null ? playlist.name : "")
                .setContentText(ssTitle)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .build();
        startForeground(R.id.audio_playback_notification, notification);
        player = new MediaPlayer();
        try {
            player.setDataSource(ssLocation);
            // Blocks the main thread until the source is ready.
            player.prepare();
            player.start();
        } catch (IOException exception) {
            exception.printStackTrace();
            stopPlaying();
        }
    }

    private void stopPlaying() {
        if ( player != null ) {
            player.release();
            player = null;
            // Only reached when a player existed, so stopping with nothing playing leaves the
            // foreground state alone.
            stopForeground(true);
        }
    }

    @Override
    public void onDestroy() {
        stopPlaying();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
