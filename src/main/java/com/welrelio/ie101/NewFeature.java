/*
 * Fragment that shows one feature card: newInstance stores the name, description and an image
 * selector in the arguments bundle, and onCreateView reads them back to fill the inflated layout.
 */
package com.welrelio.ie101;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class NewFeature extends Fragment {
	
	public final static String EXTRA_MESSAGE = "EXTRA_MESSAGE";

	public static final NewFeature newInstance(String featurename, String FeatureDescription, int image)
	{

		NewFeature f = new NewFeature();
		// The bundle capacity is only a sizing hint, so it still holds all three entries.
		Bundle bdl = new Bundle(1);
		bdl.putString("FeatureName", featurename);
		bdl.putString("Description", FeatureDescription);
		bdl.putInt("Image", image);


		f.setArguments(bdl);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		String FeatureName = getArguments().getString("FeatureName");
		String Description = getArguments().getString("Description");
		int image = getArguments().getInt("Image");

		View v = inflater.inflate(R.layout.fragment_new_feature, container, false);
		
		TextView txtName = (TextView)v.findViewById(R.id.textViewFeatureName);
		TextView txtDesc = (TextView)v.findViewById(R.id.textViewFeatureDescription);
		ImageView img = (ImageView)v.findViewById(R.id.imageViewFeature);
		
		txtName.setText(FeatureName);
		txtDesc.setText(Description);
		// Only selectors 1 and 2 set a drawable; any other value leaves the image set by the
		// layout.
		if (image==1)
			img.setImageResource(R.drawable.feature1);
		if (image==2)
			img.setImageResource(R.drawable.feature2);
		
		return v;
	}


}
