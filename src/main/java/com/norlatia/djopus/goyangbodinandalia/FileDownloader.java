/*
 * Two threads share cancelTimes: onStartCommand records cancels on the main thread, while
 * onHandleIntent runs each download on the worker. A download first checks the HTTP status and
 * content type, then copies the body into the temporary file and sends throttled progress along
 * the way. It ends by renaming the file into place or deleting it. Every broadcast is built by
 * reply, which copies all of the request's extras, so receivers can tell which request an outcome
 * belongs to.
 */
package com.norlatia.djopus.goyangbodinandalia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one URL per request on the IntentService worker thread into a temporary file that
 * becomes TO_PATH only when complete. It broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR, each carrying the request's extras.
 */
public class FileDownloader extends IntentService {

    /**
     * Only onStartCommand acts on this action; a cancel has no other effect.
     */
    private static final String ACTION_CANCEL = "com.norlatia.djopus.goyangbodinandalia.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus the outcome name, for example PROGRESS or ERROR.
     */
    private static final String BROADCAST_PREFIX = "com.norlatia.djopus.goyangbodinandalia.FileDownloader.broadcast.";
    /**
     * Requests and replies use the same keys, this prefix plus a name such as FROM_URI or
     * TIMESTAMP.
     */
    private static final String EXTRA_PREFIX = "com.norlatia.djopus.goyangbodinandalia.extra.";

    /**
     * Per URL, the TIMESTAMP of its last cancel request. It stops every download of that URL
     * requested at or before that time, running or still queued.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();
    /**
     * Set in onCreate, which Android runs before any intent reaches onStartCommand or the worker.
     */
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        // The name given to IntentService for its worker thread.
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * CANCEL is taken here, on the main thread, since the worker is busy with the download it
     * stops; onHandleIntent ignores it afterwards.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String ssFromUrl = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
            if(ssFromUrl != null) {
                // A cancel without a TIMESTAMP takes its arrival time, so it stops every download
                // of that URL requested up to that moment. A later cancel replaces the earlier
                // time.
                cancelTimes.put(ssFromUrl, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel still goes to super, which queues it for the worker like any start;
        // onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String ssFromUrl, long lTimestamp) {
        Long lCancelTime = cancelTimes.get(ssFromUrl);
        // With a cancel recorded at 1000, requests stamped 900 or 1000 are stopped and a request
        // stamped 1100 runs.
        return lCancelTime != null && lCancelTime >= lTimestamp;
    }

    private Intent reply(String ssName, Intent request) {
        Intent intent = new Intent(BROADCAST_PREFIX + ssName);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request travels with the reply, FROM_URI and TIMESTAMP included.
        intent.putExtras(request);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String ssFromUrl = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        String ssToPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
        String ssAccept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
        // A request without a TIMESTAMP gets 0, so any cancel recorded for its URL stops it.
        long lTimestamp = intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0);
        ArrayList<String> unacceptableMimeTypes =
                intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
        // The download goes into a file beside the target, and the target path only appears
        // through the rename at the end.
        File tempFile = new File(ssToPath + AudioCacheMap.TEMP_SUFFIX);
        // DOWNLOADING is sent before the connection opens, so it precedes ERROR even when
        // connecting fails.
        broadcaster.sendBroadcast(reply("DOWNLOADING", intent));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ssFromUrl).openConnection();
            if(ssAccept != null) {
                connection.setRequestProperty("Accept", ssAccept);
            }
            int iCode = connection.getResponseCode();
            // Any status outside 200–299 goes to the catch below and ends as ERROR.
            if(iCode < 200 || iCode >= 300) {
                throw new IOException("HTTP " + iCode + " " + connection.getResponseMessage());
            }
            String ssType = connection.getContentType();
            if(ssType != null && unacceptableMimeTypes != null &&
                    unacceptableMimeTypes.contains(ssType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + ssType);
            }
            // An unknown length is sent as 0, which hides the notification's progress bar.
            long lTotal = Math.max(connection.getContentLength(), 0);
            long lBytes = 0;
            long lLastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int iRead;
                // The cancel check comes before every read of up to 8192 bytes.
                while(!isCancelled(ssFromUrl, lTimestamp) && (iRead = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, iRead);
                    lBytes += iRead;
                    // At most four progress broadcasts a second, the first at the first bytes.
                    long lNow = System.currentTimeMillis();
                    if(lNow - lLastProgress >= 250) {
                        lLastProgress = lNow;
                        broadcaster.sendBroadcast(reply("PROGRESS", intent)
                                .putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", lBytes)
                                .putExtra(EXTRA_PREFIX + "TOTAL_BYTES", lTotal));
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            // The loop ends either on a cancel or at the end of the stream, so the check is
            // repeated. A cancel that arrives after the last read still discards the finished
            // file.
            if(isCancelled(ssFromUrl, lTimestamp)) {
                tempFile.delete();
                broadcaster.sendBroadcast(reply("CANCELLED", intent));
            } else if(tempFile.renameTo(new File(ssToPath))) {
                broadcaster.sendBroadcast(reply("DOWNLOADED", intent));
            } else {
                // A failed rename becomes an IOException, so the catch deletes the temporary file
                // and reports ERROR.
                throw new IOException("Unable to move " + tempFile + " to " + ssToPath);
            }
        } catch (IOException exception) {
            tempFile.delete();
            String ssMessage = exception.getMessage();
            broadcaster.sendBroadcast(reply("ERROR", intent)
                    .putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", ssMessage != null ? ssMessage : exception.toString()));
        } finally {
            if(connection != null) {
                // Runs for every outcome, cancel and error included.
                connection.disconnect();
            }
        }
    }
}
