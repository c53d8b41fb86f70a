/*
 * Carries a BubbleMessage and list position from a source object to PlayRequestListener
 * implementations; the String constructor leaves question null.
 */
package com.welrelio.ie101V1;

import java.util.EventObject;

public class PlayRequestEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	
	public BubbleMessage question;
	public int Pos = -1;

	public PlayRequestEvent(Object source, BubbleMessage m, int pos) {
		super(source);
		question = m;
		Pos = pos;
	}
	public PlayRequestEvent(Object source, String testid, int pos) {
		super(source);
		Pos = pos;
	}
}
