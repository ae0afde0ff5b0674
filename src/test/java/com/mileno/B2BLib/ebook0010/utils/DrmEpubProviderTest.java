/*
 * Robolectric tests that open plain zips and DRM-packaged EPUB and PDF files, built by
 * DrmPathTest's helpers, through DrmEpubProvider and DRMManager. A plain zip must be read through
 * the non-DRM branch. A packaged file must be refused a licence, and the refusal is kept as
 * PreferenceStore's DRM result message, which EpubViewerActivity toasts before finishing. Licence
 * work answers asynchronously, so the tests poll by sleeping and idling the main looper. The
 * DRMManager singleton is released before and after every test so that no test inherits another's
 * state.
 */
package com.mileno.B2BLib.ebook0010.utils;

import static com.mileno.B2BLib.ebook0010.common.DrmPathTest.book;
import static com.mileno.B2BLib.ebook0010.common.DrmPathTest.packaged;
import static com.mileno.B2BLib.ebook0010.common.DrmPathTest.zip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.markany.drm.xsync.DRMFile;
import com.markany.drm.xsync.DRMZipFile;
import com.markany.drm.xsync.EntryHandle;
import com.mileno.B2BLib.ebook0010.activity.EpubViewerActivity;
import com.mileno.B2BLib.ebook0010.model.Book;
import com.mileno.B2BLib.ebook0010.storage.DbController;
import com.mileno.B2BLib.ebook0010.storage.PreferenceStore;
import com.mitabex.epub.ResourceProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedInputStream;
import java.io.File;
import java.util.Arrays;

/** The EPUB viewer's book source (DrmEpubProvider) and the PDF viewer's licence check (DRMManager). */
@RunWith(RobolectricTestRunner.class)
public class DrmEpubProviderTest {

	/**
	 * The entry name the tests write into plain zips and then open.
	 */
	private static final String ENTRY = "OEBPS/chapter1.xhtml";

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** DRMManager is one per process and keeps the context it was made with: each test starts and leaves a new one. */
	@Before
	@After
	public void releaseDrmManager() {
		DRMManager.getInstance(RuntimeEnvironment.getApplication()).release();
	}

	/** 0xFF down to 0x00: every byte value, the high ones first. */
	private static byte[] content() {
		byte[] data = new byte[256];
		// Index i holds 255 - i, so data[0] is 0xFF, data[4] is 0xFB and data[255] is 0x00; the
		// stream test below relies on these positions.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (255 - i);
		return data;
	}

	@Test
	public void plainEpubOpensThroughNotDrmBranchAndEntriesReadBackByteForByte() throws Exception {
		File epub = zip(dir.newFile("book.epub"), ENTRY, content());
		DrmEpubProvider provider = new DrmEpubProvider(RuntimeEnvironment.getApplication(), "device", "reader1", "1", epub.getPath(), "Y2BK", null);
		ResourceProvider.ResourceStream stream = provider.open(ENTRY);
		// A plain zip must come back as a ZipEntryStream, whose length is the stored size of 256.
		assertTrue(stream instanceof DrmEpubProvider.ZipEntryStream);
		assertEquals(256, stream.length());
		assertArrayEquals(content(), stream.readAllBytes());
		// An entry that is not in the zip gives null, not an exception.
		assertNull(provider.open("OEBPS/missing.xhtml"));
		provider.release();
	}

	@Test
	public void packagedEpubAsksForLicenceAndIsRefused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File file = packaged(dir.newFile("book.epub"));
		// Y2BK takes installZipLicense, eKPC installZipLicenseWithRetry
		for (String code : new String[] {"Y2BK", "eKPC"}) {
			PreferenceStore settings = new PreferenceStore(app);
			// Cleared before each code so that a message left by the previous pass cannot satisfy
			// the check after the wait.
			settings.setDrmResultMessage(null);
			// One slot the anonymous listener can write into; null means no callback yet, and
			// onError counts as a refusal.
			final Boolean[] result = new Boolean[1];
			DrmEpubProvider provider = new DrmEpubProvider(app, "device", "reader1", "1", file.getPath(), code, new DrmEpubProvider.ResultListener() {
				public void onResult(boolean isUseLicense) {
					result[0] = isUseLicense;
				}

				public void onError(int status) {
					result[0] = false;
				}
			});
			provider.prepareLicense(book(file, code, "epub"));
			// Waits at most 200 × 25 ms = 5 s, idling the main looper so callbacks posted there
			// run, and stops at the first answer.
			for (int i = 0; i < 200 && result[0] == null; i++) {
				Thread.sleep(25);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertNotNull(code, result[0]);
			// the refusal is what the viewer toasts
			assertNotNull(code, settings.getDrmResultMessage());
			assertNull(code, provider.open(ENTRY));
			provider.release();
		}
	}

	@Test
	public void packagedLibraryEpubIsRefusedInTheViewerWhichToastsAndCloses() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The book is stored first because the viewer is given only its id, as the BOOK_ID extra
		// of the intent.
		Book book = book(packaged(dir.newFile("book.epub")), "Y2BK", "epub");
		book.setBookIdx(41);
		book.setBookCode("B41");
		DbController db = new DbController(app);
		db.open();
		db.insertBook(book);
		db.closeDatabase();
		EpubViewerActivity viewer = Robolectric.buildActivity(EpubViewerActivity.class,
				new Intent(app, EpubViewerActivity.class).putExtra("BOOK_ID", book.getId())).setup().get();
		for (int i = 0; i < 200 && !viewer.isFinishing(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(viewer.isFinishing());
		// The toast text must be exactly the message stored for the refusal.
		assertTrue(ShadowToast.showedToast(new PreferenceStore(app).getDrmResultMessage()));
	}

	@Test
	public void missingBookFileLeavesNoHandleAndOpensNothing() {
		DrmEpubProvider provider = new DrmEpubProvider(RuntimeEnvironment.getApplication(), "device", "reader1", "1",
				new File(dir.getRoot(), "none.epub").getPath(), "Y2BK", null);
		// With no file there is no handle, so open gives null.
		assertNull(provider.open(ENTRY));
	}

	@Test
	public void drmEntryStreamReadsIntoOffsetAndOnToTheEnd() throws Exception {
		File epub = zip(dir.newFile("book.epub"), ENTRY, content());
		DRMZipFile drmZip = DRMManager.getInstance(RuntimeEnvironment.getApplication()).openZipFile(epub.getPath());
		EntryHandle handle = new EntryHandle();
		// openEntry reports success as 0.
		assertEquals(0, drmZip.openEntry(handle, ENTRY));
		DrmEpubProvider.DrmEntryStream stream = new DrmEpubProvider.DrmEntryStream(drmZip, ENTRY, handle);
		byte[] buffer = new byte[8];
		// Four bytes go into buffer[3..6]: content[0..3], that is FF FE FD FC, and the rest of the
		// buffer stays zero.
		assertEquals(4, stream.read(buffer, 3, 4));
		assertArrayEquals(new byte[] {0, 0, 0, (byte) 0xFF, (byte) 0xFE, (byte) 0xFD, (byte) 0xFC, 0}, buffer);
		// The single-byte read continues at content[4] and returns 0xFB as 251, not as the signed
		// byte -5.
		assertEquals(0xFB, stream.read());
		// What is left, content[5..255], is 251 bytes.
		assertArrayEquals(Arrays.copyOfRange(content(), 5, 256), new BufferedInputStream(stream).readAllBytes());
		assertEquals(-1, stream.read());
		stream.close();
		drmZip.Close();
	}

	@Test
	public void packagedPdfLicenceIsRefused() throws Exception {
		File pdf = packaged(dir.newFile("book.pdf"));
		DRMManager drmManager = DRMManager.getInstance(RuntimeEnvironment.getApplication());
		// The server is started before the file is opened and before any licence is asked for.
		assertTrue(drmManager.startServerForReading());
		DRMFile drmFile = drmManager.openFile(pdf.getPath());
		assertTrue(drmFile.IsDRMFile());
		assertFalse(drmManager.installLicense(drmFile, book(pdf, "Y2BK", "pdf")));
		assertFalse(drmManager.installLicenseWithRetry(drmFile, book(pdf, "eKPC", "pdf")));
		drmManager.release();
	}
}
