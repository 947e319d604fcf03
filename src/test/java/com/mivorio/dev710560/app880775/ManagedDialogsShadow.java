package com.mivorio.dev710560.app880775;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's part: an activity's managed dialogs as Android keeps them, prepared each time they
 * are shown and dismissed when removed (Robolectric's own prepare them once and remove them
 * without dismissing). Named in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
	@RealObject
	private Activity activity;
	private final Map<Integer, Dialog> dialogs = new HashMap<>();

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = (Dialog) call("onCreateDialog", new Class<?>[] {int.class, Bundle.class}, id, args);
			if (dialog == null) {
				return false;
			}
			dialogs.put(id, dialog);
		}
		call("onPrepareDialog", new Class<?>[] {int.class, Dialog.class, Bundle.class}, id, dialog, args);
		dialog.show();
		return true;
	}

	@Implementation
	@Override
	protected void dismissDialog(int id) {
		Dialog dialog = dialogs.get(id);
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Implementation
	@Override
	protected void removeDialog(int id) {
		Dialog dialog = dialogs.remove(id);
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	private Object call(String name, Class<?>[] types, Object... args) {
		try {
			Method method = Activity.class.getDeclaredMethod(name, types);
			method.setAccessible(true);
			return method.invoke(activity, args);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
