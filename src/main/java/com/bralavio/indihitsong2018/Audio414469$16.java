package com.bralavio.indihitsong2018;

final class Audio414469$16 implements TrackEvents.Listener {
    final Audio414469 outer;
    final AudioItem item;

    Audio414469$16(Audio414469 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackResult(TrackResult result) {
        Audio414469.access$3300(this.outer, this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml. Any other code is ignored.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.outer.lastBadHtml = html;
        }
    }
}
