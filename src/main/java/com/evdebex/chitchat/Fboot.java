/*
 * Onboarding screen that offers Facebook sign-in before moving on to Gboot. UiLifecycleHelper
 * receives this activity's lifecycle calls and passes session changes to onstateChange. Once a
 * session opens, FchitchatService is started, virgin in my_prefs is set to false, and Gboot
 * replaces this screen. The Skip button takes the same path without starting the service.
 */
package com.evdebex.chitchat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;

public class Fboot extends Activity {
	private Button fskip;
	private SharedPreferences sp;
	private UiLifecycleHelper uihelper;
	
	private Session.StatusCallback callback = new Session.StatusCallback() {
		
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onstateChange(session,state,exception);
			
			}
	};
	
	public void onstateChange(Session session, SessionState state,
			Exception exception) {
		// Any state other than opened is ignored, so a failed or closed login leaves the user on
		// this screen.
		if(state.isOpened()){
			startService(new Intent(Fboot.this,FchitchatService.class));
			SharedPreferences.Editor ed = sp.edit();
			// Both the sign-in path and the Skip path store virgin=false before opening Gboot.
			ed.putBoolean("virgin", false);
			ed.commit();
			startActivity(new Intent(Fboot.this,Gboot.class));
			// finish removes this screen from the back stack, so pressing Back in Gboot does not
			// return here.
			Fboot.this.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sp = getSharedPreferences("my_prefs",Context.MODE_PRIVATE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_fboot);
		
		
		fskip = (Button)findViewById(R.id.fnext);
		fskip.setText("Skip");
		uihelper = new UiLifecycleHelper(Fboot.this, callback);
		// Every lifecycle callback below forwards to uihelper, which is how session changes reach
		// callback.
		uihelper.onCreate(savedInstanceState);
		
		fskip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            SharedPreferences.Editor e = sp.edit();
	            e.putBoolean("virgin", false);
	            e.commit();
	            startActivity(new Intent(Fboot.this,Gboot.class));
	            Fboot.this.finish();
			}});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		uihelper.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		uihelper.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		uihelper.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		uihelper.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uihelper.onSaveInstanceState(outState);
	}
@Override
public boolean onCreateOptionsMenu(Menu menu) {
	// Inflate the menu; this adds items to the action bar if it is present.
	getMenuInflater().inflate(R.menu.fboot, menu);
	return true;
}
}
