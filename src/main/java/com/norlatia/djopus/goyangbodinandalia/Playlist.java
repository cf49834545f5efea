package com.norlatia.djopus.goyangbodinandalia;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, seven text fields and its tracks. PlaylistLoader saves and reads it
 * in the app's files; PlaylistExpander builds one from track arrays.
 */
public class Playlist {
    public String id = "";
    public String name = "";
    public String author = "";
    public String category = "";
    public String artwork = "";
    public String info = "";
    public String extra = "";
    public String details = "";
    public String options = "";
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Writes a playlist to a file of the app, or reads one back. The file is a DataOutputStream
     * form: a mark, the time of saving, the text fields, the track count and each track's fields.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, FAILED, CANCELLED }

        private static final int MARK = 0x504c5331;

        public volatile LoaderState state = LoaderState.IDLE;
        public long savedAtMillis;
        private Playlist playlist;

        public PlaylistLoader() { }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the whole file. A missing file throws FileNotFoundException; a file not in this
         * form leaves FAILED; a cancel from another thread stops the read with CANCELLED.
         */
        public void open(Context context, String filename) throws IOException {
            if(!start(LoaderState.READING)) {
                return;
            }
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                if(in.readInt() != MARK) {
                    state = LoaderState.FAILED;
                    return;
                }
                long savedAt = in.readLong();
                Playlist read = new Playlist();
                read.id = in.readUTF();
                read.name = in.readUTF();
                read.author = in.readUTF();
                read.category = in.readUTF();
                read.artwork = in.readUTF();
                read.info = in.readUTF();
                read.extra = in.readUTF();
                read.details = in.readUTF();
                read.options = in.readUTF();
                for(int count = in.readInt(); count > 0; count--) {
                    if(isCancelled()) {
                        return;
                    }
                    read.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                savedAtMillis = savedAt;
                playlist = read;
                finish();
            } catch (EOFException | UTFDataFormatException e) {
                state = LoaderState.FAILED;
            }
        }

        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist and the time of saving. A cancel from another thread stops the
         * write, deletes the partial file and throws InterruptedIOException.
         */
        public void write(Context context, String filename) throws IOException {
            if(!start(LoaderState.WRITING)) {
                throw new InterruptedIOException(filename);
            }
            long now = System.currentTimeMillis();
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeInt(MARK);
                out.writeLong(now);
                for(String field : new String[] { playlist.id, playlist.name, playlist.author, playlist.category,
                        playlist.artwork, playlist.info, playlist.extra, playlist.details, playlist.options }) {
                    out.writeUTF(field);
                }
                out.writeInt(playlist.tracks.size());
                for(AudioItem track : playlist.tracks) {
                    if(isCancelled()) {
                        break;
                    }
                    out.writeUTF(track.file);
                    out.writeUTF(track.title);
                    out.writeUTF(track.description);
                    out.writeUTF(track.type);
                }
            }
            if(isCancelled()) {
                context.deleteFile(filename);
                throw new InterruptedIOException(filename);
            }
            savedAtMillis = now;
            finish();
        }

        /** Enters the given state unless a cancel came first. */
        private boolean start(LoaderState working) {
            if(isCancelled()) {
                return false;
            }
            state = working;
            return true;
        }

        /** Back to rest, unless a cancel came in meanwhile. */
        private void finish() {
            if(!isCancelled()) {
                state = LoaderState.IDLE;
            }
        }

        public boolean isReading() { return state == LoaderState.READING; }
        public boolean isWriting() { return state == LoaderState.WRITING; }
        public boolean isCancelled() { return state == LoaderState.CANCELLED; }
        public boolean hasFailed() { return state == LoaderState.FAILED; }
    }

    /**
     * Builds a playlist with the given id, name and text fields and one track per file of the
     * arrays given to addTracks. A cancel from another thread stops addTracks or build.
     */
    public static class PlaylistExpander {
        public String author = "", category = "", artwork = "", info = "", extra = "", details = "", options = "";
        private final String id;
        private final String name;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean running;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Titles, descriptions and types are taken at the file's index, "" where an array is shorter. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = running = true;
            for(int i = 0; i < files.length && !cancelled; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            running = false;
            return this;
        }

        private static String at(String[] values, int index) {
            return index < values.length ? values[index] : "";
        }

        /** Returns the playlist, or null when cancelled. */
        public Playlist build() {
            started = running = true;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.info = info;
            playlist.extra = extra;
            playlist.details = details;
            playlist.options = options;
            playlist.tracks.addAll(tracks);
            running = false;
            return cancelled ? null : playlist;
        }

        public void cancel() { cancelled = true; }
        public boolean isCancelled() { return cancelled; }
        public boolean isPending() { return !started; }
        public boolean isRunning() { return running; }
    }
}
