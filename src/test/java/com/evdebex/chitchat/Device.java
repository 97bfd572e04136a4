package com.evdebex.chitchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part for the app under Robolectric, with the stand-in XMPP server up: it starts the activities
 * and services that the app asks for, answers bindService with the services' binders, and lets the main
 * thread run.
 */
public class Device {

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private int startId;

	public Device() throws Exception {
		// One server for the whole JVM, outside Robolectric's per-test class loaders.
		ClassLoader.getSystemClassLoader().loadClass("xmpp.XmppServer").getMethod("start").invoke(null);
		for (Class<? extends Service> c : new Class[] {GchitchatService.class, FchitchatService.class, QchitchatService.class}) {
			bindable(c);
		}
	}

	private void bindable(Class<? extends Service> c) {
		ServiceController<? extends Service> controller = Robolectric.buildService(c).create();
		services.put(c, controller);
		Intent intent = new Intent(app, c);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c),
				controller.get().onBind(intent));
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> c) {
		return (T) services.get(c).get();
	}

	/** Starts the launcher activity that the manifest names. */
	public Activity launch() {
		return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	public Activity open(Intent intent) {
		push(intent);
		return settle();
	}

	@SuppressWarnings("unchecked")
	private void push(Intent intent) {
		try {
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			if (!stack.isEmpty()) {
				top().pause().stop();
			}
			stack.add(Robolectric.buildActivity(c, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	public Activity activity() {
		return top().get();
	}

	/** Runs the main thread, the services started or stopped, and the activities started, until all is quiet. */
	@SuppressWarnings("unchecked")
	public Activity settle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent intent;
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				Class<?> c = classOf(intent);
				services.remove(c).destroy();
				bindable((Class<? extends Service>) c);
			}
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				services.get(classOf(intent)).withIntent(intent).startCommand(0, ++startId);
			}
			intent = shadowOf(app).getNextStartedActivity();
			if (intent != null) {
				push(intent);
			}
			if (top().get().isFinishing() && stack.size() > 1) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
				top().start().resume();
			}
		}
		for (int i = stack.size() - 2; i >= 0; i--) {
			if (stack.get(i).get().isFinishing()) {
				stack.remove(i).destroy();
			}
		}
		return activity();
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	public Activity click(int id) {
		activity().findViewById(id).performClick();
		return settle();
	}

	public void type(int id, String text) {
		((TextView) activity().findViewById(id)).setText(text);
	}

	/** Lets the main thread and the others run until the condition holds, for at most 20 s. */
	public void await(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(50);
			settle();
		}
	}

	/** The texts on the screen, in view order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		if (view.getVisibility() != View.VISIBLE) {
			return out;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				out.addAll(texts(group.getChildAt(i)));
			}
		}
		return out;
	}
}
