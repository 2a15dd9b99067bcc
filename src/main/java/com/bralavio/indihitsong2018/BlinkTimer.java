/*
 * Repeats a task on the main looper by having each tick post itself again after 500 ms, so one
 * tick is pending at a time.
 */
package com.bralavio.indihitsong2018;

import android.os.Handler;
import android.os.Looper;

/** Runs its task every half second on the main thread from start() until stop(). */
public class BlinkTimer {

	private static final long INTERVAL_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;

	public BlinkTimer(final Runnable task) {
		this.tick = new Runnable() {
			@Override
			public void run() {
				task.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		};
	}

	public void start() {
		// Dropping a pending tick first keeps a second start() from running two chains; the first
		// run comes one interval later, not at once.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, INTERVAL_MS);
	}

	public void stop() {
		handler.removeCallbacks(tick);
	}
}
