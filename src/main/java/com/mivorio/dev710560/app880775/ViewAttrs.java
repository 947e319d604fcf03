package com.mivorio.dev710560.app880775;

/** The attribute sets the app's own views read. */
public class ViewAttrs {
	public static class Styleable {
		public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
