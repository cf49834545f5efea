/*
 * Robolectric tests that drive the Audioplayer activity against a loopback HTTP server, which
 * answers every path with the same 4096-byte audio/mpeg body. Each test launches the activity,
 * lays out its track list at a fixed size so rows exist, and then taps or long-presses rows. It
 * then checks the saved playlist, the download cache, playback in AudioService, toasts and the
 * track-info dialog. setUp starts the server before anything else so that downloads made during
 * launch can reach it, and tearDown stops it so the next test can bind the same port again.
 */
package com.norlatia.djopus.goyangbodinandalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Launches Audioplayer under Robolectric with the sample tracks served from loopback on port 8765
 * (the README's start command), then taps and long-presses tracks.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    private static final String TRACK1 = "http://localhost:8765/track1.mp3";
    /**
     * The length of this body is what the tests compare against the size of the cached file.
     */
    private static final byte[] AUDIO = new byte[4096];

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        AndroidHost.reset();
        // A backlog of 0 lets HttpServer use the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Passing the exact body length sends a Content-Length of 4096, which the download
            // test expects to find as the cached file's size.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        server.start();
        // ShadowMediaPlayer needs media info for each data source before it will prepare one; this
        // gives every source a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioCacheService.putCacheMap(Audioplayer.CACHE_FILENAME, null);
        AndroidHost.bindableCache();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * launch returns only after AndroidHost.run, and the first test relies on that when it checks
     * for the saved playlist file immediately afterwards.
     */
    private static ActivityController<Audioplayer> launch() throws Exception {
        ActivityController<Audioplayer> controller = Robolectric.buildActivity(Audioplayer.class).setup();
        AndroidHost.run();
        return controller;
    }

    private static RecyclerView trackList(Activity activity) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.track_list);
        // RecyclerView creates child views only when it is laid out, so without this measure and
        // layout getChildCount stays 0 and every row lookup fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }

    private static List<String> titles(Activity activity) {
        RecyclerView list = trackList(activity);
        List<String> titles = new ArrayList<>();
        for ( int i = 0; i < list.getChildCount(); i++ ) {
            // Each row is cast directly to TextView, so this only works while a row view is a bare
            // TextView.
            titles.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstStartExpandsArraysAndSavesThenNextStartLoadsSavedFile() throws Exception {
        ActivityController<Audioplayer> first = launch();
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), titles(first.get()));
        assertTrue(app.getFileStreamPath(Audioplayer.PLAYLIST_FILENAME).exists());
        // The first launch finds no saved file, so it builds the playlist from the resource arrays
        // and saves it.
        first.destroy();

        // Clearing the in-memory playlist makes the second launch read the saved file instead of
        // reusing the object left by the first launch.
        Audioplayer_1602780928_f581c894c8_PlaylistManager.setCurrentPlaylist(null);
        ActivityController<Audioplayer> second = launch();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1602780928_f581c894c8_PlaylistManager.readStatus(app));
        assertEquals(Arrays.asList("Track 1", "Track 2", "Track 3"), titles(second.get()));
    }

    @Test
    public void tapDownloadsTrackAndPlaysItOnAutoplayThenPlaysItFromCache() throws Exception {
        ActivityController<Audioplayer> controller = launch();
        trackList(controller.get()).getChildAt(0).performClick();
        AndroidHost.run();
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        String path = cache.getCachedPath(TRACK1);
        assertTrue(cache.hasCachedFile(TRACK1));
        assertEquals(AUDIO.length, new File(path).length());

        // The tap queued an autoplay intent for the activity itself; delivering it through
        // newIntent is what makes playback start once the download is done.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        AndroidHost.run();
        AudioService audio = AndroidHost.service(AudioService.class);
        assertTrue(audio.player.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(audio.player).getDataSource());

        // Stopping first means that isPlaying after the second tap can only come from the replay,
        // which uses the same cached path as its data source.
        audio.player.stop();
        trackList(controller.get()).getChildAt(0).performClick();
        AndroidHost.run();
        assertTrue(audio.player.isPlaying());
        assertEquals(DataSource.toDataSource(path), shadowOf(audio.player).getDataSource());
    }

    @Test
    public void tapWhileOfflineShowsKeptResolveError() throws Exception {
        ActivityController<Audioplayer> controller = launch();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the tap is expected to fail before any AudioService player is
        // created, so the player field stays null.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        trackList(controller.get()).getChildAt(0).performClick();
        AndroidHost.run();
        assertEquals(app.getString(R.string.unable_to_download), ShadowToast.getTextOfLatestToast());
        assertEquals(null, AndroidHost.service(AudioService.class).player);
    }

    private static boolean showsInfoOf(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The check passes only when the latest dialog exists, is still showing and has exactly
        // this title.
        return dialog != null && dialog.isShowing() && title.equals(shadowOf(dialog).getTitle());
    }

    @Test
    public void longPressShowsTagsOfCachedTrackFallbackOrReadError() throws Exception {
        ActivityController<Audioplayer> controller = launch();
        AudioCacheService cache = AndroidHost.service(AudioCacheService.class);
        // The track is downloaded directly through the cache service, so its cached path exists
        // before metadata is attached to it.
        cache.downloadFile(TRACK1);
        AndroidHost.run();
        String path = cache.getCachedPath(TRACK1);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nandalia");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Goyang");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        RecyclerView list = trackList(controller.get());
        list.getChildAt(0).performLongClick();
        // The dialog appears asynchronously, so the test polls for it instead of asserting right
        // after the long press.
        assertTrue(AndroidHost.await(() -> showsInfoOf("Track 1")));
        // The tag lines come from the metadata set above, and the description comes from the
        // playlist.
        assertEquals("Artist: Nandalia\nAlbum: Goyang\nYear: 2020\nDescription: The first sample track",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ShadowDialog.getLatestDialog().dismiss();
        AndroidHost.run();
        // Dismissing the dialog must clear the activity's flag; otherwise the following long
        // presses would not show a new dialog.
        assertFalse(controller.get().showingTrackInfo);

        list.getChildAt(1).performLongClick();
        assertTrue(AndroidHost.await(() -> showsInfoOf("Track 2")));
        // Track 2 was never cached, so only its playlist description appears.
        assertEquals("Description: The second sample track",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // Once the retriever throws for the cached path, a long press on Track 1 has to end in the
        // error toast instead of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        list.getChildAt(0).performLongClick();
        String error = app.getString(R.string.unable_to_get_track_info);
        assertTrue(AndroidHost.await(() -> error.equals(ShadowToast.getTextOfLatestToast())));
    }

    /**
     * width is in pixels, and the manager starts with 2 columns. Idling the main looper runs the
     * layout pass in which the column count can change.
     */
    private static int spanCountOfList(int width) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        list.setLayoutManager(layoutManager);
        FrameLayout frame = new FrameLayout(activity);
        frame.addView(list, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(frame);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void columnGridGivesWiderListMoreColumnsOnLargeScreen() {
        // On a large mdpi screen, an 1800 px list grows from 2 to 3 columns.
        assertEquals(3, spanCountOfList(1800));
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-normal-mdpi")
    public void columnGridKeepsCountOnSmallScreen() {
        // On a normal-size screen the same width leaves the count at 2.
        assertEquals(2, spanCountOfList(1800));
    }

    @Test
    public void customCheckboxPreferenceTitleIsNotSingleLine() {
        CustomCheckboxPreference preference = new CustomCheckboxPreference(app);
        FrameLayout row = new FrameLayout(app);
        TextView title = new TextView(app);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        // The row has a title view with the framework title id that starts out single-line;
        // binding must switch it to multi-line.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertFalse(title.isSingleLine());
    }
}
