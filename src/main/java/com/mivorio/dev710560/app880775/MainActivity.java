/*
 * Lists the app's screens by title and opens the one tapped. SCREENS and TITLES are parallel
 * arrays: onCreate builds one row per TITLES entry in order, and onItemClick uses the tapped row's
 * position as an index into SCREENS, so entry i of both arrays must belong to the same screen.
 */
package com.mivorio.dev710560.app880775;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The start: lists every screen by its title and opens the one tapped. */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
	/**
	 * Keep this order in step with TITLES: a screen added or moved here needs its title at the
	 * same position there.
	 */
	static final Class<?>[] SCREENS = {
		Audio454206.class,
		Audio454207.class,
		Audio454209.class,
		Audio454210.class,
		Audio454211.class,
		Audio454212.class,
		Audio454213.class,
		Audio454214.class,
		Audio454216.class,
		Audio454217.class,
		Audio454218.class,
		Audio454220.class,
		Audio454221.class,
		Audio454222.class,
		Audio454223.class,
		Audio454224.class,
		Audio454225.class,
		Audio454226.class,
		Audio454227.class,
		Audio454228.class,
		Audio454229.class,
		Audio454230.class,
		Audio454232.class,
		Audio454233.class,
		Audio454234.class,
		Audio454235.class,
		Audio454236.class,
		Audio454237.class,
		Website659526.class, Website659527.class,
	};
	static final int[] TITLES = {
		R.string.Audio454206_activity_title,
		R.string.Audio454207_activity_title,
		R.string.Audio454209_activity_title,
		R.string.Audio454210_activity_title,
		R.string.Audio454211_activity_title,
		R.string.Audio454212_activity_title,
		R.string.Audio454213_activity_title,
		R.string.Audio454214_activity_title,
		R.string.Audio454216_activity_title,
		R.string.Audio454217_activity_title,
		R.string.Audio454218_activity_title,
		R.string.Audio454220_activity_title,
		R.string.Audio454221_activity_title,
		R.string.Audio454222_activity_title,
		R.string.Audio454223_activity_title,
		R.string.Audio454224_activity_title,
		R.string.Audio454225_activity_title,
		R.string.Audio454226_activity_title,
		R.string.Audio454227_activity_title,
		R.string.Audio454228_activity_title,
		R.string.Audio454229_activity_title,
		R.string.Audio454230_activity_title,
		R.string.Audio454232_activity_title,
		R.string.Audio454233_activity_title,
		R.string.Audio454234_activity_title,
		R.string.Audio454235_activity_title,
		R.string.Audio454236_activity_title,
		R.string.Audio454237_activity_title,
		R.string.Website659526_activity_title, R.string.Website659527_activity_title,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rows come from TITLES only, so SCREENS must be at least as long or tapping a trailing
		// row throws ArrayIndexOutOfBoundsException.
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		// A view id lets the framework save and restore the list's scroll position when the
		// activity is recreated.
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The row position is the index into SCREENS, because row i holds the title TITLES[i].
		startActivity(new Intent(this, SCREENS[position]));
	}
}
