package com.bralavio.indihitsong2018;

import android.widget.Toast;

final class Audio414469$19 implements Runnable {
    final Audio414469 outer;

    Audio414469$19(Audio414469 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
