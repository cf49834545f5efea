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
        audioplayer.removeDialog(3);
        Audioplayer.access$5300(audioplayer);
        Audioplayer.access$5500(audioplayer);

        audioplayer.infoTitle = item.title;
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoYear = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        Audioplayer.access$5100(audioplayer);
        audioplayer.showingTrackInfo = true;

        audioplayer.showDialog(2);
    }
}
