/*
 * Unit tests for AppNavigator on a bare Robolectric activity. openBook either refuses with an
 * alert, starts an in-app viewer carrying the book index, sends a view intent to another vendor's
 * reader, or, when no activity takes that intent, posts a download address to the given Handler.
 * Each outcome is read from the next started activity, the latest alert dialog or the Handler
 * message. extractBetweenAll is checked on quoted and bracketed text.
 */
package com.mileno.B2BLib.ebook0010.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.activity.AudioViewerActivity;
import com.mileno.B2BLib.ebook0010.activity.PdfViewerActivity;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppNavigatorTest {

	/**
	 * Sets only the index, vendor code, format and due date; index 7 is what a viewer intent must
	 * carry as BOOK_ID.
	 */
	private static Book book(String comcode, String format, String due) {
		Book book = new Book();
		book.setBookIdx(7);
		book.setComCode(comcode);
		book.setFormat(format);
		book.setReturnDueDate(due);
		return book;
	}

	/**
	 * Returns null when openBook started nothing, which is how the refusal cases are told apart.
	 */
	private static Intent open(Activity activity, Book book) {
		AppNavigator.openBook(activity, new Handler(Looper.getMainLooper()), book);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void openBookChecksDeviceAndDueDateThenPicksTheViewerOrTheVendorsApp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A far-future due date in the server's time format, so the due check lets the book
		// through.
		String future = "2999-01-01 00:00:00.0";

		// With device mode off, openBook starts nothing and shows the device-authorisation failure
		// alert, even for a book not yet due.
		new PreferenceStore(activity).setDeviceMode(false);
		assertNull(open(activity, book("Y2BK", "pdf", future)));
		assertEquals(activity.getString(R.string.message_device_auth_fail), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		new PreferenceStore(activity).setDeviceMode(true);
		// Once the device check passes, a past due date is refused with the due-over alert.
		assertNull(open(activity, book("Y2BK", "pdf", "2000-01-01 00:00:00.0")));
		assertEquals(activity.getString(R.string.message_alert_due_over), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// The upper-case format PDF still opens the PDF viewer.
		Intent pdf = open(activity, book("Y2BK", "PDF", future));
		assertEquals(PdfViewerActivity.class.getName(), pdf.getComponent().getClassName());
		assertEquals(7L, pdf.getLongExtra("BOOK_ID", -1));
		assertEquals(AudioViewerActivity.class.getName(), open(activity, book("Y2BK", "zip", future)).getComponent().getClassName());
		// another vendor's book goes to that vendor's reader app
		assertEquals("kyobolibraryt3://", open(activity, book("KYOB", "epub", future)).getDataString());
		// the vendor's web viewer and, with its reader app missing, the app's download go over https
		assertEquals("https", open(activity, book("SDGL", "epub", future)).getData().getScheme());
		// With checkActivities on, startActivity throws ActivityNotFoundException for an intent
		// that no known activity resolves, as on a device without the vendor's reader app.
		shadowOf(activity.getApplication()).checkActivities(true);
		Object[] apk = new Object[1];
		// This Handler's callback keeps the message object, where the download address arrives;
		// idling the looper delivers it.
		AppNavigator.openBook(activity, new Handler(Looper.getMainLooper(), m -> (apk[0] = m.obj) != null), book("YESB", "epub", future));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(String.valueOf(apk[0]), String.valueOf(apk[0]).startsWith("https://"));
	}

	@Test
	public void extractBetweenAllTakesTheEndAfterEachBegin() {
		// Each begin pairs with the next end after it, and scanning resumes past that end. In 'a'
		// and 'b' the quotes pair as first–second and third–fourth, giving a and b but not the
		// text between the second and third quotes.
		assertEquals(Arrays.asList("a", "b"), AppNavigator.extractBetweenAll("'a' and 'b'", "'", "'"));
		// The stray end before the first begin and the last begin with no end are both skipped,
		// leaving only y.
		assertEquals(Arrays.asList("y"), AppNavigator.extractBetweenAll("x] [y] [z", "[", "]"));
	}
}
