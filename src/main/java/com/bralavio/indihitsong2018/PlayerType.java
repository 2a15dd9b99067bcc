/*
 * Has a single constant, so every screen plays by streaming.
 */
package com.bralavio.indihitsong2018;

/** How the screens' tracks are played: streamed by AudioService. */
public enum PlayerType {
	STREAM
}
