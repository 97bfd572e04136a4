/*
 * Runs a sticky background service that, when the stored account state is 1, opens an XMPP
 * connection on a worker thread, logs in with the saved credentials, and mirrors the contact
 * roster and presence into the chitchatprovider fb_friends table. Incoming chat messages are
 * written to the fchat table and shown as a notification. Bound clients reach this same instance
 * through GlocalBinder and call methods that block, polling until the connection is authenticated
 * or loginState becomes 2. Flags such as isRequested and islisteningtoPresence stop repeated start
 * commands from redoing setup, and stop and onDestroy reset them and disconnect. A separate path
 * signs up and signs in a QuickBlox user keyed by an id.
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

import com.quickblox.core.QBCallbackImpl;
import com.quickblox.core.result.Result;
import com.quickblox.module.chat.smack.SmackAndroid;
import com.quickblox.module.users.QBUsers;
import com.quickblox.module.users.model.QBUser;

import java.io.File;
import java.util.Collection;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.bytestreams.socks5.provider.BytestreamsProvider;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.DiscoverInfoProvider;
import org.jivesoftware.smackx.provider.DiscoverItemsProvider;
import org.jivesoftware.smackx.provider.StreamInitiationProvider;
import org.jivesoftware.smackx.provider.VCardProvider;

public class GchitchatService extends Service{
	private XMPPConnection mycon;
	private VCard vcard;
	private byte []avatar;
	private byte []avatarBytes;
	/**
	 * 0 before a session or after a reset, 1 once authentication succeeds, 2 when login fails or
	 * throws; the waiting methods give up and return as soon as they see 2.
	 */
	private int loginState;
	private boolean isProfileFetched;
	private String mail;
	private String pwd;
	private SmackAndroid smackAndroid;
	/**
	 * Set once the connection thread has started so that later onStartCommand calls do not open a
	 * second connection; stop and onDestroy clear it.
	 */
	private boolean isRequested;
	private boolean islisteningtoPresence;
	private boolean isRosterupdated;
	private boolean isRostered;
	private Roster roster;
	private PacketListener myGpacketlistener;
	private RosterListener mygRosterListener;
	private PacketFilter myGfilter;
	private ContentValues cv;
	IBinder mygbinder=new GlocalBinder();
	VCard myvcard = new VCard();
	VCard hisvcard = new VCard();
	private boolean isPacketListening;
	private NotificationCompat.Builder myBuilder;
	private NotificationManager notiman;
	/**
	 * One ContentValues reused for every incoming message; it is cleared after each insert so keys
	 * from one message never reach the next row.
	 */
	private ContentValues gcvin;
	private SharedPreferences mysp;
	private boolean isQBconnected;
	private boolean isProfileNameFetched;
	private boolean isFriendProfileFetched;
	private boolean islaunched;
	VCard mynamevcard = new VCard();
	FileTransferManager manager;
	ServiceDiscoveryManager sdm;
	OutgoingFileTransfer transfer;
	QBUser user;
	/**
	 * Single buid column used for the bloxids lookup in registerToBlox.
	 */
	String []projection =new String[] {"buid"};

	/**
	 * Hands bound clients the running service object itself, so they can call its public methods
	 * directly; this works only inside the same process.
	 */
	public class GlocalBinder extends Binder{
		GchitchatService getgService(){
			return GchitchatService.this;
		}
	}
	@Override
	public int onStartCommand(Intent intent,int flags,int startId){
		mysp=getSharedPreferences("my_prefs", MODE_PRIVATE);
		if (!isRequested){
			if (mysp.getInt("g_account_state", 0)==1){
				mail=mysp.getString("g_account", null);
				pwd=mysp.getString("pwd", null);
				smackAndroid=SmackAndroid.init(GchitchatService.this);

				// The vCard provider is registered before any vCard load so that replies parse
				// into VCard objects; each reply may then take up to 30000 ms, that is 30 seconds.
				ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
				SmackConfiguration.setPacketReplyTimeout(30000);
				vcard = new VCard();
				Runnable runnable=new Runnable() {
					AndroidConnectionConfiguration config=new AndroidConnectionConfiguration("gmail.com");

					@Override
					public void run(){
						Log.e("XMPP", "@@@ Service gtalk started @@@");
						mycon=new XMPPConnection(config);
						myGfilter = new PacketTypeFilter(Message.class);
						try {
							// connect throws XMPPException on failure, which skips to the catch
							// and sets loginState to 2; the loop then polls once per second until
							// the connection reports itself connected.
							mycon.connect();
							while (!mycon.isConnected()){
								try {
									Thread.sleep(1000);
								} catch (InterruptedException e1) {
									e1.printStackTrace();
								}
							}
							// Set once connecting has finished, whether or not the login below
							// succeeds.
							islaunched=true;
							if (!mycon.isAuthenticated()){
								// The account state is checked again because it can change in the
								// preferences while the connection is being made.
								if (mysp.getInt("g_account_state", 0)==1){
									mycon.login(mail, pwd);
									// The bytestream, discovery and stream initiation providers
									// are registered after login so that file transfer negotiation
									// can parse those IQ packets; FileTransferManager below is
									// built on the same connection.
									ProviderManager.getInstance().addIQProvider("query", "http://jabber.org/protocol/bytestreams",
											new BytestreamsProvider());
									ProviderManager.getInstance().addIQProvider("query", "http://jabber.org/protocol/disco#items",
											new DiscoverItemsProvider());
									ProviderManager.getInstance().addIQProvider("query", "http://jabber.org/protocol/disco#info",
											new DiscoverInfoProvider());
									ProviderManager.getInstance().addIQProvider("si", "http://jabber.org/protocol/si",
											new StreamInitiationProvider());
									sdm = ServiceDiscoveryManager.getInstanceFor(mycon);
									sdm.addFeature("http://jabber.org/protocol/disco#info");
									sdm.addFeature("http://jabber.org/protocol/disco#items");										
									sdm.addFeature("jabber:iq:privacy");
									manager = new FileTransferManager(mycon);
									FileTransferNegotiator.setServiceEnabled(mycon, true);
									if (mycon.isAuthenticated()){
										Log.e("XMPP","@@@ tu es connecte a gtalk @@@");
										loginState=1;
									}
									else{
										loginState=2;
									}

									// The roster is fetched only after login; storeroster does its
									// presence and vCard work on a thread of its own.
									roster=mycon.getRoster();
									isRostered=true;

									storeroster(roster);
								}
							}
						} 
						catch (XMPPException e1) {
							e1.printStackTrace();
							loginState=2;
						}

						// The listener is built even when login failed, but it is attached only to
						// an authenticated connection; isPacketListening records that, so stop
						// removes it only if it was added.
						myGpacketlistener=new PacketListener() {

							@Override
							public void processPacket(Packet packet) {
								// The filter given when the listener is attached admits only
								// Message packets, so the cast matches what arrives.
								Message msg = (Message) packet;
								// Messages with no body are ignored, so nothing is stored or
								// notified for them.
								if (msg.getBody()!=null){
									// strip the resource part of the sender's JID
									String id=msg.getFrom();
									id=StringUtils.parseBareAddress(id);
									// Spaces are removed from the bare id before it is used for
									// the name lookup and as the fuid key.
									id=id.replace(" ", "");
									notifyMe(trouvenom(id) + ": "+msg.getBody());
									gcvin.put("fuid", id);
									gcvin.put("fblabla", msg.getBody());
									// Received rows are stored with sens 2, type 2, lu 0, the time
									// in epoch milliseconds and the current account in myid.
									gcvin.put("sens", 2);
									gcvin.put("date", System.currentTimeMillis());
									gcvin.put("type", 2);
									gcvin.put("lu", 0);
									gcvin.put("myid", mysp.getString("g_account", null));
									getContentResolver().insert(Uri.parse("content://chitchatprovider/fchat"), gcvin);
									gcvin.clear();
								}
							}
						};
						if (mycon.isAuthenticated()){
							mycon.addPacketListener(myGpacketlistener, myGfilter);
							isPacketListening=true;
						}
					}
				};
				// The connect and login work runs off the main thread, where Android refuses
				// network calls.
				Thread mythread= new Thread(runnable);
				mythread.start();
				isRequested=true;
			}
		}
		return Service.START_STICKY;
	}
	@Override
	public IBinder onBind(Intent intent){
		return mygbinder;      
	}
	@Override
	public void onCreate(){
		// The notification opens Conversation, and FLAG_ACTIVITY_REORDER_TO_FRONT brings an
		// existing instance forward instead of stacking a new one.
		Intent myFintent = new Intent(GchitchatService.this,Conversation.class);
		myFintent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent Fpending= PendingIntent.getActivity(GchitchatService.this,0,myFintent,0);
		loginState=0;
		isProfileFetched=false;
		isProfileNameFetched=false;
		isFriendProfileFetched=false;
		isRequested=false;
		islisteningtoPresence=false;
		isRosterupdated=false;
		isRostered=false;
		isPacketListening=false;
		isQBconnected=false;
		islaunched=false;
		// One builder is shared by notifyMe, which changes only the content text for each message.
		myBuilder=new NotificationCompat.Builder(GchitchatService.this);
		myBuilder.setSmallIcon(R.drawable.ic_stat_noti);
		myBuilder.setContentTitle("Chitchat");
		myBuilder.setTicker("You have a new message");
		myBuilder.setContentIntent(Fpending);
		Uri uri=RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		myBuilder.setSound(uri);
		notiman=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// gcvin is created here, before any connection thread can deliver a message to the
		// listener.
		gcvin=new ContentValues();
		super.onCreate();
	}

	@Override
	public void onDestroy(){
		isProfileFetched=false;
		isProfileNameFetched=false;
		isRequested=false;
		islisteningtoPresence=false;
		isRosterupdated=false;
		isRostered=false;
		isPacketListening=false;
		loginState=0;
		// logoutFromBlox runs before isQBconnected is cleared because it signs out only while that
		// flag is true.
		logoutFromBlox();
		isQBconnected=false;
		islaunched=false;
		// mycon stays null if the connection thread never started.
		if (mycon!=null)
			mycon.disconnect();
		super.onDestroy();
	}
	public byte[] getmaPic(){
		// Blocks the calling thread, polling once per second until the connection exists, then
		// until it is authenticated; it returns null as soon as loginState is 2.
		while (mycon==null && roster==null){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		while (!mycon.isAuthenticated()){
			if (loginState==2)
				return null;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
		SmackConfiguration.setPacketReplyTimeout(30000);
		try{
			// A failed load is only logged, and the avatar is then read from whatever myvcard
			// holds.
			myvcard.load(mycon, mail);	
		}
		catch (XMPPException e){
			e.printStackTrace();
		}
		myvcard.getExtensions();
		avatarBytes=myvcard.getAvatar();
		// Set even when the load failed, so callers polling getisProfileFetched stop waiting.
		isProfileFetched=true;
		return avatarBytes;
	}
	/**
	 * Does the same as getmaPic but for another user's id, storing the result in the shared
	 * avatarBytes field and setting isFriendProfileFetched.
	 */
	public byte[] getsaPic(String id){
		while (!mycon.isAuthenticated()){
			if (loginState==2)
				return null;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
		SmackConfiguration.setPacketReplyTimeout(30000);
		try{
			hisvcard.load(mycon, id);	
		}
		catch (XMPPException e){
			e.printStackTrace();
		}
		hisvcard.getExtensions();
		avatarBytes=hisvcard.getAvatar();
		isFriendProfileFetched=true;
		return avatarBytes;
	}
	public boolean getisProfileFetched(){
		return isProfileFetched;
	}
	public boolean getisProfileNameFetched(){
		return isProfileNameFetched;
	}
	public boolean getisFriendProfileFetched(){
		return isFriendProfileFetched;
	}
	public int getIsConnected(){
		return loginState;
	}
	public boolean getIsLaunched(){
		return islaunched;
	}
	public void storeroster(final Roster myRoster){
		// islisteningtoPresence is set right after the thread starts, so later calls return
		// without starting another roster thread until stop or onDestroy clears it.
		if (!islisteningtoPresence){
			new Thread(
					new Runnable() {
						@Override
						public void run() {
							try{
								// Polls every 1.5 seconds until authenticated; a connection that
								// is still null ends the wait through the caught
								// NullPointerException.
								while (!mycon.isAuthenticated()){
									try {
										Thread.sleep(1500);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
							}
							catch (NullPointerException e){

							}
							try{
								Collection <RosterEntry> allentries= roster.getEntries();
								Presence friendPresence;
								// One vCard load per contact, each a network round trip of up to
								// 30 seconds; a failed load stores the contact with no avatar.
								// Status is 0 when the presence is neither available nor away,
								// else 1; an unavailable presence, for example, gives 0.
								for (RosterEntry entry : allentries){
									friendPresence=roster.getPresence(entry.getUser());						
									try{
										vcard.load(mycon, entry.getUser());
										avatar=vcard.getAvatar();		
									}
									catch (XMPPException e){
										e.printStackTrace();
										avatar=null;
									}
									if (!friendPresence.isAvailable() && !friendPresence.isAway()){					
										storemyRoster(entry.getUser(), entry.getName(), avatar, 0);
									}
									else{
										storemyRoster(entry.getUser(), entry.getName(), avatar, 1);
									}		
								}
								// The second pass writes statuses through MAJmyRoster only once
								// until stop or onDestroy resets isRosterupdated.
								if (!isRosterupdated){
									for (RosterEntry entry : allentries){
										friendPresence=roster.getPresence(entry.getUser());
										if (!friendPresence.isAvailable() && !friendPresence.isAway()){					
											MAJmyRoster(entry.getUser(), 0);
										}
										else{
											MAJmyRoster(entry.getUser(), 1);
										}	
									}
									isRosterupdated=true;
								}
							}
							catch (NullPointerException e){

							}
							mygRosterListener=new RosterListener() {

								@Override
								public void entriesDeleted(Collection<String> arg0){

								}

								@Override
								public void entriesUpdated(Collection<String> arg0){

								}

								@Override
								public void presenceChanged(Presence presence){
									// The roster is asked for the contact's presence as a whole,
									// not just the one incoming packet, and the bare address is
									// used so that it matches the uid stored by storemyRoster.
									Presence bestpresence= roster.getPresence(presence.getFrom());
									if (!bestpresence.isAvailable() && !bestpresence.isAway()){					
										MAJmyRoster(StringUtils.parseBareAddress(presence.getFrom()), 0);
									}
									else{
										MAJmyRoster(StringUtils.parseBareAddress(presence.getFrom()), 1);
									}
								}

								@Override
								public void entriesAdded(Collection<String> arg0) {

								}
							};
							try{
								// Failures to attach the listener are ignored, so presence changes
								// then simply stop reaching the table.
								roster.addRosterListener(mygRosterListener);
							}
							catch (IllegalStateException e){}
							catch (NullPointerException e){}
						}
					}
					).start();
		}
		islisteningtoPresence=true;
	}


	/**
	 * Changes only the status of rows whose uid equals id; when no row matches, nothing changes.
	 */
	public void MAJmyRoster(String id, int status){
		cv=new ContentValues();

		cv.put("status",status);

		getContentResolver().update(Uri.parse("content://chitchatprovider/fb_friends"), cv, "uid=?", new String[] {id});
		cv.clear();
	}
	/**
	 * The avatar key is added only when bytes exist, so a failed vCard load leaves that column out
	 * of the insert; roster contacts are tagged type_cpt 2.
	 */
	public void storemyRoster(String id, String name, byte[] avatar, int status){
		cv=new ContentValues();
		if (avatar!=null)
			cv.put("avatar",avatar);

		cv.put("name",name);
		cv.put("uid",id);
		cv.put("status",status);
		cv.put("type_cpt",2);

		getContentResolver().insert(Uri.parse("content://chitchatprovider/fb_friends"), cv);
		cv.clear();
	}
	/**
	 * Waits every 1.5 seconds for authentication and returns without sending or storing anything
	 * if loginState is 2. After sending, it stores an fchat row with sens 1 and lu 1 and sets
	 * bonus to 1 on the contact's fb_friends row.
	 */
	public void envoietexto(String id, String txt){
		while (!mycon.isAuthenticated()){
			if (loginState==2)
				return;
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Message msg=new Message(id,Message.Type.chat);
		msg.setBody(txt);
		msg.setType(Message.Type.chat);
		mycon.sendPacket(msg);
		ContentValues values=new ContentValues();
		ContentValues secondvalues=new ContentValues();
		values.put("fuid", id);
		values.put("fblabla",txt);
		values.put("sens",1);
		values.put("date", System.currentTimeMillis());
		values.put("type", 2);
		values.put("lu", 1);
		values.put("myid", mysp.getString("g_account", null));
		secondvalues.put("bonus", 1);

		getContentResolver().insert(Uri.parse("content://chitchatprovider/fchat"), values);
		getContentResolver().update(Uri.parse("content://chitchatprovider/fb_friends"), secondvalues, "uid=?", new String[] {id});
	}
	/**
	 * The fixed id 2 makes each new message replace the previous notification instead of adding
	 * another.
	 */
	public void notifyMe(String txt){
		myBuilder.setContentText(txt);
		notiman.notify(2, myBuilder.build());
	}
	/**
	 * Falls back to the id itself when the roster has no entry or the entry has no name; an
	 * unnamed contact therefore appears under its bare address.
	 */
	public String trouvenom(String myid){
		RosterEntry entry=roster.getEntry(myid);
		if (entry==null){
			return myid;
		}
		String nom=entry.getName();
		if (nom==null){
			return myid;
		}
		else{
			return nom;
		}
	}
	/**
	 * Unlike onDestroy, this resets the session flags and disconnects but leaves the service
	 * running; the packet listener is removed before the connection is closed.
	 */
	public void stop(){
		isProfileFetched=false;
		isProfileNameFetched=false;
		isRequested=false;
		islisteningtoPresence=false;
		isRosterupdated=false;
		isRostered=false;
		loginState=0;
		isQBconnected=false;
		if (isPacketListening)
			mycon.removePacketListener(myGpacketlistener);
		smackAndroid.onDestroy();
		mycon.disconnect();
	}
	/**
	 * Waits the same way as getmaPic, then loads the account's own vCard and returns its FN field,
	 * which is null when the load failed or the field is absent.
	 */
	public String getmonnom(){
		while (mycon==null && roster==null){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		while (!mycon.isAuthenticated()){
			if (loginState==2)
				return null;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp", new VCardProvider());
		SmackConfiguration.setPacketReplyTimeout(30000);
		try{
			mynamevcard.load(mycon, mail);	
		}
		catch (XMPPException e){
			e.printStackTrace();
		}
		mynamevcard.getExtensions();
		String nm=mynamevcard.getField("FN");
		isProfileNameFetched=true;
		return nm;
	}
	public void sendmyFile(String path, String id){
		// The target comes from the roster presence's sender, which carries the full address with
		// resource, the form the transfer is aimed at.
		transfer = manager.createOutgoingFileTransfer(roster.getPresence(id).getFrom());
		try{
			transfer.sendFile(new File(path),"Look at this");
		}
		catch (XMPPException e){
			e.printStackTrace();
		}
		if (!transfer.isDone()){

			if (transfer.getStatus().equals(FileTransfer.Status.cancelled)){
			}
			else if ((transfer.getStatus().equals(FileTransfer.Status.refused))){
			}
			else if ((transfer.getStatus().equals(FileTransfer.Status.error))){
			}     
		}
	}
	/**
	 * Signs in on a new thread using a password derived from the id; isQBconnected is set only on
	 * success and is what logoutFromBlox checks.
	 */
	public void authToBlox(final String id){
		new Thread(new Runnable(){
			@Override
			public void run(){
				QBUsers.signIn(id,"myQB"+id,new QBCallbackImpl(){	
					@Override
					public void onComplete(Result result) {
						if (result.isSuccess()){
							isQBconnected=true;
						}

					}
				}
				);
			}
		}).start();
	}
	/**
	 * The local bloxids table records which ids have already been signed up. With no row, it signs
	 * up, stores the id and then signs in; otherwise it signs in directly. The cursor is closed on
	 * both paths.
	 */
	public void registerToBlox(final String id){
		user=new QBUser(id,"myQB"+id);
		new Thread(new Runnable(){
			@Override
			public void run(){
				Cursor c=getContentResolver().query(Uri.parse("content://chitchatprovider/bloxids"),projection,"buid=?",new String[] {id},null);
				if (c==null || c.getCount()==0){
					QBUsers.signUp(user,new QBCallbackImpl(){
						@Override
						public void onComplete(Result result) {
							if (result.isSuccess()){
								ContentValues Qvalues=new ContentValues();
								Qvalues.put("buid", id);
								getContentResolver().insert(Uri.parse("content://chitchatprovider/bloxids"), Qvalues);
								authToBlox(id);
							}
						}
					} 
					);
				}
				else{
					authToBlox(id);
				}				
				if (c!=null)
					c.close();
			}
		}).start();
	}
	void logoutFromBlox(){
		if (isQBconnected)
			QBUsers.signOut(new QBCallbackImpl(){
				@Override
				public void onComplete(Result result) {
					super.onComplete(result);
				}
			});
	}
	/**
	 * Stores only a local fchat row for a picture, with sens 3, the path in chemin and etat 2, and
	 * marks the contact's bonus; nothing is sent over the connection here.
	 */
	public void enregistreMaTof(String path, String id){		
		ContentValues cv2=new ContentValues();
		ContentValues cv22=new ContentValues();
		cv2.put("fuid", id);

		cv2.put("sens",3);
		cv2.put("date", System.currentTimeMillis());
		cv2.put("type", 2);
		cv2.put("lu", 1);
		cv2.put("myid", mysp.getString("g_account", null));
		cv2.put("chemin", path);
		cv2.put("etat",2);
		cv22.put("bonus", 1);

		getContentResolver().insert(Uri.parse("content://chitchatprovider/fchat"), cv2);
		getContentResolver().update(Uri.parse("content://chitchatprovider/fb_friends"), cv22, "uid=?", new String[] {id});
	}
	/**
	 * Sends like envoietexto but stores no fchat row and does not touch fb_friends.
	 */
	public void envoieurl(String id, String txt){
		while (!mycon.isAuthenticated()){
			if (loginState==2)
				return;
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Message msg=new Message(id,Message.Type.chat);
		msg.setBody(txt);
		msg.setType(Message.Type.chat);
		mycon.sendPacket(msg);
	}
}
