/*
 * Binds to both chat services as soon as it is created and keeps each bound service in a field,
 * cleared when that binding drops and released in onDestroy. Clients reach it through
 * mylocalBinder and call sendmyFile, which dispatches on a new thread so the send never runs on
 * the main thread.
 */
package com.evdebex.chitchat;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

/**
 * Sends a picture for the chat screens: hands it to the chat service of that account (type 1 Facebook,
 * type 2 Google), off the main thread, through the bindings it holds to both.
 */
public class QchitchatService extends Service {

	private final IBinder binder = new mylocalBinder();
	private FchitchatService fservice;
	private GchitchatService gservice;

	public class mylocalBinder extends Binder {
		QchitchatService getService() {
			return QchitchatService.this;
		}
	}

	private final ServiceConnection fconn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast needs the binder of a service in this process.
			fservice = ((FchitchatService.FBinder) service).getFservice();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			fservice = null;
		}
	};

	private final ServiceConnection gconn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			gservice = ((GchitchatService.GlocalBinder) service).getgService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			gservice = null;
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		bindService(new Intent(this, FchitchatService.class), fconn, Context.BIND_AUTO_CREATE);
		bindService(new Intent(this, GchitchatService.class), gconn, Context.BIND_AUTO_CREATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		unbindService(fconn);
		unbindService(gconn);
		super.onDestroy();
	}

	/**
	 * Binding is asynchronous: the field for the chosen type is read when the thread runs and must
	 * by then hold the connected service; any type other than 1 or 2 sends nothing.
	 */
	public void sendmyFile(final String path, final String id, final int type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (type == 1) {
					fservice.sendmyFile(path, id);
				} else if (type == 2) {
					gservice.sendmyFile(path, id);
				}
			}
		}).start();
	}
}
