/*
 * Checks the cache service's download, cancel, delete, save, load and merge paths, recording every
 * cache broadcast through LocalBroadcastManager. The cache service hands work to FileDownloader,
 * AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater by starting them; next takes the
 * matching start from Robolectric's record of started services and run builds and starts that
 * service from it, so each test decides when the work happens. Downloads read 100 KB bodies, one
 * route holding its answer partway until release is counted down, and tests poll with await until
 * the status or broadcast they expect appears.
 */
package com.bralavio.indihitsong2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

/** AudioCacheService with its loader, saver, updater and downloader, against a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Shared prefix of names: actions are X + "AudioCache.action.", broadcasts X +
   * "AudioCache.broadcast." and extras X + "extra.".
   */
  private static final String X = "com.bralavio.indihitsong2018.";
  /**
   * 102400 bytes, the length every answer declares and sends.
   */
  private static final int SIZE = 100 * 1024;

  private final Application app = RuntimeEnvironment.getApplication();
  private final List<Intent> broadcasts = new ArrayList<>();
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };
  /**
   * Holds slow answers after 70 KB; tearDown counts it down too so a held server thread finishes
   * before the server stops.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * The last request's Accept header, written on server threads and read by the test thread, hence
   * volatile.
   */
  private volatile String accept;
  private HttpServer server;
  private String base;
  private ServiceController<AudioCacheService> controller;
  private AudioCacheService service;

  @Before
  public void setUp() throws IOException {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/song.mp3", e -> answer(e, "audio/mpeg", false));
    server.createContext("/slow.mp3", e -> answer(e, "audio/mpeg", true));
    server.createContext("/page", e -> answer(e, "text/html; charset=utf-8", false));
    // A thread pool lets other requests be answered while a slow answer is held.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    IntentFilter filter = new IntentFilter();
    for (String event : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
        "ERROR", "DELETED", "SAVED", "LOADED"}) {
      filter.addAction(X + "AudioCache.broadcast." + event);
    }
    // Broadcasts carrying the default category match as well as those carrying none.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    // Only created; each test starts it with its own command.
    controller = Robolectric.buildService(AudioCacheService.class).create();
    service = controller.get();
  }

  @After
  public void tearDown() {
    release.countDown();
    controller.destroy();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    server.stop(0);
  }

  /** 100 KB of the given type; a slow answer waits for release after the first 70 KB. */
  private void answer(HttpExchange exchange, String type, boolean slow) throws IOException {
    accept = exchange.getRequestHeaders().getFirst("Accept");
    exchange.getResponseHeaders().set("Content-Type", type);
    // The full length is declared up front, and the first 70 KB are flushed so the client sees
    // progress before a slow answer waits.
    exchange.sendResponseHeaders(200, SIZE);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(new byte[70 * 1024]);
      out.flush();
      if (slow) {
        // Waits at most 10 s; on timeout the rest is written anyway.
        release.await(10, TimeUnit.SECONDS);
      }
      out.write(new byte[SIZE - 70 * 1024]);
    } catch (InterruptedException e) {
      throw new IOException(e);
    }
  }

  private Intent command(String action, String extra, String value) {
    // For example, command("DOWNLOAD", "FROM_URI", url) builds action X +
    // "AudioCache.action.DOWNLOAD" with extra X + "extra.FROM_URI" set to url.
    return new Intent(X + "AudioCache.action." + action).putExtra(X + "extra." + extra, value);
  }

  /** The next started service of that class, as the system would hand it on; others are skipped. */
  private Intent next(Class<?> cls) {
    // Starts of other classes are consumed and lost, so calls must follow the order in which the
    // service starts things.
    for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
      if (intent.getComponent().getClassName().equals(cls.getName())) {
        return intent;
      }
    }
    throw new AssertionError("not started: " + cls.getSimpleName());
  }

  private <T extends Service> ServiceController<T> run(Class<T> cls) {
    return Robolectric.buildService(cls, next(cls)).create().startCommand(0, 1);
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    // Up to 1000 tries 10 ms apart, about 10 s, idling the main looper before each check.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    assertTrue(done.getAsBoolean());
  }

  /** The broadcasts about uri: "=STATUS" for a status change, else the broadcast's name. */
  private List<String> events(String uri) {
    List<String> events = new ArrayList<>();
    for (Intent intent : broadcasts) {
      // Status broadcasts name the uri in FILE, the others in FROM_URI; a download gives =QUEUED,
      // =DOWNLOADING, DOWNLOADING and so on.
      String name = intent.getAction().substring((X + "AudioCache.broadcast.").length());
      if (name.equals("STATUS_CHANGE") && uri.equals(intent.getStringExtra(X + "extra.FILE"))) {
        events.add("=" + intent.getStringExtra(X + "extra.STATUS"));
      } else if (uri.equals(intent.getStringExtra(X + "extra.FROM_URI"))) {
        events.add(name);
      }
    }
    return events;
  }

  private boolean has(String event) {
    for (Intent intent : broadcasts) {
      if (intent.getAction().equals(X + "AudioCache.broadcast." + event)) {
        return true;
      }
    }
    return false;
  }

  @Test
  public void downloadsWithProgressAndAutoplayThenFindsTheFileInCache() throws Exception {
    String url = base + "/slow.mp3";
    PendingIntent autoPlay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    controller.withIntent(command("DOWNLOAD", "FROM_URI", url).putExtra(X + "extra.AUTOPLAY", true)
        .putExtra(X + "extra.AUTOPLAY_INTENT", autoPlay)).startCommand(0, 1);
    // The service stays in the foreground while the download is pending.
    assertFalse(shadowOf(service).isForegroundStopped());
    run(FileDownloader.class);
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The notification's maximum equals the declared length once the held answer has begun.
    await(() -> {
      Notification shown = shadowOf(manager).getNotification(R.id.audio_download_notification);
      return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS_MAX) == SIZE;
    });
    release.countDown();
    await(() -> service.getCacheItem(url).status == CacheItem.Status.DOWNLOADED);

    assertEquals("audio/*", accept);
    assertEquals(Arrays.asList("=QUEUED", "=DOWNLOADING", "DOWNLOADING", "=DOWNLOADED", "DOWNLOADED"), events(url));
    CacheItem item = service.getCacheItem(url);
    assertTrue(item.complete);
    assertEquals(SIZE, new File(item.fileName).length());
    assertEquals(item.fileName, service.getFilePath(url));
    // With autoplay set, the given PendingIntent is sent, showing up as the first broadcast of the
    // app.
    assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    assertTrue(shadowOf(service).isForegroundStopped());

    // Asked again, the file on disk is reported and nothing is fetched or kept in the foreground.
    assertTrue(service.enqueueDownload(url));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("ALREADY_IN_CACHE", events(url).get(events(url).size() - 1));
    assertEquals(CacheItem.Status.READY, service.getCacheItem(url).status);
    assertNull(shadowOf(app).getNextStartedService());
    assertTrue(shadowOf(service).isForegroundStopped());

    // Fetched again once its server answers 404: the error is reported and the cached file stays.
    server.removeContext("/slow.mp3");
    controller.withIntent(command("DOWNLOAD", "FROM_URI", url).putExtra(X + "extra.OVERWRITE", true)).startCommand(0, 2);
    run(FileDownloader.class);
    await(() -> service.getCacheItem(url).status == CacheItem.Status.ERROR);
    assertEquals(SIZE, new File(item.fileName).length());
    assertTrue(service.isCached(url));
  }

  @Test
  public void refusesAnHtmlAnswer() throws Exception {
    String url = base + "/page";
    controller.withIntent(command("DOWNLOAD", "FROM_URI", url)).startCommand(0, 1);
    run(FileDownloader.class);
    await(() -> service.getCacheItem(url).status == CacheItem.Status.ERROR);
    shadowOf(Looper.getMainLooper()).idle();

    // The error text carried in FILE names the refused content type.
    assertTrue(broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "extra.FILE").contains("text/html"));
    assertFalse(service.isCached(url));
    // Nothing of the refused answer is left on disk.
    assertFalse(new File(service.getFilePath(url)).exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void cancelsARunningAndAQueuedDownload() throws Exception {
    String running = base + "/slow.mp3";
    String queued = base + "/song.mp3";
    service.enqueueDownload(running);
    service.enqueueDownload(queued);
    // Both enqueued downloads started FileDownloader; the second start goes to the same instance
    // with start id 2.
    ServiceController<FileDownloader> downloader = run(FileDownloader.class);
    downloader.withIntent(next(FileDownloader.class)).startCommand(0, 2);
    await(() -> service.getCacheItem(running).status == CacheItem.Status.DOWNLOADING);
    // Each cancel starts FileDownloader again, delivered below with start ids 3 and 4.
    service.cancelDownload(running);
    service.cancelDownload(queued);
    downloader.withIntent(next(FileDownloader.class)).startCommand(0, 3);
    downloader.withIntent(next(FileDownloader.class)).startCommand(0, 4);
    // Lets the held answer finish so the running download can end.
    release.countDown();
    await(() -> service.getCacheItem(queued).status == CacheItem.Status.CANCELLED);

    assertEquals(CacheItem.Status.CANCELLED, service.getCacheItem(running).status);
    assertFalse(new File(service.getFilePath(running)).exists());
    // The queued download never reached DOWNLOADING.
    assertEquals(Arrays.asList("=QUEUED", "=CANCELLED"), events(queued));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deletesACachedFileOrReportsWhyNot() throws Exception {
    // Three entries keyed by file name; b.mp3 is a non-empty folder, so deleting it fails.
    File file = new File(app.getCacheDir(), "a.mp3");
    assertTrue(file.createNewFile());
    File folder = new File(app.getCacheDir(), "b.mp3");
    assertTrue(new File(folder, "inside").mkdirs());
    File dropped = new File(app.getCacheDir(), "c.mp3");
    assertTrue(dropped.createNewFile());
    for (File cached : new File[] {file, folder, dropped}) {
      service.cacheMap.setPath(cached.getName(), cached.getPath());
      service.setCached(cached.getName(), true);
    }

    // DELETE removes the file, clears the cached flag and leaves the entry READY.
    controller.withIntent(command("DELETE", "FROM_URI", "a.mp3")).startCommand(0, 1);
    await(() -> has("DELETED"));
    assertFalse(file.exists());
    assertFalse(service.isCached("a.mp3"));
    assertEquals(CacheItem.Status.READY, service.getCacheItem("a.mp3").status);

    // The call returns true even though the deletion then fails, which arrives as an ERROR
    // broadcast with this message.
    assertTrue(service.deleteCachedFile("b.mp3"));
    await(() -> has("ERROR"));
    assertEquals("Unable to delete " + folder.getPath(),
        broadcasts.get(broadcasts.size() - 1).getStringExtra(X + "extra.ERROR_MESSAGE"));

    // Clearing the flag of a cached file deletes the file too.
    service.setCached("c.mp3", false);
    await(() -> events("c.mp3").contains("DELETED"));
    assertFalse(dropped.exists());
  }

  @Test
  public void savesTheIndexAndLoadsItIntoAnotherService() throws Exception {
    service.cacheMap.setPath("song", "/music/song.mp3");
    service.setCached("song", true);
    service.setStatus("song", CacheItem.Status.DOWNLOADED);
    // SAVE_CACHE starts AudioCacheSaver, which writes the index to saved.dat and broadcasts SAVED.
    controller.withIntent(command("SAVE_CACHE", "FILENAME", "saved.dat")).startCommand(0, 1);
    run(AudioCacheSaver.class);
    await(() -> has("SAVED"));
    // Drops the shared in-memory map for saved.dat, so the second service cannot take it from
    // memory.
    AudioCacheService.putCacheMap("saved.dat", null);

    ServiceController<AudioCacheService> other = Robolectric.buildService(AudioCacheService.class).create();
    other.get().setStatus("earlier", CacheItem.Status.QUEUED);
    // Choosing a file starts AudioCacheLoader for it.
    other.get().setCurrentFile("saved.dat");
    run(AudioCacheLoader.class);
    await(() -> has("LOADED"));
    CacheItem item = other.get().getCacheItem("song");
    // An entry set before the first file was chosen is kept.
    assertEquals(CacheItem.Status.QUEUED, other.get().getCacheItem("earlier").status);
    other.destroy();

    assertTrue(item.complete);
    assertEquals("/music/song.mp3", item.fileName);
    assertEquals(CacheItem.Status.DOWNLOADED, item.status);
  }

  @Test
  public void mergesAnOldCacheFileAndDeletesIt() throws Exception {
    AudioCacheMap old = new AudioCacheMap(null);
    old.setPath("old", "/music/old.mp3");
    old.setCached("old", true);
    old.write(app, "old.dat");
    service.setCurrentFile("current.dat");
    // Discards the loader started for current.dat, which has no file.
    next(AudioCacheLoader.class);
    service.setStatus("new", CacheItem.Status.QUEUED);

    // Starts a loader for old.dat; after loading, the entries are merged into current.dat's map
    // and old.dat is deleted.
    service.loadAndMerge("old.dat");
    run(AudioCacheLoader.class);
    await(() -> has("LOADED") && !app.getFileStreamPath("old.dat").exists());

    assertTrue(service.isCached("old"));
    assertEquals(CacheItem.Status.QUEUED, service.getCacheItem("new").status);
    assertTrue(AudioCacheService.getCacheMap("current.dat").isCached("old"));
    // With old.dat gone, a second merge starts nothing.
    service.loadAndMerge("old.dat");
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void recordsADownloadOfAnotherCacheFileThroughTheUpdater() throws Exception {
    String url = base + "/song.mp3";
    service.setCurrentFile("first.dat");
    // The download is queued while first.dat is the current file; its FileDownloader start is held
    // back.
    service.enqueueDownload(url);
    Intent download = next(FileDownloader.class);
    // Switching files starts the saver of first.dat and the loader of second.dat, both discarded
    // by the loop.
    service.setCurrentFile("second.dat");
    while (shadowOf(app).getNextStartedService() != null) {
      // the saver of first.dat and the loader of second.dat
    }
    // The download finishes after the switch, so an AudioCacheUpdater start records it into
    // first.dat.
    Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
    await(() -> shadowOf(app).peekNextStartedService() != null);
    run(AudioCacheUpdater.class);
    await(() -> events(url).contains("DOWNLOADED"));

    // The url is no longer managed by the service now on second.dat, yet first.dat's saved index
    // shows it DOWNLOADED.
    assertFalse(service.isManaged(url));
    assertTrue(AudioCacheService.getCacheMap("first.dat").isCached(url));
    AudioCacheMap saved = AudioCacheMap.read(app, "first.dat");
    assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));
    assertEquals(SIZE, new File(saved.getPath(url)).length());
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
