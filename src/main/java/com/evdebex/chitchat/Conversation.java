/*
 * Lists the user's conversations from the content provider and sends a tap to the matching chat
 * screen. onCreate builds the chat and service intents, starts loader 1 and both chat services,
 * and gives the list a ConversationAdapter. onLoadFinished swaps the loaded cursor into that
 * adapter and onLoaderReset clears it. Which provider URI the loader reads depends on the two
 * account-state flags in the my_prefs preferences, so the list only fills once at least one of
 * them is 1.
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
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class Conversation extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	Intent in;
	Intent gin;
	private Intent sin;
	private Intent gsin;	
	LoaderManager myLoadermanager;
	ConversationAdapter conversationsadapter;
	private SharedPreferences sp;
	/**
	 * Column names for the adapter. ConversationAdapter.bindView fills rows itself without calling
	 * the superclass, so mapping every column to a single view id does not decide what a row
	 * shows.
	 */
	String[] from = {"_id","fuid","fblabla","date","type","lu"};
	int[] to = {R.id.fconversations_chat,R.id.fconversations_chat, R.id.fconversations_chat,R.id.fconversations_chat,R.id.fconversations_chat,R.id.fconversations_chat};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation);
		
		in = new Intent(Conversation.this, FchatActivity.class);
		// The chat intents are built once and reused, so each tap overwrites the nom and id extras
		// left by the previous tap.
		gin = new  Intent(Conversation.this, GchatActivity.class);
		sin = new  Intent(Conversation.this,FchitchatService.class);
		gsin = new  Intent(Conversation.this,GchitchatService.class);
		sp = getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
		
		conversationsadapter = new ConversationAdapter(this, R.layout.fconversation, null, from, to, 0);
		myLoadermanager = getSupportLoaderManager();
		// Loader id 1 calls onCreateLoader below, and its cursor reaches the list only through
		// onLoadFinished.
		myLoadermanager.initLoader(1, null, this);
		// Both chat services are started each time this screen is created, whichever accounts are
		// signed in.
		startService(sin);
		startService(gsin);
		ListView con_list = (ListView)findViewById(R.id.conversations_list);
		con_list.setAdapter(conversationsadapter);
		
		con_list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			TextView ftypeView = (TextView)view.findViewById(R.id.ftype);
			TextView gtypeView = (TextView)view.findViewById(R.id.gtype);
			// Only one of the two type views exists in a row; the other one throws and is skipped
			try {			
				if(ftypeView.getText().toString()!= null){
					String fnom = ((TextView)view.findViewById(R.id.fconversations_namef)).getText().toString();
					String fid = ((TextView)view.findViewById(R.id.fid)).getText().toString();
					// REORDER_TO_FRONT brings an existing chat activity forward instead of
					// stacking another copy of it.
					in.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					in.putExtra("nom",fnom);
					in.putExtra("id",fid);
					startActivity(in);
				}
			} catch (NullPointerException e) {}
				try {
					if(gtypeView.getText().toString()!= null){
						String gnom = ((TextView)view.findViewById(R.id.gconversations_name)).getText().toString();
						String gid = ((TextView)view.findViewById(R.id.gid)).getText().toString();
						gin.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						gin.putExtra("nom",gnom);
						gin.putExtra("id",gid);
						startActivity(gin);
					}
				} catch (NullPointerException e) {}
				// The list screen closes after every tap, even when neither type view was found
				// and no chat was started.
				finish();	
			}});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.conversation, menu);
		return true;
	}
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Picks the URI from the two flags, which default to 0 when unset. f=1, g=0 reads fcon;
		// f=0, g=1 reads gcon; both 1 reads the combined con; both 0 returns no loader.
		if( sp.getInt("f_account_state", 0)== 1 && sp.getInt("g_account_state", 0)==0)
		return new CursorLoader(this, Uri.parse("content://chitchatprovider/fcon"), null, null, null, null);
		 else if ( sp.getInt("f_account_state", 0)== 0 && sp.getInt("g_account_state", 0)==1)
		return new CursorLoader(this, Uri.parse("content://chitchatprovider/gcon"), null, null, null, null);
		 else if ( sp.getInt("f_account_state", 0)== 1 && sp.getInt("g_account_state", 0)==1)
			return new CursorLoader(this, Uri.parse("content://chitchatprovider/con"), null, null, null, null);
		 else
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		conversationsadapter.swapCursor(cursor);	
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		conversationsadapter.swapCursor(null);
	}
}
