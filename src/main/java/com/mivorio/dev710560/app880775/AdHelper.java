package com.mivorio.dev710560.app880775;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/** Stand-in for the ad network, which can't be had here: it shows no ad and hides the ad container. */
public class AdHelper {
	public static void loadAd(Activity activity, LinearLayout layout, AdConfig.AdPlacement placement) {
		loadAd(activity, layout);
	}

	public static void loadAd(Activity activity, LinearLayout layout) {
		if (layout != null) {
			layout.setVisibility(View.GONE);
		}
	}

	/** The network would load a new ad after the screen restarts; there is none to load. */
	public static void reset() {
	}
}
