package com.bralavio.indihitsong2018;

final class Audio414469$18 implements Runnable {
    final Audio414469 outer;
    final AudioItem item;

    Audio414469$18(Audio414469 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same display as the lookup result, but with no lookup data, so only the item's own title
        // and description are filled.
        this.outer.removeDialog(3);
        Audio414469.access$5300(this.outer);
        Audio414469.access$5500(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Audio414469.access$5100(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
