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
	static final Class<?>[] SCREENS = {
		Audio454206.class,
		Audio454222.class,
		Audio454224.class,
		Audio454225.class,
		Website659526.class, Website659527.class,
	};
	static final int[] TITLES = {
		R.string.Audio454206_activity_title,
		R.string.Audio454222_activity_title,
		R.string.Audio454224_activity_title,
		R.string.Audio454225_activity_title,
		R.string.Website659526_activity_title, R.string.Website659527_activity_title,
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String[] titles = new String[TITLES.length];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = getString(TITLES[i]);
		}
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(this);
		setContentView(list);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		startActivity(new Intent(this, SCREENS[position]));
	}
}
