/*
 * The tests drive AudioCacheService from both sides: through the control object handed out by its
 * LocalBinder, and through command intents. A local HttpServer serves the audio, and AndroidHost
 * runs the services. Every test begins with setUp, which resets AndroidHost, starts the server,
 * binds the service and registers a receiver that records each cache broadcast. Most tests push
 * recorded starts through AndroidHost.run and then check the broadcasts, the files on disk and the
 * cache items. cancelStopsTheRunningDownload uses deliver instead, so the worker can stay blocked
 * on the server.
 */
package com.norlatia.djopus.goyangbodinandalia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Actions are written as P plus "AudioCache.action." or "AudioCache.broadcast." and a name.
     */
    private static final String P = "com.norlatia.djopus.goyangbodinandalia.";
    private static final String X = P + "extra.";
    /**
     * Every response announces and sends all 20000 bytes.
     */
    private static final byte[] AUDIO = new byte[20000];

    /**
     * Holds /slow responses back; tearDown counts it down so no handler thread is left waiting its
     * five seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every recorded broadcast, in the order received.
     */
    private final List<Intent> got = new ArrayList<>();
    private HttpServer server;
    private Application app;
    private AudioCacheService svc;
    private AudioCacheControl cache;

    @Before
    public void setUp() throws Exception {
        AndroidHost.reset();
        app = RuntimeEnvironment.getApplication();
        // One byte that is not zero, so the byte comparison checks content and not only length.
        AUDIO[7] = 7;
        // Serves AUDIO as audio/mpeg, or as text/html for *.html; /slow* holds all but the first
        // 100 bytes until released.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            OutputStream out = exchange.getResponseBody();
            out.write(AUDIO, 0, 100);
            // The flush gets the first 100 bytes to the client before the hold, so a slow download
            // has really begun.
            out.flush();
            try {
                if ( path.startsWith("/slow") ) {
                    release.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            out.write(AUDIO, 100, AUDIO.length - 100);
            out.close();
        });
        server.start();
        // Binds as the activity does and takes the control from the LocalBinder.
        svc = AndroidHost.bindableCache();
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                cache = ((LocalBinder<AudioCacheControl>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Idling the main looper through run delivers onServiceConnected, so cache is set before
        // any test uses it.
        AndroidHost.run();
        IntentFilter filter = new IntentFilter();
        // Only these cache broadcasts are recorded; progress and cancel broadcasts are not.
        for ( String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "ERROR"} ) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Releases any slow response still held, so the server can stop.
        release.countDown();
        server.stop(0);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    private Intent cmd(String action) {
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /** The last broadcast of AudioCacheService with this action, or null. */
    private Intent got(String action) {
        // When an action was broadcast more than once, the last one wins.
        Intent last = null;
        for ( Intent intent : got ) {
            if ( intent.getAction().equals(P + "AudioCache.broadcast." + action) ) {
                last = intent;
            }
        }
        return last;
    }

    /**
     * Downloads the file to completion and returns where the cache keeps it.
     */
    private String fetch(String name) throws Exception {
        assertTrue(cache.downloadFile(url(name)));
        AndroidHost.run();
        return cache.getCachedPath(url(name));
    }

    @Test
    public void downloadIntentCachesTheFileAndTheNextIsAlreadyInCache() throws Exception {
        String u = url("a.mp3");
        app.startService(cmd("DOWNLOAD").putExtra(X + "FROM_URI", u));
        AndroidHost.run();
        assertEquals(u, got("DOWNLOADING").getStringExtra(X + "FROM_URI"));
        assertEquals(u, got("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertTrue(cache.hasCachedFile(u));
        // The cached file is named after the URL's last path segment and sits in the cache
        // directory.
        assertEquals(new File(cache.getCacheDirectory(), "a.mp3").getPath(), cache.getCachedPath(u));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(cache.getCachedPath(u)).toPath()));
        assertTrue(shadowOf(svc).isForegroundStopped());

        // The second request for a URL already cached does not download it again.
        app.startService(cmd("DOWNLOAD").putExtra(X + "FROM_URI", u));
        AndroidHost.run();
        assertEquals(u, got("ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
        // No download was handed over, so the service stays out of the foreground.
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownload() throws Exception {
        String u = url("slow.mp3");
        assertTrue(cache.downloadFile(u));
        // Only deliver is used here: run would wait on the worker, which blocks while the server
        // holds the response.
        AndroidHost.deliver();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = null;
        // Polls for up to five seconds, idling the main looper so progress broadcasts reach the
        // service, until the notification shows counted bytes.
        for ( int i = 0; i < 500 && progress == null; i++ ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            progress = shadowOf(manager).getNotification(R.id.audio_download_notification);
            if ( progress != null && progress.extras.getInt(Notification.EXTRA_PROGRESS) == 0 ) {
                progress = null;
            }
        }
        // The maximum is the Content-Length the server announced.
        assertEquals(AUDIO.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(new File(cache.getTempPath(u)).exists());

        cache.cancelDownload(u);
        // Hands the cancel to FileDownloader while its worker is still blocked inside a read.
        AndroidHost.deliver();
        // Letting the server send the rest makes the blocked read return, so the loop checks the
        // cancel again.
        release.countDown();
        AndroidHost.run();
        assertFalse(new File(cache.getTempPath(u)).exists());
        assertFalse(new File(cache.getCachedPath(u)).exists());
        assertEquals(CacheItem.Status.CANCELLED, cache.getCacheItem(u).status);
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        String path = fetch("d.mp3");
        app.startService(cmd("DELETE").putExtra(X + "FROM_URI", url("d.mp3")));
        // Polls until DELETED arrives, running the services between checks.
        assertTrue(AndroidHost.await(() -> got("DELETED") != null));
        assertFalse(new File(path).exists());
        assertFalse(cache.hasCachedFile(url("d.mp3")));
    }

    @Test
    public void saveCacheWritesTheNamedFileWhenChanged() throws Exception {
        Intent save = cmd("SAVE_CACHE").putExtra(X + "FILENAME", "j7").putExtra(X + "ONLY_IF_CHANGED", true);
        cache.setItemStatus(url("s.mp3"), CacheItem.Status.QUEUED);
        app.startService(save);
        // The sleeps keep the next change inside the running save.
        AndroidHost.deliver();
        Thread.sleep(5);
        // A change made while the save runs is still unsaved when it ends.
        cache.setItemStatus(url("t.mp3"), CacheItem.Status.QUEUED);
        Thread.sleep(5);
        AndroidHost.run();
        assertEquals("j7", got("SAVED").getStringExtra(X + "FILENAME"));
        assertTrue(app.getFileStreamPath("j7").length() > 0);
        // Clearing leaves only the second save's SAVED broadcast to find.
        got.clear();
        app.startService(save);
        AndroidHost.run();
        assertNotNull(got("SAVED"));
    }

    @Test
    public void loadCacheReadsTheSavedEntries() throws Exception {
        String u = url("l.mp3");
        cache.setItemInt(u, 1);
        app.startService(cmd("SAVE_CACHE").putExtra(X + "FILENAME", "j8"));
        AndroidHost.run();
        // Value 1 is saved in j8; switching to j8 and then setting 2 leaves 2 only in memory.
        cache.switchCacheFile("j8");
        cache.setItemInt(u, 2);
        // With no FILENAME given, LOAD_CACHE reads the current file j8 and brings the value back
        // to 1.
        app.startService(cmd("LOAD_CACHE"));
        AndroidHost.run();
        assertEquals("j8", got("LOADED").getStringExtra(X + "FILENAME"));
        assertEquals(1, cache.getCacheItem(u).value);
    }

    @Test
    public void switchSavesTheOutgoingMapAndLoadsTheNewOne() throws Exception {
        String u = url("w.mp3");
        // The unnamed cache's entries go into the first named one.
        cache.setItemInt(u, 1);
        cache.switchCacheFile("w1");
        assertTrue(cache.isAvailable(u));
        cache.switchCacheFile("w2");
        AndroidHost.run();
        assertEquals("w1", got("SAVED").getStringExtra(X + "FILENAME"));
        // w2 starts without u, which is still in w1 alone.
        assertFalse(cache.isAvailable(u));
        // As after a restart, only the file is left to find w1 in.
        AudioCacheService.putCacheMap("w1", null);
        cache.switchCacheFile("w1");
        AndroidHost.run();
        assertEquals("w1", got("LOADED").getStringExtra(X + "FILENAME"));
        assertTrue(cache.isAvailable(u));
    }

    @Test
    public void loadIfNotMissingMergesAndDeletesTheOldFile() throws Exception {
        String u = url("m.mp3");
        cache.switchCacheFile("m");
        cache.setItemInt(u, 1);
        app.startService(cmd("SAVE_CACHE").putExtra(X + "FILENAME", "old"));
        AndroidHost.run();
        cache.switchCacheFile("cur");
        AndroidHost.run();
        assertFalse(cache.isAvailable(u));
        // u is back after this merge from old into cur, and the old file is deleted afterwards.
        cache.loadIfNotMissing("old");
        assertTrue(AndroidHost.await(() -> !app.getFileStreamPath("old").exists()));
        assertTrue(cache.isAvailable(u));
        // A second merge of the deleted file starts no service at all.
        cache.loadIfNotMissing("old");
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        String u = url("o.mp3");
        cache.switchCacheFile("o1");
        AndroidHost.run();
        assertTrue(cache.downloadFile(u));
        // The download was requested while o1 was current and finishes after the switch to o2.
        cache.switchCacheFile("o2");
        AndroidHost.run();
        assertEquals(u, got("DOWNLOADED").getStringExtra(X + "FROM_URI"));
        assertFalse(cache.isAvailable(u));
        assertTrue(shadowOf(svc).isForegroundStopped());
        AudioCacheService.putCacheMap("o1", null);
        cache.switchCacheFile("o1");
        AndroidHost.run();
        assertTrue(cache.hasCachedFile(u));
    }

    @Test
    public void binderQueriesAndSetsItems() throws Exception {
        String u = url("q.mp3");
        assertFalse(cache.isAvailable(u));
        // An unknown URL yields the one shared empty item, not a new one.
        assertSame(CacheItem.empty(), cache.getCacheItem(u));
        cache.setItemFlag(u, true);
        cache.setItemInt(u, 7);
        cache.setItemState(u, 2, CacheItem.Status.ERROR);
        cache.setItemStatus(u, CacheItem.Status.QUEUED);
        CacheItem item = cache.getCacheItem(u);
        assertTrue(cache.isAvailable(u));
        // The flag alone makes hasCachedFile true, with no file downloaded.
        assertTrue(cache.hasCachedFile(u));
        assertEquals(7, item.value);
        assertEquals(CacheItem.Status.ERROR, item.states.get(2));
        assertEquals(CacheItem.Status.QUEUED, item.status);
        String music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath();
        assertTrue(cache.getCacheDirectory().startsWith(music));
    }

    @Test
    public void offlineDownloadReturnsFalseOutOfTheForeground() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes ConnectionCheck report offline.
        shadowOf(manager).setActiveNetworkInfo(null);
        assertFalse(cache.downloadFile(url("x.mp3")));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(svc).getLastForegroundNotification());
    }

    @Test
    public void htmlResponseIsRefusedWithAnError() throws Exception {
        String u = url("page.html");
        assertTrue(cache.downloadFile(u));
        AndroidHost.run();
        // The error text carries the refused content type.
        assertTrue(got("ERROR").getStringExtra(X + "FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getCacheItem(u).status);
        assertFalse(new File(cache.getCachedPath(u)).exists());
        assertFalse(new File(cache.getTempPath(u)).exists());
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void loadOfAMissingFileBroadcastsError() throws Exception {
        app.startService(cmd("LOAD_CACHE").putExtra(X + "FILENAME", "none"));
        AndroidHost.run();
        assertNotNull(got("ERROR"));
        assertNull(got("LOADED"));
    }

    @Test
    public void fullMapEvictsTheEldestAndDeletesItsFile() throws Exception {
        String path = fetch("e.mp3");
        assertTrue(new File(path).exists());
        // defaultCacheSize new entries plus e.mp3 is one over the limit, so the eldest, e.mp3, is
        // evicted.
        for ( int i = 0; i < AudioCacheService.defaultCacheSize(); i++ ) {
            cache.setItemStatus(url("n" + i), CacheItem.Status.READY);
        }
        // Idling lets the file deletion report back and broadcast DELETED.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(path).exists());
        assertEquals(url("e.mp3"), got("DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(cache.isAvailable(url("e.mp3")));
    }
}
