/*
 * Called when track info arrives. It dismisses dialog 3 and fills the screen's fields: title and
 * description come from the item, and artist, album and year come from trackInfo, or are empty
 * strings when trackInfo is null. It sets the fields before calling showDialog(2).
 */
package com.bralavio.indihitsong2018;

final class AudioScreenBInfoListener implements InfoCallback {

  final Audio412218 screen;
  final AudioItem item;
  
  AudioScreenBInfoListener(Audio412218 screen, AudioItem item) {
    this.screen = screen;
    this.item = item;
  }
  
  @Override
  public final void onInfoLoaded(TrackInfo trackInfo) {
    screen.removeDialog(3);
    screen.resetBlink();
    
    screen.trackInfoTitle = item.title;
    if (trackInfo != null) {
      screen.trackInfoArtist = trackInfo.artist;
      screen.trackInfoAlbum = trackInfo.album;
      screen.trackInfoYear = trackInfo.year;
    }
    else {
      screen.trackInfoArtist = "";
      screen.trackInfoAlbum = "";
      screen.trackInfoYear = "";
    }
    screen.trackInfoShoutcast = "";
    screen.trackInfoDescription = item.description;
    
    screen.updateSeekBar();
    screen.showingTrackInfo = true;
    screen.updateRefreshItem();
    screen.showDialog(2);
  }

}
