package com.norlatia.djopus.goyangbodinandalia;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's index: URL to CacheItem, in the order the items were added, holding at most
 * size items. The eldest item goes when a new one makes the map exceed its size; its cached file
 * is deleted and deleteListener told. The workers write the map to a stream and read it back as
 * JSON. Synchronized, since the saver and updater threads use the maps the service changes.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDeleted(String ssUrl, String ssPath, boolean bDeleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /** Appended to an item's path for the file FileDownloader writes until the download is complete. */
    static final String TEMP_SUFFIX = ".part";

    volatile DeleteListener deleteListener;
    volatile StatusListener statusListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            if ( size() <= capacity ) {
                return false;
            }
            CacheItem item = eldest.getValue();
            if ( item.cached ) {
                String ssPath = pathOf(item);
                boolean bDeleted = new File(ssPath).delete();
                DeleteListener listener = deleteListener;
                if ( listener != null ) {
                    listener.onDeleted(eldest.getKey(), ssPath, bDeleted);
                }
            }
            return true;
        }
    };

    public AudioCacheMap(int size, DeleteListener deleteListener) {
        this.capacity = size;
        this.deleteListener = deleteListener;
    }

    /** The item of the URL, created (and the eldest evicted if need be) when absent. */
    private CacheItem item(String ssUrl) {
        CacheItem item = items.get(ssUrl);
        if ( item == null ) {
            item = new CacheItem();
            items.put(ssUrl, item);
        }
        return item;
    }

    private String pathOf(CacheItem item) {
        return item.filename.length() > 0 ? getDirectory() + File.separator + item.filename : "";
    }

    synchronized boolean hasItem(String ssUrl) {
        return items.containsKey(ssUrl);
    }

    synchronized boolean isCached(String ssUrl) {
        return getItem(ssUrl).cached;
    }

    synchronized CacheItem getItem(String ssUrl) {
        CacheItem item = items.get(ssUrl);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.Status getStatus(String ssUrl) {
        return getItem(ssUrl).status;
    }

    synchronized void setStatus(String ssUrl, CacheItem.Status status) {
        item(ssUrl).status = status;
        StatusListener listener = statusListener;
        if ( listener != null ) {
            listener.onStatusChange(ssUrl, status);
        }
    }

    synchronized void setCached(String ssUrl, boolean bCached) {
        item(ssUrl).cached = bCached;
    }

    synchronized void setInt(String ssUrl, int iValue) {
        item(ssUrl).value = iValue;
    }

    synchronized void setState(String ssUrl, int iIndex, CacheItem.Status status) {
        item(ssUrl).states.put(iIndex, status);
    }

    synchronized void setFilename(String ssUrl, String ssFilename) {
        item(ssUrl).filename = ssFilename;
    }

    /** The cached file's path, or "" while the URL has no file name. */
    synchronized String getPath(String ssUrl) {
        return pathOf(getItem(ssUrl));
    }

    /** Where FileDownloader writes the URL's file until it is complete, or "". */
    synchronized String getTempPath(String ssUrl) {
        String ssPath = getPath(ssUrl);
        return ssPath.length() > 0 ? ssPath + TEMP_SUFFIX : "";
    }

    /**
     * A file name from the URL's last path segment, characters other than letters, digits, '.',
     * '_' and '-' replaced by '_', numbered before its extension when another URL holds it.
     */
    synchronized String makeFilename(String ssUrl) {
        String ssName = ssUrl.split("[?#]", 2)[0];
        ssName = ssName.substring(ssName.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if ( ssName.replace(".", "").length() == 0 ) {
            ssName = "file";
        }
        int iDot = ssName.lastIndexOf('.');
        String ssBase = iDot > 0 ? ssName.substring(0, iDot) : ssName;
        String ssExtension = iDot > 0 ? ssName.substring(iDot) : "";
        String ssFilename = ssName;
        for ( int i = 1; isTaken(ssFilename, ssUrl); i++ ) {
            ssFilename = ssBase + "_" + i + ssExtension;
        }
        return ssFilename;
    }

    private boolean isTaken(String ssFilename, String ssUrl) {
        for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
            if ( !entry.getKey().equals(ssUrl) && ssFilename.equals(entry.getValue().filename) ) {
                return true;
            }
        }
        return false;
    }

    /** Adds the other map's items that this one lacks. */
    synchronized void merge(AudioCacheMap other) {
        synchronized ( other ) {
            for ( Map.Entry<String, CacheItem> entry : other.items.entrySet() ) {
                if ( !items.containsKey(entry.getKey()) ) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * The app's folder "goyangbodinandalia" under Environment's public Music directory: the
     * service makes its maps with no context, so no app-private folder is at hand.
     */
    String getDirectory() {
        return new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
                "goyangbodinandalia"
        ).getAbsolutePath();
    }

    /** Writes the items, eldest first, as a JSON array. */
    synchronized void writeTo(OutputStream out) throws IOException {
        JSONArray array = new JSONArray();
        try {
            for ( Map.Entry<String, CacheItem> entry : items.entrySet() ) {
                CacheItem item = entry.getValue();
                JSONObject states = new JSONObject();
                for ( Map.Entry<Integer, CacheItem.Status> state : item.states.entrySet() ) {
                    states.put(String.valueOf(state.getKey()), state.getValue().name());
                }
                array.put(new JSONObject()
                        .put("url", entry.getKey())
                        .put("filename", item.filename)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("value", item.value)
                        .put("states", states));
            }
        } catch (JSONException exception) {
            throw new IOException(exception);
        }
        Writer writer = new OutputStreamWriter(out, "UTF-8");
        writer.write(array.toString());
        writer.flush();
    }

    /** Adds the items that writeTo wrote; anything unreadable is an IOException. */
    synchronized void readFrom(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        StringBuilder text = new StringBuilder();
        String ssLine;
        while ( (ssLine = reader.readLine()) != null ) {
            text.append(ssLine);
        }
        try {
            JSONArray array = new JSONArray(text.toString());
            for ( int i = 0; i < array.length(); i++ ) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filename = object.getString("filename");
                item.cached = object.getBoolean("cached");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.value = object.getInt("value");
                JSONObject states = object.getJSONObject("states");
                for ( Iterator<String> keys = states.keys(); keys.hasNext(); ) {
                    String ssKey = keys.next();
                    item.states.put(Integer.valueOf(ssKey), CacheItem.Status.valueOf(states.getString(ssKey)));
                }
                items.put(object.getString("url"), item);
            }
        } catch (JSONException | IllegalArgumentException exception) {
            throw new IOException(exception);
        }
    }
}
