/*
 * Parses an EPUB's metadata in a background task and stores the result in the library database.
 * Every resource is fetched as a URL resolved by the local server provider, not read straight from
 * disk. doInBackground runs the steps in a fixed order: mimetype, container, encryption, display
 * options, package documents, navigation, media overlays, then item loading and storage. Each
 * later step reads the Book objects that earlier steps filled in. Mimetype, container and package
 * failures always abort; encryption, navigation and overlay failures abort only in STRICT mode and
 * are otherwise logged; display option failures are always ignored.
 */
package com.mitabex.epub;

import android.content.Context;

import com.mitabex.epub.model.Book;
import com.mitabex.epub.model.BookPart;
import com.mitabex.epub.model.Container;
import com.mitabex.epub.model.EpubBook;
import com.mitabex.epub.model.EpubCFI;
import com.mitabex.epub.opf.ContainerHandler;
import com.mitabex.epub.opf.DisplayOptionsHandler;
import com.mitabex.epub.opf.EncryptionHandler;
import com.mitabex.epub.opf.NavHandler;
import com.mitabex.epub.opf.NcxHandler;
import com.mitabex.epub.opf.PackageDocumentParser;

import common.core.util.Logger;
import common.core.util.TextEncoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Runs as a ConfigurableAsyncTask whose result is the failure, or null on success.
 */
class EpubParseTask extends ConfigurableAsyncTask<Void, Void, EpubException> implements EpubLoader {

    private static final String TAG = EpubLoader.class.getSimpleName();

    private EpubLibraryDatabase library;
    private EpubBook book;
    private EpubLocalServer provider;
    private EpubLoader.ParseMode parseMode;
    /**
     * Set once execution begins, so later setLoadListener calls are ignored; it stays false when
     * the book was already in the library.
     */
    private boolean started;
    /**
     * May be null; every notification checks it first.
     */
    private EpubLoader.LoaderListener callback;

    /**
     * The provider must be an EpubLocalServer, or EpubProviderException is thrown; the book's id
     * and paths are already set on the book by then.
     */
    EpubParseTask(Context context, String epubId, String epubPath, EpubProvider provider, EpubLoader.ParseMode parseMode) throws EpubException.EpubProviderException {
        this.book = new EpubBook(epubId);
        this.book.setPath(epubPath);

        this.book.setEncodedPath(TextEncoder.encode(epubPath));
        // Each book gets its own folder, named by its id, under the app's external files
        // directory.
        File file = new File(context.getExternalFilesDir(null), ".NamoEpubLibrary/epub/" + epubId);
        this.book.setStoragePath(file.getAbsolutePath());

        if (!(provider instanceof EpubLocalServer)) {
            throw new EpubException.EpubProviderException("invalid provider instance.");
        }
        this.provider = (EpubLocalServer) provider;
        this.parseMode = parseMode;
        this.library = (EpubLibraryDatabase) provider.getLibrary();
    }

    /**
     * Reads only the first line of the mimetype entry and compares it trimmed and
     * case-insensitively, so "Application/EPUB+zip " passes.
     */
    private void checkMimetype() throws EpubException {
        BufferedReader reader = null;
        try {
            URL url = this.resolveUrl("mimetype");
            reader = new BufferedReader(new InputStreamReader(url.openStream()));
            String mimetype = reader.readLine();

            if (mimetype != null && !mimetype.trim().equalsIgnoreCase("application/epub+zip")) {
                throw new EpubException.EpubParseException("mimetype is not 'application/epub+zip'.");
            }
        } catch (EpubException e) {
            // Rethrown as is, so the mismatch error is not rewrapped by the catch-all below.
            throw e;
        } catch (Exception e) {
            // Any other failure becomes an EpubParseException, including the NullPointerException
            // from openStream when resolveUrl returned null.
            throw new EpubException.EpubParseException("An Error has occurred when checking mimetype.", e);
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Encodes the archive path as UTF-8 form data, so "META-INF/container.xml" becomes
     * "META-INF%2Fcontainer.xml". The provider turns that into a full URL string. If the result is
     * malformed this returns null, and the caller's openStream then throws inside its own try.
     */
    private URL resolveUrl(String path) {
        URL url;
        try {
            url = new URL(this.provider.resolveUrl(URLEncoder.encode(path, "utf-8")));
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            url = null;
        }
        return url;
    }

    /** The book's XML is read without its external entities and DTDs; a parser that lacks a feature keeps its own way. */
    private static void disableExternalEntities(SAXParserFactory factory) {
        for (String feature : new String[] {"http://xml.org/sax/features/external-general-entities",
                "http://xml.org/sax/features/external-parameter-entities", "http://apache.org/xml/features/nonvalidating/load-external-dtd"}) {
            try {
                factory.setFeature(feature, false);
            } catch (Exception e) {
                // feature not supported by this parser implementation
            }
        }
    }

    /**
     * Fills the book's container document in place through ContainerHandler; the root files it
     * records drive parsePackage.
     */
    private void parseContainer() throws EpubException {
        InputStream is = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            disableExternalEntities(factory);
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            xmlReader.setContentHandler(new ContainerHandler(parseMode, this.book.getContainer().getContainerDocument()));

            URL url = this.resolveUrl(Container.ContainerDocument.PATH);
            is = url.openStream();

            xmlReader.parse(new InputSource(is));
        } catch (EpubException.EpubRuntimeException e) {
            // An EpubException carried out of the handler inside an EpubRuntimeException is
            // unwrapped, so the caller sees the checked type; other runtime ones pass through
            // unchanged.
            if (e.getCause() instanceof EpubException) {
                throw (EpubException) e.getCause();
            } else {
                throw e;
            }
        } catch (Exception e) {
            // Container failures abort the parse in every mode.
            throw new EpubException.EpubParseException("An Error has occurred when parsing container.", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * The encryption object is attached to the container only after EncryptionHandler parses it
     * without error. In lenient modes a failure leaves the container without it, and parsing goes
     * on.
     */
    private void parseEncryption() throws EpubException {
        InputStream is = null;
        try {
            Container.Encryption encryption = new Container.Encryption();
            URL url = this.resolveUrl(Container.Encryption.PATH);
            is = url.openStream();

            EncryptionHandler handler = new EncryptionHandler(this.parseMode, encryption);
            handler.parse(is);
            this.book.getContainer().setEncryption(encryption);
        } catch (EpubException e) {
            if (this.parseMode == EpubLoader.ParseMode.STRICT) {
                throw e;
            } else {
                // Logs the wrapped cause when present, otherwise the exception itself.
                if (e.getCause() != null) {
                    Logger.error(TAG, e.getCause());
                } else {
                    Logger.error(TAG, e);
                }
            }
        } catch (Exception e) {
            if (this.parseMode == EpubLoader.ParseMode.STRICT) {
                throw new EpubException.EpubParseException("An Error has occurred when parsing encryption.", e);
            } else {
                Logger.error(TAG, e);
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Failures are swallowed in every mode, STRICT included. The options are set only after a
     * complete parse, so an interrupted parse leaves them unset.
     */
    private void parseDisplayOptions() {
        InputStream is = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            disableExternalEntities(factory);
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();
            DisplayOptionsHandler handler = new DisplayOptionsHandler(this.parseMode);
            xmlReader.setContentHandler(handler);

            URL url = this.resolveUrl(Container.DisplayOptions.PATH);
            is = url.openStream();

            xmlReader.parse(new InputSource(is));
            this.book.getContainer().setDisplayOptions(handler.getOptions());
        } catch (Exception e) {
            // display options are optional, failures are ignored
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * For each manifest item that names a media overlay, loads the overlay document with DOM. It
     * then stores on the item, as a comma-separated list, the fragment ids from the first text
     * element of every par whose src refers to that item.
     */
    private void parseMediaOverlays() throws EpubException.EpubParseException {
        for (Book b : this.book.getBooks()) {
            Map<String, Book.Manifest.ManifestItem> items = b.getManifest().getItems();
            for (String id : items.keySet()) {
                Book.Manifest.ManifestItem item = items.get(id);
                if (item.getMediaOverlay() != null) {
                    // The overlay is looked up by the id the item names. If the manifest lacks it,
                    // the null overlay makes getHref throw inside the try, and this is handled
                    // like any other overlay failure.
                    Book.Manifest.ManifestItem overlay = items.get(item.getMediaOverlay());

                    List<String> fragIds = new ArrayList<String>();
                    InputStream is = null;
                    try {
                        URL url = this.resolveUrl(overlay.getHref());
                        is = url.openStream();

                        DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
                        NavHandler.disableExternalEntities(domFactory);
                        DocumentBuilder builder = domFactory.newDocumentBuilder();
                        Document doc = builder.parse(is);
                        NodeList list = doc.getElementsByTagName("par");
                        for (int i = 0; i < list.getLength(); i++) {
                            Element par = (Element) list.item(i);

                            // Only the first text descendant of each par is used.
                            NodeList children = par.getElementsByTagName("text");
                            if (children.getLength() > 0) {
                                Element text = (Element) children.item(0);
                                String uri = TextEncoder.resolvePath(overlay.getHref(), TextEncoder.getAttribute(text, "src"));
                                // The test is a substring match on the path resolved against the
                                // overlay's href, so any resolved uri that contains the item's
                                // href counts.
                                if (uri.contains(item.getHref())) {
                                    // The fragment comes from the raw src after its last '#':
                                    // "c1.xhtml#p1" gives "p1". A src without '#' adds nothing.
                                    int index = TextEncoder.getAttribute(text, "src").lastIndexOf("#");
                                    if (index >= 0) {
                                        fragIds.add(TextEncoder.getAttribute(text, "src").substring(index + 1));
                                    }
                                }
                            }

                        }
                        // Matches p1 and p2 are stored as "p1,p2".
                        item.setFragmentIds(TextEncoder.join(fragIds.toArray(new String[]{}), ","));
                    } catch (Exception e) {
                        // In STRICT mode the first failing overlay aborts the whole step;
                        // otherwise it is logged and the loop goes on to the next item.
                        if (this.parseMode == EpubLoader.ParseMode.STRICT) {
                            throw new EpubException.EpubParseException("An Error has occurred when parsing media overlay.", e);
                        } else {
                            Logger.error(TAG, e);
                        }
                    } finally {
                        try {
                            if (is != null) is.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Parses each book's navigation document, with NavHandler when it is XHTML and as NCX through
     * SAX otherwise. It then gives every nav point the spine index of the page it points to, or
     * -1.
     */
    private void parseNavigation() throws EpubException {
        InputStream is = null;
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            disableExternalEntities(factory);
            SAXParser saxParser = factory.newSAXParser();
            XMLReader xmlReader = saxParser.getXMLReader();

            for (Book b : this.book.getBooks()) {
                BookPart part = b.getNavigationDocument();

                // A book without a navigation href is skipped in lenient modes. In STRICT mode the
                // exception thrown here reaches the EpubParseException catch below and is
                // rethrown.
                if (part.getHref() == null) {
                    if (this.parseMode == EpubLoader.ParseMode.STRICT) {
                        throw new EpubException.EpubParseException("toc path must not be null");
                    } else {
                        continue;
                    }
                }

                URL url = this.resolveUrl(part.getHref());
                is = url.openStream();
                if (part.getFormat() == BookPart.NavFormat.XHTML) {
                    NavHandler handler = new NavHandler(this.parseMode, part);
                    handler.parse(is);

                } else {
                    // The one XMLReader is reused for each NCX document by swapping in a fresh
                    // handler.
                    xmlReader.setContentHandler(new NcxHandler(this.parseMode, part));
                    xmlReader.parse(new InputSource(is));
                }

                // Maps each spine page's item href to its index; if two pages share an href, the
                // later one wins.
                Map<String, Integer> spineOrders = new HashMap<String, Integer>();
                List<Book.EpubSection.EpubPage> pages = b.getSpine().getPages();
                for (Book.EpubSection.EpubPage p : pages) {
                    spineOrders.put(p.getItem().getHref(), p.getIndex());
                }

                for (String navId : part.getNavMaps().keySet()) {
                    BookPart.NavMap navMap = part.getNavMaps().get(navId);
                    for (BookPart.NavMap.NavPoint np : navMap.getNavPoints()) {
                        Integer pageOrder = null;
                        // Hrefs starting with "epubcfi(" are matched against page idrefs through
                        // EpubCFI instead of being looked up by href.
                        if (!TextEncoder.isEmpty(np.getHref()) && np.getHref().startsWith("epubcfi(")) {
                            EpubCFI cfi = null;
                            try {
                                cfi = new EpubCFI(np.getHref());
                            } catch (EpubCFI.EpubCFIException e) {
                                // not a valid CFI, the nav point gets no page order
                            }
                            if (cfi != null) {
                                // There is no break, so when several pages match, the last one's
                                // index is kept.
                                for (Book.EpubSection.EpubPage p : pages) {
                                    if (cfi.matches(p.getIdref())) {
                                        pageOrder = p.getIndex();
                                    }
                                }
                            }
                        } else if (!TextEncoder.isEmpty(np.getHref())) {
                            // Plain hrefs are passed through TextEncoder.removeFragment and looked
                            // up in spineOrders; a miss gives null.
                            pageOrder = spineOrders.get(TextEncoder.removeFragment(np.getHref()));
                        }
                        // Nav points with an empty href, an invalid CFI or no matching page get
                        // -1.
                        np.setPageOrder(pageOrder != null ? pageOrder : -1);
                    }
                }
            }

        } catch (EpubException.EpubRuntimeException e) {
            // Navigation errors abort only in STRICT mode. Other modes log them, and because the
            // loop sits inside this try, any books not yet processed keep their nav points unset.
            if (this.parseMode == EpubLoader.ParseMode.STRICT) {
                if (e.getCause() instanceof EpubException) {
                    throw (EpubException) e.getCause();
                } else {
                    throw e;
                }
            } else {
                if (e.getCause() != null) {
                    Logger.error(TAG, e.getCause());
                } else {
                    Logger.error(TAG, e);
                }
            }
        } catch (EpubException.EpubParseException e) {
            if (this.parseMode == EpubLoader.ParseMode.STRICT) {
                throw e;
            } else {
                if (e.getCause() != null) {
                    Logger.error(TAG, e.getCause());
                } else {
                    Logger.error(TAG, e);
                }
            }
        } catch (Exception e) {
            if (this.parseMode == EpubLoader.ParseMode.STRICT) {
                throw new EpubException.EpubParseException("An Error has occurred when parsing navigation document.", e);
            } else {
                Logger.error(TAG, e);
            }
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates one Book per root file listed in the container and fills it with
     * PackageDocumentParser. Books are appended to the EPUB's list in container order, each only
     * after its parse succeeds.
     */
    private void parsePackage() throws EpubException {
        Container.ContainerDocument container = this.book.getContainer().getContainerDocument();
        List<Container.ContainerDocument.RootFile> rootFiles = container.getRootFiles();
        List<Book> books = this.book.getBooks();

        InputStream is = null;
        try {
            for (Container.ContainerDocument.RootFile rootFile : rootFiles) {
                Book b = new Book(rootFile.getFullPath());
                b.setMediaType(rootFile.getMediaType());
                URL url = this.resolveUrl(rootFile.getFullPath());
                is = url.openStream();
                PackageDocumentParser parser = new PackageDocumentParser(this.parseMode, this.book, b);
                parser.parse(is);
                books.add(b);
            }
        } catch (EpubException.EpubRuntimeException e) {
            if (e.getCause() instanceof EpubException) {
                throw (EpubException) e.getCause();
            } else {
                throw e;
            }
        } catch (Exception e) {
            // Package failures abort the parse in every mode, so later steps run only over a fully
            // parsed book list.
            throw new EpubException.EpubParseException("An Error has occurred when parsing package document.", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Also serves as the start call: it stores the listener and launches the task, so a listener
     * must be given here for any callbacks to fire.
     */
    @Override
    public void setLoadListener(LoaderListener listener) {
        // Only the first call that gets past the library check has any effect.
        if (this.started) return;
        this.callback = listener;
        // A book id already in the library is reported as failed without starting. Because started
        // stays false, the call can be made again.
        if (this.library.hasEpub(this.book.getId())) {
            if (listener != null) {
                listener.onLoadFailed(EpubParseTask.this, new EpubException.EpubParseException("Already parsed. (" + this.book.getPath() + ")"));
            }
            return;
        }
        if (listener != null) {
            listener.onLoadStarted(EpubParseTask.this);
        }
        this.started = true;
        this.executeWith(false);
    }

    @Override
    protected EpubException doInBackground(Void... voids) {
        try {
            checkMimetype();
            parseContainer();
            parseEncryption();
            parseDisplayOptions();
            parsePackage();
            parseNavigation();
            parseMediaOverlays();

            // Each book's spine pages go to an ItemLoader, which parses them and then saves them.
            for (Book b : this.book.getBooks()) {
                ItemLoader loader = new ItemLoader(this.provider, b.getSpine().getPages());
                loader.parse();
                loader.save();
            }
            // The book is stored only after every step above has succeeded; a false result becomes
            // a failure.
            if (!this.library.insertEpub(this.book)) {
                throw new EpubException.EpubParseException("An Error has occurred when storing the book.");
            }

            // onDocumentReady is called from doInBackground, after the book is stored and before
            // onLoadSuccess.
            if (this.callback != null) {
                this.callback.onDocumentReady(EpubParseTask.this, this.book);
            }
        } catch (EpubException e) {
            return e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(EpubException e) {
        if (this.callback != null) {
            if (e == null) {
                this.callback.onLoadSuccess(EpubParseTask.this, this.book);
            } else {
                this.callback.onLoadFailed(EpubParseTask.this, e);
            }
        }
    }
}
