/*
 * Drives the launcher as a user would, through Screens. It taps each row by its title and checks
 * which activity it starts, then presses Up on a screen and checks the intent that leads back.
 */
package com.mivorio.dev710560.app880775;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** S1: the launcher lists every screen by its title and opens the one tapped; Up leads back to it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void listsEveryScreenByItsTitleAndOpensTheOneTapped() {
		Activity launcher = Screens.launcher().get();
		ListView list = (ListView) launcher.findViewById(android.R.id.list);
		assertEquals(MainActivity.SCREENS.length, list.getAdapter().getCount());
		for (int i = 0; i < MainActivity.SCREENS.length; i++) {
			// Each tap leaves one started intent. getNextStartedActivity takes it off the queue,
			// so the next pass sees only the next tap's intent.
			Screens.tapRow(launcher, list, launcher.getString(MainActivity.TITLES[i]));
			assertEquals(MainActivity.SCREENS[i].getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void upFromAScreenLeadsBackToTheLauncher() {
		// "Website 659526" is a row title in the launcher; Screens.open taps it and starts the
		// screen.
		Activity screen = Screens.open("Website 659526").get();
		assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
		Intent up = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
		// FLAG_ACTIVITY_CLEAR_TOP brings back the launcher already in the task instead of stacking
		// a new one on top of the screen.
		assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(screen.isFinishing());
	}
}
