/*
 * Robolectric test that one Book row goes through DbController's whole life: insert, lookup by id,
 * progress update and delete, on a database opened before and closed after.
 */
package com.mileno.B2BLib.ebook0010.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import com.mileno.B2BLib.ebook0010.model.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbControllerTest {

	@Test
	public void downloadedBookIsStoredAndFoundByTheIdThatTravelsAsBookId() {
		DbController db = new DbController(RuntimeEnvironment.getApplication());
		db.open();
		Book book = new Book();
		book.setBookIdx(4711);
		book.setBookCode("B-4711");
		book.setComCode("Y2BK");
		book.setBookName("책");
		book.setFormat("epub");
		book.setLendDate("2024-01-02 03:04:05");
		book.setReturnDueDate("9999-12-31 23:59:59.0");
		// insertBook must return the bookIdx, not a generated row id, so getId() and the literal
		// 4711 below reach the same row.
		assertEquals(4711, db.insertBook(book));

		Book found = db.findBookById(book.getId());
		assertEquals("책", found.getTitle());
		assertEquals("B-4711", found.getFolderName());
		assertEquals("Y2BK", found.getDrmType());
		assertEquals("epub", found.getFormat());
		// A due date in the year 9999 must not count as expired.
		assertEquals(false, found.isExpired());

		// reading progress is written back to the same row
		found.setReadPercent(37.5f);
		assertEquals(1, db.updateBookProgress(found));
		assertEquals(37.5f, db.findBookById(4711).getSavedPercent(), 0f);

		db.deleteBook(4711);
		assertNull(db.findBookById(4711));
		db.closeDatabase();
	}
}
