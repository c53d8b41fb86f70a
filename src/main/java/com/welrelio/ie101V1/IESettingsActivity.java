/*
 * Settings screen with two buttons: one resets practice progress through
 * IEDatabaseHandler.newSession and confirms with a long toast, the other opens NewFeatureActivity.
 * Up in the action bar finishes the screen.
 */
package com.welrelio.ie101V1;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.welrelio.ie101.NewFeatureActivity;
import com.welrelio.ie101.R;
import com.welrelio.ie101Model.IEDatabaseHandler;

/**
 * Settings: reset the practice progress, and open the feature pages.
 */
public class IESettingsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		findViewById(R.id.buttonSettingsReset).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IEDatabaseHandler db = new IEDatabaseHandler(IESettingsActivity.this);
				// LauncherJobsTest checks that after this a test marked done practising reads
				// DoneProcessing 0 again; the handler is closed at once since nothing else here
				// uses it.
				db.newSession();
				db.close();
				Toast.makeText(IESettingsActivity.this, R.string.settings_reset_done, Toast.LENGTH_LONG).show();
			}
		});
		findViewById(R.id.buttonSettingsWhatsNew).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(IESettingsActivity.this, NewFeatureActivity.class));
			}
		});

		// getActionBar returns null under a theme without an action bar, hence the check.
		ActionBar ac = getActionBar();
		if (ac != null)
			ac.setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
