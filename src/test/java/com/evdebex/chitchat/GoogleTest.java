/*
 * Robolectric tests of the Google chat side against XMPP accounts reached through Device: sign-in
 * from Gboot, contacts with avatars and availability, a refused password, and sending, receiving
 * and notifying in the chat screen, including a picked picture. up marks the intro as seen so that
 * launches land on MainActivity, and signedIn also writes a ready account before it launches. The
 * second user, Bob, is a plain XMPP client kept in a field so that down disconnects him even when
 * a test fails midway.
 */
package com.evdebex.chitchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoogleTest {

	private Device device;
	private XMPPConnection bob;

	@Before
	public void up() throws Exception {
		device = new Device();
		device.app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit().putBoolean("virgin", false).commit();
	}

	@After
	public void down() {
		if (bob != null) {
			bob.disconnect();
		}
	}

	/**
	 * Reads the status column of the fb_friends row with that uid, or -1 when there is no such
	 * row; the tests read 1 as available and 0 as unavailable.
	 */
	private int status(String uid) {
		try (Cursor c = device.app.getContentResolver().query(Uri.parse("content://chitchatprovider/fb_friends"),
				new String[] {"status"}, "uid=?", new String[] {uid}, null)) {
			return c.moveToFirst() ? c.getInt(0) : -1;
		}
	}

	/**
	 * Stores the account, the password and g_account_state 1 directly, so the launch signs in
	 * without the Gboot form; the password alone decides whether the server accepts it.
	 */
	private void signedIn(String password) {
		device.app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit().putString("g_account", "alice@gmail.com")
				.putString("pwd", password).putInt("g_account_state", 1).commit();
		device.launch();
	}

	@Test
	public void signInListsTheContactsWhoseAvailabilityFollowsThem() throws Exception {
		device.open(new Intent(device.app, Gboot.class));
		device.type(R.id.gboot_email, "alice@gmail.com");
		device.type(R.id.gboot_password, "alice-pass");
		long clicked = System.currentTimeMillis();
		device.click(R.id.gboot_auth);
		// The click must return within three seconds, so signing in may not hold the main thread
		// while it connects.
		assertTrue(System.currentTimeMillis() - clicked < 3000);
		device.await(() -> device.activity() instanceof MainActivity);
		// Both rows must be present: Dave is looked for by his address and Bob by his name.
		device.await(() -> device.row(R.id.gp_contacts, "Bob Tanaka") != null && device.row(R.id.gp_contacts, "dave@gmail.com") != null);
		View row = device.row(R.id.gp_contacts, "Bob Tanaka");
		// Pixel (1, 1) must carry the colour of the picture served in Bob's vCard, which shows
		// that his avatar reached the row.
		assertEquals(0xffd35400, ((BitmapDrawable) ((ImageView) row.findViewById(R.id.gpline_pic)).getDrawable()).getBitmap().getPixel(1, 1));
		// Dave has no account and so no vCard: his row keeps no other contact's avatar.
		try (Cursor c = device.app.getContentResolver().query(Uri.parse("content://chitchatprovider/fb_friends"),
				new String[] {"avatar"}, "uid='dave@gmail.com'", null, null)) {
			assertTrue(c.moveToFirst() && c.isNull(0));
		}
		assertEquals(View.GONE, row.findViewById(R.id.gpline_available).getVisibility());
		// The service listens to presence changes once it has stored the whole roster.
		Thread.sleep(1000);

		// Bob's sign-in must set his stored status to 1 and show the marker; his disconnect must
		// bring the status back to 0.
		bob = Device.client("gmail.com", "bob@gmail.com", "bob-pass");
		device.await(() -> status("bob@gmail.com") == 1);
		device.await(() -> device.row(R.id.gp_contacts, "Bob Tanaka").findViewById(R.id.gpline_available).isShown());
		bob.disconnect();
		// Cleared so that down does not disconnect him a second time.
		bob = null;
		device.await(() -> status("bob@gmail.com") == 0);
	}

	@Test
	public void aWrongPasswordLogsInNobodyAndStoresNoContact() throws Exception {
		signedIn("wrong");
		GchitchatService service = device.service(GchitchatService.class);
		// Waits for the service to start, then gives the refused login time to finish before its
		// state is read.
		device.await(service::getIsLaunched);
		Thread.sleep(1500);
		device.settle();
		// 2 is the connection state the service is left in after the refusal, and no row for Bob
		// was stored.
		assertEquals(2, service.getIsConnected());
		assertEquals(-1, status("bob@gmail.com"));
		assertTrue(device.activity() instanceof MainActivity);
		// The chat screen opens with the default pictures, and a line that cannot be sent is not stored as sent.
		device.open(new Intent(device.app, GchatActivity.class).putExtra("id", "bob@gmail.com"));
		device.type(R.id.g_textme, "hello bob");
		device.click(R.id.g_button);
		// The chat list stays empty, because the line typed without a connection was not added as
		// sent.
		assertEquals(0, ((ListView) device.activity().findViewById(R.id.g_chatlist)).getCount());
	}

	private Activity chatWithBob() throws Exception {
		// Bob signs in before Alice, so his presence is already known when her client first
		// announces hers.
		bob = Device.client("gmail.com", "bob@gmail.com", "bob-pass");
		signedIn("alice-pass");
		device.await(() -> device.row(R.id.gp_contacts, "Bob Tanaka") != null);
		return device.tap(R.id.gp_contacts, "Bob Tanaka");
	}

	private ListView lines() {
		return (ListView) device.activity().findViewById(R.id.g_chatlist);
	}

	@Test
	public void chatScreenShowsBothAndSendsAndReceives() throws Exception {
		Activity chat = chatWithBob();
		assertTrue(chat instanceof GchatActivity);
		assertTrue(Device.texts(chat.getWindow().getDecorView()).contains("Account: alice@gmail.com"));
		assertTrue(Device.texts(chat.getWindow().getDecorView()).contains("Bob Tanaka"));
		device.await(() -> ((ImageView) chat.findViewById(R.id.gchat_his_pic)).getDrawable() instanceof BitmapDrawable);
		assertEquals(0xff16a085, ((BitmapDrawable) ((ImageView) chat.findViewById(R.id.gchat_my_pic)).getDrawable()).getBitmap().getPixel(1, 1));
		assertEquals(0xffd35400, ((BitmapDrawable) ((ImageView) chat.findViewById(R.id.gchat_his_pic)).getDrawable()).getBitmap().getPixel(1, 1));

		PacketCollector received = bob.createPacketCollector(new PacketTypeFilter(Message.class));
		// This first click has an empty field and must send nothing; the assertNull below checks
		// that 'hello bob' stays the only message for another half second.
		device.click(R.id.g_button);
		device.type(R.id.g_textme, "hello bob");
		device.click(R.id.g_button);
		Message sent = (Message) received.nextResult(10000);
		assertEquals("hello bob", sent.getBody());
		assertNull(received.nextResult(500));
		// Waiting on the child count as well means the row is laid out before its views are read.
		device.await(() -> lines().getCount() == 1 && lines().getChildCount() == 1);
		assertEquals("hello bob", ((TextView) lines().getChildAt(0).findViewById(R.id.fchat_text)).getText().toString());

		// Bob replies to the address that Alice's presence came from, as held in his roster.
		Message reply = new Message(bob.getRoster().getPresence("alice@gmail.com").getFrom(), Message.Type.chat);
		reply.setBody("hi :)");
		bob.sendPacket(reply);
		device.await(() -> lines().getCount() == 2 && lines().getChildCount() == 2);
		TextView in = (TextView) lines().getChildAt(1).findViewById(R.id.fchat_text_out);
		assertEquals("hi :)", in.getText().toString());
		// The ':)' in 'hi :)' must be drawn as exactly one image span within the first five
		// characters.
		assertEquals(1, ((Spanned) in.getText()).getSpans(0, 5, ImageSpan.class).length);
		NotificationManager notifications = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
		device.await(() -> !shadowOf(notifications).getAllNotifications().isEmpty());
		assertEquals("Bob Tanaka: hi :)", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
		Intent opens = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Conversation.class.getName(), opens.getComponent().getClassName());

		// A message from a bare address, with no resource part.
		XMPPConnection tomas = Device.client("chat.facebook.com", "100002", "fbtoken-100002-9e41");
		Message bare = new Message("alice@gmail.com", Message.Type.chat);
		bare.setBody("notice");
		tomas.sendPacket(bare);
		// His notification replaces Bob's as the first one, and because the sender has no resource
		// it names him by his whole Facebook address.
		device.await(() -> shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText().equals("-100002@chat.facebook.com: notice"));
		tomas.disconnect();
	}

	@Test
	public void aPickedPictureIsStoredShownAndReceivedByTheFriend() throws Exception {
		File picture = Device.gallery("stubs/avatars/carol.png");
		Activity chat = chatWithBob();
		// The receiver is set up on Bob before the pick, so the transfer cannot arrive unheard.
		BlockingQueue<byte[]> got = Device.receiver(bob);

		assertTrue(shadowOf(chat).clickMenuItem(R.id.gaction_pic));
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Answers the pick as the gallery would, with an image content URI.
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		device.await(() -> lines().getChildCount() == 1);
		assertNotNull(((ImageView) lines().getChildAt(0).findViewById(R.id.fchat_pic)).getDrawable());
		assertArrayEquals(Files.readAllBytes(picture.toPath()), got.poll(20, TimeUnit.SECONDS));
	}
}
