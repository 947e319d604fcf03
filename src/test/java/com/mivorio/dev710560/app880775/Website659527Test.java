/*
 * Runs every WebsiteTest case against the Website659527 screen, which it opens by its activity
 * title.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Website659527Test extends WebsiteTest {
	public Website659527Test() {
		super("Website659527", R.string.Website659527_activity_title);
	}
}
