/*
 * Shows one conversation, keyed by the id extra, and lets the user send text and pictures. A
 * CursorLoader feeds the rows of the provider's fchat table whose fuid equals id into the list
 * adapter. The activity binds two services: GchitchatService supplies both profile pictures and
 * sends text, and QchitchatService sends files. The path of a picked picture waits in pendingpath
 * until both bindings exist, and each connection callback retries the send.
 */
package com.evdebex.chitchat;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vdopia.ads.lw.AdRequest;
import com.vdopia.ads.lw.AdView;

public class GchatActivity extends ActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private String id,nom;
	private EditText ed;
	private ImageView mypic,hispic;
	private gchatAdapter myadapter;
	private SharedPreferences sp;
	/**
	 * The same projection serves both the loader query and the adapter's column mapping.
	 */
	private String[] projection={ "_id","fblabla","sens","date","chemin","etat"};
	private int[] to={R.id.fchat_text,R.id.fchat_text,R.id.fchat_text,R.id.fchat_text};
	
	private ServiceConnection con;
	
	private byte[] mybit;
	private byte[] hisbit;
	
	/**
	 * Set to true only in the GchitchatService connection callback, and cleared in onDestroy.
	 */
	private boolean iambound;
	
	private GchitchatService mygpService;
	private QchitchatService myqService;
	
	private Bitmap mabm,sabm;
	
	private ServiceConnection qcon;
	
	/**
	 * Path of a picked picture that is waiting for both services to be bound. It is null when
	 * nothing is pending.
	 */
	private String pendingpath;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		AdRequest request = new AdRequest(); 
		
		setContentView(R.layout.activity_gchat);
		
		iambound=false;
		
		myadapter=new gchatAdapter(this, R.layout.fchat_line, null, projection, to, 0);
		
		sp=getSharedPreferences("my_prefs", MODE_PRIVATE);
		
		final Bundle extras=getIntent().getExtras();
		
		// The launching intent must carry extras. id is the conversation key, and nom is an
		// optional display name.
		id=extras.getString("id");
		nom=extras.getString("nom");
		
		// Loader 3 calls onCreateLoader, which filters on this.id, so id has to be read before
		// this line.
		getSupportLoaderManager().initLoader(3, null, this);
		
		qcon=new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				
				
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				
				QchitchatService.mylocalBinder monbind=(QchitchatService.mylocalBinder) service;
				myqService=monbind.getService();
				// Retries a picture send that was deferred because this service was not yet bound.
				if(pendingpath!=null) storeMatof(pendingpath, id);
			}
		};
		
		con=new ServiceConnection() {
			
			@Override
			public void onServiceDisconnected(ComponentName name) {
				
				
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				
				iambound=true;
				GchitchatService.GlocalBinder mylBinder=(GchitchatService.GlocalBinder)service;
				mygpService=mylBinder.getgService();
				
				
				// Both pictures come from the service as encoded byte arrays and are decoded here
				// on the main thread.
				mybit=mygpService.getmaPic();
				hisbit=mygpService.getsaPic(id);
				
				setprofilePic(mypic,mybit);
				setFriendprofilePic(hispic,hisbit);
				// Either binding can complete last, so both callbacks retry the pending send.
				// storeMatof returns early if the other service is still missing.
				if(pendingpath!=null) storeMatof(pendingpath, id);
				
			}
		};
		
		// BIND_AUTO_CREATE creates each service if it is not already running. Both bindings are
		// released in onDestroy.
		bindService( new Intent(this,GchitchatService.class),con,Context.BIND_AUTO_CREATE);
		bindService( new Intent(this,QchitchatService.class),qcon,Context.BIND_AUTO_CREATE);
		
		TextView  myname,hisname;
		
		
		myname=(TextView) findViewById(R.id.g_monnom_chat);
		mypic=(ImageView) findViewById(R.id.gchat_my_pic);
		 hisname=(TextView) findViewById(R.id.g_sonnom_chat);
		hispic=(ImageView) findViewById(R.id.gchat_his_pic);
		
		ed=(EditText) findViewById(R.id.g_textme);
		
		
		// Without a nom extra, the raw id is shown as the contact's name.
		if(nom==null) hisname.setText(id);
		else
		hisname.setText(nom);
		
		myname.setText( "Account: "+sp.getString("g_account",null));
		
		
		ListView gliste=(ListView) findViewById(R.id.g_chatlist);
		gliste.setAdapter(myadapter);
		
		
		Button send=(Button) findViewById(R.id.g_button);
		send.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// While GchitchatService is unbound, the tap does nothing and the text stays in
				// the field so it can be sent later.
				if(!ed.getText().toString().equals("") && mygpService!=null)
				{
					mygpService.envoietexto(id, ed.getText().toString());
					ed.setText("");
					
				}
				
			}
		});
		
		AdView myad=(AdView) findViewById(R.id.gvad);
		myad.loadAd(request);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.gchat, menu);
		return super.onCreateOptionsMenu(menu);
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		boolean isSelect=true;
		
		//up navigation sera ici
		switch (item.getItemId()) {
		
		case android.R.id.home:
		{
		
		Intent upintent=NavUtils.getParentActivityIntent(this);
		// With CLEAR_TOP, an existing instance of the parent already on the stack is brought
		// forward instead of a new one being stacked.
		upintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		NavUtils.navigateUpTo(this, upintent);
		}
		break;
		//intent pour gerer une action
		case R.id.gaction_pic:
		{
			Intent i = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			
			// Request code 1 is matched in onActivityResult.
			startActivityForResult(i,1);
		}
		break;
		default: isSelect=super.onOptionsItemSelected(item);
		}
		   return isSelect;
	}


	@Override
	protected void onDestroy() {
		
		iambound=false;
		unbindService(con);
		unbindService(qcon);
		
		super.onDestroy();
	}
	

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a successful pick that returns data is handled. Cancelling the picker leaves
		// nothing pending.
		if(requestCode==1 && resultCode==RESULT_OK && data!=null)
		{
			Uri selectedImage=data.getData();
			
			//chemin du repertoire ou se trouve l'image
			String[] filePathColumn={ MediaStore.Images.Media.DATA};
			// The MediaStore DATA column gives the file path of the chosen image. storeMatof
			// passes on this path, not the content URI.
			Cursor cursor=getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			
			cursor.moveToFirst();
			
			int columnindex=cursor.getColumnIndex(filePathColumn[0]);
			
			String picpath=cursor.getString(columnindex);
			cursor.close();
			
			storeMatof(picpath, id);
		}
	}
	
	private void setprofilePic(ImageView pic2,byte[] myb)
	{
		while(!iambound)
		{
			while(!mygpService.getisProfileFetched())
			{
				pic2.setImageResource(R.drawable.buddy2);
			}
			pic2.setImageResource(R.drawable.buddy2);
		}
		
		// A null byte array means no picture was supplied, so the buddy2 placeholder is shown.
		if(myb==null)
		{
			mypic.setImageResource(R.drawable.buddy2);	
			
		}
		else
		{
		
		// The whole array is decoded, and the bitmap is kept in mabm.
		mabm=BitmapFactory.decodeByteArray(myb, 0, myb.length);
		
		mypic.setImageBitmap(mabm);
		}
	}
	
	private void setFriendprofilePic(ImageView pic2,byte[] myb)
	{
		while(!iambound)
		{
			while(!mygpService.getisFriendProfileFetched())
			{
				pic2.setImageResource(R.drawable.buddy2);
			}
			pic2.setImageResource(R.drawable.buddy2);
		}
		
		// With no friend picture, buddy3 is shown, unlike the buddy2 placeholder used for the
		// user's own picture.
		if(myb==null)
		{
			hispic.setImageResource(R.drawable.buddy3);	
			
		}
		else
		{
		
		sabm=BitmapFactory.decodeByteArray(myb, 0, myb.length);
		
		hispic.setImageBitmap(sabm);
		}
	}
	
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		
		// The selection argument uses the field this.id, not the loader id parameter that shadows
		// it.
		return new CursorLoader(this, Uri.parse("content://chitchatprovider/fchat"), projection, "fuid=?", new String[]{ this.id }, null);
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		
		// The adapter switches to the new cursor's rows. onLoaderReset passes null so the adapter
		// drops its reference when the loader discards the data.
		myadapter.swapCursor(data);
	}


	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
		myadapter.swapCursor(null);
	}
	
	private void storeMatof(String path,String id)
	{
		// A picture picked before both services are bound is sent once they are.
		pendingpath=(mygpService==null || myqService==null) ? path : null;
		// Example: if GchitchatService is bound but QchitchatService is not, pendingpath keeps the
		// path and nothing is sent. When qcon's callback fires, it calls storeMatof again, both
		// services are present, pendingpath becomes null, and the path is stored and then sent
		// with type 2.
		if(pendingpath!=null) return;
		
		//enregistre le chemin
		mygpService.enregistreMaTof(path, id);
		
		//envoyer le chemin au correspondant
		myqService.sendmyFile(path, id, 2);
	}

}
