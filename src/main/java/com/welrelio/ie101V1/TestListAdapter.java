/*
 * Turns a list of IETest objects into rows showing the name, a topic line and a status string,
 * colouring the name by the test's state. setData swaps in a whole new list and redraws.
 */
package com.welrelio.ie101V1;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.welrelio.ie101.GlobalVars;
import com.welrelio.ie101.R;
import com.welrelio.ie101Model.IETest;

import java.util.ArrayList;

/**
 * One row a test: its name and topics, and whether it is locked, done, has a model answer and how
 * many online answers it has.
 */
public class TestListAdapter extends BaseAdapter {
	private final Context mContext;
	private ArrayList<IETest> mTests;

	public TestListAdapter(Context context, ArrayList<IETest> tests) {
		mContext = context;
		mTests = tests;
	}

	public void setData(ArrayList<IETest> tests) {
		mTests = tests;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mTests.size();
	}

	@Override
	public IETest getItem(int position) {
		return mTests.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null)
			row = LayoutInflater.from(mContext).inflate(R.layout.row_test, parent, false);
		IETest test = getItem(position);

		TextView txtName = (TextView) row.findViewById(R.id.textViewTestName);
		// The topic line set next is just TestTopic1 when CueCardName is empty; otherwise topic
		// Travel with card Holiday reads "Travel / Holiday".
		txtName.setText(test.TestName);
		((TextView) row.findViewById(R.id.textViewTestTopics)).setText(test.CueCardName.length() > 0
				? test.TestTopic1 + " / " + test.CueCardName : test.TestTopic1);

		String status;
		String color;
		// Locked wins over done: a disabled test shows Locked in grey even with DoneProcessing 1.
		// Extras are appended, so an enabled done test with model answers and 3 online answers
		// shows "Done | Model answers | 3 online answers" in green.
		if (!test.isTestEnabled()) {
			status = "Locked";
			color = GlobalVars.gDISABLETEXT_COLOR;
		} else if (test.hasDone()) {
			status = "Done";
			color = GlobalVars.gGREEN_COLOR;
		} else {
			status = "Not done";
			color = GlobalVars.gORANGE_COLOR;
		}
		if (test.ModelAnswer)
			status += " | Model answers";
		if (test.NumOnlineAnswers > 0)
			status += " | " + test.NumOnlineAnswers + " online answers";
		TextView txtStatus = (TextView) row.findViewById(R.id.textViewTestStatus);
		txtStatus.setText(status);
		txtName.setTextColor(Color.parseColor(color));
		return row;
	}
}
