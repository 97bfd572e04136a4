/*
 * Runs Facebook sign-in on the main screen and shows the signed-in user's name, picture and friend
 * list. UiLifecycleHelper receives the fragment's lifecycle calls and reports session changes to
 * onSessionChange. On an open session it fetches the profile and friends and starts
 * FchitchatService; in any other state it unbinds and stops that service, clears the stored
 * identity and deletes the Facebook friend rows. Friends are written into the chitchatprovider
 * fb_friends table and read back by loader 1, whose cursor feeds the list. The my_prefs
 * preferences carry the user's name, id and f_account_state to other screens.
 */
package com.evdebex.chitchat;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.facebook.widget.ProfilePictureView;

import java.util.Arrays;
import java.util.List;

public class FbFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
	UiLifecycleHelper myUiHelper;
	TextView my_name;
	ProfilePictureView my_pic;
	SharedPreferences sp;
	int height;
	int width;
	LinearLayout lay;
	ListView liste;
	LoaderManager loadermanager;
	/**
	 * Holds this fragment as the loader callback, so the friends callback, where this names the
	 * anonymous object, can still pass the fragment to initLoader.
	 */
	LoaderManager.LoaderCallbacks<Cursor> me;
	FchitchatService myservice;
	gpcontactadapter myfbadapter;
	String[] from = { "name",  "status"};
	int[] to = { R.id.gpline_nom, R.id.gpline_available };
	ProgressDialog pd;
	String[] projection = {"_id","name","uid","status", "avatar"};
	/**
	 * iambound tracks whether Sconnection is bound to FchitchatService. isrequested records that
	 * the friend list was already fetched for the current open session and is cleared when the
	 * session closes.
	 */
	boolean iambound;
	boolean isrequested;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		iambound = false;
		sp = getActivity().getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
		me = this;
		isrequested = false;
		myUiHelper = new UiLifecycleHelper(getActivity(), myuicallback);
		// Each lifecycle method below forwards to this helper, which reports session changes
		// through myuicallback.
		myUiHelper.onCreate(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		loadermanager = getLoaderManager();
		// Loader 1 is the friend-list query built in onCreateLoader.
		loadermanager.initLoader(1, null, me);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fb, container, false);
		LoginButton authbutton = (LoginButton) view.findViewById(R.id.authbutton);
		authbutton.setFragment(this);
		authbutton.setReadPermissions(Arrays.asList("xmpp_login"));
		my_name = (TextView) view.findViewById(R.id.mon_nom);
		my_pic = (ProfilePictureView) view.findViewById(R.id.ma_pic);
		my_pic.setCropped(true);
		// Name and picture come from values saved at an earlier sign-in, so they show before any
		// network request returns. After a sign-out they are empty.
		my_name.setText(sp.getString("myfb_name", null));
		my_pic.setProfileId(sp.getString("myfb_id", null));
		lay = (LinearLayout)view.findViewById(R.id.panneau0);
		height = lay.getHeight();
		width = lay.getWidth();
		
		
		liste = (ListView)view.findViewById(R.id.fb_friends);
		myfbadapter = new gpcontactadapter(getActivity(),R.layout.gp_line,null,from,to,0);
		liste.setAdapter(myfbadapter);
		liste.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String nom = ((TextView)view.findViewById(R.id.gpline_nom)).getText().toString();
				String id2 = ((TextView)view.findViewById(R.id.gpline_id)).getText().toString();
				Intent in = new Intent(getActivity(),FchatActivity.class);
				in.putExtra("nom", nom);
				in.putExtra("id", id2);
				getActivity().startActivity(in);
				
			}});

		// pd is never set back to null in this class, so the dialog is created and shown at most
		// once per fragment instance. Whichever of this method, onResume or myFriendsRequest gets
		// here first creates it, and later checks skip.
		if (pd == null) {
			pd = new ProgressDialog(getActivity());
			pd.setTitle("Loading...");
			pd.setMessage("Please wait..");
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();}
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Session session = Session.getActiveSession();
		// Replays the state of a session that is already open or closed when the fragment resumes,
		// so the views and service match it.
		if (session != null && (session.isOpened() || session.isClosed())) {
			onSessionChange(session, session.getState(), null);
		}
		myUiHelper.onResume();

		if (pd == null) {
			pd = new ProgressDialog(getActivity());
			pd.setTitle("Loading...");
			pd.setMessage("Please wait..");
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();}
		
	}

	@Override
	public void onPause() {
		super.onPause();
		myUiHelper.onPause();
	}

	@Override
	public void onDestroy() {
		myUiHelper.onDestroy();
		if (pd != null) {pd.dismiss();}
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		myUiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		myUiHelper.onSaveInstanceState(outState);
	}

	private void onSessionChange(Session session, SessionState state,
			Exception exception) {
		if (session.isOpened()) {
			myRequest(session);
			// The friend list is fetched only once per open session, while the profile request
			// above runs on every call.
			if (!isrequested)
			myFriendsRequest(session);
			SharedPreferences.Editor edi = sp.edit();
			edi.putInt("f_account_state", 1);
			edi.commit();
			getActivity().startService(new Intent(getActivity(),FchitchatService.class));
			Log.e("Update","@@@ Lancement de FchitChatService depuis le FbFragment @@@");
			((MainActivity) getActivity()).lanceStartApp();
		} else {
			// unbindService throws IllegalArgumentException for a connection that is not bound,
			// hence the flag check; the flag is cleared once the connection is unbound.
			if(iambound) {
			getActivity().unbindService(Sconnection);
			iambound = false;}
			getActivity().stopService(new Intent(getActivity(),FchitchatService.class));
			SharedPreferences.Editor e = sp.edit();
			e.putString("myfb_name", "");
			e.putString("myfb_id", "");
			e.putInt("f_account_state", 0);
			e.commit();
			my_name.setText(sp.getString("myfb_name", " "));
			my_pic.setProfileId(sp.getString("myfb_id", null));
			// Sign-out removes the stored Facebook friend rows.
			getActivity().getContentResolver().delete(Uri.parse("content://chitchatprovider/fb_friends"),"type_cpt=?", new String[]{"1"});
			// Cleared so the next sign-in fetches friends again.
			isrequested = false;
		}
	}

	private void myRequest(Session session) {
		// Both requests run asynchronously and report to meclbk and myrequestclbk.
		Request myrequest = Request.newMeRequest(session, meclbk);
		myrequest.executeAsync();
	}

	private void myFriendsRequest(Session session) {
		Request request = Request.newMyFriendsRequest(session, myrequestclbk);
		request.executeAsync();
		if (pd == null) {
			pd = new ProgressDialog(getActivity());
			pd.setTitle("Loading...");
			pd.setMessage("Please wait..");
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.show();
		}
	}

	private Request.GraphUserCallback meclbk = new Request.GraphUserCallback() {

		@Override
		public void onCompleted(GraphUser user, Response response) {
			// On success the profile is stored in my_prefs and then read back into the header
			// views, so the views show exactly what was saved.
			if (response.getError() == null && user != null) {
				SharedPreferences.Editor e = sp.edit();
				e.putString("myfb_name", user.getName());
				e.putString("myfb_id", user.getId());
				e.putInt("f_account_state",1);
				e.commit();
				my_name.setText(sp.getString("myfb_name", " "));
				my_pic.setProfileId(sp.getString("myfb_id", null));
			}
		}
	};
	

	private Request.GraphUserListCallback myrequestclbk = new Request.GraphUserListCallback() {
		@Override
		public void onCompleted(List<GraphUser> users, Response response) {
			if (response.getError() == null && users != null) {
				ContentValues cv = new ContentValues();
				// One ContentValues is reused for every friend and cleared after each insert, so
				// no field carries over. Each friend is stored with status 2.
				for (int i = 0; i < users.size(); i++) {
					String nom = users.get(i).getName();
					cv.put("name", nom);
					cv.put("uid", users.get(i).getId());
					cv.put("status", 2);
					getActivity().getContentResolver().insert(Uri.parse("content://chitchatprovider/fb_friends"), cv);
					cv.clear();
				}
				pd.dismiss();
				
				// Starts the loader only if none exists with id 1, for example if
				// onActivityCreated has not created it.
				if(loadermanager.getLoader(1)==null)
				loadermanager.initLoader(1, null, me);
				// Binding happens only after the friends have been stored. Sconnection sets
				// iambound once the connection arrives.
				getActivity().bindService(new Intent(getActivity(),FchitchatService.class), Sconnection, Context.BIND_AUTO_CREATE);
				isrequested = true;
			}
		}
	};

	Session.StatusCallback myuicallback = new Session.StatusCallback() {

		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionChange(session, state, exception);
		}
	};
		ServiceConnection Sconnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			iambound = false;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			FchitchatService.FBinder b = (FchitchatService.FBinder)service;
			myservice = b.getFservice();
			try {
				// Waits 2500 ms after getting the service instance before marking the fragment as
				// bound.
				Thread.sleep(2500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			iambound = true;
		
		}
	};

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		if(id==1)
		return new CursorLoader(getActivity(),Uri.parse("content://chitchatprovider/fb_friends"), projection, "(status= 1 OR status=2 OR bonus=1) AND type_cpt=1", null, "name ASC");
		else
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		myfbadapter.swapCursor(cursor);
		// The dialog also closes whenever the friend cursor arrives.
		if(pd!=null)
		pd.dismiss();
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		myfbadapter.swapCursor(null);	
	}

}
