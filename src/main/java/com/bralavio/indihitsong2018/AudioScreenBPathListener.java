/*
 * Passes each loaded Shoutcast result, with the stored screen and item, to
 * Audio412218.postTrackInfo. On an error it may record the failing URL on the screen.
 */
package com.bralavio.indihitsong2018;

final class AudioScreenBPathListener implements TrackEvents.Listener {

  final Audio412218 screen;
  final AudioItem item;
  
  AudioScreenBPathListener(Audio412218 screen, AudioItem item) {
    this.screen = screen;
    this.item = item;
  }
  
  @Override
  public final void onTrackLoaded(ShoutcastInfo result) {
    Audio412218.postTrackInfo(screen, item, result);
  }

  @Override
  public final void onInfoError(String url, int status) {
    // Only statuses -3 and -1 record the URL in lastBadHtml; other statuses are ignored.
    switch (status) {
      case -3:
      case -1:
        screen.lastBadHtml = url;
        break;
    }
  }

}
