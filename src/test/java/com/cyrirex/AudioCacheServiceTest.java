/*
 * Each test sends the cache service a command or calls it directly, takes the worker intent it
 * started with next, and runs that worker by hand with run or by calling its methods. Every local
 * broadcast lands in got, and idle must follow worker code before got is read, because delivery
 * goes through the main looper. Cache files are read back with fileOf, apart from the service's
 * current map.
 */
package com.cyrirex;

import static com.cyrirex.AudioCacheService.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The audio cache, through AudioCacheService as the app starts it and its worker
 * services run as Android runs them; downloads come from an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in arrival order; last and statuses scan it, so assertions see the
     * whole history of a test.
     */
    private final List<Intent> got = new ArrayList<>();
    /**
     * The download notification as it stood at the latest progress broadcast; null until one
     * arrives.
     */
    private Notification progressNote;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            got.add(intent);
            // Read while the progress broadcast is being delivered, so the value kept is the one
            // shown during the download, not a later state.
            if(FileDownloader.BROADCAST_PROGRESS.equals(intent.getAction()))
                progressNote = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(NOTIFICATION_AUDIO_DOWNLOAD);
        }
    };
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private HttpServer server;
    /**
     * Incremented on the server's thread and read on the test thread; it counts fetches that
     * actually reached the network.
     */
    private volatile int requests;
    private String base;

    @Before
    public void setUp() throws IOException {
        // AsyncTask work runs on the calling thread at once; only what it posts back to the main
        // looper still waits for idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 takes any free port; base is built from the one actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            String path = exchange.getRequestURI().getPath();
            // Every path answers with its own text, e.g. /c1.mp3 gives the 13 bytes of
            // audio:/c1.mp3, the progress maximum the first test expects.
            byte[] body = ("audio:" + path).getBytes(UTF_8);
            // Paths ending in .html are labelled text/html so the refusal of HTML answers can be
            // tested; all others are audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Creates the service and delivers ACTION_START with start id 1; later commands in the
        // tests use ids 2 and 3.
        controller = Robolectric.buildService(AudioCacheService.class, new Intent(ACTION_START)).create().startCommand(0, 1);
        service = controller.get();
        IntentFilter filter = new IntentFilter(FileDownloader.BROADCAST_PROGRESS);
        for(String action : new String[]{BROADCAST_ERROR, BROADCAST_STATUS_CHANGE, BROADCAST_DOWNLOADING, BROADCAST_DOWNLOADED,
                BROADCAST_LOADED, BROADCAST_SAVED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_DELETED})
            filter.addAction(action);
        // An intent matches only if the filter lists every category it carries, so this lets
        // broadcasts sent with the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        controller.destroy();
        server.stop(0);
    }

    /**
     * LocalBroadcastManager delivers sent broadcasts through the main looper, so got is complete
     * only after this runs every queued task.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // the next service started, which must be of class c
    private Intent next(Class<?> c) {
        // Each call removes the oldest recorded start, so calls move on through the queue; the
        // class check catches a worker started out of order.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void run(Class<? extends IntentService> c, Intent intent) {
        // Creates the worker, runs its onHandleIntent on the test thread, destroys it, then idles
        // so its broadcasts arrive.
        Robolectric.buildIntentService(c, intent).create().handleIntent().destroy();
        idle();
    }

    /**
     * Keeps overwriting, so the latest matching broadcast wins; null if none came.
     */
    private Intent last(String action) {
        Intent result = null;
        for(Intent intent : got)
            if(intent.getAction().equals(action))
                result = intent;
        return result;
    }

    /**
     * The status names broadcast for one key, in order, e.g. QUEUED, DOWNLOADING, DOWNLOADED for a
     * plain download.
     */
    private List<String> statuses(String saveAs) {
        List<String> result = new ArrayList<>();
        for(Intent intent : got)
            if(intent.getAction().equals(BROADCAST_STATUS_CHANGE) && saveAs.equals(intent.getStringExtra(EXTRA_FILE)))
                result.add(intent.getStringExtra(EXTRA_STATUS));
        return result;
    }

    private Intent download(String url) {
        // Start id 2 follows ACTION_START; the worker intent is returned unrun so a test can hold,
        // cancel or delay it.
        service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url), 0, 2);
        return next(FileDownloader.class);
    }

    private String downloaded(String url) {
        run(FileDownloader.class, download(url));
        // Fails the test here unless the download ended saved, so callers always get the path of a
        // finished download.
        assertTrue(service.isSaved(url));
        return service.getCachedPath(url);
    }

    private void networkOff() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Reads a cache map file by key straight from the app's files directory.
     */
    private AudioCacheMap fileOf(String key) throws IOException {
        return AudioCacheMap.load(app.getFileStreamPath(key), CAPACITY);
    }

    /** The track is downloaded into the cache; then it is already there, with no network. */
    @Test
    public void downloadsATrackIntoTheCache() throws IOException {
        String url = base + "c1.mp3";
        // Its firing shows in the shadow application's broadcast record, which the service's local
        // broadcasts never reach.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(ACTION_DOWNLOAD).putExtra(EXTRA_FROM_URI, url)
                .putExtra(EXTRA_AUTOPLAY, true).putExtra(EXTRA_AUTOPLAY_INTENT, autoplay), 0, 2);
        run(FileDownloader.class, next(FileDownloader.class));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertEquals(url, last(BROADCAST_DOWNLOADING).getStringExtra(EXTRA_FROM_URI));
        String path = last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_TO_PATH);
        assertEquals("audio:/c1.mp3", new String(Files.readAllBytes(new File(path).toPath()), UTF_8));
        // 13 is the byte length of audio:/c1.mp3, the Content-Length the server sent.
        assertEquals(13, progressNote.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // The first global broadcast sent through the application is the fired autoplay intent.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

        // With the network off, a second request can only succeed from the cache.
        networkOff();
        assertTrue(service.download(url, false, false, null));
        idle();
        assertEquals(path, last(BROADCAST_ALREADY_IN_CACHE).getStringExtra(EXTRA_TO_PATH));
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(app).getNextStartedService());
        // Still one request: the second call was answered from the cached file.
        assertEquals(1, requests);
    }

    /** Download rules: an HTML answer is refused as an ERROR and leaves no file; no network, no download. */
    @Test
    public void refusesHtmlAndNeedsTheNetwork() {
        String url = base + "page.html";
        run(FileDownloader.class, download(url));
        assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
        assertTrue(last(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE).contains("text/html"));
        assertFalse(new File(service.getCachedPath(url)).exists());

        networkOff();
        // Without a network, download refuses up front and starts no worker.
        assertFalse(service.download(base + "c1b.mp3", false, false, null));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A download cancelled while it waits ends CANCELLED unfetched; a later one is not cancelled. */
    @Test
    public void cancelsAWaitingDownload() {
        String url = base + "c2.mp3";
        // Taken but not run, so it stays waiting while the cancel is processed.
        Intent waiting = download(url);
        service.cancelDownload(url);
        Intent cancel = next(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, cancel).create().get();
        // The cancel goes through onStartCommand, as it would reach a running worker, before the
        // waiting intent is handled by hand.
        downloader.onStartCommand(cancel, 0, 1);
        downloader.onHandleIntent(waiting);
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        // Zero requests: the cancel took effect before any fetch.
        assertEquals(0, requests);

        // A download stamped one unit after the cancel counts as newer, so that cancel must not
        // stop it.
        long cancelTime = cancel.getLongExtra(FileDownloader.EXTRA_TIMESTAMP, 0);
        downloader.onHandleIntent(waiting.putExtra(FileDownloader.EXTRA_TIMESTAMP, cancelTime + 1));
        idle();
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
    }

    /** Cancel rule: CANCEL stops a download that runs, and its partial file is deleted. */
    @Test
    public void cancelsARunningDownload() throws InterruptedException {
        CountDownLatch started = new CountDownLatch(1), cancelled = new CountDownLatch(1);
        // Sends one of two promised bytes, signals started, and holds the response open until the
        // test releases it.
        server.createContext("/slow", exchange -> {
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write('a');
            exchange.getResponseBody().flush();
            started.countDown();
            try { cancelled.await(); } catch(InterruptedException e) { }
            exchange.getResponseBody().write('b');
            exchange.close();
        });
        String url = base + "slow";
        Intent running = download(url);
        service.cancelDownload(url);
        Intent cancel = next(FileDownloader.class);
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, running).create().get();
        // onHandleIntent blocks on the slow body, so it runs on its own thread while the test
        // thread delivers the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(running));
        worker.start();
        // Waits for the first byte, so the cancel lands mid-download.
        started.await();
        downloader.onStartCommand(cancel, 0, 2);
        // Released only after the cancel is delivered, so the download cannot finish first.
        cancelled.countDown();
        worker.join();
        idle();
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(new File(service.getCachedPath(url)).exists());
    }

    /** ACTION_DELETE deletes the cached file: DELETED, and the entry is no longer saved. */
    @Test
    public void deletesACachedFile() {
        String url = base + "c3.mp3";
        String path = downloaded(url);
        // Start id 3; no worker is run here, so the command and idle alone remove the file and
        // send DELETED.
        service.onStartCommand(new Intent(ACTION_DELETE).putExtra(EXTRA_FROM_URI, url), 0, 3);
        idle();
        assertEquals(path, last(BROADCAST_DELETED).getStringExtra(EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        assertFalse(service.isSaved(url));
    }

    /** SAVE_CACHE writes the map to its file: SAVED; ONLY_IF_CHANGED with nothing changed does nothing. */
    @Test
    public void savesTheCacheOnlyIfChanged() throws IOException {
        service.setCurrent("c4");
        // The loader started for c4 is taken off the queue but not run, so the map holds only what
        // the test sets.
        next(AudioCacheLoader.class);
        service.setStatus("x", CacheItem.Status.DOWNLOADED);
        // One intent, sent twice; the second time nothing has changed since the save.
        Intent save = new Intent(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true);
        service.onStartCommand(save, 0, 2);
        run(AudioCacheSaver.class, next(AudioCacheSaver.class));
        assertEquals("c4", last(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertEquals(CacheItem.Status.DOWNLOADED, fileOf("c4").getStatus("x"));

        service.onStartCommand(save, 0, 3);
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A missing cache file gives ERROR; LOAD_CACHE of the file once there gives LOADED. */
    @Test
    public void loadsTheCacheFile() throws IOException {
        service.setCurrent("c5");
        // No file named c5 exists yet, so this load ends in an ERROR broadcast.
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertNotNull(last(BROADCAST_ERROR));

        AudioCacheMap map = new AudioCacheMap(CAPACITY, null);
        map.setSaved("y", true);
        // Written directly, so the service can only learn of y by loading the file.
        map.save(app.getFileStreamPath("c5"));
        service.onStartCommand(new Intent(ACTION_LOAD_CACHE), 0, 2);
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertEquals("c5", last(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));
        assertTrue(service.isSaved("y"));
    }

    /** setCurrent saves the outgoing map under its key and loads the new key's file; the first
     * key keeps what the unnamed map held. */
    @Test
    public void switchesTheCurrentCache() throws IOException {
        service.setStatus("unnamed", CacheItem.Status.READY);
        service.setCurrent("c6a");
        // c6a's loader is left unrun; only the saver started by the next switch is run.
        next(AudioCacheLoader.class);
        service.setStatus("z", CacheItem.Status.CANCELLED);
        service.setCurrent("c6b");
        // Switching away from c6a starts its saver first, then the loader for c6b.
        run(AudioCacheSaver.class, next(AudioCacheSaver.class));
        assertEquals(CacheItem.Status.CANCELLED, fileOf("c6a").getStatus("z"));
        assertTrue(fileOf("c6a").contains("unnamed"));
        assertEquals("c6b", next(AudioCacheLoader.class).getStringExtra(EXTRA_FILENAME));
        // z lives only in c6a's map, not in the current map for c6b.
        assertFalse(service.isLoaded("z"));
    }

    /** Another file's entries are merged into the current map, the file deleted and never merged again. */
    @Test
    public void mergesAndDeletesAnotherFile() throws IOException {
        service.setCurrent("c7");
        next(AudioCacheLoader.class);
        service.setStatus("mine", CacheItem.Status.QUEUED);
        AudioCacheMap other = new AudioCacheMap(CAPACITY, null);
        other.setSaved("theirs", true);
        File file = app.getFileStreamPath("c7other");
        other.save(file);
        // Starts a loader that merges c7other into the current map rather than replacing it.
        service.mergeAndDelete("c7other");
        run(AudioCacheLoader.class, next(AudioCacheLoader.class));
        assertTrue(service.isSaved("theirs"));
        assertTrue(service.isLoaded("mine"));
        assertFalse(file.exists());

        // The same file is written again, so the refusal comes from the name already merged, not
        // from a missing file.
        other.save(file);
        service.mergeAndDelete("c7other");
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** A download that ends after its cache stopped being current is recorded in that file, then DOWNLOADED. */
    @Test
    public void recordsALateDownloadInItsCacheFile() throws IOException {
        service.setCurrent("c8old");
        next(AudioCacheLoader.class);
        String url = base + "c8.mp3";
        // Taken while c8old is current and run only after the switch.
        Intent downloading = download(url);
        service.setCurrent("c8new");
        // The switch's saver and loader are taken but not run, so anything in c8old's file was
        // written by the updater.
        next(AudioCacheSaver.class);
        next(AudioCacheLoader.class);
        run(FileDownloader.class, downloading);
        // A download that ends for a cache no longer current starts an updater, which writes the
        // entry into that cache's file.
        run(AudioCacheUpdater.class, next(AudioCacheUpdater.class));
        assertEquals(url, last(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
        assertTrue(fileOf("c8old").isSaved(url));
        assertEquals(CacheItem.Status.DOWNLOADED, fileOf("c8old").getStatus(url));
        // The current map, c8new, is left without the url.
        assertFalse(service.isLoaded(url));
    }

    /** A bound client reads and sets entries through the binder; progress is only raised. */
    @Test
    @SuppressWarnings("unchecked")
    public void servesClientsThroughTheBinder() {
        // The binder handed to clients carries the service as an AudioCacheController.
        AudioCacheController client = ((ServiceBinder<AudioCacheController>) controller.get().onBind(new Intent())).getService();
        client.updateProgress("k", 50);
        // 20 is below the stored 50, so the status changes but progress stays at 50.
        client.setStatusWithProgress("k", 20, CacheItem.Status.DOWNLOADING);
        assertEquals(50, client.getItem("k").progress);
        // 80 is above 50, so it is taken, even with ERROR.
        client.setStatusWithProgress("k", 80, CacheItem.Status.ERROR);
        assertEquals(80, client.getItem("k").progress);

        String url = base + "c9.mp3";
        assertTrue(client.downloadDefault(url));
        run(FileDownloader.class, next(FileDownloader.class));
        String path = client.getCachedPath(url);
        assertEquals(client.getCacheDirectory(), new File(path).getParent());
        assertEquals("file://" + path, client.getFileUrl(url));
        client.setPinned(url, false);
        // Unpinning the entry clears its saved flag.
        assertFalse(client.isSaved(url));
    }

    /** Past its capacity the map drops its oldest entry, deletes its file and reports DELETED. */
    @Test
    public void dropsTheOldestEntryPastCapacity() {
        String url = base + "c10.mp3";
        // The downloaded url becomes the first, thus oldest, entry.
        String path = downloaded(url);
        // Adds CAPACITY - 1 more entries, filling the map to exactly CAPACITY with the url still
        // in it.
        for(int i = 1; i < CAPACITY; i++)
            service.setStatus("u" + i, CacheItem.Status.READY);
        assertTrue(service.isLoaded(url));
        // One entry past capacity: the oldest, the url, goes, and its file with it.
        service.setStatus("u" + CAPACITY, CacheItem.Status.READY);
        idle();
        assertFalse(service.isLoaded(url));
        assertFalse(new File(path).exists());
        assertEquals(url, last(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
    }
}
