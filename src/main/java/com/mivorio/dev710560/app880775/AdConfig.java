package com.mivorio.dev710560.app880775;

/** Stand-in for the ad network's settings: where on a screen an ad goes. */
public class AdConfig {
	public enum AdPlacement {
		CONTENT
	}
}
