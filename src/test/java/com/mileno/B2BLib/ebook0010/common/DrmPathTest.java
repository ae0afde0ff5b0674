/*
 * Robolectric tests of DRMUtil's error and read paths, using temporary files. Packaged files start
 * with the XSYNCPKG header; the others are plain zip or empty files. Each test starts one of
 * DRMUtil's servers with a device id and a user, runs one operation and stops the server. In this
 * setup every licence request is refused, so the tests check which DRMException error code
 * surfaces or that nothing throws.
 */
package com.mileno.B2BLib.ebook0010.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;

import com.markany.drm.xsync.DRMSession;
import com.mileno.B2BLib.ebook0009.R;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.utils.DRMManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** DRMUtil's paths: download (openZipFile), audio (openSession), library sync (deleteLicense), DRMFileInputStream. */
@RunWith(RobolectricTestRunner.class)
public class DrmPathTest {

	/**
	 * JUnit deletes this folder after each test, so every file made here is fresh.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** A packaged (DRM) file: the DRM SDK stand-in's header, then content. */
	public static File packaged(File file) throws IOException {
		// Overwrites the file with the header followed by content; the header is what makes it a
		// packaged file.
		Files.write(file.toPath(), "XSYNCPKG encrypted content".getBytes(StandardCharsets.US_ASCII));
		return file;
	}

	public static File zip(File file, String entry, byte[] data) throws IOException {
		// Try-with-resources closes the stream, which finishes the zip before the file is
		// returned.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			out.putNextEntry(new ZipEntry(entry));
			out.write(data);
		}
		return file;
	}

	/**
	 * The DRM type is stored as the book's vendor code through setComCode, and the SPP id is
	 * fixed.
	 */
	public static Book book(File file, String drmType, String extension) {
		Book book = new Book();
		book.setFilePath(file.getPath());
		book.setComCode(drmType);
		book.setFileExtension(extension);
		book.setSppId("1234");
		return book;
	}

	@Test
	public void downloadOfPackagedBookIsRefusedWithLicenceCheckFailedMessage() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File file = packaged(dir.newFile("book.epub"));
		// Y2BK takes acquireLicense, eKPC acquireLicenseRetry
		for (String drmType : new String[] {"Y2BK", "eKPC"}) {
			// Each type gets its own DRMUtil and server, and stopServer in finally runs even when
			// fail() throws.
			DRMUtil drmUtil = new DRMUtil();
			drmUtil.startReadingServer("device", "reader1", app);
			try {
				drmUtil.openZipFile(book(file, drmType, "epub"), "pantos");
				fail(drmType + " opened without a licence");
			} catch (DRMUtil.DRMException e) {
				assertEquals(DRMUtil.DRMException.DRM_ERROR_LICENSE_CHECK_FAILED, e.getErrorCode());
				// The same error code also maps to the licence-check-failed string resource.
				assertEquals(app.getString(R.string.message_drm_error_license_check_failed),
						DRMUtil.DRMException.getErrorMessage(app, e.getErrorCode()));
			} finally {
				drmUtil.stopServer();
			}
		}
	}

	@Test
	public void openZipFileSaysNotDrmFileForPlainBookAndWithoutServer() throws Exception {
		// A real zip with a mimetype entry but no packaged header.
		Book book = book(zip(dir.newFile("plain.epub"), "mimetype", new byte[] {'e'}), "Y2BK", "epub");
		DRMUtil drmUtil = new DRMUtil();
		assertNotDrmFile(drmUtil, book);
		drmUtil.startReadingServer("device", "reader1", RuntimeEnvironment.getApplication());
		// The result is the same with no server and with the reading server running.
		assertNotDrmFile(drmUtil, book);
		drmUtil.stopServer();
	}

	private static void assertNotDrmFile(DRMUtil drmUtil, Book book) {
		try {
			drmUtil.openZipFile(book, "pantos");
			fail();
		} catch (DRMUtil.DRMException e) {
			assertEquals(DRMUtil.DRMException.DRM_ERROR_NOT_DRM_FILE, e.getErrorCode());
		}
	}

	@Test
	public void audioSessionOfPackagedTrackIsRefusedAndPlainTrackIsNotDrm() throws Exception {
		Book book = book(dir.newFile("LIST.txt"), "Y2BK", "zip");
		book.setType(3);
		File plain = dir.newFile("02.mp3");
		DRMUtil drmUtil = new DRMUtil();
		drmUtil.startReadingServer("device", "reader1", RuntimeEnvironment.getApplication());
		// A packaged track yields a session rather than an exception, even though the licence is
		// refused.
		DRMSession session = drmUtil.openSession(book, packaged(dir.newFile("01.mp3")), "pantos");
		// both licence passes ran and were refused: there is nothing for the player to play
		assertNull(session.GetUrl());
		drmUtil.closeSession(session);
		try {
			// The plain track is an empty file, and it fails with the not-DRM-file code instead.
			drmUtil.openSession(book, plain, "pantos");
			fail();
		} catch (DRMUtil.DRMException e) {
			assertEquals(DRMUtil.DRMException.DRM_ERROR_NOT_DRM_FILE, e.getErrorCode());
		}
		drmUtil.stopServer();
	}

	@Test
	public void librarySyncDeletesLicenceOnEachServerAndNothingAfterStop() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Book book = book(packaged(dir.newFile("book.epub")), "Y2PK", "epub");
		DRMUtil drmUtil = new DRMUtil();
		drmUtil.startOplibServer("device", "reader1", app);
		// deleteLicense runs under the oplib server, then under the auth server, then once more
		// after stopServer with no server, followed by a second stopServer. The test passes as
		// long as none of these throws.
		drmUtil.deleteLicense(book);
		drmUtil.stopServer();
		drmUtil.startAuthServer("device", "reader1", app);
		drmUtil.deleteLicense(book);
		drmUtil.stopServer();
		drmUtil.deleteLicense(book);
		drmUtil.stopServer();
	}

	@Test
	public void drmFileInputStreamReadsHighBytesAndEndsWithMinusOne() throws Exception {
		File pdf = dir.newFile("book.pdf");
		// 0x80 and 0xFF check that read returns them as 128 and 255, not as negative bytes.
		Files.write(pdf.toPath(), new byte[] {0x25, (byte) 0x80, (byte) 0xFF, 0x7F});
		DRMUtil.DRMFileInputStream in = new DRMUtil.DRMFileInputStream(
				DRMManager.getInstance(RuntimeEnvironment.getApplication()).openFile(pdf.getPath()));
		assertEquals(0x25, in.read());
		assertEquals(0x80, in.read());
		byte[] rest = new byte[4];
		// Asking for 3 bytes at offset 1 with only 2 left returns 2 and fills rest[1] and rest[2],
		// leaving rest[0] and rest[3] at 0.
		assertEquals(2, in.read(rest, 1, 3));
		assertArrayEquals(new byte[] {0, (byte) 0xFF, 0x7F, 0}, rest);
		// At the end both read forms return -1, and read after close also returns -1 rather than
		// throwing.
		assertEquals(-1, in.read());
		assertEquals(-1, in.read(rest, 0, 2));
		in.close();
		assertEquals(-1, in.read());
		// The manager from getInstance is released once the stream is closed.
		DRMManager.getInstance(RuntimeEnvironment.getApplication()).release();
	}
}
