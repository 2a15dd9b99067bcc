/*
 * Drives AudioService directly through onStartCommand under Robolectric and checks its playing
 * state, current item, foreground notification and the local broadcasts it sends.
 * ShadowMediaPlayer makes every source a TRACK_MS track. Each command is followed by idling the
 * main looper, so posted work and broadcasts land before the assertions run. endTrack moves the
 * looper clock on by one track length so the player reports completion. The tests cover pause and
 * resume, next and previous, the end of a track under each repeat and shuffle mode, and a PLAY
 * that names another playlist, which waits until that playlist arrives through onPlaylistLoaded.
 */
package com.bralavio.indihitsong2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  /**
   * Shared start of every command action, broadcast action and extra name; the receiver and the
   * command helpers build all their names from it.
   */
  private static final String PREFIX = "com.bralavio.indihitsong2018.";
  /**
   * Length that every fake track reports; endTrack advances the clock by exactly this much, so one
   * call finishes one track.
   */
  private static final int TRACK_MS = 1000;

  private final Application app = RuntimeEnvironment.getApplication();
  /** Received broadcasts: the state name for STATE_CHANGED, else the action's last word. */
  private final List<String> events = new ArrayList<>();
  /**
   * Built only after the receiver is registered, so any broadcast sent while the service is
   * created is also recorded.
   */
  private AudioService service;

  @Before
  public void setUp() {
    // Every source, a bundled file's descriptor or a URL, is a track of TRACK_MS that prepares at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
    // Matches exactly the five broadcast actions the tests expect; other actions never reach
    // events.
    IntentFilter filter = new IntentFilter();
    for (String name : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED",
        "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(PREFIX + "broadcast." + name);
    }
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // All state broadcasts share one action, so the state extra is recorded instead, giving
        // entries such as "Preparing", "Playing" or "Stopped".
        if (action.endsWith("STATE_CHANGED")) {
          events.add(intent.getStringExtra(PREFIX + "extra.STATE"));
        } else {
          // Keeps only the text after the last dot, so PREFIX + "broadcast.TRACK_CHANGED" is
          // recorded as "TRACK_CHANGED".
          events.add(action.substring(action.lastIndexOf('.') + 1));
        }
      }
    }, filter);
    service = Robolectric.buildService(AudioService.class).create().get();
  }

  /**
   * Tracks are numbered from 1, so index i holds "track_(i+1).wav" titled "Track (i+1)"; for
   * example, index 1 is "Track 2". The id doubles as the name.
   */
  private static Playlist playlist(String id, int tracks) {
    Playlist playlist = new Playlist(id, id);
    playlist.folder = "Audio414469";
    for (int i = 1; i <= tracks; i++) {
      playlist.add(new AudioItem("track_" + i + ".wav", "Track " + i, "", AudioItem.Type.AUDIO));
    }
    return playlist;
  }

  /**
   * Runs every task already due on the main looper without moving its clock forward.
   */
  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private Intent command(String action) {
    return new Intent(PREFIX + "audio.action." + action);
  }

  private void send(Intent intent) {
    // Flags 0 and start id 1 on every call; idle then runs whatever the command posted, so the
    // service's state is settled when this returns.
    service.onStartCommand(intent, 0, 1);
    idle();
  }

  private void play(int index) {
    send(command("PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", index));
  }

  private void endTrack() {
    // Moving the clock by TRACK_MS lets the shadow player reach the end of the current track, and
    // whatever the service does on completion runs in the same idle.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS));
  }

  private int current() {
    // indexOf gives -1 when the service has no current item in its playlist.
    return service.getPlaylist().indexOf(service.getCurrentItem());
  }

  @Test
  public void playsABundledTrackPausesAndResumes() {
    Playlist playlist = playlist("p", 3);
    playlist.activityClassName = PREFIX + "Audio414469";
    service.setPlaylist(playlist);

    play(1);
    assertTrue(service.isPlaying());
    assertSame(playlist.getItem(1), service.getCurrentItem());
    assertEquals("Track 2", service.getNowPlayingText());
    assertEquals(TRACK_MS, service.getDuration());
    // The order is part of the contract: track change, then text change, then the Preparing and
    // Playing states.
    assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Preparing", "Playing"), events);
    assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);

    // In the foreground, with a notification that opens the playlist's screen.
    Notification notification = shadowOf(service).getLastForegroundNotification();
    assertNotNull(notification);
    Intent open = shadowOf(notification.contentIntent).getSavedIntent();
    // The notification opens the class named by the playlist's activityClassName.
    assertEquals(PREFIX + "Audio414469", open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("fromNotification", false));

    // Plays for 400 ms before pausing, so the saved position must be at least that.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    send(command("PAUSE"));
    assertTrue(service.isPaused());
    assertTrue(shadowOf(service).isForegroundStopped());
    int position = service.getCurrentPosition();
    assertTrue(position >= 400);

    // PLAY of the paused track resumes it where it was.
    events.clear();
    play(1);
    assertTrue(service.isPlaying());
    // A resume sends only the Playing state and no track or text change, because the same item
    // stays current.
    assertEquals(Arrays.asList("Playing"), events);
    assertEquals(position, service.getCurrentPosition());

    send(command("STOP"));
    assertTrue(service.isStopped());
    // Once stopped, the duration reads -1.
    assertEquals(-1, service.getDuration());
  }

  @Test
  public void nextAndPreviousMoveThroughTheList() {
    service.setPlaylist(playlist("p", 3));
    play(0);
    send(command("NEXT"));
    assertEquals(1, current());
    assertTrue(service.isPlaying());
    send(command("PREVIOUS"));
    // From index 1, the first PREVIOUS goes to 0 and the second wraps round to the last index, 2.
    send(command("PREVIOUS"));
    assertEquals(2, current());
    // A press of next on the last track with repeat off leaves it playing.
    send(command("NEXT"));
    assertEquals(2, current());
    assertTrue(service.isPlaying());
  }

  @Test
  public void trackEndWithRepeatOffPlaysOnThenStopsAfterTheLast() {
    service.setPlaylist(playlist("p", 2));
    play(0);
    endTrack();
    assertEquals(1, current());
    assertTrue(service.isPlaying());
    // The second completion ends the last track, so the service stops and leaves the foreground.
    endTrack();
    assertTrue(service.isStopped());
    assertEquals("Stopped", events.get(events.size() - 1));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void trackEndRepeatsOneTrackOrWrapsToTheFirst() {
    Playlist playlist = playlist("p", 2);
    service.setPlaylist(playlist);
    // With ONE_TRACK, completion replays the same index and sends the full sequence again, as for
    // a new track.
    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    play(1);
    events.clear();
    endTrack();
    assertEquals(1, current());
    assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "Preparing", "Playing"), events);

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    // With ALL_TRACKS, the end of the last index (1) wraps to index 0 and keeps playing.
    endTrack();
    assertEquals(0, current());
    assertTrue(service.isPlaying());
  }

  /** Whichever row is picked, one of them last in the order it found, each track follows once. */
  @Test
  public void trackEndInShuffleModePlaysEachTrackOnceThenStops() {
    Playlist playlist = playlist("p", 3);
    playlist.playlistMode = Playlist.PlaylistMode.SHUFFLE;
    service.setPlaylist(playlist);
    // Each pass starts from a stopped service, with a different first track.
    for (int picked = 0; picked < 3; picked++) {
      play(picked);
      HashSet<Integer> played = new HashSet<>();
      // The loop ends when the service stops; by then the set must hold all three indexes and
      // nothing else.
      while (service.isPlaying()) {
        played.add(current());
        endTrack();
      }
      assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), played);
      assertTrue(service.isStopped());
    }
  }

  @Test
  public void playForAnotherPlaylistLoadsItAndPlaysTheTrackWhenItArrives() {
    service.setPlaylist(playlist("a", 2));
    // The load intent is wrapped in an immutable PendingIntent below; the service is expected to
    // start it as a service.
    Intent load = new Intent(PREFIX + "Audio414469.PlaylistManager.action.LOAD")
        .setClassName(app, PREFIX + "Audio414469_PlaylistManager");
    // Playlist "a" has only two tracks, so index 2 is meant for playlist "b", which is not yet
    // loaded.
    send(command("PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 2)
        .putExtra(PREFIX + "extra.PLAYLIST_ID", "b")
        .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE)));
    assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());
    // Nothing plays while the wanted playlist is still loading.
    assertTrue(service.isStopped());

    // A playlist whose id is not the one awaited is ignored, so "a" stays current.
    AudioService.onPlaylistLoaded(playlist("a", 2));
    idle();
    assertEquals("a", service.getPlaylist().id);

    Playlist loaded = playlist("b", 3);
    AudioService.onPlaylistLoaded(loaded);
    idle();
    // The awaited "b" replaces the playlist and starts its third track, index 2.
    assertSame(loaded, service.getPlaylist());
    assertEquals(2, current());
    assertTrue(service.isPlaying());

    // A PLAY for a playlist with no saved file: its manager expands it, handing on the playlist it
    // replaces, which serves no PLAY; the PLAY ends there and a later load plays nothing.
    send(command("PLAY").putExtra(PREFIX + "extra.TRACK_INDEX", 1).putExtra(PREFIX + "extra.PLAYLIST_ID", "c"));
    AudioService.onPlaylistExpanded(new Playlist("c", "c"));
    AudioService.onPlaylistLoaded(playlist("c", 2));
    idle();
    // The old playlist and track are still current and playing.
    assertSame(loaded, service.getPlaylist());
    assertEquals(2, current());
    assertTrue(service.isPlaying());
  }
}
