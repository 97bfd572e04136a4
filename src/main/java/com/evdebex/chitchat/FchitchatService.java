/*
 * Keeps an XMPP connection to Facebook chat, opened on a background thread the first time
 * onStartCommand runs. The isStarted preference guards that first start, so later start commands
 * do not reconnect. Incoming message bodies are stored in the provider's fchat table and trigger a
 * notification, and envoietexto sends text and records it the same way. MAJwatchroster waits until
 * the connection is authenticated, then copies roster entries, their presence and their vCard
 * avatars into fb_friends, and keeps them current with a RosterListener. Bound activities reach
 * this instance through FBinder, and QuickBlox sign-up, sign-in and sign-out helpers track
 * isQBconnected.
 */
package com.evdebex.chitchat;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.facebook.Session;
import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.module.chat.smack.SmackAndroid;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;

import java.io.File;
import java.util.Collection;
import java.util.Date;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;

public class FchitchatService extends Service {
	
	IBinder fIbinder=new FBinder();
	XMPPConnection myConnection;
	PacketFilter myFfilter;
	PacketListener myFpacketlistener;
	NotificationCompat.Builder myBuilder;
	NotificationManager notiman;
	/**
	 * cvin is one ContentValues reused for every incoming message, so each put overwrites the
	 * previous message's values.
	 */
	ContentValues cv,cvin;
	SharedPreferences FspService;
	FileTransferManager manager;
	OutgoingFileTransfer transfer;
	Roster roster;
	String fid;
	RosterListener myfRosterListener;
	Date date;
	/**
	 * Set to true by MAJwatchroster on its calling thread, so a second call skips starting another
	 * roster thread.
	 */
	Boolean islisteningtoPresence;
	/**
	 * isRosterupdated lets the second roster pass in MAJwatchroster run only once; it is reset
	 * only in onCreate and onDestroy.
	 */
	Boolean isRostered,isRosterupdated;
	SmackAndroid smq;
	/**
	 * The last vCard avatar loaded. The roster loops and the presence listener share and overwrite
	 * it.
	 */
	byte[] avatar;
	VCard vcard;
	boolean isQBconnected;
	Session session;
	/**
	 * The column list used when querying bloxids in registerToBlox.
	 */
	String[] projection={"buid"};
	QBUser user;
	
	public class FBinder extends Binder
	{
		FchitchatService getFservice()
		{
			return FchitchatService.this;
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onCreate, onDestroy and both connect-failure handlers set this flag to false, so a later
		// start command tries again.
		final Boolean isStarted=FspService.getBoolean("isStarted", false);
		if(!isStarted)
		{
			smq=SmackAndroid.init(this);
			ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
			SmackConfiguration.setPacketReplyTimeout( 30000 );	
			vcard=new VCard();
			SharedPreferences.Editor editor=FspService.edit();
			// Committed before the thread starts, so a start command that arrives while connecting
			// skips the whole block.
			editor.putBoolean("isStarted", true);
			editor.commit();
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					
					try{
						try 
						{				
							session=Session.getActiveSession();
							cvin=new ContentValues();
							Log.e("XMPP", "@@@ Service facebook started @@@");
							ConnectionConfiguration config =new AndroidConnectionConfiguration("chat.facebook.com", 5222);
							config.setSASLAuthenticationEnabled(true);
							config.setSecurityMode(ConnectionConfiguration.SecurityMode.enabled);
							// Registers SASLXFacebookPlatformMechanism under X-FACEBOOK-PLATFORM
							// and gives it index 0, so it is tried first.
							SASLAuthentication.registerSASLMechanism("X-FACEBOOK-PLATFORM", SASLXFacebookPlatformMechanism.class);
							SASLAuthentication.supportSASLMechanism("X-FACEBOOK-PLATFORM", 0);
							myConnection=new XMPPConnection(config);
							myConnection.connect();
							while(!myConnection.isConnected())
							{
								try {
									Thread.sleep(1000L);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							// Uses the active Facebook session's access token. If there is no
							// active session, the NullPointerException is caught below and
							// isStarted is cleared.
							if(!myConnection.isAuthenticated())
							{
								myConnection.login("YOUR_FACEBOOK_API_KEY", session.getAccessToken(), "Chitchat");	
								// The transfer manager and roster are created only on this branch,
								// and sendmyFile and trouvenom depend on them.
								manager=new FileTransferManager(myConnection);
								roster=myConnection.getRoster();
								isRostered=true;
								MAJwatchroster();
								
							}
							if(myConnection.isConnected())
							{
								Log.e("XMPP", "@@@ Connecte au service facebook @@@");
							}
							if(myConnection.isAuthenticated())
							{
								SharedPreferences.Editor e=FspService.edit();
								// Sets f_account_state to 1 in my_prefs once login has succeeded.
								e.putInt("f_account_state", 1);
								e.commit();
							}
							myFfilter=new PacketTypeFilter(Message.class);
							myFpacketlistener=new PacketListener() {
								
								@Override
								public void processPacket(Packet arg0) {
									Message msg=(Message)arg0;
									if(msg.getBody()!=null)
									{
										String id=arg0.getFrom().replace("-", "").replace("@chat.facebook.com", "");
										cvin.put("fuid", id);
										cvin.put("fblabla", msg.getBody());
										// sens 2 marks an incoming message and lu 0 marks it
										// unread. envoietexto writes sens 1, and enregistreMaTof
										// writes sens 3.
										cvin.put("sens", 2);
										cvin.put("date",System.currentTimeMillis());
										cvin.put("myid",FspService.getString("myfb_id", null));
										cvin.put("type",1);
										cvin.put("lu",0);
										getContentResolver().insert(Uri.parse("content://chitchatprovider/fchat"), cvin);
										// Rebuilds the full address so the roster name can be
										// found; unknown senders are shown by their address
										// instead.
										notifyMe(trouvenom("-"+id+"@chat.facebook.com")+": "+msg.getBody());
										

									}                                                             									
								}
							};
							myConnection.addPacketListener(myFpacketlistener, myFfilter);
							
						} 
						catch (XMPPException e) 
						{
							e.printStackTrace();
							// A failed connect or login clears isStarted, so the next start
							// command reconnects.
							FspService.edit().putBoolean("isStarted", false).commit();
						}
						
					}
					catch(NullPointerException e)
					{
						FspService.edit().putBoolean("isStarted", false).commit();
					}
					}
			}).start();
		}
		

		// If the process is killed, the system restarts the service and delivers the last intent
		// again.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		
		return fIbinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Android calls this once every client has unbound; it ends the QuickBlox session.
		isQBconnected=false;
		logoutFromBlox();
		return super.onUnbind(intent);
	}

	@Override
	public void onCreate() {
		Intent myFintent=new Intent(this,Conversation.class);
		myFintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		// The notification opens Conversation and brings an existing instance to the front.
		PendingIntent Fpending=PendingIntent.getActivity(this, 0, myFintent, 0);
		FspService=getSharedPreferences("my_prefs", MODE_PRIVATE);
		SharedPreferences.Editor editor=FspService.edit();
		// Cleared at creation so a true value left in preferences by an earlier run cannot block
		// connecting.
		editor.putBoolean("isStarted", false);
		editor.commit();
		myBuilder=new NotificationCompat.Builder(this);
		myBuilder.setSmallIcon(R.drawable.ic_stat_noti);
		myBuilder.setContentTitle("Chitchat");
		myBuilder.setTicker("You have a new message");
		myBuilder.setContentIntent(Fpending);
		Uri uri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		myBuilder.setSound(uri);
		notiman=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		islisteningtoPresence=false;
		date=new Date();
		isRostered=false;
		isRosterupdated=false;
		isQBconnected=false;
		
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		logoutFromBlox();
		isRostered=false;
		isRosterupdated=false;
		isQBconnected=false;
		SharedPreferences.Editor editor=FspService.edit();
		editor.putBoolean("isStarted", false);
		editor.commit();
		if(myConnection!=null && myConnection.isConnected())
		{
			myConnection.disconnect();
		}

		super.onDestroy();
	}
	
	public void MAJwatchroster()
	{
		if(!islisteningtoPresence)
		{
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
					// Polls every 1.5 s. If myConnection is still null, the NullPointerException
					// ends the wait and the roster work goes ahead.
					while(!myConnection.isAuthenticated())
					{
						try {
							Thread.sleep(1500L);
						} catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
					}}catch(NullPointerException ex)
					{
						
					}
					 try{
					// The first pass inserts every entry into fb_friends with status 1 when the
					// friend is available or away, and 0 otherwise.
					Collection<RosterEntry> allentries=roster.getEntries();				
					for(final RosterEntry entry:allentries)
					{
						final Presence presence = roster.getPresence(entry.getUser());
						
						try {
							vcard.load(myConnection,entry.getUser());
							avatar=vcard.getAvatar();
						} catch (XMPPException e) 
						{
							e.printStackTrace();
							avatar=null;
						}
						if(presence.isAvailable() || presence.isAway())
						{
							storeRoster(entry.getUser(),entry.getName(),avatar,1);
						}
						else
						{
							storeRoster(entry.getUser(),entry.getName(),avatar,0);
						}
					}
					// The second pass runs once per service lifetime. It repeats the loop using
					// MAJbase, so existing rows get updated status and avatar.
					if(!isRosterupdated)
					{
					for(final RosterEntry entry:allentries)
					{
						
						final Presence presence=roster.getPresence(entry.getUser());
						try {
								vcard.load(myConnection,entry.getUser());
								avatar=vcard.getAvatar();
							} catch (XMPPException e) 
							{
								e.printStackTrace();
								avatar=null;
							}
						if(presence.isAvailable() || presence.isAway())
						{
							MAJbase(entry.getUser(),avatar,1);
						}
						else
						{
							MAJbase(entry.getUser(),avatar,0);
						}
						
					}
					isRosterupdated=true;
					}
					 }
					 catch(NullPointerException ex)
					 {
						 
					 }
					 
					myfRosterListener=new RosterListener() {
						
						@Override
						public void presenceChanged(Presence present) {
							// Asks the roster for the sender's best presence instead of reading
							// the packet, so the status reflects all of that friend's resources.
							Presence bestpresence=roster.getPresence(present.getFrom());
							try {
									vcard.load(myConnection,present.getFrom());
									avatar=vcard.getAvatar();
								} catch (XMPPException e) 
								{
									e.printStackTrace();
									avatar=null;
								}
							if(bestpresence.isAvailable() || bestpresence.isAway())
							{
								MAJbase(present.getFrom(),avatar, 1);
							}
							else
							{
								MAJbase(present.getFrom(), avatar,0);
							}
							
						}
						
						@Override
						public void entriesUpdated(Collection<String> arg0) {
							
						}
						
						@Override
						public void entriesDeleted(Collection<String> arg0) {
							
						}
						
						@Override
						public void entriesAdded(Collection<String> arg0) {
							
						}
					};
					
					try{
						// If the roster is null or the listener cannot be added, the error is
						// ignored and no presence updates follow.
						roster.addRosterListener(myfRosterListener);
					}
					catch(IllegalStateException | NullPointerException e)
					{
					
					}
				}
			}).start();
		}
		
		islisteningtoPresence=true;
	}
	public void MAJbase(String id,byte[] avatar,int status)
	{
		String s=id.replace("@chat.facebook.com", "").replace("-", "");
		cv=new ContentValues();
		cv.put("status", status);
		if(avatar!=null)
		{
			cv.put("avatar", avatar);
		}
		// Only existing fb_friends rows with this uid change. A null avatar leaves the stored
		// avatar as it is.
		getContentResolver().update(Uri.parse("content://chitchatprovider/fb_friends"), cv,"uid=?", new String[]{s});
		cv.clear();
	}
	public void storeRoster(String id, String name,byte[] avatar,int statut) 
	{	
			String s=id.replace("@chat.facebook.com", "").replace("-", "");
			cv=new ContentValues();
			cv.put("name", name);
			cv.put("uid", s);
			cv.put("status", statut);
			cv.put("type_cpt",1);
			if(avatar!=null)
			{
				cv.put("avatar", avatar);
			}
			getContentResolver().insert(Uri.parse("content://chitchatprovider/fb_friends"), cv);
			cv.clear();
		}
		
		
		public void envoietexto(String id,String txt)
		{
			
			// Blocks the calling thread in 1.5 s steps. If isStarted turns false, it returns
			// without sending or recording anything.
			while(!myConnection.isAuthenticated())
			{
				if(!FspService.getBoolean("isStarted", false))
					return;
				try {
					Thread.sleep(1500L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
			}
			Message msg=new Message("-"+id+"@facebook.com", Message.Type.normal);
			msg.setBody(txt);
			msg.setSubject(" ");
			msg.setType(Message.Type.normal);
			myConnection.sendPacket(msg);
			
			
			ContentValues values=new ContentValues();
			ContentValues secondvalues=new ContentValues();
			values.put("fuid", id);
			values.put("fblabla", txt);
			values.put("sens", 1);
			values.put("date",System.currentTimeMillis() );
			values.put("type", 1);
			values.put("lu",1);
			values.put("myid",FspService.getString("myfb_id", null) );
			// The bonus value of 1 is written to this friend's fb_friends row with each sent
			// message.
			secondvalues.put("bonus",1);
			getContentResolver().insert(Uri.parse("content://chitchatprovider/fchat"), values);
			getContentResolver().update(Uri.parse("content://chitchatprovider/fb_friends"), secondvalues,"uid=?", new String[]{id});
		}
	
	
	public void notifyMe(String txt)
	{
		
		myBuilder.setContentText(txt);
		// Every notification uses id 1, so a new message replaces the previous notification.
		notiman.notify(1, myBuilder.build());
		
	}
	
	public void setIsPresenceListening(boolean val)
	{
		islisteningtoPresence=val;
	}
	
	public Boolean getIsPresenceListening()
	{
		return islisteningtoPresence;
	}
	
	public String trouvenom(String uid)
	{
		// Falls back to the address it was given when the roster has no entry for it.
		RosterEntry entry=roster.getEntry(uid);
		if(entry==null)
			return uid;
		String nom=entry.getName();
		return nom;
	}
	
	public void sendmyFile(String path,String monid)
	{
		try {
			// If loading fails, the error is only printed and the transfer target comes from
			// whatever vcard.getTo() returns.
			vcard.load(myConnection, "-"+monid+"@facebook.com");
		} catch (XMPPException e1) {
			e1.printStackTrace();
		}
		
		transfer=manager.createOutgoingFileTransfer(vcard.getTo());
		try {
			transfer.sendFile(new File(path), "Look at this");
			// The transfer runs without waiting, and the result of isDone is not used.
			transfer.isDone();
		} catch (XMPPException e) {
			e.printStackTrace();
		}
		
	}
	public void authToBlox(String id) 
	{
		final String myid=id;
		// The password is built from the id, for example id "7" gives "myQB7". isQBconnected is
		// set only on a successful result.
		QBUsers.signIn(myid, "myQB"+myid, new QBCallbackImpl() {
    		 
            @Override
            public void onComplete(Result result) {
                if (result.isSuccess()) 
                {
                	isQBconnected=true;
                }
            }
        });
		
		
	}   
    public void registerToBlox(String id)
    {
    	final String myid=id;
		user=new QBUser(myid, "myQB"+myid);
    	// Ids already in bloxids skip sign-up. A new id is signed up, recorded, and then signed in
    	// from the callback.
    	Cursor c=getContentResolver().query(Uri.parse("content://chitchatprovider/bloxids"), projection, "buid="+myid, null, null);
		if(c==null || c.getCount()==0)
		{
           QBUsers.signUp(user, new QBCallbackImpl() {
        	  
               @Override
               public void onComplete(Result result) {
                   if (result.isSuccess()) 
                   {
                	  ContentValues Qvalues=new ContentValues();
                   	  Qvalues.put("buid", myid);
                   	  getContentResolver().insert(Uri.parse("content://chitchatprovider/bloxids"), Qvalues);
                   	  authToBlox(myid);
                   }
               }
		      });
			
		}
		else 
		{
			authToBlox(myid);
		}
		// The cursor is closed on both paths; the sign-up callback does not use it.
		if(c!=null)
			c.close();
    }	
    void logoutFromBlox() {

        // Signs out only after a successful sign-in has set isQBconnected.
        if(isQBconnected)
        {
            QBUsers.signOut(new QBCallbackImpl() {
                @Override
                public void onComplete(Result result) {
                    super.onComplete(result);
                }
            });
        }

    }
    public void enregistreMaTof(String chemin,String monid)
	{
    	ContentValues cv2=new ContentValues();
		ContentValues cv3=new ContentValues();
		cv2.put("fuid", monid);
		// sens 3 and etat 2 mark the row as the user's own picture, and chemin holds its file
		// path.
		cv2.put("sens", 3);
		cv2.put("date",System.currentTimeMillis() );
		cv2.put("type", 1);
		cv2.put("lu",1);
		cv2.put("myid",FspService.getString("myfb_id", null) );
		cv2.put("chemin", chemin);
		cv2.put("etat",2);
		cv3.put("bonus",1);
		getContentResolver().insert(Uri.parse("content://chitchatprovider/fchat"), cv2);
		getContentResolver().update(Uri.parse("content://chitchatprovider/fb_friends"), cv3,"uid=?", new String[]{monid});
	
	}
		public void envoieurl(String id,String txt)
	{
		
		// Uses the same authentication wait as envoietexto and gives up silently once isStarted is
		// false.
		while(!myConnection.isAuthenticated())
		{
			if(!FspService.getBoolean("isStarted", false))
				return;
			try {
				Thread.sleep(1500L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
		}
		Message msg=new Message("-"+id+"@facebook.com", Message.Type.normal);
		msg.setBody(txt);
		msg.setSubject(" ");
		msg.setType(Message.Type.normal);
		myConnection.sendPacket(msg);
		
	
}
	
		private void demarreQuick()
		{
			startService(new Intent(this,QchitchatService.class));
		}
}
