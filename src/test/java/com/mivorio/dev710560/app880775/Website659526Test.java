/*
 * Runs every WebsiteTest case against the Website659526 screen, which it opens by its activity
 * title.
 */
package com.mivorio.dev710560.app880775;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Website659526Test extends WebsiteTest {
	public Website659526Test() {
		super("Website659526", R.string.Website659526_activity_title);
	}
}
