/*
 * Pages through two feature descriptions in a ViewPager, where the adapter builds each page on
 * demand as a NewFeature fragment from string resources.
 */
package com.welrelio.ie101;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Hosts the feature pages: two NewFeature fragments in a ViewPager.
 */
public class NewFeatureActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_features);

		ViewPager pager = (ViewPager) findViewById(R.id.viewPagerNewFeatures);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// getCount returns 2, so the pager asks only for positions 0 and 1; any position
				// other than 0 gets the second feature, numbered 2.
				if (position == 0)
					return NewFeature.newInstance(getString(R.string.feature1_name),
							getString(R.string.feature1_description), 1);
				return NewFeature.newInstance(getString(R.string.feature2_name),
						getString(R.string.feature2_description), 2);
			}

			@Override
			public int getCount() {
				return 2;
			}
		});
	}
}
