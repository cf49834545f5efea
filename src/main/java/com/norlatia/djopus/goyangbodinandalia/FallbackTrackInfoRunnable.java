/*
 * Runs on the player to show track info built from the item alone. It closes dialogs 3 and 2, ends
 * the pending request, fills title and description from the item, blanks the other fields,
 * rebuilds the text and shows dialog 2.
 */
package com.norlatia.djopus.goyangbodinandalia;

final class FallbackTrackInfoRunnable implements Runnable {
    final Audioplayer audioplayer;
    final AudioItem item;

    FallbackTrackInfoRunnable(Audioplayer audioplayer, AudioItem item) {
        this.audioplayer = audioplayer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 2 is removed before it is shown again at the end, so any earlier instance is
        // dropped first.
        audioplayer.removeDialog(3);
        audioplayer.removeDialog(2);
        audioplayer.endTrackInfoRequest();

        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoYear = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        audioplayer.buildTrackInfoText();
        audioplayer.showingTrackInfo = true;

        audioplayer.showDialog(2);
    }
}
