// Stand-in for an ad request (there is no ad network). The builder only remembers test devices.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
	public static final String DEVICE_ID_EMULATOR = "EMULATOR";
	public static final int ERROR_CODE_NO_FILL = 3;

	List<String> mTestDevices;

	AdRequest(List<String> testDevices) {
		mTestDevices = testDevices;
	}

	public boolean isTestDevice(String deviceId) {
		return mTestDevices.contains(deviceId);
	}

	public static class Builder {
		List<String> mTestDevices = new ArrayList<String>();

		public Builder addTestDevice(String deviceId) {
			mTestDevices.add(deviceId);
			return this;
		}

		public AdRequest build() {
			return new AdRequest(new ArrayList<String>(mTestDevices));
		}
	}
}
