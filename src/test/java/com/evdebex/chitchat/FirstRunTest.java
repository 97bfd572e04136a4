/*
 * Robolectric tests of the first-run path, each on a new Device: a first launch opens Fboot with
 * the Facebook login button, its skip button leads to Gboot, and Gboot's skip leads to
 * MainActivity, which later launches then open directly.
 */
package com.evdebex.chitchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.widget.LoginButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

	private Device device;

	@Before
	public void up() throws Exception {
		device = new Device();
	}

	@Test
	public void firstLaunchShowsFbootWhoseSkipOpensGboot() {
		assertTrue(device.launch() instanceof Fboot);
		assertTrue(device.activity().findViewById(R.id.fboot_login) instanceof LoginButton);
		assertTrue(device.click(R.id.fnext) instanceof Gboot);
		// Clicking fnext already clears virgin; since true is what the lookup gives when the key
		// is missing, false shows the flag was written.
		assertFalse(device.app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getBoolean("virgin", true));
	}

	@Test
	public void gbootWithAnEmptyFieldShowsTheToastAndStays() {
		device.launch();
		device.click(R.id.fnext);
		// Only the email is typed, so the empty password is what keeps Gboot on screen and raises
		// the toast.
		device.type(R.id.gboot_email, "alice@gmail.com");
		assertTrue(device.click(R.id.gboot_auth) instanceof Gboot);
		assertEquals("One or more fields are empty, please try again", ShadowToast.getTextOfLatestToast());
		assertEquals(0, device.app.getSharedPreferences("my_prefs", Context.MODE_PRIVATE).getInt("g_account_state", 0));
	}

	@Test
	public void gbootSkipOpensTheMainScreenWhereAReturningUserStarts() {
		device.launch();
		device.click(R.id.fnext);
		assertTrue(device.click(R.id.gnext) instanceof MainActivity);
		assertTrue(device.activity().findViewById(R.id.authbutton) instanceof LoginButton);
		assertTrue(device.activity().findViewById(R.id.fb_friends).isShown());
		assertTrue(device.activity().findViewById(R.id.gp_contacts).isShown());
		// The relaunch skips both intro screens, since the flag was cleared on the way through
		// them.
		assertTrue(device.launch() instanceof MainActivity);
	}
}
