/*
 * Base class for Robolectric activity tests. Before each test it starts a LibraryServer from
 * LibraryServer.DATA_DIR and puts its base URL in the ebook.server system property, and after each
 * test it stops the server, so every test gets a fresh one. The helpers all go through waitFor,
 * which drains the main looper and then polls a condition, because the app answers on background
 * threads and posts its results to the main thread.
 */
package com.mileno.B2BLib.ebook0010.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.common.B2bApiClient;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import libraryserver.LibraryServer;

/** The library server stand-in on 127.0.0.1 for each test, and waits for the app's background replies. */
@Config(shadows = DeviceDialogs.class)
public abstract class ServerTest {

	/**
	 * Set by startServer before every test and stopped after it; subclasses read baseUrl() from it
	 * to build expected URLs.
	 */
	protected LibraryServer server;

	@Before
	public void startServer() throws Exception {
		server = LibraryServer.start(LibraryServer.DATA_DIR);
		// Must be set before any activity is built: StoreTest shows that an activity built without
		// this property loads its page over https instead of from this server.
		System.setProperty("ebook.server", server.baseUrl());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * Polls every 20 ms for up to 20 seconds, idling the paused main looper first on each pass so
	 * Handler posts from background work run before the check. A deadline is only tested after a
	 * fresh idle and check, so a reply that lands just in time still passes. A timeout or an
	 * interrupt becomes an AssertionError.
	 */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
	}

	/**
	 * Waits until a library screen with no book stored has had the server's reading list, as it has by the time a new
	 * user taps its page: its empty-shelf message changes then. A later reply would drop a book downloaded meanwhile.
	 */
	protected static void readingListAnswered(MyLibraryActivity library) {
		TextView status = library.findViewById(R.id.showstatus);
		waitFor(() -> !library.getString(R.string.message_reading_empty).contentEquals(status.getText()));
	}

	/** The next activity or view intent that the activity starts. */
	protected static Intent waitForStarted(Activity activity) {
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it found, since captured locals
		// must be effectively final. getNextStartedActivity also removes the intent it returns, so
		// successive calls yield intents in start order.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/** The showing alert with this message, once it shows. */
	protected static AlertDialog waitForAlert(String message) {
		AlertDialog[] shown = new AlertDialog[1];
		// The assignment inside the match records each candidate before its message is compared,
		// so when anyMatch returns true, shown[0] holds the matching dialog.
		waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d instanceof AlertDialog
				&& message.equals(String.valueOf(shadowOf(shown[0] = (AlertDialog) d).getMessage()))));
		return shown[0];
	}

	/** Answers an alert with its positive button, as a tap does. */
	protected static void confirm(String message) {
		waitForAlert(message).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click runs whatever the button's listener posted to the main thread
		// before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in through B2bApiClient from a login screen, as the sign-in job does. */
	protected static PreferenceStore signIn(String userId, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Calls registerDevice directly with client code pantos and no UI. Results come back
		// through the main-looper Handler, so a stored auth key is the sign that registration
		// finished.
		new B2bApiClient(login).registerDevice(new Handler(Looper.getMainLooper()), userId, password, "pantos");
		PreferenceStore prefs = new PreferenceStore(login);
		waitFor(prefs::hasAuthKey);
		return prefs;
	}

	protected static String get(String url) throws Exception {
		// Reads the whole body from the server and decodes it as UTF-8, giving the page the
		// WebView would have loaded.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** The app command link (b2bapp://name...) in a page, as the WebView hands it over. */
	protected static String command(String page, String name) {
		Matcher m = Pattern.compile("href=\"(b2bapp://" + name + "[^\"]*)\"").matcher(page);
		if (!m.find()) throw new AssertionError("no " + name + " link");
		return m.group(1);
	}
}
