package com.mivorio.dev710560.app880775;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part: an activity's managed dialogs as Android keeps them (Robolectric's own prepare
 * a dialog only when it is created, remove it without dismissing it, and don't keep it when the
 * screen turns), by running Android's own code for them. Named in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
	@RealObject
	private Activity activity;

	@ForType(Activity.class)
	interface ManagedDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		return reflector(ManagedDialogs.class, activity).showDialog(id, args);
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		reflector(ManagedDialogs.class, activity).dismissDialog(id);
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		reflector(ManagedDialogs.class, activity).removeDialog(id);
	}
}
