package com.zenlero.player;

/**
 * Player state listener, notified about state changes and errors of the player
 */

public interface ZenleroStateListener {
	/**
	 * Called every time the player's state changes
	 * @param sender player whose state changed
	 * @param event new state or error of the player
	 */
	void onStateChanged(ZenleroPlayer sender, ZenleroPlayerError event);
}
