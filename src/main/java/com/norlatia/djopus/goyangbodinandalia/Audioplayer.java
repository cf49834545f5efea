/*
 * Shows the playlist as a two-column grid and ties it to three services. The playlist manager
 * answers by local broadcast, the cache service is bound and reached through AudioCacheControl,
 * and AudioService is started to play. On create the activity registers its receiver, asks for the
 * saved playlist and binds; when no playlist is loaded, one is built from resource arrays,
 * expanded and saved. A tap resolves a track through TrackResolver, whose listener ends in
 * playTrack. A long press reads tags on a worker thread behind a progress dialog, with a fallback
 * posted on the main handler.
 */
package com.norlatia.djopus.goyangbodinandalia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;
import java.util.List;

/**
 * The app's one screen: the playlist's tracks in a grid. A tap plays a track, downloading it into
 * the cache first when needed; a long press shows the track's info.
 */
public class Audioplayer extends Activity {

    /**
     * Given to PlaylistExpander when the playlist is built from resources.
     */
    static final String PLAYLIST_ID = "goyangbodinandalia";
    /**
     * The app file the playlist is loaded from and saved to after expanding.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Passed to switchCacheFile each time the cache service connects.
     */
    static final String CACHE_FILENAME = "audio_cache";
    /** How long the tags of a cached track may take to read before the fallback info is shown. */
    static final long TRACK_INFO_TIMEOUT_MILLIS = 5000;

    /**
     * buildTrackInfoText joins the artist through description fields, in that order, with
     * R.array.track_info_labels; infoTitle titles dialog 2. The fields are package-private and are
     * not set anywhere in this class.
     */
    String infoTitle = "";
    String infoArtist = "";
    String infoAlbum = "";
    String infoYear = "";
    String infoComment = "";
    String infoDescription = "";
    /**
     * Shown by playTrack when resolving ends with no track.
     */
    String resolveErrorMessage = "";
    /**
     * Cleared when dialog 2 is dismissed.
     */
    boolean showingTrackInfo;

    /**
     * Set by buildTrackInfoText and used as dialog 2's message.
     */
    private String infoText = "";
    /**
     * Created with the activity, so its runnables run on the main thread. This matters because
     * showTrackInfo's worker thread posts its result here.
     */
    private final Handler handler = new Handler();
    /** The fallback of the track info request under way; null when none is. */
    private FallbackTrackInfoRunnable pendingTrackInfo;
    /**
     * Null before the service connects and after it disconnects. showTrackInfo treats null as "not
     * cached", and resolveTrack passes it on as is.
     */
    private AudioCacheControl cacheControl;
    private TrackAdapter adapter;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be the cache service's in-process LocalBinder for this cast to hold.
            cacheControl = (AudioCacheControl) ((LocalBinder<?>) binder).getService();
            cacheControl.switchCacheFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheControl = null;
        }
    };

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // NOT_LOADED sets the built playlist as current and asks the manager to expand and
            // save it. Its EXPANDED reply then reaches the last branch.
            if ( Audioplayer_1602780928_f581c894c8_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action) ) {
                // First start, or no readable saved playlist: build it from the resource arrays
                // and save it.
                Audioplayer_1602780928_f581c894c8_PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistExpander(PLAYLIST_ID, getString(R.string.app_name)).build());
                Intent expandIntent = new Intent(Audioplayer_1602780928_f581c894c8_PlaylistManager.ACTION_EXPAND,
                        null, Audioplayer.this, Audioplayer_1602780928_f581c894c8_PlaylistManager.class);
                expandIntent.putExtra(Audioplayer_1602780928_f581c894c8_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
                expandIntent.putExtra(Audioplayer_1602780928_f581c894c8_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expandIntent.putExtra(Audioplayer_1602780928_f581c894c8_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expandIntent.putExtra(Audioplayer_1602780928_f581c894c8_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                expandIntent.putExtra(Audioplayer_1602780928_f581c894c8_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                // Saving to PLAYLIST_FILENAME lets the next start take the LOADED path instead of
                // rebuilding.
                expandIntent.putExtra(Audioplayer_1602780928_f581c894c8_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                startService(expandIntent);
            } else if ( Audioplayer_1602780928_f581c894c8_PlaylistManager.ACTION_ERROR.equals(action) ) {
                Toast.makeText(Audioplayer.this, R.string.playlist_error, Toast.LENGTH_LONG).show();
            } else {
                // The filter admits only four actions, so this branch handles LOADED and EXPANDED.
                // Both read the manager's static current playlist.
                adapter.tracks = Audioplayer_1602780928_f581c894c8_PlaylistManager.getCurrentPlaylist().tracks;
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        RecyclerView trackList = (RecyclerView) findViewById(R.id.track_list);
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new TrackAdapter();
        trackList.setAdapter(adapter);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Audioplayer_1602780928_f581c894c8_PlaylistManager.ACTION_PLAYLIST_LOADED);
        filter.addAction(Audioplayer_1602780928_f581c894c8_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
        filter.addAction(Audioplayer_1602780928_f581c894c8_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
        filter.addAction(Audioplayer_1602780928_f581c894c8_PlaylistManager.ACTION_ERROR);
        // Broadcasts carrying CATEGORY_DEFAULT match only because the filter lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the load request, so a fast reply is not missed.
        startService(Audioplayer_1602780928_f581c894c8_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
        // BIND_AUTO_CREATE creates the cache service if it is not running. cacheControl stays null
        // until onServiceConnected.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The autoplay PendingIntent of a finished download lands here: the track is resolved again,
     * now from the cache.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String ssFile = intent.getStringExtra(TrackResolver.EXTRA_FILE);
        // Tracks are matched by file URL and only the first match is resolved. Another action, a
        // missing extra or an unknown URL does nothing.
        if ( TrackResolver.ACTION_PLAY.equals(intent.getAction()) && ssFile != null ) {
            for ( AudioItem item : adapter.tracks ) {
                if ( ssFile.equals(item.file) ) {
                    resolveTrack(item);
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // endTrackInfoRequest drops a pending fallback. It also nulls pendingTrackInfo, so a
        // worker result that arrives after this is ignored.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        endTrackInfoRequest();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the progress dialog of a track info request, and id 2 shows the info text.
        if ( id == 3 ) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading_track_info));
            return progressDialog;
        }
        if ( id == 2 ) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setTitle(infoTitle)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private void resolveTrack(AudioItem item) {
        // A new resolver is made for each request with the current cacheControl, which may be
        // null.
        new TrackResolver(this, cacheControl).resolve(item, new TrackResolveListener(this, item));
    }

    /**
     * A null track, when resolving failed, shows the message that the resolve listener kept.
     */
    void playTrack(AudioItem item, ResolvedTrack track) {
        // resolveErrorMessage must be set by the resolve listener before it reports a null track.
        if ( track == null ) {
            Toast.makeText(this, resolveErrorMessage, Toast.LENGTH_LONG).show();
            return;
        }
        // The location is the resolved one, a cached path or the original URL, while the title
        // comes from the playlist item.
        Intent playIntent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
        playIntent.putExtra(AudioService.EXTRA_LOCATION, track.location);
        playIntent.putExtra(AudioService.EXTRA_TITLE, item.title);
        startService(playIntent);
    }

    /**
     * Reads the tags of a cached track on a worker thread; the fallback shows title and
     * description alone, at once for a track not cached, or when the read takes too long.
     */
    private void showTrackInfo(final AudioItem item) {
        // Cancels any earlier fallback and makes that request's worker result stale before this
        // request starts.
        endTrackInfoRequest();
        showDialog(3);
        final FallbackTrackInfoRunnable request = new FallbackTrackInfoRunnable(this, item);
        pendingTrackInfo = request;
        // With no cache connection or no cached file, the fallback is posted at once. It still
        // runs after this method returns.
        if ( cacheControl == null || !cacheControl.hasCachedFile(item.file) ) {
            handler.post(request);
            return;
        }
        // The fallback fires after 5000 ms unless something removes it first. The worker's error
        // path removes it through endTrackInfoRequest.
        handler.postDelayed(request, TRACK_INFO_TIMEOUT_MILLIS);
        // The path is read on the main thread, so the worker never touches cacheControl.
        final String ssPath = cacheControl.getCachedPath(item.file);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception leaves result null, which leads to the error path below.
                TrackInfo trackInfo = null;
                try {
                    trackInfo = readTrackInfo(ssPath);
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                final TrackInfo result = trackInfo;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // A result that comes after the request ended is dropped.
                        if ( pendingTrackInfo != request ) {
                            return;
                        }
                        if ( result != null ) {
                            new TrackInfoLoadListener(Audioplayer.this, item).onTrackInfoLoaded(result);
                        } else {
                            endTrackInfoRequest();
                            new TrackInfoErrorRunnable(Audioplayer.this).run();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The retriever is released even when setDataSource throws. Tags the file lacks come back as
     * null, which buildTrackInfoText skips.
     */
    private static TrackInfo readTrackInfo(String ssPath) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(ssPath);
            return new TrackInfo(
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)
            );
        } finally {
            retriever.release();
        }
    }

    void endTrackInfoRequest() {
        // Removes only the runnable of the current request; other posts on the handler stay.
        handler.removeCallbacks(pendingTrackInfo);
        pendingTrackInfo = null;
    }

    void buildTrackInfoText() {
        String[] labels = getResources().getStringArray(R.array.track_info_labels);
        // This order must match the labels array, which needs at least five entries. For example,
        // artist "A", album null, year "2001", comment "" and description "D" give three lines:
        // labels[0], labels[2] and labels[4], each followed by ": " and its value. trim drops the
        // last newline, and all-empty values give "".
        String[] values = {infoArtist, infoAlbum, infoYear, infoComment, infoDescription};
        StringBuilder text = new StringBuilder();
        for ( int i = 0; i < values.length; i++ ) {
            if ( values[i] != null && values[i].length() > 0 ) {
                text.append(labels[i]).append(": ").append(values[i]).append('\n');
            }
        }
        infoText = text.toString().trim();
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Starts empty, so the grid shows no rows until a playlist broadcast arrives.
         */
        List<AudioItem> tracks = Collections.emptyList();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false);
            // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            ((TextView) holder.itemView).setText(item.title);
            // Listeners are set on every bind, so a recycled row acts on the item it now shows.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    resolveTrack(item);
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    showTrackInfo(item);
                    // Returning true consumes the long press, so no click follows it.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the list last assigned by the playlist receiver.
            return tracks.size();
        }
    }
}
