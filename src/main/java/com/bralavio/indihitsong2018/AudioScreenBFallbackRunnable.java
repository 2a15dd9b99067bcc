/*
 * Fills the screen's track-info fields with only the item's title and description, blanking
 * artist, album, year and shoutcast text, then shows dialog 2 after dismissing dialog 3.
 */
package com.bralavio.indihitsong2018;

final class AudioScreenBFallbackRunnable implements Runnable {
  
  final Audio412218 screen;
  final AudioItem item;
  
  AudioScreenBFallbackRunnable(Audio412218 screen, AudioItem item) {
    this.screen = screen;
    this.item = item;
  }

  @Override
  public final void run() {
    screen.removeDialog(3);
    screen.resetBlink();
    screen.updateRefreshItem();
    
    screen.trackInfoTitle = item.title;
    screen.trackInfoArtist = "";
    screen.trackInfoAlbum = "";
    screen.trackInfoYear = "";
    screen.trackInfoShoutcast = "";
    screen.trackInfoDescription = item.description;
    
    screen.updateSeekBar();
    screen.showingTrackInfo = true;
    screen.showDialog(2);
  }

}
