/*
 * Drives LoginActivity against the per-test server in four cases: a correct id and password,
 * refused and empty credentials followed by a good retry, the company list the login screen
 * downloads, and a view-intent deep link that signs in without typing. Each test builds the
 * activity and triggers the sign-in. It then waits for the started intent or the alert and checks
 * what PreferenceStore and DbController recorded.
 */
package com.mileno.B2BLib.ebook0010.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.model.CompanyInfo;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ServerTest {

	/**
	 * Fills both fields and taps the button as a user would, so the activity's own checks and
	 * background sign-in run. It returns at once, and the caller waits for the outcome.
	 */
	private static void signIn(LoginActivity login, String id, String password) {
		((EditText) login.findViewById(R.id.edittext_id)).setText(id);
		((EditText) login.findViewById(R.id.edittext_password)).setText(password);
		login.findViewById(R.id.button_login).performClick();
	}

	@Test
	public void signInWithIdAndPasswordOpensTheStoreMainPage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		signIn(login, "reader1", "pass1234");
		Intent next = waitForStarted(login);
		assertEquals(MainWebViewActivity.class.getName(), next.getComponent().getClassName());
		// A successful sign-in hands off to the store WebView screen with the main2 page index.
		assertEquals("main2", next.getStringExtra("WEB_INDEX"));
		PreferenceStore prefs = new PreferenceStore(login);
		// Signing in with a typed id stores an auth key, client code pantos and that id as the
		// logged-in name.
		assertTrue(prefs.hasAuthKey());
		assertEquals("pantos", prefs.getClientCode());
		assertEquals("reader1", prefs.getLoginedUserName());
	}

	@Test
	public void wrongPasswordOrEmptyFieldIsRefusedAndALaterSignInStillOpensBooks() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		String refused = login.getString(R.string.message_login_fail);
		signIn(login, "reader1", "wrong");
		// Both the wrong password and the empty id must produce the same login-failure alert.
		waitForAlert(refused);
		signIn(login, "", "pass1234");
		waitForAlert(refused);
		PreferenceStore prefs = new PreferenceStore(login);
		// Neither refused attempt stored a key.
		assertFalse(prefs.hasAuthKey());
		// the refused password left the device unauthorised (401); signing in authorises it again
		assertFalse(prefs.isDeviceMode());
		signIn(login, "reader1", "pass1234");
		// Waiting for the started store screen confirms the retry finished before device mode is
		// checked again.
		waitForStarted(login);
		assertTrue(prefs.isDeviceMode());
	}

	@Test
	public void loginScreenFillsTheCompanyTableFromTheServer() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		DbController db = new DbController(login);
		ArrayList<CompanyInfo> companies = new ArrayList<>();
		// The database is reopened on each poll so rows written by the background download are
		// read fresh. The list is cleared first so partial reads never add up. The server data
		// holds three companies.
		waitFor(() -> {
			db.open();
			companies.clear();
			companies.addAll(db.getAllCompanies());
			db.closeDatabase();
			return companies.size() == 3;
		});
		// The list's string form is the failure message, so a mismatch shows what actually
		// arrived.
		assertTrue(companies.toString(), companies.stream().anyMatch(c -> "lib01".equals(c.getDomain()) && "서울도서관".equals(c.getName())));
	}

	@Test
	public void deepLinkSignsInWithTheGivenIdNameAndClientCode() {
		// A view link with scheme ebook0009, authority login and id, name and client_code query
		// parameters, which LoginActivity accepts from its starting intent.
		Uri link = new Uri.Builder().scheme("ebook0009").authority("login")
				.appendQueryParameter("id", "member01").appendQueryParameter("name", "박회원")
				.appendQueryParameter("client_code", "lib01").build();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
		Intent next = waitForStarted(login);
		assertEquals(MainWebViewActivity.class.getName(), next.getComponent().getClassName());
		PreferenceStore prefs = new PreferenceStore(login);
		// The link's client_code replaces pantos and its id becomes the logged-in name, with no
		// password involved.
		assertEquals("lib01", prefs.getClientCode());
		assertEquals("member01", prefs.getLoginedUserName());
	}
}
