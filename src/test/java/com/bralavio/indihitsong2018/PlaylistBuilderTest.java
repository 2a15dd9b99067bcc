/*
 * Serves fixed M3U and PLS bodies and a slow endpoint from a loopback HttpServer. It builds
 * two-track playlists whose second entry points at one of them, then checks how the builder
 * expands that entry. The slow endpoint counts down requested and then blocks on released, so the
 * cancel test can act while a fetch is in progress. stop releases it so the server can shut down.
 */
package com.bralavio.indihitsong2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Expanding M3U and PLS entries that a loopback HTTP server serves. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistBuilderTest {

  /**
   * Reaches zero once the slow endpoint has received its request.
   */
  private final CountDownLatch requested = new CountDownLatch(1);
  /**
   * Holds the slow endpoint's reply until counted down, or for five seconds at most.
   */
  private final CountDownLatch released = new CountDownLatch(1);
  private HttpServer server;
  private String base;

  @Before
  public void serve() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // The EXTINF title belongs to "live", the blank line adds no track, and "../more/b.mp3"
    // resolves against /lists/ to /more/b.mp3.
    serve("/lists/radio.m3u", "#EXTM3U\n#EXTINF:-1,Live Radio\nlive\n\n../more/b.mp3\n");
    // Entries are out of order and File1 has a relative path; the expected result puts File1 first
    // as /lists/a.mp3 and keeps File2's absolute URL.
    serve("/lists/hits.pls", "[playlist]\nFile2=http://127.0.0.1:1/c.mp3\nFile1=a.mp3\nTitle1=Song A\nLength1=180\nNumberOfEntries=2\n");
    server.createContext("/slow.m3u", exchange -> {
      requested.countDown();
      try {
        released.await(5, TimeUnit.SECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  private void serve(String path, String body) {
    server.createContext(path, exchange -> {
      byte[] bytes = body.getBytes("UTF-8");
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
  }

  @After
  public void stop() {
    released.countDown();
    server.stop(0);
  }

  private static Playlist.PlaylistBuilder expander(String file, String type) {
    // Parallel arrays give files, titles, descriptions and types per track; the first track is a
    // bundled file and the second is the list to expand.
    return new Playlist.PlaylistBuilder("Audio412214/playlist", "Hits").addTracks(new String[] {"track_1.wav", file},
        new String[] {"One", "Remote"}, new String[] {"First", "Listed"}, new String[] {"audio", type});
  }

  @Test
  public void expandsServedM3uAndPlsIntoTheirTracksResolvedAgainstTheirUrl() {
    List<String> tracks = new ArrayList<>();
    for (String[] entry : new String[][] {{"/lists/radio.m3u", "m3u"}, {"/lists/hits.pls", "pls"}}) {
      Playlist playlist = expander(base + entry[0], entry[1]).build();
      // Starts at 1 to skip the bundled track, which must stay first and unchanged.
      for (int i = 1; i < playlist.size(); i++) {
        AudioItem item = playlist.getItem(i);
        tracks.add(item.uri.replace(base, "") + " " + item.title + " " + item.type + " " + item.description);
      }
      assertEquals("track_1.wav", playlist.getItem(0).uri);
    }
    // The extensionless "live" becomes a STREAM titled from EXTINF. Entries without their own
    // title take "Remote", and every expanded entry takes the description "Listed".
    assertEquals(Arrays.asList("/lists/live Live Radio STREAM Listed", "/more/b.mp3 Remote AUDIO Listed",
        "/lists/a.mp3 Song A AUDIO Listed", "http://127.0.0.1:1/c.mp3 Remote AUDIO Listed"), tracks);
  }

  @Test
  public void aMissingListFailsTheBuild() {
    // The server has no such path, so the fetch fails and build returns null.
    assertNull(expander(base + "/lists/gone.pls", "pls").build());
  }

  @Test
  public void cancelStopsAnExpansionThatIsFetching() throws Exception {
    Playlist.PlaylistBuilder expander = expander(base + "/slow.m3u", "m3u");
    // Seeded with a playlist, so assertNull proves build returned null rather than never
    // assigning.
    Playlist[] result = {new Playlist("x", "x")};
    Thread worker = new Thread(() -> result[0] = expander.build());
    worker.start();
    assertTrue(requested.await(5, TimeUnit.SECONDS));
    assertTrue(expander.isRunning());
    expander.cancel();
    // Released only after cancel, so the fetch finishes and the builder meets the cancel before
    // producing a playlist.
    released.countDown();
    worker.join(5000);
    assertTrue(expander.isCancelled());
    assertNull(result[0]);
  }
}
