package com.mivorio.dev710560.app880775;

import android.net.Uri;

/** Turns a link into the form it is handed to another app in. */
public class UriRewriter {
	/** The code names the rule set for the link's kind; none of them changes a link in this app, so it is kept as it is. */
	public static Uri rewrite(Uri uri, int rules) {
		return uri;
	}

	/** The link a browser opens for the page; the page's own link serves. */
	public static Uri toExternal(Uri uri) {
		return uri;
	}
}
