package com.bralavio.indihitsong2018;

final class Audio414469$17 implements InfoCallback {
    final Audio414469 outer;
    final AudioItem item;

    Audio414469$17(Audio414469 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is built from the fields set below.
        this.outer.removeDialog(3);
        Audio414469.access$5300(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio414469.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        Audio414469.access$5500(this.outer);
        this.outer.showDialog(2);
    }
}
