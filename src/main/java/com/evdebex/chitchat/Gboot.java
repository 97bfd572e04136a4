/*
 * Lets the user either save chat credentials and start GchitchatService, or go straight to
 * MainActivity. Logging in needs both fields to be non-empty. The account, the password and an
 * account state of 1 are then committed to the private "my_prefs" preferences before the service
 * starts. MainActivity opens four seconds later, and this screen finishes.
 */
package com.evdebex.chitchat;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class Gboot extends Activity {

	private EditText email,pwd;
	private Button gauth,skip;
	private SharedPreferences sp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		sp= getSharedPreferences("my_prefs", MODE_PRIVATE);
		
		// The no-title and fullscreen settings come before setContentView, because window features
		// must be requested before any content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		
		
		setContentView(R.layout.activity_gboot);
		
		email=(EditText) findViewById(R.id.gboot_email);
		pwd=(EditText) findViewById(R.id.gboot_password);
		gauth=(Button) findViewById(R.id.gboot_auth);
		gauth.setText("Log in to Talk");
		skip=(Button) findViewById(R.id.gnext);
		skip.setText("Skip");
		
		gauth.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// compareTo("") is nonzero exactly when the text is non-empty, so input made only
				// of spaces still passes.
				if(email.getText().toString().compareTo("")!=0 && pwd.getText().toString().compareTo("")!=0)
				{
					SharedPreferences.Editor e=sp.edit();
					e.putString("g_account", email.getText().toString());
					e.putString("pwd", pwd.getText().toString());
					e.putInt("g_account_state", 1);
					// commit blocks until the write completes, so the values are stored before
					// startService runs on the next line.
					e.commit();
					
					startService(new Intent(Gboot.this,GchitchatService.class));
					// MainActivity opens only after a fixed 4000 ms delay. finish removes this
					// screen so that Back does not return to it.
					new Handler().postDelayed(new Runnable() {
						
						@Override
						public void run() {
							startActivity(new Intent(Gboot.this,MainActivity.class));
							finish();
						}
					}, 4000);// 4 secondes
				}else
				{
					Toast.makeText(Gboot.this, "One or more fields are empty, please try again", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		skip.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Skipping writes nothing to the preferences, so g_account_state keeps whatever
				// value it already had.
				startActivity(new Intent(Gboot.this,MainActivity.class));
				finish();
			}
		});
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.gboot, menu);
		return true;
	}

}
