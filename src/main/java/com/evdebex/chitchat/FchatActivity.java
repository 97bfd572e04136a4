/*
 * Shows one chat with a single friend, whose id and name come from the launching intent's extras.
 * Message rows for that friend are read from the provider's fchat table by a CursorLoader and
 * shown through gchatAdapter. The activity binds both FchitchatService and QchitchatService: text
 * goes out through the first, and a picked picture goes to both through storeMatof. If a picture
 * arrives before both bindings are live, storeMatof keeps its path in pendingpath, and each
 * connection callback retries it once its service reference is set.
 */
package com.evdebex.chitchat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.app.NavUtils;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.widget.ProfilePictureView;
import com.vdopia.ads.lw.AdRequest;
import com.vdopia.ads.lw.AdView;

public class FchatActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	
	String nom;	
	EditText ed;
	SharedPreferences mysp;
	String id;
	private ServiceConnection conn,qconn;
	private FchitchatService myservice;
	private QchitchatService myqservice;
	/**
	 * Set only by storeMatof while either service reference is still null; it is cleared to null
	 * once the picture has been handed to both services.
	 */
	private String pendingpath;
	gchatAdapter myadapter;
	/**
	 * The column list for the loader query, and the source columns given to gchatAdapter.
	 */
	private String[] projection={"_id","fblabla","sens","date",
			"chemin","etat"};
	/**
	 * Paired by index with projection. All four entries name the same text view, and the last two
	 * projection columns have no entry here.
	 */
	private int[] to={R.id.fchat_text,R.id.fchat_text,R.id.fchat_text,R.id.fchat_text};
	
	@Override
	protected void onDestroy() {
		// Both connections were bound in onCreate, so this releases exactly those two bindings.
		unbindService(conn);	
		unbindService(qconn);
		super.onDestroy();
	}

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AdRequest myrequest1=new AdRequest();
		setContentView(R.layout.activity_fchat);		
		mysp  =getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
		Bundle extras=getIntent().getExtras();
		id=extras.getString("id");
		nom=extras.getString("nom");
		
		TextView myname=(TextView)findViewById(R.id.f_monnom_chat);
		// Reads the user's own name and id from the my_prefs keys myfb_name and myfb_id.
		myname.setText(mysp.getString("myfb_name", null));
		ProfilePictureView my_pic=(ProfilePictureView)findViewById(R.id.fchat_my_pic);
		my_pic.setProfileId(mysp.getString("myfb_id", null));
		
		TextView hisname=(TextView)findViewById(R.id.f_sonnom_chat);
		hisname.setText(nom);
		ProfilePictureView his_pic=(ProfilePictureView)findViewById(R.id.fchat_his_pic);
		his_pic.setProfileId(id);
		
		LoaderManager lmanager=getSupportLoaderManager();
		ed=(EditText)findViewById(R.id.f_textme);
		// The adapter starts with no cursor and is filled when onLoadFinished delivers one.
		myadapter=new gchatAdapter(this,R.layout.fchat_line,null,projection,to,0);
		ListView mylist=(ListView)findViewById(R.id.f_chatlist);
		mylist.setAdapter(myadapter);
		// The loader id is not checked in onCreateLoader, so any id produces the same fchat query.
		lmanager.initLoader(2, null, this);
		qconn=new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				QchitchatService.mylocalBinder monbinder=(QchitchatService.mylocalBinder)service;
				myqservice=monbinder.getService();
				// Either connection may arrive first. Each one retries the pending picture, and
				// storeMatof only proceeds when both services are set.
				if(pendingpath!=null)
				storeMatof(pendingpath, id);
				
			}
		};
		conn=new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				FchitchatService.FBinder myBinder=(FchitchatService.FBinder)service;
				myservice=myBinder.getFservice();
				// MAJwatchroster sets the listening flag itself, so binding again later does not
				// start a second roster watcher.
				if(!myservice.getIsPresenceListening())
				myservice.MAJwatchroster();
				if(pendingpath!=null)
				storeMatof(pendingpath, id);
			}
		};
		bindService(new Intent(this,QchitchatService.class), qconn, Context.BIND_AUTO_CREATE);
		bindService(new Intent(this,FchitchatService.class), conn, Context.BIND_AUTO_CREATE);
		
		Button send=(Button)findViewById(R.id.f_button);
		send.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Empty input is ignored. While the service is unbound the click does nothing and
				// the text stays in the box.
				if(!ed.getText().toString().equals("") && myservice!=null)
				{
					// envoietexto sleeps in 1.5 s steps until the connection is authenticated, or
					// until the isStarted preference is false, before it sends.
					myservice.envoietexto(id,ed.getText().toString());
					ed.setText("");
				}
				
			}
		});
		AdView myads=(AdView)findViewById(R.id.fvad);
		myads.loadAd(myrequest1);
	

	}
	


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.fchat, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isSelect=true;
		
		switch(item.getItemId())
		{
		case R.id.faction_pic:
			Intent pick=new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			// Request code 1 is the only code onActivityResult acts on.
			startActivityForResult(pick, 1);	
			break;
		case android.R.id.home:
		    Intent upIntent = NavUtils.getParentActivityIntent(this);
		    upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    NavUtils.navigateUpTo(this, upIntent);
		    break;
		default:
			isSelect=super.onOptionsItemSelected(item);
			break;
		}
		return isSelect;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful gallery pick that returns data is handled. Cancelled picks and other
		// request codes are ignored.
		if(requestCode==1 && resultCode==RESULT_OK && null!=data)
		{
		Uri selectedImage = data.getData();
	    // Asks the media provider for the DATA column to turn the content Uri into a file path.
	    String[] filePathColumn = { MediaStore.Images.Media.DATA };
	    Cursor cursor = getContentResolver().query(selectedImage,
	    filePathColumn, null, null, null);
	    cursor.moveToFirst();
	    int columnindex = cursor.getColumnIndex(filePathColumn[0]);
	    String picpath = cursor.getString(columnindex);
	    cursor.close();
	    storeMatof(picpath, id);
		
		}
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		// The selection keeps only rows whose fuid equals this friend's id.
		return new CursorLoader(this,Uri.parse("content://chitchatprovider/fchat"),projection,"fuid="+id,null,null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		myadapter.swapCursor(cursor);
		
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		myadapter.swapCursor(null);
		
	}
	
	private void storeMatof(String path,String id)
	{
		// A picture picked before both services are bound is sent once they are.
		pendingpath=(myservice==null || myqservice==null) ? path : null;
		if(pendingpath!=null)
		return;
		// One service records an outgoing picture row, and the other sends the file with a
		// trailing argument of 1.
		myservice.enregistreMaTof(path, id);
		myqservice.sendmyFile(path, id,1);
	}

	
}
