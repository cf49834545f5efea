/*
 * Keeps a cache of downloaded audio files, keyed by source URL, in an AudioCacheMap, and passes
 * the slow work to other services: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read named cache files, and AudioCacheUpdater records downloads in a
 * cache file that is not the active one. Results come back as local broadcasts to four inner
 * receivers registered in onCreate. These update item status, the pending-download set and the
 * foreground counter, then send AudioCache.broadcast.* events on to clients. A static registry
 * maps cache file names to maps, change and save timestamps decide when a save is due, and each
 * download handed to FileDownloader keeps the service in the foreground until its finish, cancel
 * or error broadcast arrives.
 */
package com.norlatia.djopus.goyangbodinandalia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The public final methods below act on whichever map is in cache at the moment of the call, so a
 * switchCacheFile or a merge-and-delete load changes what every later query and update sees.
 */
public class AudioCacheService extends Service implements AudioCacheControl {

    /**
     * Assigned in onCreate; every broadcast method dereferences it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Name of the active cache file, set only at the end of activateCache. While it is empty,
     * switchCacheFile treats the next file as the first one and merges the entries collected so
     * far into it. download sends this name with each request, and FileDownloaderReceiver compares
     * the echoed name against it.
     */
    private String currentFilename = "";
    /**
     * Turns AudioCacheMap deletion results into client broadcasts. It is attached to every map the
     * service makes active, whether new or taken from the registry.
     */
    private AudioCacheMap.DeleteListener cacheListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(
                String ssUrl,
                String ssPath,
                boolean bDeleted
        ) {
            // A successful delete is reported as DELETED with URL and path. A failure becomes an
            // ERROR broadcast whose message names the path that could not be removed.
            if ( bDeleted ) {
                broadcastDeleted(ssUrl, ssPath);
            } else {
                broadcastErrorMessage(
                        ssUrl,
                        getString(R.string.unable_to_delete_file, ssPath)
                );
            }
        }
    };
    /**
     * Built when the service object is constructed, before onCreate. onCreate replaces it only
     * when it is null or the EMPTY sentinel, and attaches the status listener there rather than
     * here.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), cacheListener);

    /**
     * URLs whose download has been handed off or reported as DOWNLOADING and has not yet finished,
     * been cancelled or failed. It is null rather than empty when nothing is pending: every
     * remover sets it back to null at size zero, and isPending checks for null.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of unmatched showForegroundNotification calls. Each release decrements it and clamps
     * it at zero, so an extra release cannot drive it negative.
     */
    private int foregroundCount;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Stamped by status changes and by loads. hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only by a successful save, to the time that save started, not the time it ended.
     */
    private long lastSaveTime;
    /**
     * Stamped in startSaving just before the saver service is started.
     */
    private long saveStartTime;

    /**
     * Static, so registered maps outlive any single service instance. It is created lazily by
     * putCacheMap. ConcurrentHashMap rejects null keys and values, which is why putCacheMap
     * refuses empty names and turns a null map into a removal.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the save in flight. Only result broadcasts for this name are acted on, and
     * startSaving will not start a second save of the same name while it is set.
     */
    private String savingFilename;
    /**
     * Name of the plain load in flight. loadFile skips a request for this name, and the loader
     * receiver matches its cancel and error results against it.
     */
    private String loadingFilename;
    /**
     * When not empty, the save receiver starts a load for this name once the current save ends,
     * whatever the outcome of that save.
     */
    private String pendingLoadFilename = "";

    /**
     * All four receivers are created and registered in onCreate and unregistered and nulled in
     * onDestroy. The null checks keep a receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Attached to the active map. Each status change stamps lastChangeTime, so the next
     * saveIfChanged writes the file, and it is then sent out as a STATUS_CHANGE broadcast and to
     * the optional listener.
     */
    private StatusListener cacheStatusListener = new StatusListener() {

        @Override
        public void onStatusChange(String ssKey, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(ssKey, status);
            if ( listener != null ) {
                listener.onStatusChange(ssKey, status);
            }
        }
    };
    /**
     * Optional extra observer of status changes; while it is null, only the broadcast is sent.
     */
    private StatusListener listener;

    /**
     * Handles the outcome of AudioCacheUpdater jobs started by startSetDownloaded. The KEY extra
     * carries the source URL, because startSetDownloaded fills KEY with ssFromUrl.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A recorded download fires the autoplay PendingIntent first and then broadcasts
            // DOWNLOADED. If the URL was still pending here, one foreground slot is also released.
            // startSetDownloaded copies all of the downloader's extras into the updater request,
            // including the AUTOPLAY ones.
            if ( "com.norlatia.djopus.goyangbodinandalia.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String ssFilename = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.KEY");
                if ( ssFilename != null && ssFilename.length() > 0 ) {
                    String ssPath = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.PATH");
                    if ( intent.getBooleanExtra("com.norlatia.djopus.goyangbodinandalia.extra.AUTOPLAY", false) ) {
                        PendingIntent pendingIntent =
                                intent.getParcelableExtra("com.norlatia.djopus.goyangbodinandalia.extra.AUTOPLAY_INTENT");
                        if ( pendingIntent != null ) {
                            try {
                                // A cancelled PendingIntent only skips playback; the bookkeeping
                                // below still runs.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException exception) {
                                // ignored: the autoplay target was cancelled
                            }
                        }
                    }
                    // Only a URL this service counted as pending releases a foreground slot, so a
                    // result for a download started elsewhere cannot unbalance foregroundCount.
                    if ( isPending(ssFilename) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(ssFilename);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(ssFilename, ssPath);
                        --foregroundCount;
                        // When the last outstanding download ends, unsaved changes are written and
                        // the notification is removed along with the foreground state.
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(ssFilename, ssPath);
                    }
                }
            } else if ( "com.norlatia.djopus.goyangbodinandalia.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String ssFilename = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.KEY");
                if ( ssFilename != null && ssFilename.length() > 0 && isPending(ssFilename) ) {
                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove(ssFilename);
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ( "com.norlatia.djopus.goyangbodinandalia.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String ssFilename = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.KEY");
                if ( ssFilename != null && ssFilename.length() > 0 && isPending(ssFilename) ) {
                    if ( pendingDownloads != null ) {
                        pendingDownloads.remove(ssFilename);
                        if ( pendingDownloads.isEmpty() ) {
                            pendingDownloads = null;
                        }
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Reacts to FileDownloader broadcasts. An event counts when the download was started for the
     * active cache file, or when the active map already holds the URL. Other events are ignored,
     * apart from the hand-off of finished downloads to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean currentAudioCacheFile = false;
            String audioCacheFilename =
                    intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.AUDIO_CACHE_FILENAME");
            // A null extra, or a name other than the active one, leaves this false. For example, a
            // download started under file A and finished after a switch to file B is handled here
            // only if B's map holds the URL.
            if ( audioCacheFilename != null && audioCacheFilename.equals(currentFilename) ) {
                currentAudioCacheFile = true;
            }
            // This check is a separate if, not part of the else-if chain below. Adding the URL to
            // the pending set again is harmless, because download already put it there and the set
            // ignores duplicates.
            if ( "com.norlatia.djopus.goyangbodinandalia.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String ssFromUrl = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.FROM_URI");
                if ( ssFromUrl != null && ssFromUrl.length() > 0 && (currentAudioCacheFile || cache.hasItem(ssFromUrl)) ) {
                    String ssToFile = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.TO_PATH");
                    cache.setStatus(ssFromUrl, CacheItem.Status.DOWNLOADING);
                    addPendingDownload(ssFromUrl);
                    broadcastDownloading(ssFromUrl, ssToFile);
                }
            }
            // Has two parts that can both run. The first updates the active map when the event
            // belongs to it. The second passes any download not started for the active file to
            // AudioCacheUpdater, so that it is also recorded in the file it was started for.
            if ( "com.norlatia.djopus.goyangbodinandalia.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String ssFromUrl = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.FROM_URI");
                if ( ssFromUrl != null && ssFromUrl.length() > 0 ) {
                    if ( currentAudioCacheFile || cache.hasItem(ssFromUrl) ) {
                        String ssToFile = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.TO_PATH");
                        // The cached flag is set before the status, so anything reacting to the
                        // DOWNLOADED status already finds the file marked present.
                        cache.setCached(ssFromUrl, true);
                        cache.setStatus(ssFromUrl, CacheItem.Status.DOWNLOADED);
                        if ( intent.getBooleanExtra("com.norlatia.djopus.goyangbodinandalia.extra.AUTOPLAY", false) ) {
                            PendingIntent pendingIntent =
                                    intent.getParcelableExtra("com.norlatia.djopus.goyangbodinandalia.extra.AUTOPLAY_INTENT");
                            if ( pendingIntent != null ) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException exception) {
                                    // ignored: the autoplay target was cancelled
                                }
                            }
                        }
                        // Worked out before the URL is removed below, because after removal
                        // isPending would return false and the foreground slot would never be
                        // released.
                        boolean removeForeground = currentAudioCacheFile || isPending(ssFromUrl);
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(ssFromUrl);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(ssFromUrl, ssToFile);
                        if ( removeForeground ) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // startSetDownloaded does nothing when the echoed file name is null or empty,
                    // so a download that carried no cache file name ends here.
                    if ( !currentAudioCacheFile ) {
                        String ssToFile = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.TO_PATH");
                        startSetDownloaded(audioCacheFilename, ssFromUrl, ssToFile, intent);
                    }
                }
            } else if ( "com.norlatia.djopus.goyangbodinandalia.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String ssFromUrl = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.FROM_URI");
                if ( ssFromUrl != null && ssFromUrl.length() > 0 && (currentAudioCacheFile || cache.hasItem(ssFromUrl)) ) {
                    long lProgressBytes = intent.getLongExtra("com.norlatia.djopus.goyangbodinandalia.extra.PROGRESS_BYTES", 0);
                    long lTotalBytes = intent.getLongExtra("com.norlatia.djopus.goyangbodinandalia.extra.TOTAL_BYTES", 0);
                    String ssToFile = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.TO_PATH");
                    String ssFile = ssToFile != null ? ssToFile : "";
                    // Keeps only the last path segment, and falls back to a backslash when the
                    // path has no forward slash. For "/data/cache/a1.mp3", lastIndexOf('/') is 11
                    // and the text becomes "a1.mp3"; a path with neither separator is shown whole.
                    if (ssToFile != null) {
                        // show only the file name part of the path
                        int i = ssToFile.lastIndexOf('/');
                        if (i < 0) {
                            i = ssToFile.lastIndexOf('\\');
                        }
                        if (i >= 0) {
                            ssFile = ssToFile.substring(i + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(ssFile)
                            .setProgress((int) lTotalBytes, (int) lProgressBytes, false)
                            .build();
                    // Uses the same id that startForeground used, so the foreground notification
                    // is replaced in place rather than a second one being added.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ( "com.norlatia.djopus.goyangbodinandalia.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String ssFromUrl = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.FROM_URI");
                if ( ssFromUrl != null && ssFromUrl.length() > 0 && (currentAudioCacheFile || cache.hasItem(ssFromUrl)) ) {
                    cache.setStatus(ssFromUrl, CacheItem.Status.CANCELLED);
                    // The slot is released for the active file even when the URL is not pending.
                    // The clamp at zero absorbs any surplus decrement.
                    if ( currentAudioCacheFile || isPending(ssFromUrl) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(ssFromUrl);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ( "com.norlatia.djopus.goyangbodinandalia.FileDownloader.broadcast.ERROR".equals(action) ) {
                String ssFromUrl = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.FROM_URI");
                if ( ssFromUrl != null && ssFromUrl.length() > 0 && (currentAudioCacheFile || cache.hasItem(ssFromUrl)) ) {
                    cache.setStatus(ssFromUrl, CacheItem.Status.ERROR);
                    String ssMessage = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.ERROR_MESSAGE");
                    // A non-empty ERROR_MESSAGE from the downloader is passed on to clients;
                    // otherwise a bare ERROR broadcast is sent.
                    if ( ssMessage != null && ssMessage.length() > 0 ) {
                        broadcastErrorMessage(ssMessage);
                    } else {
                        broadcastError();
                    }
                    if ( currentAudioCacheFile || isPending(ssFromUrl) ) {
                        if ( pendingDownloads != null ) {
                            pendingDownloads.remove(ssFromUrl);
                            if ( pendingDownloads.isEmpty() ) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. Plain loads come from loadFile for the active file name.
     * Merge-and-delete loads come from loadIfNotMissing and are flagged with MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.norlatia.djopus.goyangbodinandalia.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String ssFilename = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILENAME");
                if ( ssFilename != null && ssFilename.length() > 0 ) {
                    // A merge-and-delete load folds another file's entries into the active cache.
                    // The merged map becomes active under currentFilename, and the source file is
                    // then deleted from disk, flagged as not found and dropped from the registry.
                    // currentFilename itself does not change.
                    if ( intent.getBooleanExtra("com.norlatia.djopus.goyangbodinandalia.extra.MERGE_AND_DELETE", false) ) {
                        // A merge of the active file into itself is skipped.
                        if ( !ssFilename.equals(currentFilename) ) {
                            AudioCacheMap newMap = getCacheMap(ssFilename);
                            // With no map registered under the loaded name, the result is ignored
                            // and nothing is deleted or flagged.
                            if ( newMap != null ) {
                                newMap.deleteListener = cacheListener;
                                newMap.statusListener = cacheStatusListener;
                                // Guards against merging a map into itself when the registry
                                // already hands back the active map.
                                if ( newMap != cache && cache != null ) {
                                    newMap.merge(cache);
                                }
                                cache = newMap;
                                // The merged map is registered under the active name, so a later
                                // save or a switch back to this name finds it.
                                putCacheMap(currentFilename, cache);
                                File file = getFileStreamPath(ssFilename);
                                String ssPath = file.getAbsolutePath();
                                if ( file.exists() ) {
                                    // The source file is deleted asynchronously; the outcome is
                                    // not used.
                                    new FileDeleteTask(new FileDeleteTask.ResultListener(){
                                        @Override
                                        public void onResult(boolean bResult){
                                            // nothing to do once the merged file is removed
                                        }
                                    }).execute(ssPath);
                                }
                                // Flags the source file, so that loadIfNotMissing will not try to
                                // merge it again.
                                markNotFound(AudioCacheService.this, ssFilename);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(ssFilename);
                                }
                                // Marks the merged content as unsaved, so that the next
                                // saveIfChanged writes it under the active name.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(ssFilename);
                            }
                        }
                    } else if (ssFilename.equals(currentFilename)) {
                        // activateCache normally finds the map it registered before the load and
                        // reuses it. If that entry is gone, it creates and registers a new map and
                        // calls loadFile, which is skipped because loadingFilename still holds
                        // this name until it is cleared just below.
                        activateCache(ssFilename, true);
                        if (ssFilename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(ssFilename);
                        loadingFilename = "";
                    }
                }
            } else if ( "com.norlatia.djopus.goyangbodinandalia.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                // Only the cancellation of the tracked plain load is passed on to clients.
                String ssFilename = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILENAME");
                if ( ssFilename != null && ssFilename.equals(loadingFilename) ) {
                    broadcastCancelled(ssFilename);
                    loadingFilename = "";
                }
            } else if ( "com.norlatia.djopus.goyangbodinandalia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                String ssFilename = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILENAME");
                // A merge load that finds no file flags the name, so that later loadIfNotMissing
                // calls skip it. A plain load for the tracked name reports an error instead.
                if ( intent.getBooleanExtra("com.norlatia.djopus.goyangbodinandalia.extra.MERGE_AND_DELETE", false) ) {
                    markNotFound(AudioCacheService.this, ssFilename);
                } else if ( ssFilename != null && ssFilename.equals(loadingFilename) ) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ( "com.norlatia.djopus.goyangbodinandalia.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String ssFilename = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILENAME");
                // Errors from merge loads are dropped silently. Only a failure of the tracked
                // plain load is reported.
                if ( !intent.getBooleanExtra("com.norlatia.djopus.goyangbodinandalia.extra.MERGE_AND_DELETE", false) &&
                        ssFilename != null && ssFilename.equals(loadingFilename) ) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the outcome of saves started by startSaving. A result for any name other than
     * savingFilename is ignored. Every outcome for the tracked name clears it and then runs a
     * deferred load, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.norlatia.djopus.goyangbodinandalia.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String ssFilename = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILENAME");
                if ( ssFilename != null && ssFilename.equals(savingFilename) ) {
                    // Only a successful save moves this stamp, to the time the save started, so
                    // changes made while it ran stay unsaved. After a cancelled or failed save,
                    // hasUnsavedChanges stays true and the next saveIfChanged retries.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(ssFilename);
                    savingFilename = "";
                    if ( pendingLoadFilename != null && pendingLoadFilename.length() > 0 ) {
                        // loadFile already clears pendingLoadFilename when the names match. The
                        // reset below also covers the case where loadFile skipped the request
                        // because that name was already loading.
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ( "com.norlatia.djopus.goyangbodinandalia.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String ssFilename = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILENAME");
                if ( ssFilename != null && ssFilename.equals(savingFilename) ) {
                    broadcastCancelled(ssFilename);
                    savingFilename = "";
                    if ( pendingLoadFilename != null && pendingLoadFilename.length() > 0 ) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            } else if ( "com.norlatia.djopus.goyangbodinandalia.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String ssFilename = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILENAME");
                if ( ssFilename != null && ssFilename.equals(savingFilename) ) {
                    broadcastError();
                    savingFilename = "";
                    if ( pendingLoadFilename != null && pendingLoadFilename.length() > 0 ) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Every AudioCacheMap created by this class gets this value, 1024; its unit is defined by
     * AudioCacheMap.
     */
    static int defaultCacheSize() {
        return 1 * 1024;
    }

    /**
     * Repeated calls reuse the same notification id, so after the first call each one only
     * replaces the visible notification while the counter goes up.
     */
    private void showForegroundNotification(Notification notification) {
        // Every call must be matched by one decrement in a finished, cancelled or failed branch of
        // the receivers. The service leaves the foreground only when the count is back to zero.
        // download() calls this only when it hands a download to FileDownloader, after its early
        // returns.
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Asks AudioCacheUpdater to mark a finished download in a cache file that is not active, and
     * does nothing unless all three strings are non-empty. The result comes back to
     * AudioCacheUpdaterReceiver.
     */
    private void startSetDownloaded(String audioCacheFilename, String ssFromUrl, String ssToFile, Intent intent) {
        if ( audioCacheFilename != null && audioCacheFilename.length() > 0 &&
                ssFromUrl != null && ssFromUrl.length() > 0 &&
                ssToFile != null && ssToFile.length() > 0 ) {
            Intent updateIntent = new Intent(
                    "com.norlatia.djopus.goyangbodinandalia.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null,
                    getApplicationContext(),
                    AudioCacheUpdater.class
            );
            if ( intent != null ) {
                // The downloader's extras are copied first, so the three values written after them
                // override any copied values under the same keys.
                updateIntent.putExtras(intent.getExtras());
            }
            updateIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            updateIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.KEY", ssFromUrl);
            updateIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.PATH", ssToFile);
            // Started as a foreground service, so on API 26 and later the updater has to call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, updateIntent);
        }
    }

    /**
     * Registers a map under a cache file name, or removes the entry when map is null. An empty or
     * null name is ignored.
     */
    public static void putCacheMap(String ssFilename, AudioCacheMap map) {
        if ( ssFilename == null || ssFilename.length() == 0 ) {
            return;
        }
        if ( cacheMaps == null ) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if ( map != null ) {
            cacheMaps.put(ssFilename, map);
        } else {
            cacheMaps.remove(ssFilename);
        }
    }

    /**
     * Returns null for an empty name, an unknown name, or a registry that was never created.
     */
    public static AudioCacheMap getCacheMap(String ssFilename) {
        if ( ssFilename != null && ssFilename.length() > 0 && cacheMaps != null ) {
            return cacheMaps.get(ssFilename);
        }
        return null;
    }

    /**
     * Writes "notfound_" plus the file name as true in the private "AudioCacheService"
     * preferences, which loadIfNotMissing reads. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String ssFilename) {
        if ( ssFilename == null || ssFilename.length() == 0 ) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(
                "AudioCacheService",
                Context.MODE_PRIVATE
        );
        if ( preferences == null ) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        if ( editor == null ) {
            return;
        }
        editor.putBoolean("notfound_"+ssFilename, true);
        editor.apply();

    }

    /**
     * The FILE extra is an empty string here, so clients receive an ERROR with no message.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norlatia.djopus.goyangbodinandalia.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * This overload puts the message under FILE, whereas the two-argument overload below puts the
     * message under ERROR_MESSAGE and the URL under FILE. A client has to read both keys to cover
     * both kinds of error.
     */
    private void broadcastErrorMessage(String ssErrorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norlatia.djopus.goyangbodinandalia.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILE", ssErrorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastErrorMessage(String ssAudioCacheFilename, String ssErrorMessage) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norlatia.djopus.goyangbodinandalia.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.ERROR_MESSAGE", ssErrorMessage);
        broadcastIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILE", ssAudioCacheFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH keys as the downloader's own broadcasts, so a client can
     * parse every download event in the same way.
     */
    private void broadcastDownloading(String ssFromUrl, String ssToFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norlatia.djopus.goyangbodinandalia.AudioCache.broadcast.DOWNLOADING");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.FROM_URI", ssFromUrl);
        broadcastIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.TO_PATH", ssToFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String ssFromUrl, String ssToFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norlatia.djopus.goyangbodinandalia.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.FROM_URI", ssFromUrl);
        broadcastIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.TO_PATH", ssToFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by download when the requested file already exists on disk, instead of starting
     * FileDownloader.
     */
    private void broadcastAlreadyInCache(String ssFromUrl, String ssToFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norlatia.djopus.goyangbodinandalia.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.FROM_URI", ssFromUrl);
        broadcastIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.TO_PATH", ssToFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by both deletion paths: through cacheListener for map-driven deletes, and through
     * deleteCachedFile's task.
     */
    final void broadcastDeleted(String ssFromUrl, String ssToFile) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norlatia.djopus.goyangbodinandalia.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.FROM_URI", ssFromUrl);
        broadcastIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.TO_PATH", ssToFile);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status goes out as its enum name, which a receiver can turn back with
     * CacheItem.Status.valueOf. The FILE extra holds the item key, that is the source URL.
     */
    private void broadcastStatusChange(String ssFilename, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.norlatia.djopus.goyangbodinandalia.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.STATUS", status.name());
        intent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILE", ssFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String ssFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norlatia.djopus.goyangbodinandalia.AudioCache.broadcast.SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILENAME", ssFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(String ssFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norlatia.djopus.goyangbodinandalia.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILENAME", ssFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by cancelled loads and cancelled saves, so a client sees only the FILENAME and cannot
     * tell which operation ended.
     */
    final void broadcastCancelled(String ssFilename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.norlatia.djopus.goyangbodinandalia.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILENAME", ssFilename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Example: a change at 100, a save started at 150, another change at 160 and the save reported
     * at 200 leave lastSaveTime at 150. Since 160 > 150, the file still counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused by every notification of this service. Each use sets its own content
     * text, because values set earlier stay on the builder. The "audio_cache" id matches the
     * channel created in onCreate, and setOnlyAlertOnce keeps progress updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if ( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * With no registered map for the name, a fresh map is registered and a load from disk starts.
     * Otherwise the registered map is reused. With bRemoveCurrent set, the entries in use are
     * merged into the fresh or reused map. currentFilename changes only after the switch.
     */
    private void activateCache(String ssFilename, boolean bRemoveCurrent) {
        AudioCacheMap newMap = getCacheMap(ssFilename);
        if ( newMap == null ) {
            // The outgoing map is kept, so its entries can be merged into the new one.
            AudioCacheMap current = cache;
            cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
            if ( bRemoveCurrent && current != null ) {
                cache.merge(current);
            }
            cache.statusListener = cacheStatusListener;
            // The new map is registered before the load starts, so the loader's LOADED result
            // finds it under this name.
            putCacheMap(ssFilename, cache);
            loadFile(ssFilename);
        } else {
            // A map taken from the registry may have had its listeners cleared in onDestroy, so
            // both are attached again here.
            newMap.deleteListener = cacheListener;
            newMap.statusListener = cacheStatusListener;
            if ( bRemoveCurrent && cache != null && newMap != cache ) {
                newMap.merge(cache);
            }
            cache = newMap;
        }
        currentFilename = ssFilename;
    }

    /**
     * Starts an AudioCacheSaver run for the given map under the given name, and skips it when that
     * name is already being saved. The intent carries only the name; the map is put in the
     * registry under that name first. A save of a different name replaces savingFilename, and from
     * then on the result of the earlier save is ignored.
     */
    private void startSaving(String ssFilename, AudioCacheMap map) {
        if ( ssFilename != null && ssFilename.length() > 0 &&
                map != null &&
                !ssFilename.equals(savingFilename) ) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCacheMap(ssFilename, map);
            saveIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILENAME", ssFilename);
            savingFilename = ssFilename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Saves the active map under currentFilename only when something changed after the last
     * successful save. startSaving ignores an empty name, so nothing is written before a file is
     * active.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Saves the active map under any name. switchCacheFile uses this to write the outgoing map
     * under its old name while cache still points to it.
     */
    private void saveCacheFile(String ssFilename) {
        startSaving(ssFilename, cache);
    }

    /**
     * These accessors return empty or false defaults when cache is null, which is the case after
     * onDestroy.
     */
    public final String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }

    public final boolean isAvailable(String ssFromUrl) {
        return cache != null ? cache.hasItem(ssFromUrl) : false;
    }

    public final boolean hasCachedFile(String ssFromUrl) {
        return cache != null ? cache.isCached(ssFromUrl) : false;
    }

    public final String getCachedPath(String ssFromUrl) {
        return cache != null ? cache.getPath(ssFromUrl) : "";
    }

    public final String getTempPath(String ssToUrl) {
        return cache != null ? cache.getTempPath(ssToUrl) : "";
    }

    /**
     * CacheItem.empty() stands in when no map is active, so callers get an item back rather than
     * null.
     */
    public final CacheItem getCacheItem(String ssFromUrl) {
        return cache != null ?
                cache.getItem(ssFromUrl) : CacheItem.empty();
    }

    public final void setItemFlag(String ssFromUrl, boolean bValue) {
        if ( cache != null ) {
            cache.setCached(ssFromUrl, bValue);
        }
    }

    public final void setItemInt(String ssFromUrl, int iValue) {
        if ( cache != null ) {
            cache.setInt(ssFromUrl, iValue);
        }
    }

    public final void setItemState(String ssFromUrl, int iIndex, CacheItem.Status status) {
        if ( cache != null ) {
            cache.setState(ssFromUrl, iIndex, status);
        }
    }

    public final void setItemStatus(String ssFromUrl, CacheItem.Status status) {
        if ( cache != null ) {
            cache.setStatus(ssFromUrl, status);
        }
    }

    /**
     * Starts a plain load unless the name is empty or is already loading. Started with
     * startService rather than as a foreground service. The result is handled in
     * AudioCacheLoaderReceiver.
     */
    final void loadFile(String ssFilename) {
        if ( ssFilename != null && ssFilename.length() > 0 &&
                !ssFilename.equals(loadingFilename) ) {
            Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILENAME", ssFilename);
            loadingFilename = ssFilename;
            startService(loadIntent);
            // A load started here satisfies any deferred request for the same name.
            if ( ssFilename.equals(pendingLoadFilename) ) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * ssFilename must not be null, since its length is read first. There are three cases. The same
     * name does nothing. With no active name yet, the new file adopts the current entries through
     * a merge. Otherwise the outgoing map is registered and saved under its old name, and the new
     * file is activated without a merge.
     */
    public final void switchCacheFile(String ssFilename) {
        if ( ssFilename.length() > 0 ) {
            if ( cache != null ) {
                if ( ssFilename.equals(currentFilename) ) {
                    return;
                }
                if ( currentFilename == null || currentFilename.length() <= 0 ) {
                    activateCache(ssFilename, true);
                    return;
                }
                // Registering the outgoing map lets a later switch back to this name reuse it from
                // memory instead of loading it from disk.
                putCacheMap(currentFilename, cache);
                saveCacheFile(currentFilename);
            }
            // Also reached when cache is null; activateCache then creates a new map and starts a
            // load.
            activateCache(ssFilename, false);
        }
    }

    /**
     * ssFilename must not be null. A file that is flagged as not found, or that is already active,
     * is skipped. Otherwise a merge-and-delete load starts, and AudioCacheLoaderReceiver folds its
     * entries into the active cache. This load is not tracked in loadingFilename.
     */
    public final void loadIfNotMissing(String ssFilename) {
        if ( ssFilename.length() > 0 ) {
            boolean bNotFound = false;
            SharedPreferences preferences = getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
            );
            if ( preferences != null ) {
                bNotFound = preferences.getBoolean("notfound_" + ssFilename, false);
            }
            if ( !bNotFound && !ssFilename.equals(currentFilename) ) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILENAME", ssFilename);
                loadIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Creates the ArraySet on first use, since the set is null while nothing is pending. Adding a
     * URL that is already present has no effect.
     */
    private void addPendingDownload(String ssFromUrl) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(ssFromUrl);
    }

    final boolean isPending(String ssFromUrl) {
        return pendingDownloads != null && ssFromUrl != null && pendingDownloads.contains(ssFromUrl);
    }

    /**
     * Returns true when the URL is already pending, when a cached copy exists on disk, or when the
     * download was handed to FileDownloader. Returns false for an empty URL, for no active map, or
     * for no connection.
     */
    public final boolean download(String ssFromUrl, boolean bOverWrite, boolean bAutoPlay, PendingIntent pendingIntent) {

        // Comes before the null checks because isPending accepts null, and it keeps a second
        // request for the same URL from counting twice toward the foreground state.
        if ( isPending(ssFromUrl) ) {
            return true;
        }

        if ( cache == null || ssFromUrl == null || ssFromUrl.length() <= 0 ) {
            return false;
        }

        // A URL marked cached whose file has vanished falls through and is downloaded again.
        if (!bOverWrite && cache.isCached(ssFromUrl)) {
            String ssToFile = cache.getPath(ssFromUrl);
            File file = new File(ssToFile);
            if ( file.exists() ) {
                cache.setStatus(ssFromUrl, CacheItem.Status.READY);
                broadcastAlreadyInCache(ssFromUrl, ssToFile);
                return true;
            }
        }


        if ( !ConnectionCheck.isConnected() ) {
            return false;
        }

        // Set before the hand-off, so cancelDownload already treats the item as active while it
        // waits for the downloader.
        cache.setStatus(ssFromUrl, CacheItem.Status.QUEUED);
        String ssCacheDir = cache.getDirectory();
        (new File(ssCacheDir)).mkdirs();
        // The file name is stored before the path is read for TO_PATH, so getPath returns the new
        // location.
        String ssFile = cache.makeFilename(ssFromUrl);
        cache.setFilename(ssFromUrl, ssFile);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.FROM_URI", ssFromUrl);
        downloadIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.TO_PATH", cache.getPath(ssFromUrl));
        downloadIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.AUTOPLAY", bAutoPlay);
        // Echoed back by the downloader; its receiver uses this name to tell active-file downloads
        // from downloads started under another file.
        downloadIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.TIMESTAMP", System.currentTimeMillis());
        if ( pendingIntent != null ) {
            downloadIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.AUTOPLAY_INTENT", pendingIntent);
        }
        // The downloader gets OVERWRITE false in every case; bOverWrite only decides whether an
        // existing cached copy ends the call early above.
        downloadIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra(
                "com.norlatia.djopus.goyangbodinandalia.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes
        );
        // The shared builder may still show an earlier file's name, so the text is cleared before
        // the notification is first shown.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        // Goes into the foreground before starting the downloader. Each call here is balanced by
        // one release when the download's DOWNLOADED, CANCELLED or ERROR broadcast arrives.
        showForegroundNotification(notification);
        startService(downloadIntent);
        addPendingDownload(ssFromUrl);
        return true;
    }

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String ssFromUrl) {
        return download(ssFromUrl, false, false, null);
    }

    /**
     * Sends a cancel only when the item is QUEUED or DOWNLOADING. The pending entry and the
     * foreground slot are released later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String ssFromUrl) {
        if ( cache == null || ssFromUrl == null || ssFromUrl.length() <= 0 ) {
            return;
        }

        boolean bActive = false;
        CacheItem.Status status = cache.getStatus(ssFromUrl);
        if ( status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING ) {
            bActive = true;
        }
        if ( bActive ) {
            Intent cancelIntent = new Intent(
                    "com.norlatia.djopus.goyangbodinandalia.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class
            );
            cancelIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.FROM_URI", ssFromUrl);
            cancelIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.norlatia.djopus.goyangbodinandalia.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
    }

    public final boolean deleteCachedFile(String ssFromUrl) {
        // Returns false for an empty URL and for an item not marked cached.
        if ( cache == null || ssFromUrl == null || ssFromUrl.length() <= 0 ) {
            return false;
        }
        if (cache.isCached(ssFromUrl)) {
            String ssToFile = cache.getPath(ssFromUrl);
            // When the item is marked cached but has no path, nothing changes and the method still
            // returns true.
            if ( ssToFile != null && ssToFile.length() > 0 ) {
                File file = new File(ssToFile);
                if ( file.exists() ) {
                    // Deletion runs asynchronously, so true means only that it was started. The
                    // outcome arrives later as a DELETED or ERROR broadcast, and is recorded in
                    // this map even if the service has ended meanwhile.
                    final AudioCacheMap map = cache;
                    new FileDeleteTask(new FileDeleteTask.ResultListener(){
                        @Override
                        public void onResult(boolean bResult){
                            if ( bResult ) {
                                map.setCached(ssFromUrl, false);
                                map.setStatus(ssFromUrl, CacheItem.Status.READY);
                                broadcastDeleted(ssFromUrl, ssToFile);
                            } else {
                                broadcastErrorMessage(ssFromUrl, getString(R.string.unable_to_delete_file, ssToFile));
                            }
                        }
                    }).execute(ssToFile);
                } else {
                    // The file is already gone, so the flags are cleared at once and no broadcast
                    // is sent.
                    cache.setCached(ssFromUrl, false);
                    cache.setStatus(ssFromUrl, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the platform call onRebind, rather than onBind, when clients bind
        // again later.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set up before the receivers are registered and before any broadcast can be sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectionCheck.init(this);

        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 26 and later, notifications need a channel that exists before the first notify or
        // startForeground call. This low-importance channel keeps download progress quiet and
        // hidden on the lock screen.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map built at construction, unless it is null or the EMPTY sentinel.
        if ( cache == null || cache == AudioCacheMap.EMPTY ) {
            cache = new AudioCacheMap(defaultCacheSize(), cacheListener);
        }
        cache.statusListener = cacheStatusListener;

        if ( downloaderReceiver == null ) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.norlatia.djopus.goyangbodinandalia.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.norlatia.djopus.goyangbodinandalia.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.norlatia.djopus.goyangbodinandalia.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.norlatia.djopus.goyangbodinandalia.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.norlatia.djopus.goyangbodinandalia.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if ( saverReceiver == null ) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.norlatia.djopus.goyangbodinandalia.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.norlatia.djopus.goyangbodinandalia.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.norlatia.djopus.goyangbodinandalia.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcastManager.registerReceiver(saverReceiver, filter);
            // A freshly registered receiver starts with no save tracked, so no stale name can
            // match an incoming result.
            savingFilename = "";
        }

        if ( loaderReceiver == null ) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.norlatia.djopus.goyangbodinandalia.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.norlatia.djopus.goyangbodinandalia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.norlatia.djopus.goyangbodinandalia.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.norlatia.djopus.goyangbodinandalia.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcastManager.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if ( updaterReceiver == null ) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.norlatia.djopus.goyangbodinandalia.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.norlatia.djopus.goyangbodinandalia.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.norlatia.djopus.goyangbodinandalia.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcastManager.registerReceiver(updaterReceiver, filter);
        }

    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first, so that no result broadcast touches this instance
        // after teardown.
        if ( downloaderReceiver != null ) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if ( loaderReceiver != null ) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if ( updaterReceiver != null ) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Can still start a save. The map was registered under its name by startSaving, so it
        // outlives this instance.
        saveIfChanged();
        // Detaching the listeners keeps a map that lives on in the static registry from calling
        // back into the destroyed service.
        if ( cache != null ) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // With cache null, the public accessors return their defaults.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Expects a non-null intent with an action, since the action is read without a null check.
     * START_NOT_STICKY lets the system leave the service stopped after killing it, without
     * redelivering the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // START only brings the service up, so that it exists for binding or later commands.
        if ( action.equals("com.norlatia.djopus.goyangbodinandalia.AudioCache.action.START") ) {
            return START_NOT_STICKY;
        }
        if ( action.equals("com.norlatia.djopus.goyangbodinandalia.AudioCache.action.SAVE_CACHE") ) {
            String filename = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILENAME");
            // Falls back to the active name when FILENAME is missing. For example, no extra while
            // "main" is active saves under "main"; with both empty, startSaving ignores the
            // request. The map saved is the active one in either case.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges reports changes
            // after the last successful save.
            if (!intent.getBooleanExtra("com.norlatia.djopus.goyangbodinandalia.extra.ONLY_IF_CHANGED", false) ||
                    hasUnsavedChanges()) {
                saveCacheFile(filename);
            }
        } else if ( action.equals("com.norlatia.djopus.goyangbodinandalia.AudioCache.action.LOAD_CACHE") ) {
            String filename = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadFile(filename);
        } else if ( action.equals("com.norlatia.djopus.goyangbodinandalia.AudioCache.action.SET_ITEM") ) {
            // SET_ITEM has no effect here
        } else if ( action.equals("com.norlatia.djopus.goyangbodinandalia.AudioCache.action.DOWNLOAD") ) {
            // The autoplay extras are passed to download, which sends them on to FileDownloader.
            final String ssFromUrl = intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.FROM_URI");
            final boolean bOverWrite = intent.getBooleanExtra("com.norlatia.djopus.goyangbodinandalia.extra.OVERWRITE", false);
            boolean bAutoPlay = intent.getBooleanExtra("com.norlatia.djopus.goyangbodinandalia.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.norlatia.djopus.goyangbodinandalia.extra.AUTOPLAY_INTENT");
            download(ssFromUrl, bOverWrite, bAutoPlay, pendingIntent);
        } else if ( action.equals("com.norlatia.djopus.goyangbodinandalia.AudioCache.action.DELETE") ) {
            // The boolean result of deleteCachedFile is not used here; the outcome reaches clients
            // as broadcasts.
            deleteCachedFile(intent.getStringExtra("com.norlatia.djopus.goyangbodinandalia.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

}
