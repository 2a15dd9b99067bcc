/*
 * Fourteen states for loading, expanding and saving; each stage can fail, and the first two can
 * also be cancelled.
 */
package com.bralavio.indihitsong2018;

/** A PlaylistManager's status, kept in its preferences and sent with its broadcasts. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
