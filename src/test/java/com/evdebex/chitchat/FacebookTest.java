/*
 * Runs the Facebook side end to end against the XMPP server that Device starts, with a friend's
 * plain client logged in where a test needs one. Every test gets a new Device and the app's
 * preferences; down closes the activities, closes a Facebook session left open and disconnects the
 * friend. The helpers look at state directly: chatConnected reads FchitchatService's connection,
 * count counts friend rows for a raw selection, and signedInOnMainScreen skips the first-run
 * screens, signs in and waits for the roster.
 */
package com.evdebex.chitchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

	private Device device;
	private SharedPreferences sp;
	private XMPPConnection tomas;

	@Before
	public void up() throws Exception {
		device = new Device();
		sp = device.app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE);
	}

	@After
	public void down() {
		device.close();
		// The active session is held by the Session class, outside any Device, so an open one is
		// passed to toggleForDevice here before the next test.
		if (Session.getActiveSession() != null && Session.getActiveSession().isOpened()) {
			Session.toggleForDevice();
		}
		if (tomas != null) {
			tomas.disconnect();
		}
	}

	private boolean chatConnected() {
		XMPPConnection c = device.service(FchitchatService.class).myConnection;
		// myConnection is null until the service has built one, and a connection that is up but
		// not yet logged in does not count.
		return c != null && c.isAuthenticated();
	}

	private int count(String selection) {
		try (Cursor c = device.app.getContentResolver().query(Uri.parse("content://chitchatprovider/fb_friends"),
				new String[] {"_id"}, selection, null, null)) {
			return c.getCount();
		}
	}

	private void signedInOnMainScreen() throws Exception {
		sp.edit().putBoolean("virgin", false).commit();
		device.launch();
		device.click(R.id.authbutton);
		// Signed in means connected, the roster flag set, and two Facebook contacts (type_cpt 1)
		// stored.
		device.await(() -> chatConnected() && device.service(FchitchatService.class).isRosterupdated && count("type_cpt=1") == 2);
	}

	@Test
	public void fbootLoginStartsTheChatServiceWhosePresenceTheFriendsRequestKeeps() throws Exception {
		// The friend logs in before the app starts, so its presence is there when the chat service
		// connects.
		tomas = Device.client("chat.facebook.com", "100002", "fbtoken-100002-9e41");
		device.launch();
		assertTrue(device.click(R.id.fboot_login) instanceof Gboot);
		assertEquals(false, sp.getBoolean("virgin", true));
		// AND binds tighter than OR: uid 100002 online with an avatar, or uid 100003 offline; a
		// count of 2 means both rows are in that state.
		String presence = "uid='100002' AND status=1 AND avatar IS NOT NULL OR uid='100003' AND status=0";
		device.await(() -> chatConnected() && count(presence) == 2);

		FragmentActivity main = (FragmentActivity) device.click(R.id.gnext);
		FbFragment fragment = (FbFragment) main.getSupportFragmentManager().findFragmentById(R.id.fbfragment);
		// Once the fragment's request has run, the two presence rows are checked again, unchanged.
		device.await(() -> fragment.isrequested);
		assertEquals(2, count(presence));
		assertNotNull(device.row(R.id.fb_friends, "Tomas Reyes"));
		assertNull(device.row(R.id.fb_friends, "Lena Fischer"));
	}

	@Test
	public void mainScreenSignInShowsOwnNameAndFriendsAndSignOutClearsThemButNotTheGoogleContacts() throws Exception {
		tomas = Device.client("chat.facebook.com", "100002", "fbtoken-100002-9e41");
		// A stored Google account with state 1 makes its contacts load too: three rows of type_cpt
		// 2.
		sp.edit().putString("g_account", "alice@gmail.com").putString("pwd", "alice-pass").putInt("g_account_state", 1).commit();
		signedInOnMainScreen();
		device.await(() -> count("type_cpt=2") == 3);
		device.await(() -> device.row(R.id.fb_friends, "Tomas Reyes") != null);
		assertEquals("Nadia Okafor", ((TextView) device.activity().findViewById(R.id.mon_nom)).getText().toString());
		assertEquals("100001", sp.getString("myfb_id", null));
		assertEquals(1, sp.getInt("f_account_state", 0));

		device.click(R.id.authbutton);
		assertEquals("", ((TextView) device.activity().findViewById(R.id.mon_nom)).getText().toString());
		assertEquals(0, count("type_cpt=1"));
		// Sign-out removes only the Facebook rows; the three Google rows stay.
		assertEquals(3, count("type_cpt=2"));
		assertEquals(0, sp.getInt("f_account_state", 1));
		assertTrue(!chatConnected());
		// Back on the main screen, the closed session is applied again, and the service stays unbound.
		FbFragment fragment = (FbFragment) ((FragmentActivity) device.activity()).getSupportFragmentManager().findFragmentById(R.id.fbfragment);
		// Opening Conversation and finishing it makes settle pop it and resume MainActivity;
		// finding the fragment's connection exactly once among the unbound ones shows the resume
		// does not unbind it a second time.
		device.open(new Intent(device.app, Conversation.class)).finish();
		assertTrue(device.settle() instanceof MainActivity);
		assertEquals(1, Collections.frequency(shadowOf(device.app).getUnboundServiceConnections(), fragment.Sconnection));
	}

	@Test
	public void chatServiceFollowsPresenceStoresAndNotifiesMessagesAndSends() throws Exception {
		signedInOnMainScreen();
		tomas = Device.client("chat.facebook.com", "100002", "fbtoken-100002-9e41");
		// Here the friend logs in after sign-in, so its row turns online through a presence
		// update.
		device.await(() -> count("uid='100002' AND status=1 AND avatar IS NOT NULL") == 1);

		Message in = new Message("-100001@facebook.com", Message.Type.normal);
		in.setBody("hi Nadia");
		tomas.sendPacket(in);
		device.await(() -> {
			// Received lines are stored with sens 2 and lu 0, unread.
			try (Cursor c = device.app.getContentResolver().query(Uri.parse("content://chitchatprovider/fchat"),
					new String[] {"fblabla"}, "fuid='100002' AND sens=2 AND lu=0", null, null)) {
				return c.moveToFirst() && c.getString(0).equals("hi Nadia");
			}
		});
		NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		device.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals("Tomas Reyes: hi Nadia", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

		PacketCollector received = tomas.createPacketCollector(new PacketTypeFilter(Message.class));
		device.service(FchitchatService.class).envoietexto("100002", "hello Tomas");
		Message out = (Message) received.nextResult(10000);
		assertEquals("hello Tomas", out.getBody());
		// The reply comes from the signed-in user's uid, with a minus sign, on the chat host.
		assertEquals("-100001@chat.facebook.com", out.getFrom());
		tomas.disconnect();
		tomas = null;
		// Disconnecting the friend turns its row back to status 0.
		device.await(() -> count("uid='100002' AND status=0") == 1);
	}

	@Test
	public void aChatServiceStartedWithNoSessionSendsNothingAndConnectsAtSignIn() throws Exception {
		Robolectric.buildService(FchitchatService.class).create().destroy();
		sp.edit().putBoolean("virgin", false).commit();
		device.launch();
		// Started by hand with no session open; the flag is awaited as false because its default
		// here is true.
		device.app.startService(new Intent(device.app, FchitchatService.class));
		device.settle();
		device.await(() -> !sp.getBoolean("isStarted", true));
		device.service(FchitchatService.class).envoietexto("100002", "hello Tomas");
		try (Cursor c = device.app.getContentResolver().query(Uri.parse("content://chitchatprovider/fchat"), null, null, null, null)) {
			assertEquals(0, c.getCount());
		}
		device.click(R.id.authbutton);
		// The same started service then connects once the button signs in.
		device.await(this::chatConnected);
	}

	private ListView lines() {
		return (ListView) device.activity().findViewById(R.id.f_chatlist);
	}

	@Test
	public void chatScreenShowsBothNamesSendsAndReceives() throws Exception {
		tomas = Device.client("chat.facebook.com", "100002", "fbtoken-100002-9e41");
		signedInOnMainScreen();
		device.await(() -> device.row(R.id.fb_friends, "Tomas Reyes") != null);
		Activity chat = device.tap(R.id.fb_friends, "Tomas Reyes");
		assertTrue(chat instanceof FchatActivity);
		assertTrue(Device.texts(chat.getWindow().getDecorView()).contains("Nadia Okafor"));
		assertTrue(Device.texts(chat.getWindow().getDecorView()).contains("Tomas Reyes"));

		PacketCollector received = tomas.createPacketCollector(new PacketTypeFilter(Message.class));
		// The first click has an empty field; the null after 500 ms below shows it sent nothing,
		// and only the typed line reaches the friend.
		device.click(R.id.f_button);
		device.type(R.id.f_textme, "hello Tomas");
		device.click(R.id.f_button);
		assertEquals("hello Tomas", ((Message) received.nextResult(10000)).getBody());
		assertNull(received.nextResult(500));
		device.await(() -> lines().getChildCount() == 1);

		Message in = new Message("-100001@facebook.com", Message.Type.normal);
		in.setBody("hi :-D");
		tomas.sendPacket(in);
		device.await(() -> lines().getChildCount() == 2);
		assertEquals("hi :-D", ((TextView) lines().getChildAt(1).findViewById(R.id.fchat_text_out)).getText().toString());
	}

	@Test
	public void aPickedPictureIsStoredShownAndReceivedByTheFriend() throws Exception {
		File picture = Device.gallery("stubs/avatars/lena.png");
		tomas = Device.client("chat.facebook.com", "100002", "fbtoken-100002-9e41");
		signedInOnMainScreen();
		// The listener is set before the picture is sent, so the transfer request is not missed.
		BlockingQueue<byte[]> got = Device.receiver(tomas);
		device.await(() -> device.row(R.id.fb_friends, "Tomas Reyes") != null);
		Activity chat = device.tap(R.id.fb_friends, "Tomas Reyes");

		// The menu item asks for a picture for a result; the test answers with the gallery's one
		// picture.
		assertTrue(shadowOf(chat).clickMenuItem(R.id.faction_pic));
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		device.await(() -> lines().getChildCount() == 1);
		assertNotNull(lines().getChildAt(0).findViewById(R.id.fchat_pic));
		// poll gives null after 20 s, which fails the comparison.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), got.poll(20, TimeUnit.SECONDS));

		// The screen made again while the gallery was open gets the picture before its services are bound.
		Activity again = Robolectric.buildActivity(FchatActivity.class, chat.getIntent()).create().get();
		// The queue was emptied by the poll above, so this second file has room in it.
		shadowOf(again).callOnActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		device.settle();
		assertArrayEquals(Files.readAllBytes(picture.toPath()), got.poll(20, TimeUnit.SECONDS));
	}
}
