/*
 * Runs activities and services by hand around Robolectric's shadow application. Each chat service
 * is created once and registered so that bindService for its class hands back the binder its
 * onBind returned. settle idles the main looper in short steps and replays what the app recorded
 * in between: stopped services are rebuilt, started ones get a start command, a started activity
 * is pushed and a finishing top is popped. open, click and tap end in settle, and await repeats
 * it.
 */
package com.evdebex.chitchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferNegotiator;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part for the app under Robolectric, with the stand-in XMPP server up: it starts the activities
 * and services that the app asks for, answers bindService with the services' binders (the services are
 * created up front for that), and lets the main thread run.
 */
public class Device {

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * One controller per service class, replaced by a freshly created one when a started service
	 * stops.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/**
	 * Classes that received a start command since they were last rebuilt; a stop affects only
	 * these.
	 */
	private final Set<Class<?>> started = new HashSet<>();
	private int startId;

	public Device() throws Exception {
		// One server for the whole JVM, outside Robolectric's per-test class loaders.
		ClassLoader.getSystemClassLoader().loadClass("xmpp.XmppServer").getMethod("start").invoke(null);
		// Order matters: QchitchatService binds to the other two in its onCreate, which bindable
		// runs, so their binders must be registered first.
		for (Class<? extends Service> c : new Class[] {GchitchatService.class, FchitchatService.class, QchitchatService.class}) {
			bindable(c);
		}
		// As on Android, unbindService calls no onServiceDisconnected.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// Robolectric records bindService as a start too: QchitchatService's bindings are not starts.
		while (shadowOf(app).getNextStartedService() != null) {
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
				// The covered activity is paused and stopped before the new one is built, as when
				// a new screen comes to the front; setup then takes the new one through create,
				// start and resume.
				top().pause().stop();
			}
			stack.add(Robolectric.buildActivity(c, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Closes the activities, as leaving the app does. */
	public void close() {
		if (!stack.isEmpty()) {
			top().pause().stop();
		}
		while (!stack.isEmpty()) {
			stack.remove(stack.size() - 1).destroy();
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
		// Ten rounds of 20 ms each let chains settle, such as an activity that starts a service
		// which then starts another activity.
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Intent intent;
			// Stops come before starts: a started service that is stopped is destroyed and
			// replaced by a new created instance with its binding registered again, so a later
			// start or bind meets a fresh service; a stop for a service that was only bound is
			// ignored.
			while ((intent = shadowOf(app).getNextStoppedService()) != null) {
				Class<?> c = classOf(intent);
				if (started.remove(c)) {
					services.remove(c).destroy();
					bindable((Class<? extends Service>) c);
				}
			}
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				started.add(classOf(intent));
				services.get(classOf(intent)).withIntent(intent).startCommand(0, ++startId);
			}
			// At most one activity is pushed per round; any others wait for the following rounds.
			intent = shadowOf(app).getNextStartedActivity();
			if (intent != null && intent.getComponent() != null) {
				push(intent);
			}
			// A finishing top is popped and the one beneath resumes; the last activity stays even
			// when finishing, so activity() still has one to return.
			if (top().get().isFinishing() && stack.size() > 1) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
				top().start().resume();
			}
		}
		// Finished activities below the top are destroyed without resuming: MainActivity, which
		// starts Fboot and finishes in onCreate, sits under Fboot after the push and is removed
		// here.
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
		// The deadline is wall time, since XMPP traffic runs on real threads; each pass sleeps 50
		// ms for them and then settles the main thread.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in time");
			}
			Thread.sleep(50);
			settle();
		}
	}

	/** A friend on a plain XMPP client. */
	static XMPPConnection client(String service, String user, String password) throws Exception {
		// Connects to port 5222 with the service name as both host and service, under the resource
		// friend, and enables file transfer so the client can take incoming files.
		XMPPConnection c = new XMPPConnection(new ConnectionConfiguration(service, 5222, service));
		c.connect();
		c.login(user, password, "friend");
		FileTransferNegotiator.setServiceEnabled(c, true);
		return c;
	}

	/** A gallery app whose one picture, at content://media/external/images/media/1, is a copy of this file. */
	static File gallery(String file) throws IOException {
		// Gallery reads the copy's path from a static field, so the copy is made before the
		// provider is registered under the media authority.
		File picture = File.createTempFile("pic", ".png");
		Files.copy(new File(file).toPath(), picture.toPath(), StandardCopyOption.REPLACE_EXISTING);
		Gallery.path = picture.getPath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		return picture;
	}

	/** The friend's client accepts the files sent to it and hands their bytes on. */
	static BlockingQueue<byte[]> receiver(XMPPConnection friend) {
		// Capacity 1: add throws once a file waits unpolled, so each file must be polled before
		// the next one arrives.
		BlockingQueue<byte[]> got = new ArrayBlockingQueue<>(1);
		new FileTransferManager(friend).addFileTransferListener(request -> new Thread(() -> receive(request, got)).start());
		return got;
	}

	private static void receive(FileTransferRequest request, BlockingQueue<byte[]> got) {
		try {
			File file = File.createTempFile("received", ".png");
			org.jivesoftware.smackx.filetransfer.IncomingFileTransfer transfer = request.accept();
			transfer.recieveFile(file);
			while (!transfer.isDone()) {
				Thread.sleep(50);
			}
			got.add(Files.readAllBytes(file.toPath()));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A chat line stored as the chat services store them. */
	void line(String fuid, String text, long date, int type, int lu) {
		ContentValues v = new ContentValues();
		v.put("fuid", fuid);
		v.put("fblabla", text);
		v.put("sens", 2);
		v.put("date", date);
		v.put("type", type);
		v.put("lu", lu);
		// Going through the resolver makes ChitchatProvider notify, so open lists refresh as for a
		// real message.
		app.getContentResolver().insert(Uri.parse("content://chitchatprovider/fchat"), v);
	}

	/** The row of the list that shows this text, or null. */
	public View row(int listId, String text) {
		ListView list = (ListView) activity().findViewById(listId);
		// Only rows laid out as children are searched, so a row scrolled off the list is not
		// found; a row matches when any of its visible texts equals the text.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	public Activity tap(int listId, String text) {
		ListView list = (ListView) activity().findViewById(listId);
		View row = row(listId, text);
		// The text must be on a shown row; its position and item id come from the list as a real
		// tap would use them.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		return settle();
	}

	/** A gallery app: its one picture is the file given, at content://media/external/images/media/1. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			c.addRow(new Object[] {path});
			return c;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The texts on the screen, in view order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<>();
		// An invisible or gone view hides its whole subtree; empty texts are skipped, and children
		// follow their parent depth first.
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
