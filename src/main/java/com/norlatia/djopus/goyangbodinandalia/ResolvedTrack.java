package com.norlatia.djopus.goyangbodinandalia;

/**
 * A track that can be played: its item and the location of its file.
 */
public class ResolvedTrack {
    public final AudioItem item;
    public final String location;

    public ResolvedTrack(AudioItem item, String location) {
        this.item = item;
        this.location = location;
    }
}
