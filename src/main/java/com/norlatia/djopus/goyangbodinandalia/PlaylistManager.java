/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one request
 * intent at a time, and reports each outcome as a local broadcast. Every step records a
 * PlaylistStatus both in a volatile field and in private SharedPreferences, so other components
 * can poll it through the static isLoading, isExpanding and isSaving helpers. A static
 * currentPlaylist links the requests: EXPAND and SAVE read it, and the loaded and expanded
 * broadcasts replace it. CANCEL is acted on in onStartCommand on the main thread, which sets a
 * flag and cancels the loader and expander that the worker checks after each step.
 */
package com.norlatia.djopus.goyangbodinandalia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {

    /**
     * Request actions, matched with equals in onHandleIntent; CANCEL is also matched in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.exampledev.djopus.goyangbodinandalia.Audioplayer_1588473770_b6cc24df39.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.exampledev.djopus.goyangbodinandalia.Audioplayer_1588473770_b6cc24df39.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.exampledev.djopus.goyangbodinandalia.Audioplayer_1588473770_b6cc24df39.PlaylistManager.action.CANCEL";
    private static final String ACTION_SAVE = "com.exampledev.djopus.goyangbodinandalia.Audioplayer_1588473770_b6cc24df39.PlaylistManager.action.SAVE";

    /**
     * Actions of the outgoing local broadcasts, each sent with CATEGORY_DEFAULT added.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.exampledev.djopus.goyangbodinandalia.Audioplayer_1588473770_b6cc24df39.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.exampledev.djopus.goyangbodinandalia.Audioplayer_1588473770_b6cc24df39.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = "com.exampledev.djopus.goyangbodinandalia.Audioplayer_1588473770_b6cc24df39.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.exampledev.djopus.goyangbodinandalia.Audioplayer_1588473770_b6cc24df39.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.exampledev.djopus.goyangbodinandalia.Audioplayer_1588473770_b6cc24df39.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Extra keys shared by incoming requests and outgoing broadcasts; FILENAME, PLAYLIST_ID and
     * STATUS appear in both directions.
     */
    private static final String EXTRA_FILENAME = "com.exampledev.djopus.goyangbodinandalia.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.exampledev.djopus.goyangbodinandalia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.exampledev.djopus.goyangbodinandalia.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.exampledev.djopus.goyangbodinandalia.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.exampledev.djopus.goyangbodinandalia.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.exampledev.djopus.goyangbodinandalia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.exampledev.djopus.goyangbodinandalia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.exampledev.djopus.goyangbodinandalia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.exampledev.djopus.goyangbodinandalia.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file that holds the last status under PREF_STATUS;
     * getActionPrefix builds on it too.
     */
    private static final String SHARED_PREF_NAME = "com.exampledev.djopus.goyangbodinandalia.Audioplayer_1588473770_b6cc24df39.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * the worker thread replaces them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static, so it outlives each service instance; it is set by setCurrentPlaylist and by the
     * loaded and expanded broadcasts.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * Set only by a CANCEL intent and never reset in this class, so it stays true for the rest of
     * this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the value last written to preferences; the error and not-loaded broadcasts send its
     * name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public PlaylistManager() {
        // The name passed to super names the IntentService's worker thread.
        super("Audioplayer_1588473770_b6cc24df39_PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent with a max age of 0, which loadPlaylist takes as any age. A
     * LOAD intent without this extra falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it was read. Stale, missing, unreadable, failed or cancelled
     * loads return null, with the status saying which; a failed open sets ERROR_LOADING, and a
     * cancelled one leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Stored in the field before open so that a CANCEL or onDestroy arriving meanwhile can
        // mark this same loader cancelled.
        playlistLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        try {
            // The clock is read before open, so the age is measured from when this load started.
            long now = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            if(!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                // Example: saved at 1,000 and now 5,000 gives 4,000 ms, which is STALE for a max
                // age of 3,000. A negative difference, meaning the saved time is later than now,
                // also gives STALE unless the max age is 0 or less.
                long timeSinceSavedMillis = now - playlistLoader.savedAtMillis;
                // A max age of zero or less accepts a saved playlist of any age
                if(maxAgeMillis <= 0 || 
                   ((timeSinceSavedMillis >= 0) && (timeSinceSavedMillis <= maxAgeMillis))) {
                    playlist = playlistLoader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist before onHandleIntent sends the
                    // loaded broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }                
            } else if(playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads whatever status any instance last committed, so it works without the service running.
     * A missing key gives UNKNOWN, and valueOf throws IllegalArgumentException if the stored text
     * names no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            String statusString = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusString);
        }

        return result;
    }

    public static String getActionPrefix() {
    	// Every ACTION_ string above begins with this prefix.
    	return SHARED_PREF_NAME + '.';
    }

    /**
     * Sets the playlist that the next EXPAND or SAVE request will read.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING and an error
     * broadcast that carries no playlist id. Otherwise the playlist is written through a new
     * loader that wraps it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so that onStartCommand can mark it cancelled; onDestroy leaves it
        // alone while the status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        try {
            playlistLoader.write(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here and also in isSaving, so during an expand both helpers return true. An
     * expand may end in a save when EXTRA_SAVE_AFTER_EXPANDING is set.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) { 
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        // Created here because every broadcast helper uses it from onHandleIntent, which runs only
        // after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is reading or writing is cancelled by setting its state directly, except
        // while the status is SAVING.
        if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // Only a pending or running expander is cancelled; one that has already finished keeps its
        // state.
        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        // Intents without an action are ignored.
        if(intent != null && (action = intent.getAction()) != null) {
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default, used when the extra is absent, is 24*60*60*1000 = 86,400,000 ms,
                // one day.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // The request fails before any new loader is created, so playlistLoader may still
                // hold one from an earlier request.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Any of three signals counts as cancelled: the flag, the loader just used, or any
                // expander the field still holds from an earlier EXPAND.
                if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null playlist goes out as NOT_LOADED, carrying the status that loadPlaylist
                // set, such as STALE or NOT_FOUND.
                if(playlist != null) {
                    broadcastPlaylistLoaded(playlist, filename);
                } else {
                    broadcastPlaylistNotLoaded(filename);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                String playlistId = null;
                // Read into a local once, so the whole expand works from one playlist even if
                // currentPlaylist is replaced meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if(sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // An absent id defaults to 0, and getStringArray throws
                    // Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only the empty string is checked, so a null filename counts as present;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean hasFilename = !"".equals(filename);
                    boolean saveAfterExpanding = hasFilename && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);                    
                    // The flag is checked once, before the arrays are read; a cancel during the
                    // build shows up later through the expander's own state.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if(resources != null) {
                            // Assigned to the field before the build so that onStartCommand and
                            // onDestroy can cancel it while it runs.
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            playlistExpander.info = sourcePlaylist.info;
                            playlistExpander.extra = sourcePlaylist.extra;
                            playlistExpander.details = sourcePlaylist.details;
                            playlistExpander.options = sourcePlaylist.options;
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checked before the result, so a cancelled build reports CANCELLED_EXPANDING
                    // even if build returned a playlist.
                    if(playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if(expandedPlaylist != null) {
                        // The order is status, then AudioService, then the broadcast, which also
                        // replaces currentPlaylist, then the optional save. A save failure
                        // therefore comes after EXPANDED has already been announced.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if(saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // Set before the checks in savePlaylist, which switches to ERROR_SAVING if
                // currentPlaylist is null or the filename is null or empty.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // Every status change in this class goes through here, which keeps the field and the
        // stored preference in step.
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void saveStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(name, status.name());
                // commit writes synchronously on the worker thread, so readStatus sees the new
                // value once setStatus returns.
                editor.commit();
            }
        }
    }



    /**
     * Replaces currentPlaylist before sending, so a receiver can fetch the loaded playlist through
     * getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

	/**
	 * Always sends the current status name, but adds the filename and playlist id only when they
	 * are non-null, so receivers must handle either one missing.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
	}

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Like broadcastPlaylistLoaded, it replaces currentPlaylist before sending, but it includes no
     * filename.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }
   
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed to super and queued, and onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
