/*
 * Drives the Audio412214 and Audio412218 screens end to end under Robolectric. One AudioService is
 * created by hand and bound in place of the real binding. runServices replays every service the
 * screens start, running each playlist manager in a fresh service instance and waiting until its
 * broadcasts arrive. A local receiver keeps the last word of each manager broadcast, so tests can
 * compare the sequence. The helpers open a screen, read rows, click views and menus, pick context
 * menu items and wait for dialogs; each test then checks the service's and the screen's state.
 */
package com.bralavio.indihitsong2018;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The Audio412214 screen as the app runs it: its playlist manager, AudioService and the loaders it starts. */
@RunWith(RobolectricTestRunner.class)
public class Audio412214Test {
  /**
   * The package prefix for building action and extra names, the same prefix SetRingtoneService
   * puts in front of its own names.
   */
  private static final String APP = "com.bralavio.indihitsong2018.";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * The last word of each manager broadcast in arrival order, e.g. PLAYLIST_SAVED; runServices
   * counts these to tell when a job is done.
   */
  private final List<String> managerBroadcasts = new ArrayList<>();
  private AudioService audio;
  private ActivityController<? extends Activity> controller;
  private Activity screen;

  @Before
  public void setUp() {
    // Every source reports 60000 ms, so a playing track shows "1:00" and the seek bar's max is
    // 60000.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    audio = Robolectric.buildService(AudioService.class).create().get();
    // When the screen binds AudioService it gets this instance's binder, so the test and the
    // screen share one service.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
    IntentFilter filter = new IntentFilter();
    // Five endings for each screen's manager, ten actions in all.
    for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(APP + "Audio412214.PlaylistManager.broadcast." + name);
      filter.addAction(APP + "Audio412218.PlaylistManager.broadcast." + name);
    }
    // Adding the default category lets broadcasts that carry it still match the filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        managerBroadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
      }
    }, filter);
  }

  @After
  public void close() {
    // Null when a test stops before opening a screen.
    if (controller != null) {
      controller.pause().stop().destroy();
    }
  }

  private static void idle() {
    ShadowLooper.idleMainLooper();
  }

  /**
   * Runs what the screen started, as the system would: AudioService commands, and each playlist
   * manager job on the manager's worker thread, until its broadcasts have arrived.
   */
  private void runServices() throws Exception {
    Intent intent;
    // Drains the started-service queue, including services started while earlier ones ran, since
    // idle() may start more.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      String name = intent.getComponent().getClassName();
      if (name.equals(AudioService.class.getName())) {
        // Flags 0 and start id 1, as for a first start.
        audio.onStartCommand(intent, 0, 1);
      } else if (name.endsWith("_PlaylistManager")) {
        // One broadcast per job, or two when SAVE_AFTER_EXPANDING asks for a save after the
        // expand: with 3 already seen and the flag set, it waits for 5.
        int expected = managerBroadcasts.size() + (intent.getBooleanExtra(APP + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) ? 2 : 1);
        // A fresh manager instance for each intent, created and started with that intent.
        Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().startCommand(0, 1);
        // Polls for about five seconds (500 x 10 ms), idling the main looper so broadcasts posted
        // from the worker thread get delivered; on timeout it goes on and leaves the outcome to
        // the test's assertions.
        for (int i = 0; i < 500 && managerBroadcasts.size() < expected; i++) {
          Thread.sleep(10);
          idle();
        }
      }
      // Lets whatever the last start posted run, which may queue further starts for the loop.
      idle();
    }
  }

  private void open(Class<? extends Activity> type) throws Exception {
    // setup() runs create, start and resume, so the screen has started its services by the time
    // runServices drains them.
    controller = Robolectric.buildActivity(type).setup();
    screen = controller.get();
    runServices();
  }

  private void open() throws Exception {
    open(Audio412214.class);
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private View row(int i) {
    RecyclerView recycler = screen.findViewById(R.id.recycler);
    // A measure and layout at 480x800 binds the view holders; before a layout pass,
    // findViewHolderForAdapterPosition has nothing to return.
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 800);
    return recycler.findViewHolderForAdapterPosition(i).itemView;
  }

  private List<String> rows() {
    List<String> titles = new ArrayList<>();
    RecyclerView recycler = screen.findViewById(R.id.recycler);
    for (int i = 0; i < recycler.getAdapter().getItemCount(); i++) {
      titles.add(((TextView) row(i).findViewById(R.id.title)).getText().toString());
    }
    return titles;
  }

  private void click(int id) throws Exception {
    screen.findViewById(id).performClick();
    runServices();
  }

  private void menu(int id) throws Exception {
    shadowOf(screen).clickMenuItem(id);
    runServices();
  }

  /** Long-presses a row: the titles of its context menu. */
  private List<String> contextMenu(int row) {
    row(row).performLongClick();
    idle();
    // The context menu shows as an AlertDialog whose list holds the item titles.
    ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    List<String> titles = new ArrayList<>();
    for (int i = 0; i < list.getCount(); i++) {
      titles.add(list.getItemAtPosition(i).toString());
    }
    return titles;
  }

  /** Long-presses a row and picks the context menu item of that title. */
  private void contextItem(int row, int titleResId) throws Exception {
    // The item is found by its localized title, so its place in the menu doesn't matter.
    int i = contextMenu(row).indexOf(screen.getString(titleResId));
    shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(i);
    runServices();
  }

  /** Adds a track to the playlist the screen shows; returns its row. */
  private int addTrack(String uri, AudioItem.Type type) {
    // The manager's static current playlist is the one the rows show, so adding to it adds a row
    // once the adapter is told.
    Playlist playlist = Audio412214_PlaylistManager.getCurrentPlaylist();
    playlist.add(new AudioItem(uri, "Live", "On air", type));
    ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().notifyDataSetChanged();
    // The index of the track just added, usable with row() and contextItem().
    return playlist.size() - 1;
  }

  private Dialog awaitDialog(Class<?> type) throws Exception {
    // Waits up to about five seconds for a dialog of that type, then returns the latest dialog
    // whatever it is.
    for (int i = 0; i < 500 && !type.isInstance(ShadowDialog.getLatestDialog()); i++) {
      Thread.sleep(10);
      idle();
    }
    return ShadowDialog.getLatestDialog();
  }

  private String sharedText() {
    // Takes the next started activity off the queue, so each share is read only once.
    Intent send = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, send.getAction());
    return send.getStringExtra(Intent.EXTRA_TEXT);
  }

  private void writeSettings(int mode) {
    // Sets this app's WRITE_SETTINGS app-op. With MODE_ERRORED the screen first sends the user to
    // the settings page; with MODE_ALLOWED it goes on.
    shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        android.os.Process.myUid(), app.getPackageName(), mode);
  }

  private int drawable(int id) {
    // The resource id the image was created from, which tells the repeat icons apart.
    return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
  }

  @Test
  public void opensWithItsPlaylistExpandedFromItsM3uThenLoadedFromTheSavedFile() throws Exception {
    open();
    // The first open finds no saved file, so the manager expands the playlist and then saves it,
    // as it was asked to.
    assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
    assertEquals("[Hit One, Hit Two, Hit Three]", rows().toString());
    assertEquals("Hit Songs", screen.getTitle().toString());
    controller.pause().stop().destroy();
    // Runs whatever destroying the screen started, before reopening.
    runServices();
    managerBroadcasts.clear();
    open();
    // The second open loads the saved file instead of expanding, then saves again.
    assertEquals("[PLAYLIST_LOADED, PLAYLIST_SAVED]", managerBroadcasts.toString());
    assertEquals("[Hit One, Hit Two, Hit Three]", rows().toString());
  }

  @Test
  public void aTappedRowPlaysPausesWithABlinkingTimeSeeksSkipsAndStops() throws Exception {
    open();
    // Row 1 is "Hit Two".
    row(1).performClick();
    runServices();
    assertEquals(AudioService.PlaybackState.Playing, audio.getState());
    assertEquals("Hit Two", text(R.id.track_title));
    assertEquals("1:00", text(R.id.time_total));
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    // 2100 ms of play truncate to "0:02".
    ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS);
    assertEquals("0:02", text(R.id.time_current));

    click(R.id.pause);
    assertEquals(AudioService.PlaybackState.Paused, audio.getState());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    View time = screen.findViewById(R.id.time_current);
    // While paused, the current time blinks, hidden and shown every 500 ms.
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    assertEquals(View.INVISIBLE, time.getVisibility());
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    assertEquals(View.VISIBLE, time.getVisibility());

    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    assertEquals(60000, seekBar.getMax());
    // A user move to 30000 seeks the service there and shows "0:30".
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    idle();
    assertEquals(30000, audio.getCurrentPosition());
    assertEquals("0:30", text(R.id.time_current));

    // Another row tapped while paused starts that track from its start.
    row(0).performClick();
    runServices();
    assertEquals("Hit One", text(R.id.track_title));
    assertTrue(audio.getCurrentPosition() < 1000);

    // Next from Hit One goes to Hit Two; two prevs from Hit Two go to Hit One and then wrap to the
    // last row, Hit Three.
    click(R.id.next);
    assertEquals("Hit Two", text(R.id.track_title));
    click(R.id.prev);
    click(R.id.prev);
    assertEquals("Hit Three", text(R.id.track_title));
    assertEquals(AudioService.PlaybackState.Playing, audio.getState());
    menu(R.id.stop);
    // Stopping clears the title and shows the play button again.
    assertEquals(AudioService.PlaybackState.Stopped, audio.getState());
    assertEquals("", text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void shuffleAndRepeatAreStoredShownToastedAndFollowedByTheService() throws Exception {
    open();
    // Each indicator click stores the mode, shows a toast and updates the service; the menu items
    // set a mode directly.
    click(R.id.indicator_shuffle);
    assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
    assertEquals(Playlist.PlaylistMode.SHUFFLE, audio.getPlaylistMode());
    click(R.id.indicator_repeat);
    assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
    assertEquals(R.drawable.ic_repeat_one_black_24dp, drawable(R.id.indicator_repeat));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
    menu(R.id.repeat_mode_all);
    assertEquals(R.drawable.ic_repeat_black_24dp, drawable(R.id.indicator_repeat));
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
    menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.PlaylistMode.SEQUENTIAL, audio.getPlaylistMode());
    // A click from repeat-all turns repeat off.
    click(R.id.indicator_repeat);
    assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());

    // The modes are stored by enum name in the AudioActivity preferences file.
    SharedPreferences prefs = app.getSharedPreferences(APP + "AudioActivity", 0);
    assertEquals("SEQUENTIAL OFF", prefs.getString("PLAYLIST_MODE", "") + " " + prefs.getString("REPEAT_MODE", ""));

    // Stored shuffle on, the playlist the next start loads plays its 20 tracks in a shuffled order.
    menu(R.id.shuffle_mode_on);
    // Seventeen more tracks make 20 with the first three; the stop below saves them and the reopen
    // loads them.
    for (int i = 3; i < 20; i++) {
      addTrack("track_1.wav", AudioItem.Type.AUDIO);
    }
    controller.pause().stop().destroy();
    runServices();
    open();
    Playlist loaded = audio.getPlaylist();
    assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.playlistMode);
    List<Integer> sequential = new ArrayList<>();
    List<Integer> order = new ArrayList<>();
    // Nineteen next() calls from the start visit indexes 1 to 19 once each, but not in that order.
    for (int i = 1; i < 20; i++) {
      sequential.add(i);
      order.add(loaded.next(Playlist.NavigationSource.MANUAL));
    }
    assertEquals(new HashSet<>(sequential), new HashSet<>(order));
    assertNotEquals(sequential, order);
  }

  @Test
  public void trackInfoShowsAProgressDialogThenTheInfoDialog() throws Exception {
    open();
    contextItem(0, R.string.audio_context_menu_track_info);
    // The progress dialog shows first, while the info loads.
    assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
    Dialog info = awaitDialog(android.support.v7.app.AlertDialog.class);
    assertTrue(info.isShowing());
    assertEquals("Hit One", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
    assertEquals("The first hit", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    // The bundled track has no artist tag, so the artist line is hidden.
    assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
  }

  @Test
  public void setAsRingtoneAsksForWriteSettingsThenStorageThenStartsTheSetter() throws Exception {
    // Mounted storage and a GSM phone make the ringtone entry available and let the save go ahead.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    open();
    // With WRITE_SETTINGS refused, choosing the entry shows an explaining dialog, and its OK opens
    // the app's settings page for a result.
    writeSettings(AppOpsManager.MODE_ERRORED);
    contextItem(0, R.string.audio_context_menu_ringtone);
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals("package:com.bralavio.indihitsong2018", settings.getDataString());
    // Now allowed, the settings result moves the screen on to asking for storage, with request
    // code 1.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
    // Granting the storage permission starts SetRingtoneService.
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
    Intent set = shadowOf(app).getNextStartedService();
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    AudioItem item = set.getParcelableExtra(APP + "SetRingtoneService.AUDIO_ITEM");
    // Folder Audio412214 and type 1 (RingtoneManager.TYPE_RINGTONE) make the service open the
    // asset Audio412214/track_1.wav.
    assertEquals("track_1.wav Audio412214 1", item.uri + " " + set.getStringExtra(APP + "SetRingtoneService.AUDIO_FOLDER")
        + " " + set.getIntExtra(APP + "SetRingtoneService.RINGTONE_TYPE", 0));
  }

  @Test
  public void shareFromTheContextMenuAndTheToolbar() throws Exception {
    open();
    contextItem(0, R.string.audio_context_menu_share);
    // The context menu shares its own row's title, while the toolbar's share uses the playing
    // track.
    assertEquals("Listening to Hit One", sharedText());
    row(1).performClick();
    runServices();
    menu(R.id.share);
    assertEquals("Listening to Hit Two", sharedText());
  }

  @Test
  public void refreshExpandsAgainWithTheSpinnerAndStopSavesWhatRestartReloads() throws Exception {
    open();
    row(2).performClick();
    runServices();
    managerBroadcasts.clear();
    MenuItem refresh = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
    // The refresh item's action view stays expanded as a spinner while the expand runs, and
    // collapses when it ends.
    shadowOf(screen).clickMenuItem(R.id.refresh);
    assertTrue(refresh.isActionViewExpanded());
    runServices();
    assertFalse(refresh.isActionViewExpanded());
    assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
    // The service takes the expanded playlist at the playing track: next on the last stays on it.
    assertEquals(Audio412214_PlaylistManager.getCurrentPlaylist(), audio.getPlaylist());
    assertEquals(2, audio.getPlaylist().getCurrentIndex());
    click(R.id.next);
    assertEquals("Hit Three", audio.getCurrentItem().title);

    managerBroadcasts.clear();
    // Stopping saves the playlist once.
    controller.pause().stop();
    runServices();
    assertEquals("[PLAYLIST_SAVED]", managerBroadcasts.toString());
    // The restart brings one more save before it loads the playlist from the saved file, then
    // saves again.
    controller.restart();
    runServices();
    assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]", managerBroadcasts.toString());
    assertEquals("[Hit One, Hit Two, Hit Three]", rows().toString());
  }

  @Test
  public void goToCurrentTrackSaysNoneIsPlaying() throws Exception {
    open();
    menu(R.id.goto_current_track);
    assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void streamInfoShowsTheStatusPageAndAStreamWithABadPageIsNotAskedAgain() throws Exception {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    int[] badHits = {0};
    server.createContext("/", exchange -> {
      boolean bad = exchange.getRequestURI().getPath().startsWith("/bad");
      badHits[0] += bad ? 1 : 0;
      // The good body's fields read as 12 current listeners, status 1 (online), peak 40, max 100,
      // 9 unique, 128 kbps and the title "Band - Song, Live" with its comma kept, as the dialog
      // below shows.
      byte[] body = (bad ? "<html>busy</html>" : "<html><body>12,1,40,100,9,128,Band - Song, Live</body></html>").getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      open();
      contextItem(addTrack(base + "/live", AudioItem.Type.STREAM), R.string.audio_context_menu_track_info);
      Dialog info = awaitDialog(android.support.v7.app.AlertDialog.class);
      // The title line is the item's title, a blank line, then the stream's song.
      assertEquals("Live\n\nBand - Song, Live", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
      assertEquals("Stream is online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
          ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString());
      // Robolectric prepares a managed dialog only when it creates it.
      screen.removeDialog(2);

      int bad = addTrack(base + "/bad", AudioItem.Type.STREAM);
      // Asked twice, the bad stream is fetched only once: the screen remembers its URL in
      // lastBadHtml and skips the page afterwards.
      for (int i = 0; i < 2; i++) {
        contextItem(bad, R.string.audio_context_menu_track_info);
        info = awaitDialog(android.support.v7.app.AlertDialog.class);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        screen.removeDialog(2);
      }
      assertEquals(base + "/bad", ((Audio412214) screen).lastBadHtml);
      assertEquals(1, badHits[0]);
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void setAsIsRefusedForAStreamWithoutStorageOrPermissionAndRingtoneNeedsAPhone() throws Exception {
    // With no phone, the ringtone entry is left out of the menu.
    shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
    open();
    assertFalse(contextMenu(0).contains(screen.getString(R.string.audio_context_menu_ringtone)));
    contextItem(0, R.string.audio_context_menu_notification_sound);
    // Denying storage for the notification sound ends that attempt without starting a service.
    screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
    writeSettings(AppOpsManager.MODE_ERRORED);
    // For the alarm, cancelling the settings page stops before any permission request, so the last
    // request code is still the notification's 2.
    contextItem(0, R.string.audio_context_menu_alarm_sound);
    ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
    assertNull(shadowOf(app).getNextStartedService());

    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // With the permissions in place, removed storage is refused with a toast.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
    contextItem(0, R.string.audio_context_menu_alarm_sound);
    assertEquals("No external storage to save the alarm sound", ShadowToast.getTextOfLatestToast());
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // A stream is refused as a sound, and no setter service has started through any of these
    // attempts.
    contextItem(addTrack("http://127.0.0.1/live", AudioItem.Type.STREAM), R.string.audio_context_menu_notification_sound);
    assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());
    assertNull(shadowOf(app).getNextStartedService());
  }

  @Test
  public void shareTextNamesArtistAlbumYearAndARemoteTracksUrl() throws Exception {
    open();
    // Editing the item in the manager's playlist changes what the share reads.
    AudioItem item = Audio412214_PlaylistManager.getCurrentPlaylist().getItem(0);
    item.artist = "Band";
    item.album = "Hits";
    item.year = "2018";
    contextItem(0, R.string.audio_context_menu_share);
    // Tags that are set go in parentheses, joined by ", "; with only the album left, the text ends
    // in "(Hits)".
    assertEquals("Listening to Hit One (Band, Hits, 2018)", sharedText());
    item.artist = null;
    item.year = null;
    contextItem(0, R.string.audio_context_menu_share);
    assertEquals("Listening to Hit One (Hits)", sharedText());
    item.album = null;
    // A remote URI is appended after the title, and an empty title leaves just the URI.
    item.uri = "http://127.0.0.1/hit.mp3";
    contextItem(0, R.string.audio_context_menu_share);
    assertEquals("Listening to Hit One http://127.0.0.1/hit.mp3", sharedText());
    item.title = "";
    contextItem(0, R.string.audio_context_menu_share);
    assertEquals("Listening to http://127.0.0.1/hit.mp3", sharedText());
  }

  @Test
  public void aFailedExpandStopsTheSpinnerAndAFailedTrackShowsItsError() throws Exception {
    open();
    // A track whose asset is missing leaves the player stopped and shows the failure in the title.
    row(addTrack("missing.wav", AudioItem.Type.AUDIO)).performClick();
    runServices();
    assertEquals("Unable to play Live", text(R.id.track_title));
    assertEquals(AudioService.PlaybackState.Stopped, audio.getState());

    MenuItem refresh = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
    shadowOf(screen).clickMenuItem(R.id.refresh);
    // With the current playlist cleared before the job runs, the expand ends in ERROR and the
    // spinner still collapses.
    Audio412214_PlaylistManager.setCurrentPlaylist(null);
    runServices();
    assertEquals("ERROR", managerBroadcasts.get(managerBroadcasts.size() - 1));
    assertFalse(refresh.isActionViewExpanded());
  }

  /** The twin screen, with its own manager, PLS entry, rows and track info listener. */
  @Test
  public void audio412218OpensItsPlsExpandedPlaylistAndPlaysATrack() throws Exception {
    open(Audio412218.class);
    // The same first-open sequence as Audio412214, here from this screen's own manager.
    assertEquals("[PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerBroadcasts.toString());
    assertEquals("More Hit Songs", screen.getTitle().toString());
    assertEquals("[Song One, Song Two]", rows().toString());
    row(1).performClick();
    runServices();
    assertEquals(AudioService.PlaybackState.Playing, audio.getState());
    assertEquals("Song Two", text(R.id.track_title));
    // This screen's track info dialog also shows the row's track title.
    contextItem(1, R.string.audio_context_menu_track_info);
    Dialog info = awaitDialog(android.support.v7.app.AlertDialog.class);
    assertEquals("Song Two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
  }
}
