/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Each step goes through setStatus, which keeps
 * the status in a field and in shared preferences, so the static readStatus, isLoading,
 * isExpanding and isSaving can query it from any context. The playlist that was loaded or expanded
 * is held in the static currentPlaylist, which expand and save requests read, so a load or
 * setCurrentPlaylist must come first for those to succeed. A cancel request skips the queue in
 * onStartCommand and flags the running loader and expander.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1602780928_f581c894c8_PlaylistManager extends IntentService {
	/**
	 * Request actions: CANCEL is acted on in onStartCommand, and the other three in
	 * onHandleIntent.
	 */
	public static final String ACTION_LOAD             = "com.norlatia.djopus.goyangbodinandalia.Audioplayer_1602780928_f581c894c8.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND           = "com.norlatia.djopus.goyangbodinandalia.Audioplayer_1602780928_f581c894c8.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE             = "com.norlatia.djopus.goyangbodinandalia.Audioplayer_1602780928_f581c894c8.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL           = "com.norlatia.djopus.goyangbodinandalia.Audioplayer_1602780928_f581c894c8.PlaylistManager.action.CANCEL";

	/**
	 * Outgoing local broadcasts, each sent with CATEGORY_DEFAULT; LOADED carries filename and
	 * playlist id, NOT_LOADED carries status and filename.
	 */
	public static final String ACTION_PLAYLIST_LOADED  = "com.norlatia.djopus.goyangbodinandalia.Audioplayer_1602780928_f581c894c8.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = "com.norlatia.djopus.goyangbodinandalia.Audioplayer_1602780928_f581c894c8.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED = "com.norlatia.djopus.goyangbodinandalia.Audioplayer_1602780928_f581c894c8.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED   = "com.norlatia.djopus.goyangbodinandalia.Audioplayer_1602780928_f581c894c8.PlaylistManager.broadcast.PLAYLIST_SAVED";
	/**
	 * ERROR carries the status name, plus the filename or playlist id when one is known.
	 */
	public static final String ACTION_ERROR            = "com.norlatia.djopus.goyangbodinandalia.Audioplayer_1602780928_f581c894c8.PlaylistManager.broadcast.ERROR";

	/**
	 * These keys use a shorter prefix than the actions, so they do not start with
	 * getActionPrefix().
	 */
	public static final String EXTRA_FILENAME          = "com.norlatia.djopus.goyangbodinandalia.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID       = "com.norlatia.djopus.goyangbodinandalia.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS            = "com.norlatia.djopus.goyangbodinandalia.PlaylistManager.extra.STATUS";
	/**
	 * A value of zero or less accepts a stored playlist of any age.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.norlatia.djopus.goyangbodinandalia.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Resource ids of the four string arrays read by the expand branch; each defaults to 0 when
	 * missing.
	 */
	public static final String EXTRA_FILES_RES_ID      = "com.norlatia.djopus.goyangbodinandalia.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID     = "com.norlatia.djopus.goyangbodinandalia.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.norlatia.djopus.goyangbodinandalia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID  = "com.norlatia.djopus.goyangbodinandalia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Honoured only if the filename extra is not the empty string; a missing filename still
	 * reaches savePlaylist, which then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.norlatia.djopus.goyangbodinandalia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Static, so it is kept across service instances in the same process and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These volatile fields are written on the worker thread and read by onStartCommand and
	 * onDestroy on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader store;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Never cleared once set, so any later load or expand handled by this instance is reported as
	 * cancelled.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Builds an explicit LOAD intent; the max age of 0 makes loadPlaylist accept the stored
	 * playlist at any age, in place of the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context applicationContext, String filename) {
		final Intent playlistLoadIntent = new Intent(
				ACTION_LOAD,
				null,
				applicationContext,
				Audioplayer_1602780928_f581c894c8_PlaylistManager.class
		);
		playlistLoadIntent.putExtra(EXTRA_FILENAME, filename);
		playlistLoadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return playlistLoadIntent;
	}

	/**
	 * Returns the stored playlist only when it opened, was not cancelled and is fresh enough, else
	 * null; the outcome is left in status for onHandleIntent to broadcast. Assigning store first
	 * lets onStartCommand cancel this read.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAge) {
		Playlist loaded = null;
		store = new Playlist.PlaylistLoader();
		try {
			// The age is measured from before the open, so time spent opening is not counted
			// toward it.
			final long now = System.currentTimeMillis();
			store.open(this, filename);
			// Check if the loading was cancelled
			if (!store.isCancelled() && !store.hasFailed()) {
				// Example: saved at 1000, now 5000, maxAge 3000 gives 4000 > 3000, so STALE; a
				// save time later than now gives a negative age, which is also STALE unless maxAge
				// is 0 or less.
				final long timeSinceStored = now - store.savedAtMillis;
				// Invalid maxAge or actual timeSinceStored is
				// valid: within the specified timeframe
				if (maxAge <= 0L || (timeSinceStored >= 0L && timeSinceStored <= maxAge)) {
					loaded = store.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// A fresh playlist is handed to AudioService before the caller broadcasts it.
					AudioService.onPlaylistLoaded(loaded);
					// Stale
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			} else if (store.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (final FileNotFoundException fnfe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (final IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		// A cancelled read sets no status here, so the caller's LOADING stays until the caller
		// checks for cancellation.
		return loaded;
	}

	/**
	 * Reads the load status persisted in the shared preferences.
	 *
	 * @param  callingContext  the context used to open the shared preferences
	 * @return      the PlaylistStatus 
	 */
	static PlaylistStatus readStatus(ContextWrapper callingContext) {
		// Read the playlist managers load status from the shared preferences
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// This preferences name and the key "STATUS" must match writeStatus, or reads fall back to
		// UNKNOWN.
		final SharedPreferences preferencesStore = callingContext.getSharedPreferences("com.norlatia.djopus.goyangbodinandalia.Audioplayer_1602780928_f581c894c8.PlaylistManager", Context.MODE_PRIVATE);
		if (null != preferencesStore && preferencesStore.contains("STATUS")) {
			// A stored name that is not a PlaylistStatus constant makes valueOf throw
			// IllegalArgumentException.
			result = PlaylistStatus.valueOf(preferencesStore.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoading(ContextWrapper callingContext) {
		final PlaylistStatus status = readStatus(callingContext);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isExpanding(ContextWrapper callingContext) {
		final PlaylistStatus status = readStatus(callingContext);
		return PlaylistStatus.EXPANDING == status;
	}

	static boolean isSaving(ContextWrapper callingContext) {
		final PlaylistStatus status = readStatus(callingContext);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}
	/**
	 * @return		the prefix shared by the actions and broadcasts of this service.
	 */
	public static String getActionPrefix() {
		return "com.norlatia.djopus.goyangbodinandalia.Audioplayer_1602780928_f581c894c8.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void broadcastSaved(String filename) {
		Intent outgoingIntent = new Intent();
		outgoingIntent.setAction(ACTION_PLAYLIST_SAVED);
		outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outgoingIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(outgoingIntent);
	}

	/**
	 * Uses the current status field, so callers set the status before calling this, as each call
	 * site does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent outgoingIntent = new Intent();
		outgoingIntent.setAction(ACTION_ERROR);
		outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outgoingIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			outgoingIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(outgoingIntent);
	}

	/**
	 * Wraps the playlist in a new loader held in store, so onStartCommand can reach it; onDestroy
	 * leaves it alone because status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistLoader(playlist);
			try {
				store.write(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus in another context sees the new value as soon as
	 * this returns.
	 */
	private void setStatus(final PlaylistStatus loadStatus) {
		// Remember the status of this object
		status = loadStatus;
		// Persist it in the shared preferences as well, this allows for static access in readStatus()
		writeStatus("STATUS", status);
	}

	private void writeStatus(final String key, final PlaylistStatus value) {
		final SharedPreferences preferencesStore = this.getSharedPreferences("com.norlatia.djopus.goyangbodinandalia.Audioplayer_1602780928_f581c894c8.PlaylistManager", Context.MODE_PRIVATE);
		if (null != preferencesStore) {
			final SharedPreferences.Editor prefsEditor = preferencesStore.edit();
			if (null != prefsEditor) {
				prefsEditor.putString(key, value.name());
				prefsEditor.commit();
			}
		}
	}

	public Audioplayer_1602780928_f581c894c8_PlaylistManager() {
		// The name passed to super names the IntentService worker thread.
		super("Audioplayer_1602780928_f581c894c8_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts go through this process-local manager, so only receivers registered with
		// LocalBroadcastManager in this process get them.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While status is SAVING the store is not marked cancelled, so a write in progress is left
		// to run; the expander is cancelled either way.
		if (PlaylistStatus.SAVING != status) {
			if (null != store && (store.isReading() || store.isWriting())) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each branch sets its in-progress status first, so the static checks report the work as
		// running until a final status replaces it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always supplies 0.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000); // After 1 day something is stale 

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// The expander check can see an expander left over from an earlier EXPAND in
					// this instance.
					if (cancelled 
						|| (null != store && store.isCancelled())
						|| (null != expander && expander.isCancelled())
						) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// The list can be used
						if (playlist != null) {
							final Intent outgoingIntent = new Intent();
							outgoingIntent.setAction(ACTION_PLAYLIST_LOADED);
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// currentPlaylist is replaced only on success, so a failed load keeps
							// the previous playlist.
							currentPlaylist = playlist;
							outgoingIntent.putExtra(EXTRA_FILENAME, filename);
							outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(outgoingIntent);
						// Stale, not found or not loadable
						} else {
							final Intent outgoingIntent = new Intent();
							outgoingIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// EXTRA_STATUS carries whatever status loadPlaylist left, telling
							// receivers why nothing was loaded.
							outgoingIntent.putExtra(EXTRA_STATUS, status.name());
							outgoingIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(outgoingIntent);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The local keeps one reference through this branch even if setCurrentPlaylist
				// runs meanwhile.
				Playlist toExpand = currentPlaylist;
				if (null != toExpand) {
					final String toExpandPlaylistId = toExpand.id;
					final int filesResId 		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlResId 		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId 		= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typeResId 		= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String saveToFilename		= intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding 	= !"".equals(saveToFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpand.id);
						// Returns here, so neither the expansion nor a second, ERROR_EXPANDING
						// error follows the cancel.
						return;
					}

					Playlist result 	= null;
					final Resources resources = this.getResources();
					if (null != resources) {
						// The expander takes the source's id and name and, below, its metadata, so
						// the result keeps the same identity; it is held in the field before the
						// arrays are read so a cancel can reach it.
						expander 	= new Playlist.PlaylistExpander(toExpand.id, toExpand.name);

						final String[] filesArray = resources.getStringArray(filesResId);
						final String[] titlArray = resources.getStringArray(titlResId);
						final String[] descrArray = resources.getStringArray(descrResId);
						final String[] typeArray = resources.getStringArray(typeResId);
						expander.author 	= toExpand.author;
						expander.category 	= toExpand.category;
						expander.artwork 	= toExpand.artwork;
						expander.info 	= toExpand.info;

						result 		= expander.addTracks(filesArray, titlArray, descrArray, typeArray).build();
					}
					// Checked even when a result was built, so a cancel during building discards
					// it.
					if (null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, toExpandPlaylistId);
					} else {
						// result stays null when getResources returned null, which ends in
						// ERROR_EXPANDING.
						if (result != null) {
							setStatus(PlaylistStatus.EXPANDED);

							AudioService.onPlaylistExpanded(result);

							// Post the new playlist as an expanded playlist
							final Intent outgoingIntent = new Intent();
							outgoingIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							outgoingIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing currentPlaylist means a following SAVE writes the expanded
							// list.
							currentPlaylist = result;
							outgoingIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);
							broadcastManager.sendBroadcast(outgoingIntent);
							if (saveAfterExpanding) {
								// Saving runs in this same request, so status moves from EXPANDED
								// to SAVING and then SAVED or ERROR_SAVING, and the SAVED
								// broadcast follows the EXPANDED one.
								savePlaylist(result, saveToFilename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, toExpandPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets the status again: SAVING on success, or ERROR_SAVING at once
				// for a null playlist or a null or empty filename.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request is handled here right away instead of being queued behind
		// the running work, and this IntentService is stopped.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (null != store) {
				store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (null != expander) {
				expander.cancel();
			}

			stopSelf();
		}
		// The cancel intent is also passed on to super; onHandleIntent has no branch for it, so it
		// does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
