package com.norlatia.djopus.goyangbodinandalia;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.io.File;

/**
 * Finds where a track can be played: its cached file when that is on disk, else it has the cache
 * download the track with autoplay, and the PendingIntent brings Audioplayer back to resolve it
 * again once it is cached.
 */
class TrackResolver {

    interface ResolveListener {
        void onTrackResolved(ResolvedTrack track);

        void onStatusChanged(String status, int statusCode);
    }

    static final String ACTION_PLAY = "com.norlatia.djopus.goyangbodinandalia.Audioplayer.action.PLAY";
    static final String EXTRA_FILE = "com.norlatia.djopus.goyangbodinandalia.extra.FILE";

    private final Context context;
    private final AudioCacheControl cache;

    TrackResolver(Context context, AudioCacheControl cache) {
        this.context = context;
        this.cache = cache;
    }

    /**
     * Status codes: 0 while downloading, -1 when the download cannot start, -3 when the item has no
     * file. After an error the listener gets a null track.
     */
    void resolve(AudioItem item, ResolveListener listener) {
        if ( item.file == null || item.file.length() == 0 ) {
            listener.onStatusChanged(context.getString(R.string.track_has_no_file), -3);
            listener.onTrackResolved(null);
            return;
        }
        if ( cache.hasCachedFile(item.file) ) {
            String ssPath = cache.getCachedPath(item.file);
            if ( new File(ssPath).exists() ) {
                listener.onTrackResolved(new ResolvedTrack(item, ssPath));
                return;
            }
        }
        Intent playIntent = new Intent(ACTION_PLAY, null, context, Audioplayer.class)
                .putExtra(EXTRA_FILE, item.file)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, item.file.hashCode(), playIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if ( cache.download(item.file, false, true, pendingIntent) ) {
            listener.onStatusChanged(context.getString(R.string.status_downloading), 0);
        } else {
            listener.onStatusChanged(context.getString(R.string.unable_to_download), -1);
            listener.onTrackResolved(null);
        }
    }
}
