/*
 * Drives the Audio414469 screen under Robolectric against one AudioService instance that is
 * created by hand and registered as the answer to the app's bind requests. Button presses, menu
 * items and context-menu choices can then be checked against both the service's state and the
 * views. Each helper that acts on the screen ends with idle, which runs the main looper and feeds
 * every service start back into that same AudioService; starts of other services are kept in
 * started for the ringtone checks. Tests that wait on background work poll with await, and the
 * stream test answers from a loopback HttpServer that stop shuts down after the activity.
 */
package com.bralavio.indihitsong2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio414469Test {

  /**
   * Prefix for the extras of a SetRingtoneService start; the test appends AUDIO_ITEM, AUDIO_FOLDER
   * and RINGTONE_TYPE to it.
   */
  private static final String RINGTONE = "com.bralavio.indihitsong2018.SetRingtoneService.";
  private final Application app = RuntimeEnvironment.getApplication();
  /** Services the screen started other than AudioService. */
  private final List<Intent> started = new ArrayList<>();
  /**
   * One service per test, shared by every screen the test builds, since the bind always returns
   * this instance's binder.
   */
  private AudioService service;
  private ActivityController<Audio414469> controller;
  private Audio414469 screen;
  /**
   * Only the stream test sets this, so stop checks it for null.
   */
  private HttpServer server;

  @Before
  public void start() {
    // Every track is 65 s long and prepares at once.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The binder is registered before the activity is set up, so a bind the screen makes while
    // coming up reaches this service and not a fresh one.
    service = Robolectric.buildService(AudioService.class).create().get();
    shadowOf(app).setComponentNameAndServiceForBindService(
        new ComponentName(app, AudioService.class), service.onBind(null));
    // setup runs the activity through create, start, resume and visible in one call.
    controller = Robolectric.buildActivity(Audio414469.class).setup();
    screen = controller.get();
    // Delivers whatever the screen posted or started while coming up, so every test begins from a
    // settled screen.
    idle();
  }

  /** Stops the screen, which drops its receivers from the app-wide LocalBroadcastManager. */
  @After
  public void stop() {
    controller.pause().stop().destroy();
    if (server != null) {
      server.stop(0);
    }
  }

  /** Runs the main thread and hands the services the screen started to AudioService, the others to started. */
  private void idle() {
    shadowOf(Looper.getMainLooper()).idle();
    // Each handled start can post more work or start more services, so the looper is idled after
    // every one and the loop ends only when no start is left.
    for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
      if (AudioService.class.getName().equals(i.getComponent().getClassName())) {
        // Every start is delivered with flags 0 and start id 1.
        service.onStartCommand(i, 0, 1);
      } else {
        started.add(i);
      }
    }
  }

  /**
   * Polls up to 250 times with a 20 ms sleep, about 5 s, idling between tries so results posted to
   * the main thread arrive; if the condition never holds the assertion fails the test.
   */
  private void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
      Thread.sleep(20);
      idle();
    }
    assertTrue(done.getAsBoolean());
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    idle();
  }

  private void menu(int id) {
    shadowOf(screen).clickMenuItem(id);
    idle();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private View row(int row) {
    // The child index stands in for the adapter position, which matches while the list shows its
    // rows from the top.
    return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row);
  }

  private TextView rowTitle(int row) {
    return row(row).findViewById(R.id.title);
  }

  /** The labels of the row's context menu, after choosing label (when not null) from it. */
  private List<String> contextMenu(int row, String label) {
    RecyclerView list = screen.findViewById(R.id.recycler);
    list.getChildAt(row).performLongClick();
    // The long click is expected to show a framework AlertDialog whose list items are the menu
    // labels.
    android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    ListView items = menu.getListView();
    List<String> labels = new ArrayList<>();
    for (int i = 0; i < items.getAdapter().getCount(); i++) {
      labels.add(items.getAdapter().getItem(i).toString());
    }
    if (label != null) {
      shadowOf(menu).clickOnItem(labels.indexOf(label));
      idle();
    } else {
      // Without a choice the menu is dismissed so it is not left open under later dialogs.
      menu.dismiss();
    }
    return labels;
  }

  private Intent sharedIntent() {
    // Each call takes the next started activity, so successive calls read share intents in the
    // order they were sent.
    Intent intent = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, intent.getAction());
    return intent;
  }

  private void allowWriteSettings(boolean allowed) {
    AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
    // Sets WRITE_SETTINGS in AppOps for this app's uid and package: MODE_ALLOWED when allowed,
    // MODE_ERRORED when refused.
    shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
        allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  private void makeStream(int row, String uri) {
    // Changes the adapter's item in place, so later actions on that row treat it as a stream
    // without rebuilding the playlist.
    AudioItem item = ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(row);
    item.type = AudioItem.Type.STREAM;
    item.uri = uri;
  }

  @Test
  public void opensWithItsFixedPlaylistListed() {
    // The playlist is fixed at three rows and nothing is chosen yet, so the total time is 0:00 and
    // only play is visible.
    assertEquals("Top Hits", screen.getTitle().toString());
    RecyclerView list = screen.findViewById(R.id.recycler);
    assertEquals(3, list.getAdapter().getItemCount());
    assertEquals("Top One", rowTitle(0).getText().toString());
    assertEquals("The second hit", ((TextView) list.getChildAt(1).findViewById(R.id.description)).getText().toString());
    assertEquals("No track", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
  }

  @Test
  public void playsPausesSkipsAndSeeksThroughTheService() {
    row(1).performClick();
    idle();
    assertTrue(service.isPlaying());
    assertEquals("Top Two", text(R.id.track_title));
    // 1:05 is the 65000 ms set in start: 65 s is one minute and five seconds.
    assertEquals("1:05", text(R.id.time_total));
    // The playing row's title is drawn in bold.
    assertEquals(Typeface.BOLD, rowTitle(1).getTypeface().getStyle());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    // The listener is called directly with fromUser true, as a drag would; 30000 ms seeks the
    // service and reads as 0:30.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    idle();
    assertEquals(30000, service.getCurrentPosition());
    assertEquals("0:30", text(R.id.time_current));

    click(R.id.pause);
    assertTrue(service.isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    // After 500 ms of looper time while paused the current time is INVISIBLE; play shows it again.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    click(R.id.play);
    assertTrue(service.isPlaying());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

    // From row 1, next moves to row 2 and prev back to row 1, with the screen and the service
    // agreeing.
    click(R.id.next);
    assertEquals("Top Three", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("Top Two", service.getCurrentItem().title);
    assertEquals("Top Two", text(R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatAreStoredShownAndFollowedByTheService() {
    // Each tap of the repeat indicator steps the mode and toasts it: the first tap here reaches
    // ONE_TRACK, the second repeats all.
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    ImageView repeat = screen.findViewById(R.id.indicator_repeat);
    assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
    click(R.id.indicator_repeat);
    assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());

    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());

    // The options menu sets the modes directly instead of stepping them.
    menu(R.id.shuffle_mode_off);
    menu(R.id.repeat_mode_off);
    assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
    assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
    // The repeat mode is stored by its enum name in the preferences file named after
    // AudioActivity.
    assertEquals("OFF", app.getSharedPreferences("com.bralavio.indihitsong2018.AudioActivity", 0)
        .getString("REPEAT_MODE", null));

    // A new screen keeps the stored modes.
    menu(R.id.shuffle_mode_on);
    // controller now holds the new screen, so stop destroys that one; the first screen is
    // destroyed here. Its tap toggles the stored shuffle-on to off, which shows the stored mode
    // was read.
    controller.pause().stop().destroy();
    controller = Robolectric.buildActivity(Audio414469.class).setup();
    idle();
    controller.get().findViewById(R.id.indicator_shuffle).performClick();
    assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void trackInfoShowsProgressThenTheTrackDialog() throws Exception {
    // Track info first shows a ProgressDialog, which is later replaced by a support AlertDialog
    // holding the info.
    contextMenu(0, "Track info");
    assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
    await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    Dialog info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Top One", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals("The top hit", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    // This track has no artist, so its heading is hidden.
    assertEquals(View.GONE, info.findViewById(R.id.artist_heading).getVisibility());

    // The dialog comes back after a restart.
    controller.recreate();
    screen = controller.get();
    idle();
    info = ShadowDialog.getLatestDialog();
    assertTrue(info.isShowing());
    assertEquals("Top One", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
  }

  @Test
  public void streamInfoShowsTheStatusAndSkipsAStreamThatFailedBefore() throws Exception {
    AtomicInteger requests = new AtomicInteger();
    // Port 0 lets the system pick a free port, which is read back from the server's address.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      // As the expected text shows, 5 is the listener count, 9 the peak, 100 the maximum, 3 the
      // unique count, 128 the bitrate and the last field the song title.
      byte[] body = "<html><body>5,1,9,100,3,128,Station Song</body></html>".getBytes("UTF-8");
      // Only paths beginning with /up/ get the page; any other path gets 404 with no body, which
      // -1 declares.
      boolean ok = exchange.getRequestURI().getPath().startsWith("/up/");
      exchange.sendResponseHeaders(ok ? 200 : 404, ok ? body.length : -1);
      if (ok) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();

    makeStream(0, base + "/up");
    contextMenu(0, "Track info");
    await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    Dialog info = ShadowDialog.getLatestDialog();
    // The title joins the track's own title and the stream's song with a blank line, using the
    // platform separator.
    String nl = System.getProperty("line.separator");
    assertEquals("Top One" + nl + nl + "Station Song", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals("Stream is online" + nl + "Listeners: 5 (3 unique)" + nl + "Peak listeners: 9" + nl + "Max listeners: 100"
        + nl + "Bitrate: 128 kbps", ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
    info.dismiss();
    // Robolectric's showDialog prepares a managed dialog only when it creates it.
    screen.removeDialog(2);

    makeStream(1, base + "/down");
    contextMenu(1, "Track info");
    await(() -> ShadowDialog.getLatestDialog() != info && ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
    // One request for each stream, the /down one answered with 404.
    assertEquals(2, requests.get());
    ShadowDialog.getLatestDialog().dismiss();
    screen.removeDialog(2);
    // The failed stream is not asked again: its dialog holds only the track's own title.
    contextMenu(1, "Track info");
    Dialog again = ShadowDialog.getLatestDialog();
    assertTrue(again.isShowing());
    assertEquals("Top Two", ((TextView) again.findViewById(R.id.title_text)).getText().toString());
    assertEquals(View.GONE, again.findViewById(R.id.shoutcast_text).getVisibility());
    assertEquals(2, requests.get());
  }

  @Test
  public void setsASoundThroughWriteSettingsAndStoragePermission() {
    // With write settings refused, the screen asks first; accepting starts the system's
    // manage-write-settings page for this package for a result.
    allowWriteSettings(false);
    contextMenu(2, "Set as notification sound");
    android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
    assertEquals("package:com.bralavio.indihitsong2018", settings.getDataString());

    allowWriteSettings(true);
    // Returning that result with the op now allowed leads on to the storage permission request,
    // and granting it starts SetRingtoneService, which idle puts into started.
    shadowOf(screen).receiveResult(settings, android.app.Activity.RESULT_OK, null);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    int requestCode = shadowOf(screen).getLastRequestedPermission().requestCode;
    screen.onRequestPermissionsResult(requestCode, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    idle();

    Intent set = started.get(0);
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    // Row 2 is Top Three, and TYPE_NOTIFICATION follows the chosen notification entry.
    assertEquals("Top Three", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
    assertEquals("Audio414469", set.getStringExtra(RINGTONE + "AUDIO_FOLDER"));
    assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", -1));
  }

  @Test
  public void refusedSoundRequestsSetNothing() {
    // Refusing the write-settings step, then the storage permission.
    allowWriteSettings(false);
    contextMenu(0, "Set as alarm sound");
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    idle();
    assertNull(shadowOf(screen).getNextStartedActivityForResult());
    allowWriteSettings(true);
    contextMenu(0, "Set as alarm sound");
    screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
    idle();

    // With the permission granted but storage removed, the request ends at a toast.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    contextMenu(0, "Set as alarm sound");
    assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());

    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // A stream row is refused with a toast before anything starts, so started stays empty after
    // all these refusals.
    makeStream(1, "http://127.0.0.1:1/live");
    contextMenu(1, "Set as ringtone");
    assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
    assertTrue(started.isEmpty());

    // A device without a phone has no ringtone.
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    // With no label the menu is only read and dismissed.
    assertFalse(contextMenu(0, null).contains("Set as ringtone"));
  }

  @Test
  public void sharesFromTheContextMenuAndTheToolbar() {
    // The context menu shares its own row; the toolbar shares the current track, Top One before
    // anything plays and the played row afterwards.
    contextMenu(2, "Share");
    assertEquals("Listening to Top Three", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    menu(R.id.share);
    assertEquals("Listening to Top One", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
    row(1).performClick();
    idle();
    menu(R.id.share);
    assertEquals("Listening to Top Two", sharedIntent().getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void menuStopsPlaybackAndHasNoCurrentTrackToGoTo() {
    row(0).performClick();
    idle();
    // Stopping clears the title to an empty string, unlike the No track at start, and with no
    // current track the goto item only shows a toast.
    menu(R.id.stop);
    assertTrue(service.isStopped());
    assertEquals("", text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    menu(R.id.goto_current_track);
    assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void anotherPlaylistPlayingLeavesTheControlsAndMovesOnlyThisCursor() {
    // A one-track playlist is set on the shared service and started by its play action, as another
    // screen would do.
    Playlist other = new Playlist("other", "Other");
    other.folder = "Audio414469";
    other.add(new AudioItem("track_3.wav", "Elsewhere", "", AudioItem.Type.AUDIO));
    service.setPlaylist(other);
    service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
    idle();
    assertTrue(service.isPlaying());
    // The controls stay idle because the playing list is not this screen's.
    assertEquals("No track", text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

    // Next moves only this screen's cursor, from row 0 to row 1 shown in bold, while the service
    // keeps playing Elsewhere.
    click(R.id.next);
    assertEquals("Elsewhere", service.getCurrentItem().title);
    assertEquals(Typeface.BOLD, rowTitle(1).getTypeface().getStyle());
  }
}
