package com.mivorio.dev710560.app880775;

import android.content.Context;

/** Stand-in for the ad network's slot lookup: there is no ad network here, so every screen gets slot 0. */
public class AdSlots {
	public static int getSlotId(Context context) {
		return 0;
	}
}
