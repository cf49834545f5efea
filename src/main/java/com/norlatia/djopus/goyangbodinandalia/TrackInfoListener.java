package com.norlatia.djopus.goyangbodinandalia;

/**
 * Gets the tags of a track once they are read, on the main thread.
 */
interface TrackInfoListener {
    void onTrackInfoLoaded(TrackInfo trackInfo);
}
