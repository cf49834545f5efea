/*
 * Runs the same playlist-service tests against two service classes, each with its own domain in
 * the extra keys. The tests reach each class's static helpers by reflection, using only method
 * names. Each test starts a service intent through the application, lets AndroidHost run it, and
 * collects the local broadcasts it sent. The receiver is registered for five broadcast names under
 * the class's own action prefix. The tests cover loading, expanding, saving, cancelling and
 * reading the stored status.
 */
package com.norlatia.djopus.goyangbodinandalia;

import static org.junit.Assert.*;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Jobs 13 to 17 through the intents and static queries of each playlist manager. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * The test name shows the service class, so a failure shows which of the two managers it came
     * from.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        return Arrays.asList(new Object[][] {
                { PlaylistManager.class, "com.exampledev" },
                { Audioplayer_1602780928_f581c894c8_PlaylistManager.class, "com.norlatia" } });
    }

    private final Class<? extends Service> manager;
    private final String extra;
    private final List<Intent> got = new ArrayList<>();
    private Application app;
    private String prefix;

    public PlaylistManagerTest(Class<? extends Service> manager, String domain) {
        this.manager = manager;
        // Extra keys are built from the domain parameter rather than the action prefix, so both
        // the broadcasts and the extras are checked under each class's own naming.
        extra = domain + ".djopus.goyangbodinandalia.PlaylistManager.extra.";
    }

    @Before
    public void receive() throws Exception {
        AndroidHost.reset();
        app = RuntimeEnvironment.getApplication();
        // The action prefix is read from the service class under test, and every action and
        // broadcast name below is built on it.
        prefix = (String) call("getActionPrefix");
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for(String b : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix + "broadcast." + b);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    /**
     * The first declared method with a matching name is invoked, whatever its parameters, with a
     * null receiver. It must therefore be static, and overloads are not told apart. Private
     * helpers are reached through setAccessible.
     */
    private Object call(String name, Object... args) throws Exception {
        for(Method m : manager.getDeclaredMethods()) {
            if(m.getName().equals(name)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent action(String action, String filename) {
        // This is an explicit intent to the service class under test. The FILENAME extra may be
        // null, as it is for CANCEL.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(extra + "FILENAME", filename);
    }

    /** Starts the intent as the app does and returns the broadcasts it led to. */
    private List<Intent> start(Intent intent) throws Exception {
        // Clearing before starting and copying afterwards make the result hold only the broadcasts
        // caused by this intent.
        got.clear();
        app.startService(intent);
        AndroidHost.run();
        return new ArrayList<>(got);
    }

    /** Asserts that one broadcast of the given name came, with the status when one is given. */
    private Intent only(List<Intent> broadcasts, String name, String status) {
        assertEquals(1, broadcasts.size());
        Intent b = broadcasts.get(0);
        assertEquals(prefix + "broadcast." + name, b.getAction());
        if(status != null) {
            assertEquals(status, b.getStringExtra(extra + "STATUS"));
        }
        return b;
    }

    /**
     * Two files and titles but one description and one type, so the second track gets empty
     * strings for both, as the load test checks.
     */
    private static Playlist sample() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id1", "Name");
        expander.author = "Author";
        expander.options = "Options";
        return expander.addTracks(new String[] { "http://localhost:8765/a.mp3", "http://localhost:8765/b.mp3" },
                new String[] { "A", "B" }, new String[] { "About A" }, new String[] { "audio/mpeg" }).build();
    }

    @Test
    public void loadsFreshAndReportsStaleMissingBadAndEmpty() throws Exception {
        new Playlist.PlaylistLoader(sample()).write(app, "saved");
        assertEquals("id1", only(start((Intent) call("createLoadIntent", app, "saved")), "PLAYLIST_LOADED", null)
                .getStringExtra(extra + "PLAYLIST_ID"));
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertEquals(Arrays.asList("id1", "Name", "Author", "Options"),
                Arrays.asList(loaded.id, loaded.name, loaded.author, loaded.options));
        assertEquals(2, loaded.tracks.size());
        AudioItem b = loaded.tracks.get(1);
        assertEquals(Arrays.asList("http://localhost:8765/b.mp3", "B", "", ""),
                Arrays.asList(b.file, b.title, b.description, b.type));
        assertEquals("FRESH", call("readStatus", app).toString());

        // After sleeping 20 ms, a maximum age of 10 ms makes the same saved file count as STALE.
        Thread.sleep(20);
        only(start(action("LOAD", "saved").putExtra(extra + "MAX_AGE_MILLISECS", 10L)), "PLAYLIST_NOT_LOADED", "STALE");
        only(start((Intent) call("createLoadIntent", app, "missing")), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
        try (FileOutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        // Unreadable content gives ERROR_LOADING, and the stored status must no longer read as
        // loading afterwards.
        only(start((Intent) call("createLoadIntent", app, "bad")), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
        assertEquals(false, call("isLoading", app));
        // An empty filename is reported through the generic ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        only(start((Intent) call("createLoadIntent", app, "")), "ERROR", "ERROR_LOADING");
    }

    @Test
    public void expandsFromTheArraysAndSaves() throws Exception {
        // The current playlist starts empty with id "app"; expanding adds three tracks from the
        // resource arrays and keeps that id.
        call("setCurrentPlaylist", new Playlist.PlaylistExpander("app", "App").build());
        List<Intent> broadcasts = start(action("EXPAND", "playlist")
                .putExtra(extra + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(extra + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(extra + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(extra + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(extra + "SAVE_AFTER_EXPANDING", true));
        // With SAVE_AFTER_EXPANDING, exactly two broadcasts come, with the expanded one before the
        // saved one.
        assertEquals(2, broadcasts.size());
        assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals(prefix + "broadcast.PLAYLIST_SAVED", broadcasts.get(1).getAction());
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        assertEquals("app", expanded.id);
        // AudioService must hold the same playlist object, not a copy.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        assertEquals(3, expanded.tracks.size());
        AudioItem third = expanded.tracks.get(2);
        assertEquals(Arrays.asList("http://localhost:8765/track3.mp3", "audio/mpeg"), Arrays.asList(third.file, third.type));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "playlist");
        // Reading the file back proves the save wrote all three expanded tracks.
        assertEquals(3, loader.readPlaylist(app).tracks.size());
    }

    @Test
    public void savesAndRefusesAnEmptyName() throws Exception {
        call("setCurrentPlaylist", sample());
        assertEquals("saved", only(start(action("SAVE", "saved")), "PLAYLIST_SAVED", null).getStringExtra(extra + "FILENAME"));
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "saved");
        assertEquals("id1", loader.readPlaylist(app).id);
        only(start(action("SAVE", "")), "ERROR", "ERROR_SAVING");
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        new Playlist.PlaylistLoader(sample()).write(app, "saved");
        call("setCurrentPlaylist", sample());
        String[][] cases = { { "LOAD", "CANCELLED_LOADING" }, { "EXPAND", "CANCELLED_EXPANDING" } };
        for(String[] c : cases) {
            // CANCEL is delivered straight to the running service instance, with flags 0 and start
            // id 1, so that the LOAD or EXPAND that follows finds it already cancelled.
            AndroidHost.service(manager).onStartCommand(action("CANCEL", null), 0, 1);
            only(start(action(c[0], "saved")), "ERROR", c[1]);
            // The cancelled state is also stored, not only broadcast.
            assertEquals(c[1], call("readStatus", app).toString());
        }
    }

    @Test
    public void queriesTellTheStoredStatus() throws Exception {
        // Before anything has run, no status is stored and UNKNOWN is reported.
        assertEquals(PlaylistStatus.UNKNOWN, call("readStatus", app));
        call("setCurrentPlaylist", sample());
        start(action("SAVE", "saved"));
        assertEquals(PlaylistStatus.SAVED, call("readStatus", app));
        for(PlaylistStatus status : PlaylistStatus.values()) {
            // Each status is written directly into the preferences that the queries read: the file
            // is named by the action prefix without its last character, and the key is STATUS.
            // commit writes synchronously, so the queries see the new value at once.
            app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                    .edit().putString("STATUS", status.name()).commit();
            boolean expanding = status == PlaylistStatus.EXPANDING;
            assertEquals(status, call("readStatus", app));
            // EXPANDING counts as both loading and saving, while LOADING and SAVING each count for
            // only one of the two.
            assertEquals(expanding || status == PlaylistStatus.LOADING, call("isLoading", app));
            assertEquals(expanding || status == PlaylistStatus.SAVING, call("isSaving", app));
            assertEquals(expanding, call("isExpanding", app));
        }
    }
}
