/*
 * A manual driver rather than a check: it asserts nothing. Each click or tap returns the activity
 * then in front, and the next step's id is looked up by name against that activity. The friend is
 * connected before the launch, so the app finds him online.
 */
package com.evdebex.chitchat;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (README): the manifest's launcher activity under Robolectric with the stand-ins up. The
 * property steps drives the screens: a view id name clicks it, name=text types into it, list:text taps that
 * list's row showing the text, wait lets it run. The property friend (service,user,password) signs a friend in
 * first, on a plain XMPP client.
 * Saves target/screen.png and prints the screen's texts. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Device device = new Device();
		// Without the property, split gives one empty string, so no friend is connected; the same
		// holds for any count other than three.
		String[] friend = System.getProperty("friend", "").split(",");
		if (friend.length == 3) {
			Device.client(friend[0], friend[1], friend[2]);
		}
		Activity activity = device.launch();
		for (String step : System.getProperty("steps", "").split(",")) {
			step = step.trim();
			if (step.equals("wait")) {
				// Waits about three seconds in 50 ms pauses, settling each time and keeping the
				// last activity.
				for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; ) {
					Thread.sleep(50);
					activity = device.settle();
				}
			} else if (step.matches("\\w+:.*")) {
				activity = device.tap(id(activity, step.substring(0, step.indexOf(':'))), step.substring(step.indexOf(':') + 1));
			} else if (step.contains("=")) {
				device.type(id(activity, step.substring(0, step.indexOf('='))), step.substring(step.indexOf('=') + 1));
			} else if (!step.isEmpty()) {
				activity = device.click(id(activity, step));
			}
		}
		View root = activity.getWindow().getDecorView();
		// The decor view is drawn at its laid-out size, and the native graphics mode gives real
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (OutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + activity.getClass().getSimpleName() + " (target/screen.png)");
		for (String text : Device.texts(root)) {
			System.out.println("  " + text);
		}
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	private static int id(Activity activity, String name) {
		// getIdentifier gives 0 for a name with no id in the package.
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}
}
