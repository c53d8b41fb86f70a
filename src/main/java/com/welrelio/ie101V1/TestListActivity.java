/*
 * Lists tests read from the local database and opens either the test screen or the store,
 * depending on whether the tapped test is enabled. After loading the list, and again when either
 * child screen returns RESULT_OK, it posts the user name and app id to a server. Two strings in
 * the JSON reply mark which tests have model answers and set their online answer counts, then the
 * adapter is refreshed. Failed or malformed replies call the parser with empty strings.
 */
package com.welrelio.ie101V1;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welrelio.ie101.GlobalVars;
import com.welrelio.ie101.IEStoreActivity;
import com.welrelio.ie101.R;
import com.welrelio.ie101Model.IEDatabaseHandler;
import com.welrelio.ie101Model.IETest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TestListActivity extends Activity {

	/**
	 * The same list is handed to the adapter; updateTestsInfo changes its items in place, and
	 * updateUi replaces it.
	 */
	ArrayList<IETest> Tests;
	TestListAdapter mAdapter;

	/**
	 * Request codes used by onActivityResult to tell which child screen returned.
	 */
	static final int TEST_DETAILS = 1;
	static final int IE_STORE = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_test_list);

		ListView lv = (ListView) findViewById(R.id.listViewTests);

		// The handler is opened for one read and closed at once; updateUi does the same.
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		Tests = db.getListOfTests();
		db.close();
		mAdapter = new TestListAdapter(this, Tests);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Any exception from the lookup or the launch is swallowed, so a faulty row tap
				// does nothing.
				try {
					IETest t = mAdapter.getItem(position);
					showDetails(t);
				} catch (Exception e) {

				}
			}

		});

		initActionBar();
		updateTestsInfo();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@SuppressLint("NewApi")
	private void initActionBar() {
		int sdkVersion = Build.VERSION.SDK_INT;
		try {
			if (sdkVersion >= Build.VERSION_CODES.HONEYCOMB) {
				ActionBar ac = getActionBar();
				if (ac != null)
					ac.setDisplayHomeAsUpEnabled(true);
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * A disabled test sends the user to the store; an enabled one passes its ID and the
	 * NumOnlineAnswers value, which the server data may have set.
	 */
	private void showDetails(IETest test) {
		if (!test.isTestEnabled()) {
			showInAppBilling();
		} else {
			Intent intent = new Intent(this, DoATestActivity.class);
			intent.putExtra("TestID", test.TestID);
			intent.putExtra("NumOnlineAnswers", test.NumOnlineAnswers);
			startActivityForResult(intent, TEST_DETAILS);

		}
	}

	private void showInAppBilling() {
		Intent intent = new Intent(this, IEStoreActivity.class);
		Bundle extras = new Bundle();
		extras.putInt("PartNo", 4);
		intent.putExtras(extras);
		startActivityForResult(intent, IE_STORE);
	}

	/**
	 * Only RESULT_OK from either child triggers a reload; cancelled or other results leave the
	 * list unchanged.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == TEST_DETAILS && resultCode == RESULT_OK) {
			updateUi();
		}
		if (requestCode == IE_STORE && resultCode == RESULT_OK) {
			updateUi();
		}
	}

	/**
	 * Reloading from the database gives fresh items without the server-set flags, so
	 * updateTestsInfo is run again to refetch them.
	 */
	public void updateUi() {
		IEDatabaseHandler db = new IEDatabaseHandler(this);
		Tests = db.getListOfTests();
		db.close();
		mAdapter.setData(Tests);
		updateTestsInfo();
	}

	/**
	 * testlist holds comma-separated IDs, and testnumanswers holds ";"-separated "id,count" pairs.
	 * For example, testlist "T1, T2" with testnumanswers "T1,5;T2,x" sets ModelAnswer on T1 and
	 * T2, gives T1 a count of 5, and gives T2 a count of 0 because "x" fails to parse. Tests that
	 * are not listed keep their current values.
	 */
	private void updateTestsInfo(String testlist, String testnumanswers) {
		String[] testinfos = testnumanswers.split(";");
		String[] ids = testlist.split(",");
		for (IETest test : Tests) {
			// All whitespace is stripped from the stored ID before the case-insensitive
			// model-answer match; the count match below compares against the unstripped ID.
			String tid = test.TestID.replaceAll("\\s", "");
			for (String id : ids) {
				if (id.trim().equalsIgnoreCase(tid)) {
					test.ModelAnswer = true;
					break;
				}
			}
			for (String s : testinfos) {
				// s = 1,2
				String[] TestAnswers = s.split(",");
				// Entries without exactly one comma are skipped.
				if (TestAnswers.length == 2) {
					String TestCode = TestAnswers[0].trim();
					int NumAnswers = 0;
					try {
						NumAnswers = Integer.parseInt(TestAnswers[1].trim());
					} catch (NumberFormatException ex) {
					}
					if (TestCode.trim().equalsIgnoreCase(test.TestID)) {
						test.NumOnlineAnswers = NumAnswers;
						break;
					}
				}
			}

		}
		// When both strings are empty, as on the failure paths, the adapter is not refreshed.
		if (!testnumanswers.isEmpty() || !testlist.isEmpty())
			mAdapter.notifyDataSetChanged();
	}

	/**
	 * Asynchronous POST of username and app id; a reply missing either JSON key, or any failed
	 * request, falls back to the empty-string call.
	 */
	private void updateTestsInfo() {

		AsyncHttpClient client = new AsyncHttpClient();

		RequestParams params = new RequestParams();
		params.put("username", GlobalVars.gUserName);
		params.put("a", GlobalVars.gAppID);
		client.post(GlobalVars.gGetInfoForTestsURL, params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
						try {
							String testlist = response
									.getString("TestListSample");
							String testnumanswers = response
									.getString("TestListNumAnswers");
							updateTestsInfo(testlist, testnumanswers);
						} catch (JSONException e) {
							// No need to update detail
							updateTestsInfo("", "");
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						// No need to update detail
						updateTestsInfo("", "");
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						// No need to update detail
						updateTestsInfo("", "");
					}

				});

	}

}
