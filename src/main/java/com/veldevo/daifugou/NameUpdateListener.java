/*
 * Receives a player name registered with or returned by the server.
 */
package com.veldevo.daifugou;

public interface NameUpdateListener {
	void onUpdate(String name);
}
