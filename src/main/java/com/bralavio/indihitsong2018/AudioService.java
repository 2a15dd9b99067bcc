package com.bralavio.indihitsong2018;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	/** Placeholder until AudioService is written: a PlaylistManager loaded this playlist. */
	static void onPlaylistLoaded(Playlist playlist) {
	}

	/** Placeholder until AudioService is written: a PlaylistManager replaced this playlist by its expansion. */
	static void onPlaylistExpanded(Playlist playlist) {
	}
}
