/*
 * Checks the first-run flag before any layout is set. Past it, the main layout comes up, the
 * Google chat service is started, and a CursorLoader fills the contacts list with fb_friends rows
 * of type_cpt 2, sorted by name. The loader owns the cursors: each one it delivers is swapped into
 * the adapter and cleared on reset. A tapped row's name and id go to GchatActivity.
 */
package com.evdebex.chitchat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The launcher. A user who has not passed the first-run screens goes to Fboot; otherwise the main screen:
 * FbFragment, and the Google contacts list.
 */
public class MainActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private gpcontactadapter gadapter;
	private String[] projection = {"_id", "name", "uid", "status", "avatar"};
	private String[] from = {"name", "status"};
	private int[] to = {R.id.gpline_nom, R.id.gpline_available};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
		// A missing flag counts as true, so a fresh install goes to Fboot; finish and return keep
		// the rest of onCreate from running.
		if (sp.getBoolean("virgin", true)) {
			startActivity(new Intent(this, Fboot.class));
			finish();
			return;
		}
		setContentView(R.layout.activity_main);
		startService(new Intent(this, GchitchatService.class));

		// Starts with no cursor; rows appear when onLoadFinished delivers one.
		gadapter = new gpcontactadapter(this, R.layout.gp_line, null, from, to, 0);
		ListView liste = (ListView) findViewById(R.id.gp_contacts);
		liste.setAdapter(gadapter);
		liste.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent in = new Intent(MainActivity.this, GchatActivity.class);
				// Both extras are read off the row's views, so they carry whatever the adapter put
				// into gpline_nom and gpline_id.
				in.putExtra("nom", ((TextView) view.findViewById(R.id.gpline_nom)).getText().toString());
				in.putExtra("id", ((TextView) view.findViewById(R.id.gpline_id)).getText().toString());
				startActivity(in);
			}
		});
		getSupportLoaderManager().initLoader(4, null, this);
	}

	/** Called by FbFragment each time it sees an open Facebook session. */
	public void lanceStartApp() {
		// Starting an already running service only delivers another start command, so repeated
		// calls create no more instances.
		startService(new Intent(this, QchitchatService.class));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(this, Uri.parse("content://chitchatprovider/fb_friends"), projection, "type_cpt=?",
				new String[] {"2"}, "name ASC");
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		gadapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		gadapter.swapCursor(null);
	}
}
