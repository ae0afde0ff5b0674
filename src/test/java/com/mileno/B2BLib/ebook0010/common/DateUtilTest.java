/*
 * Checks DateUtil on the server's timestamps, which arrive with or without a trailing .0 fraction.
 * Empty, null and unreadable input gives null, an empty string or false rather than an error.
 */
package com.mileno.B2BLib.ebook0010.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mileno.B2BLib.ebook0010.model.DiaryEntry;

import org.junit.Test;

public class DateUtilTest {

	@Test
	public void serverTimesParseWithOrWithoutFraction() {
		assertEquals(DateUtil.parseDate("2024-01-02 03:04:05"), DateUtil.parseDate("2024-01-02 03:04:05.0"));
		assertEquals("2024-01", DateUtil.formatWith(DiaryEntry.GROUP_FORMAT, "2024-01-02 03:04:05.0"));
		assertTrue(DateUtil.isFuture("9999-12-31 23:59:59.0"));
	}

	@Test
	public void emptyOrUnreadableTimesAreNoDate() {
		assertNull(DateUtil.parseDate("yesterday"));
		assertEquals("", DateUtil.formatWith(DiaryEntry.GROUP_FORMAT, null));
		assertFalse(DateUtil.isFuture(""));
	}
}
