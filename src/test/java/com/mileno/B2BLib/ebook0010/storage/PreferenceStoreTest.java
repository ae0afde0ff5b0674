/*
 * Robolectric test that PreferenceStore keeps sign-in state where new instances on the same
 * Application see it, and that clear() drops both the user id and the auth key.
 */
package com.mileno.B2BLib.ebook0010.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.mileno.B2BLib.ebook0009.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

	@Test
	public void signInStateIsStoredAndClearedOnLogout() {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceStore store = new PreferenceStore(app);
		assertFalse(store.isLoggedIn());
		assertFalse(store.hasAuthKey());

		store.setLoginedUserId(7);
		store.setAuthKey("key");
		// Fresh instances read what store wrote, so the values are not held only in the object.
		assertTrue(new PreferenceStore(app).isLoggedIn());
		assertEquals("key", new PreferenceStore(app).getAuthKey());

		store.clear();
		assertFalse(store.isLoggedIn());
		assertFalse(store.hasAuthKey());
		// R comes from aapt and its strings load under Robolectric
		assertEquals("전자책 도서관", app.getString(R.string.app_name));
	}
}
