package com.bralavio.indihitsong2018;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InfoLoadersTest {

  private HttpServer server;
  private String base;
  /** What the listeners were told, in order. */
  private final List<Object> calls = new ArrayList<>();

  @Before
  public void serve() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    page("/live/7.html", "<html><body>12,1,40,100,9,128,Band - Song, Live</body></html>");
    page("/bad/7.html", "<html><body>Not a status page</body></html>");
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void page(String path, String body) {
    server.createContext(path, exchange -> {
      byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
      exchange.close();
    });
  }

  @After
  public void stop() {
    server.stop(0);
  }

  /** Runs the main looper until the listener has been called, or fails after five seconds. */
  private void await(int count) throws InterruptedException {
    for (int i = 0; i < 500 && calls.size() < count; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertEquals(calls.toString(), count, calls.size());
  }

  private final TrackEvents.Listener trackEvents = new TrackEvents.Listener() {
    @Override
    public void onTrackLoaded(ShoutcastInfo result) {
      calls.add(result);
    }

    @Override
    public void onFileNameChanged(String fileName, int status) {
      calls.add(fileName + " " + status);
    }
  };

  @Test
  public void statusPageIsReadIntoShoutcastInfo() throws Exception {
    new MetadataLoader(trackEvents).execute(base + "/live/");
    await(1);
    ShoutcastInfo info = (ShoutcastInfo) calls.get(0);
    assertArrayEquals(new int[] {12, 1, 40, 100, 9, 128}, new int[] {info.currentListeners,
        info.status, info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate});
    assertEquals("Band - Song, Live", info.getSongTitle());
  }

  @Test
  public void failuresReportTheStreamAndStatusThenNull() throws Exception {
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    String unreachable = "http://127.0.0.1:" + closedPort;
    new MetadataLoader(trackEvents).execute(unreachable);
    await(2);
    new MetadataLoader(trackEvents).execute(base + "/missing");
    await(4);
    new MetadataLoader(trackEvents).execute(base + "/bad");
    await(6);
    assertEquals(unreachable + " -1", calls.get(0));
    assertEquals(base + "/missing -2", calls.get(2));
    assertEquals(base + "/bad -3", calls.get(4));
    assertNull(calls.get(1));
    assertNull(calls.get(3));
    assertNull(calls.get(5));
  }

  @Test
  public void tagsAreReadFromAnAssetAndAUrl() throws Exception {
    AssetFileDescriptor fd = RuntimeEnvironment.getApplication().getAssets().openFd("Audio414469/track_1.wav");
    DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
    ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2018");
    new AssetMetadataLoader((InfoCallback) info -> calls.add(info)).execute(fd);
    await(1);
    TrackInfo info = (TrackInfo) calls.get(0);
    assertEquals("Band Hits 2018", info.artist + " " + info.album + " " + info.year);

    String url = base + "/song.mp3";
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
    ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    new UrlMetadataLoader(new InfoLoadTask.InfoListener() {
      @Override
      public void gotShoutcastInfo(ShoutcastInfo info) {
      }

      @Override
      public void gotMetadata(String title, String album, String artist, String year) {
        calls.add(title + " " + album + " " + artist + " " + year);
      }
    }).execute(url);
    await(2);
    assertEquals("Song null Band null", calls.get(1));
  }
}
