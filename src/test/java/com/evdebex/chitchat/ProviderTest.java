/*
 * Robolectric tests of the chitchatprovider content provider. Contacts go in through the services'
 * store methods or a plain insert, and chat lines go in through Device.line; the results are then
 * read back through the resolver. rows flattens a view into name:fblabla:lu; so that a whole view
 * can be compared as one string.
 */
package com.evdebex.chitchat;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

	private Device device;
	private ContentResolver resolver;

	@Before
	public void up() throws Exception {
		device = new Device();
		resolver = device.app.getContentResolver();
	}

	private String rows(String view) {
		StringBuilder out = new StringBuilder();
		try (Cursor c = resolver.query(Uri.parse("content://chitchatprovider/" + view), null, null, null, null)) {
			while (c.moveToNext()) {
				out.append(c.getString(c.getColumnIndex("name"))).append(':')
						.append(c.getString(c.getColumnIndex("fblabla"))).append(':')
						.append(c.getInt(c.getColumnIndex("lu"))).append(';');
			}
		}
		return out.toString();
	}

	@Test
	public void conversationViewsGiveEachPartnerItsNewestLine() {
		// Tomas is stored under his Facebook address while his lines below use the bare id, yet
		// the views still name him, so they match the two.
		device.service(FchitchatService.class).storeRoster("-100002@chat.facebook.com", "Tomas Reyes", null, 1);
		device.service(GchitchatService.class).storemyRoster("bob@gmail.com", "Bob Tanaka", null, 1);
		device.line("100002", "first", 1000, 1, 1);
		device.line("bob@gmail.com", "hello", 1500, 2, 1);
		// 'older' is added after 'newest' but with a smaller third value, so each view must pick
		// by that value rather than by the order of insertion.
		device.line("100002", "newest", 3000, 1, 0);
		device.line("100002", "older", 2000, 1, 1);
		device.line("bob@gmail.com", "bye", 2500, 2, 0);
		assertEquals("Tomas Reyes:newest:0;Bob Tanaka:bye:0;", rows("con"));
		assertEquals("Tomas Reyes:newest:0;", rows("fcon"));
		assertEquals("Bob Tanaka:bye:0;", rows("gcon"));
	}

	@Test
	public void aContactStoredAgainKeepsTheRowOfItsUid() {
		GchitchatService g = device.service(GchitchatService.class);
		g.storemyRoster("bob@gmail.com", "Bob Tanaka", new byte[] {1}, 1);
		// Storing Bob again under the same uid must leave the first call's name, status and avatar
		// as they were.
		g.storemyRoster("bob@gmail.com", "Bob", null, 0);
		ContentValues friend = new ContentValues();
		friend.put("name", "Tomas Reyes");
		friend.put("uid", "100002");
		friend.put("status", 2);
		resolver.insert(Uri.parse("content://chitchatprovider/fb_friends"), friend);
		try (Cursor c = resolver.query(Uri.parse("content://chitchatprovider/fb_friends"),
				new String[] {"name", "status", "type_cpt", "avatar"}, null, null, "uid")) {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			// Sorted by uid, Tomas comes first; his insert gave no type_cpt, and it reads 1.
			assertEquals("Tomas Reyes 2 1", c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2));
			c.moveToNext();
			assertEquals("Bob Tanaka 1 2 1", c.getString(0) + " " + c.getInt(1) + " " + c.getInt(2) + " " + c.getBlob(3).length);
		}
	}
}
