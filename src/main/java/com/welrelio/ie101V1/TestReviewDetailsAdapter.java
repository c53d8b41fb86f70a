package com.welrelio.ie101V1;

import android.content.Context;

import java.util.ArrayList;

/**
 * The bubble adapter under the name that the sample answers screen uses.
 */
public class TestReviewDetailsAdapter extends DoATestAdapter {
	public TestReviewDetailsAdapter(Context context, ArrayList<BubbleMessage> messages) {
		super(context, messages);
	}
}
