/*
 * Dismisses dialog 3 on the screen and shows a long toast saying track info could not be obtained.
 */
package com.bralavio.indihitsong2018;

import android.widget.Toast;

final class AudioScreenBTrackErrorRunnable implements Runnable {

  final Audio412218 screen;
  
  AudioScreenBTrackErrorRunnable(Audio412218 screen) {
    this.screen = screen;
  }

  @Override
  public final void run() {
    screen.removeDialog(3);
    Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
