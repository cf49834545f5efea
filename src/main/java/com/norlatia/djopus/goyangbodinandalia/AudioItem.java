package com.norlatia.djopus.goyangbodinandalia;

/**
 * One track of a playlist: the URL of its file, its title, description and type.
 */
public class AudioItem {
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
