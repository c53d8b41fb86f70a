package com.welrelio.ie101V1;

/**
 * One bubble of the exchange. left is true for an answer or a status line and false for a
 * question. A bubble with a waveFileName can be played.
 */
public class BubbleMessage {
	public boolean left;
	public String text;
	public String waveFileName = "";
	public int MaxAllowed = 0;
	public boolean isPlaying = false;
	public int progress = 0;

	public BubbleMessage(boolean left, String text) {
		this.left = left;
		this.text = text;
	}
}
