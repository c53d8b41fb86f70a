/*
 * Callback for objects that receive a PlayRequestEvent.
 */
package com.welrelio.ie101V1;

public interface PlayRequestListener {
	public void PlayRequestEventReceived(PlayRequestEvent e);
}
