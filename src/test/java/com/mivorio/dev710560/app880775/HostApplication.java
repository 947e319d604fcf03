package com.mivorio.dev710560.app880775;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import java.lang.reflect.Field;

/**
 * The host's part: each test gets a new device, but the support library's LocalBroadcastManager
 * is one object for the whole run, so it would still deliver to the last test's receivers. A new
 * device starts with a new one. Named in robolectric.properties.
 */
public class HostApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
