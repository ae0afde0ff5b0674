/*
 * Robolectric tests that run PackageDocumentParser and NavHandler directly on XML strings.
 * parsePackage wraps a fixed two-chapter package around the caller's doctype, version, extra
 * metadata and optional nav manifest item, parses it into a Book rooted at OEBPS/content.opf, and
 * returns it. The EPUB 3 test then feeds a nav document to NavHandler on the book's navigation
 * part.
 */
package com.mitabex.epub;

import static org.junit.Assert.assertEquals;

import com.mitabex.epub.EpubLoader.ParseMode;
import com.mitabex.epub.model.Book;
import com.mitabex.epub.model.BookPart;
import com.mitabex.epub.model.EpubBook;
import com.mitabex.epub.opf.NavHandler;
import com.mitabex.epub.opf.PackageDocumentParser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Parse job: the package document and the navigation document of an EPUB 3 (an EPUB 2's NCX: EpubEngineJobTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EpubParseJobTest {
    private static InputStream xml(String text) {
        // getBytes uses the default charset, but the test XML is all ASCII, so any default gives
        // the same bytes.
        return new ByteArrayInputStream(text.getBytes());
    }

    private static Book parsePackage(String doctype, String version, String meta, String nav) {
        // The path given here is the base for manifest hrefs: text/c2.xhtml becomes
        // OEBPS/text/c2.xhtml.
        Book book = new Book("OEBPS/content.opf");
        new PackageDocumentParser(ParseMode.NORMAL, new EpubBook("b"), book).parse(xml(doctype
            + "<package xmlns='http://www.idpf.org/2007/opf' xmlns:dc='http://purl.org/dc/elements/1.1/' version='" + version + "' unique-identifier='uid'>"
            + "<metadata><dc:identifier id='uid'>urn:x</dc:identifier><dc:title>T</dc:title><dc:language>ko</dc:language>" + meta + "</metadata>"
            + "<manifest>" + nav + "<item id='c1' href='text/c1.xhtml' media-type='application/xhtml+xml'/>"
            + "<item id='c2' href='text/c2.xhtml' media-type='application/xhtml+xml'/></manifest>"
            + "<spine toc='ncx'><itemref idref='c1'/><itemref idref='c2'/></spine></package>"));
        return book;
    }

    @Test
    public void parseEpub3WithNavDocument() {
        Book book = parsePackage("", "3.0", "", "<item id='nav' href='nav.xhtml' media-type='application/xhtml+xml' properties='nav'/>");
        assertEquals("urn:x", book.getUniqueId());
        assertEquals("OEBPS/text/c2.xhtml", book.getSpine().getPages().get(1).getItem().getHref());
        BookPart part = book.getNavigationDocument();
        // The manifest item with properties='nav' makes the navigation part an XHTML one.
        assertEquals(BookPart.NavFormat.XHTML, part.getFormat());
        new NavHandler(ParseMode.NORMAL, part).parse(xml(
            "<html xmlns='http://www.w3.org/1999/xhtml' xmlns:epub='http://www.idpf.org/2007/ops'><body><nav epub:type='toc'><ol>"
            + "<li><a href='text/c1.xhtml'>One</a><ol><li><a href='text/c2.xhtml#s'>Two</a></li></ol></li></ol></nav></body></html>"));
        // The nested list is flattened: One is entry 0, and Two, one level down, is entry 1 with
        // depth 1.
        BookPart.NavMap.NavPoint two = part.getToc().getNavPoints().get(1);
        assertEquals("Two", two.getTitle());
        assertEquals(1, two.getDepth());
        // The href is resolved against OEBPS and keeps its fragment.
        assertEquals("OEBPS/text/c2.xhtml#s", two.getHref());
    }

    /** An EPUB 2 package as older tools wrote it: a doctype naming the OEB package DTD, and an http-equiv meta beside the cover's. */
    @Test
    public void parseEpub2PackageWithDoctypeAndHttpEquivMeta() {
        Book book = parsePackage("<!DOCTYPE package PUBLIC '+//ISBN 0-9673008-1-9//DTD OEB 1.2 Package//EN' 'http://openebook.org/dtds/oeb-1.2/oebpkg12.dtd'>",
            "2.0", "<meta http-equiv='Content-Type' content='text/html; charset=utf-8'/><meta name='cover' content='c1'/>", "");
        assertEquals("urn:x", book.getUniqueId());
        // The cover meta is found under its name despite the http-equiv meta before it, and the
        // doctype does not stop parsing.
        assertEquals("c1", book.getMetadata().getMetaItems().get("cover").get(0).getValue());
        assertEquals(2, book.getSpine().getPages().size());
    }
}
