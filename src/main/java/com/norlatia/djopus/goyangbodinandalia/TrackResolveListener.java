/*
 * Connects a track resolver to the player: a resolved track is passed to playTrack along with the
 * item it was requested for, and some status messages are stored in resolveErrorMessage.
 */
package com.norlatia.djopus.goyangbodinandalia;

final class TrackResolveListener implements TrackResolver.ResolveListener {
    final Audioplayer audioplayer;
    final AudioItem item;
    
    TrackResolveListener(Audioplayer audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }
    
    @Override
    public final void onTrackResolved(ResolvedTrack track) {
        audioplayer.playTrack(item, track);
    }
    
    @Override
    public final void onStatusChanged(String status, int statusCode) {
        // Keep the message only for the error codes -3 and -1
        if(statusCode == -3 || statusCode == -1)
            audioplayer.resolveErrorMessage = status;
    }
}
