/*
 * Adapts a list of BubbleMessage objects into chat-style rows, aligning each bubble left or right.
 * Screens change the shared list through add, remove and the playing-state setters, and rows
 * reflect isPlaying and progress when redrawn. A tap on a row's button plays nothing itself: it
 * builds a PlayRequestEvent with the message and its position and hands it to every registered
 * PlayRequestListener.
 */
package com.welrelio.ie101V1;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welrelio.ie101.R;

import java.util.ArrayList;

/**
 * Shows the bubbles of the list it is given (the same list, not a copy). A bubble with a
 * waveFileName gets a play/stop control while rows may play, and a progress bar while it plays.
 */
public class DoATestAdapter extends BaseAdapter {
	private final Context mContext;
	private ArrayList<BubbleMessage> mMessages;
	/**
	 * Listeners are told in the order they were added, and the adapter offers no way to remove
	 * one.
	 */
	private final ArrayList<PlayRequestListener> mListeners = new ArrayList<PlayRequestListener>();
	private boolean mPlayRowAllowed = false;

	public DoATestAdapter(Context context, ArrayList<BubbleMessage> messages) {
		mContext = context;
		mMessages = messages;
	}

	/**
	 * add does not call notifyDataSetChanged, so the caller chooses when the list redraws;
	 * setProgress and setData redraw at once.
	 */
	public void add(BubbleMessage msg) {
		mMessages.add(msg);
	}

	@Override
	public int getCount() {
		return mMessages.size();
	}

	@Override
	public BubbleMessage getItem(int position) {
		return mMessages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public BubbleMessage getLastMessage() {
		return mMessages.isEmpty() ? null : mMessages.get(mMessages.size() - 1);
	}

	public void removeLastMessage() {
		if (!mMessages.isEmpty())
			mMessages.remove(mMessages.size() - 1);
	}

	public void removeAllMessages() {
		mMessages.clear();
	}

	public void setData(ArrayList<BubbleMessage> messages) {
		mMessages = messages;
		notifyDataSetChanged();
	}

	public void addPlayRequestListener(PlayRequestListener listener) {
		mListeners.add(listener);
	}

	public void setPlayRowAllowed(boolean allowed) {
		mPlayRowAllowed = allowed;
	}

	/**
	 * Rows outside 0 to size-1 are ignored, so a row index kept from before removeAllMessages does
	 * nothing.
	 */
	public void setPlayingState(int row) {
		if (row >= 0 && row < mMessages.size()) {
			mMessages.get(row).isPlaying = true;
			mMessages.get(row).progress = 0;
		}
	}

	public void stopPlaying(int row) {
		if (row >= 0 && row < mMessages.size()) {
			mMessages.get(row).isPlaying = false;
			mMessages.get(row).progress = 0;
		}
	}

	public void setProgress(int percent, int row) {
		if (row >= 0 && row < mMessages.size()) {
			mMessages.get(row).progress = percent;
			notifyDataSetChanged();
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		// A recycled row still shows an earlier bubble, so every view below is set on each call,
		// including hiding the button and bar when the row can't play.
		if (row == null)
			row = LayoutInflater.from(mContext).inflate(R.layout.row_bubble, parent, false);
		final BubbleMessage msg = getItem(position);

		LinearLayout bubble = (LinearLayout) row.findViewById(R.id.linearLayoutBubble);
		((LinearLayout) row).setGravity(msg.left ? Gravity.LEFT : Gravity.RIGHT);
		bubble.setBackgroundResource(msg.left ? R.drawable.bubble_left : R.drawable.bubble_right);
		((TextView) row.findViewById(R.id.textViewBubbleText)).setText(msg.text);

		Button btnPlay = (Button) row.findViewById(R.id.buttonBubblePlay);
		ProgressBar progress = (ProgressBar) row.findViewById(R.id.progressBarBubble);
		boolean playable = mPlayRowAllowed && msg.waveFileName != null && msg.waveFileName.length() > 0;
		btnPlay.setVisibility(playable ? View.VISIBLE : View.GONE);
		btnPlay.setText(msg.isPlaying ? R.string.bubble_stop : R.string.bubble_play);
		btnPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayRequestEvent ev = new PlayRequestEvent(DoATestAdapter.this, msg, position);
				// Iterating over a copy lets a listener register another listener during the
				// callback without a ConcurrentModificationException.
				for (PlayRequestListener l : new ArrayList<PlayRequestListener>(mListeners))
					l.PlayRequestEventReceived(ev);
			}
		});
		progress.setVisibility(playable && msg.isPlaying ? View.VISIBLE : View.GONE);
		progress.setProgress(msg.progress);
		return row;
	}
}
