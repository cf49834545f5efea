/*
 * Fills the player's info fields when track info arrives: title and description come from the
 * item, artist, album and year from the info, and the comment is blanked. It then rebuilds the
 * text, ends the request and shows dialog 2.
 */
package com.norlatia.djopus.goyangbodinandalia;

final class TrackInfoLoadListener implements TrackInfoListener {
    final Audioplayer audioplayer;
    final AudioItem item;

    TrackInfoLoadListener(Audioplayer audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        audioplayer.removeDialog(3);
        audioplayer.removeDialog(2);

        audioplayer.infoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank, as
        // FallbackTrackInfoRunnable does.
        if (trackInfo != null) {
            audioplayer.infoArtist = trackInfo.artist;
            audioplayer.infoAlbum = trackInfo.album;
            audioplayer.infoYear = trackInfo.year;
        } else {
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
            audioplayer.infoYear = "";
        }
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        audioplayer.buildTrackInfoText();
        audioplayer.showingTrackInfo = true;
        audioplayer.endTrackInfoRequest();

        audioplayer.showDialog(2);
    }
}
