/*
 * Launches the app under Robolectric against a local library server, as a device would, and saves
 * an image of every screen it reaches. The single test starts the server and points the
 * ebook.server property at its URL. It builds the first intent from system properties, then
 * repeats a cycle: create the activity the intent names, draw its window to a PNG, and take the
 * next in-app activity it started. The cycle stops after five screens, and the server is stopped
 * last.
 */
package com.mileno.B2BLib.ebook0010;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import libraryserver.LibraryServer;

/**
 * The host's part of a start: the library server stand-in on 127.0.0.1, the app's server setting
 * (ebook.server) pointed at it, and the app under Robolectric, as a device would start it.
 * mvn -q test -Dtest=AppStart [-Dstart.activity=activity.LoginActivity] [-Dstart.data=URI] [-Dstart.extras=K=V,K=V]
 * Starts the launcher (or the named activity), follows the activities it starts, and writes
 * a PNG of each screen to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		LibraryServer server = LibraryServer.start(LibraryServer.DATA_DIR);
		System.setProperty("ebook.server", server.baseUrl());
		String name = System.getProperty("start.activity", "");
		// Without start.activity the package's launcher intent is used; otherwise the name is
		// resolved under the app package, e.g. "activity.LoginActivity".
		Intent intent = name.isEmpty()
				? RuntimeEnvironment.getApplication().getPackageManager()
						.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
				: new Intent().setClassName(RuntimeEnvironment.getApplication(), "com.mileno.B2BLib.ebook0010." + name);
		String data = System.getProperty("start.data", "");
		if (!data.isEmpty()) {
			intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(data));
		}
		// Each comma-separated K=V becomes a string extra. The limit of 2 keeps any '=' in the
		// value, and entries without '=' (the empty default among them) are skipped.
		for (String extra : System.getProperty("start.extras", "").split(",")) {
			String[] kv = extra.split("=", 2);
			if (kv.length == 2) intent.putExtra(kv[0], kv[1]);
		}
		// The five-screen cap ends chains of activities that keep starting one another.
		for (int screen = 0; intent != null && screen < 5; screen++) {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(type, intent).setup().get();
			// Running the main looper's queued work lets the activity finish what it posted during
			// setup before the window is drawn.
			shadowOf(Looper.getMainLooper()).idle();
			View decor = activity.getWindow().getDecorView();
			// Width and height are held at 1 or more because createBitmap rejects a zero size,
			// which a window not yet laid out can report.
			Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File png = new File("target/screens/" + screen + "-" + type.getSimpleName() + ".png");
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("screen: " + png);
			// Intents without a component leave the app; they are printed and skipped, and the
			// next explicit one becomes the following screen.
			intent = shadowOf(activity).getNextStartedActivity();
			while (intent != null && intent.getComponent() == null) {
				System.out.println("started outside the app: " + intent);
				intent = shadowOf(activity).getNextStartedActivity();
			}
		}
		server.stop();
	}
}
