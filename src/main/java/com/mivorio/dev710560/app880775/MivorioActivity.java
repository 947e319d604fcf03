package com.mivorio.dev710560.app880775;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: calls the screen's setContentView() hook, shows the action bar as the
 * screen's toolbar with its title, and takes Up to the first parent class the screen names.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/** Tells whether a screen's parent can be reached for Up. */
	public static class ActivityHelper {
		public boolean isReachable(MivorioActivity activity, String themeVariant) {
			String[] parents = activity.getParentClassNamesArray();
			if (parents == null || parents.length == 0) {
				return false;
			}
			try {
				Class.forName(parents[0]);
				return true;
			} catch (ClassNotFoundException e) {
				return false;
			}
		}
	}

	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Called when the toolbar's colours are known; -1 means none. No swatch is made here. */
	protected void onToolbarSwatchReady(int color, int textColor) {
	}

	/** Reloads the screen's ad; the ads are stand-ins (AdHelper). */
	public void onDelayedAdLoad() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		ActionBar bar = getSupportActionBar();
		if (bar != null) {
			if (isToolbarEnabled()) {
				bar.setDisplayHomeAsUpEnabled(isParentReachable());
			} else {
				bar.hide();
			}
		}
	}

	protected void setToolbarTitle(int stringRes) {
		setTitle(stringRes);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			Intent intent = new Intent();
			intent.setClassName(this, getParentClassNamesArray()[0]);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
