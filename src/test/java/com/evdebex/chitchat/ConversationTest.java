/*
 * Checks the conversation screen against the two account-state preferences. Setup stores one
 * friend in each service's roster and one chat line for each. open writes both states before
 * launching Conversation and returns its list. The first test goes through the account
 * combinations, the content of each row and a refresh after a new line; the second follows a row
 * tap into the chat screen.
 */
package com.evdebex.chitchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

	private Device device;

	@Before
	public void up() throws Exception {
		device = new Device();
		// The list takes its names from the friend row whose uid equals the line's fuid, so this
		// relies on storeRoster keeping this JID under uid 100002.
		device.service(FchitchatService.class).storeRoster("-100002@chat.facebook.com", "Tomas Reyes", null, 1);
		device.service(GchitchatService.class).storemyRoster("bob@gmail.com", "Bob Tanaka", null, 1);
		// The Facebook line is unread and newer, 2000 against 1000, so with both accounts on it is
		// row 0 under the views' date DESC order.
		device.line("100002", "see you", 2000, 1, 0);
		device.line("bob@gmail.com", "ok", 1000, 2, 1);
	}

	private ListView open(int facebook, int google) {
		device.app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).edit().putInt("f_account_state", facebook)
				.putInt("g_account_state", google).commit();
		device.open(new Intent(device.app, Conversation.class));
		return (ListView) device.activity().findViewById(R.id.conversations_list);
	}

	@Test
	public void listShowsTheConversationsOfTheSignedInAccounts() throws Exception {
		assertEquals(0, open(0, 0).getChildCount());
		ListView f = open(1, 0);
		device.await(() -> f.getChildCount() == 1);
		assertNotNull(f.getChildAt(0).findViewById(R.id.fconversations_pic));
		ListView g = open(0, 1);
		device.await(() -> g.getChildCount() == 1);
		assertEquals("Bob Tanaka", ((TextView) g.getChildAt(0).findViewById(R.id.gconversations_name)).getText().toString());

		ListView both = open(1, 1);
		device.await(() -> both.getChildCount() == 2);
		View tomas = both.getChildAt(0);
		assertEquals("Tomas Reyes", ((TextView) tomas.findViewById(R.id.fconversations_namef)).getText().toString());
		TextView newest = (TextView) tomas.findViewById(R.id.fconversations_chat);
		assertEquals("see you", newest.getText().toString());
		// The unread Facebook line and the read Google line are each checked against their own
		// text colour.
		assertEquals(Color.parseColor("#22780F"), newest.getCurrentTextColor());
		assertTrue(((TextView) tomas.findViewById(R.id.fconversations_time)).getText().length() > 0);
		assertEquals(Color.parseColor("#000010"), ((TextView) both.getChildAt(1).findViewById(R.id.gconversations_chat)).getCurrentTextColor());
		assertNotNull(((android.widget.ImageView) both.getChildAt(1).findViewById(R.id.gconversations_pic)).getDrawable());

		// At date 3000 this becomes the newest line of all, so the Google row moves to position 0;
		// the insert notifies the list through the provider.
		device.line("bob@gmail.com", "later", 3000, 2, 0);
		device.await(() -> "later".equals(((TextView) both.getChildAt(0).findViewById(R.id.gconversations_chat)) == null ? null
				: ((TextView) both.getChildAt(0).findViewById(R.id.gconversations_chat)).getText().toString()));
	}

	@Test
	public void aRowTapOpensThatChatAndClosesTheList() throws Exception {
		ListView f = open(1, 0);
		device.await(() -> f.getChildCount() == 1);
		// Kept before the tap, since tap pushes the chat screen and activity() then returns it.
		Conversation list = (Conversation) device.activity();
		assertTrue(device.tap(R.id.conversations_list, "Tomas Reyes") instanceof FchatActivity);
		assertEquals("100002", device.activity().getIntent().getStringExtra("id"));
		assertEquals("Tomas Reyes", device.activity().getIntent().getStringExtra("nom"));
		assertTrue(list.isFinishing());
	}
}
