/*
 * Models one package document: its attributes, Dublin Core and meta entries, the manifest, the
 * spine pages, media-type bindings and the navigation document. Spine pages are linked to manifest
 * items through setManifestItem. They also hold layout, viewport and pagination state that other
 * code fills in later, such as ItemLoader's viewport and the page counts. Direction getters return
 * the TextDirection or PageSpread default value whenever the stored field is null.
 */
package com.mitabex.epub.model;

import com.mitabex.epub.model.property.EpubVersion;
import com.mitabex.epub.model.property.Flow;
import com.mitabex.epub.model.property.Layout;
import com.mitabex.epub.model.property.Orientation;
import com.mitabex.epub.model.property.OrientationLock;
import com.mitabex.epub.model.property.PageDirection;
import com.mitabex.epub.model.property.PageSpread;
import com.mitabex.epub.model.property.TextDirection;
import com.mitabex.epub.model.property.Span;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** One package document (OPF): metadata, manifest, spine, bindings and its navigation document. */
public class Book {
    /**
     * Path of the package document inside the container; it is final and is the only input to
     * getBaseDirectory.
     */
    private final String fullPath;
    private String mediaType;
    private long dbId;
    private long epubDbId;
    private int index;
    /**
     * Starts at EpubVersion.defaultValue(), so a package that states no version still has one;
     * setVersion maps the string through EpubVersion.fromValue.
     */
    private EpubVersion version = EpubVersion.defaultValue();
    private String uniqueIdentifier;
    private String prefix;
    private String lang;
    private String dir;
    private String id;
    /**
     * Metadata, manifest, spine and navigation document are created with the book and filled in
     * place, so their getters never return null.
     */
    private final Metadata metadata = new Metadata();
    private final Manifest manifest = new Manifest();
    private final EpubSection spine = new EpubSection();
    /**
     * Unlike the parts above, bindings stay null until setBindings is called, so readers must
     * check for null.
     */
    private Bindings bindings;
    private final BookPart navigationDocument = new BookPart();

    public Book(String fullPath) {
        this.fullPath = fullPath;
    }

    public String getFullPath() { return fullPath; }
    public String getMediaType() { return mediaType; }
    public void setMediaType(String mediaType) { this.mediaType = mediaType; }
    public long getDbId() { return dbId; }
    public void setDbId(long dbId) { this.dbId = dbId; }
    public long getEpubDbId() { return epubDbId; }
    public void setEpubDbId(long epubDbId) { this.epubDbId = epubDbId; }
    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public EpubVersion getVersion() { return version; }
    public void setVersion(String version) { this.version = EpubVersion.fromValue(version); }
    public String getUniqueIdentifier() { return uniqueIdentifier; }
    public void setUniqueIdentifier(String uniqueIdentifier) { this.uniqueIdentifier = uniqueIdentifier; }
    public String getPrefix() { return prefix; }
    public void setPrefix(String prefix) { this.prefix = prefix; }
    public String getLang() { return lang; }
    public void setLang(String lang) { this.lang = lang; }
    /**
     * A null dir reads as the TextDirection default's value, while the field itself stays null.
     */
    public String getDir() { return dir == null ? TextDirection.defaultValue().getValue() : dir; }
    public void setDir(String dir) { this.dir = dir; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public Metadata getMetadata() { return metadata; }
    public Manifest getManifest() { return manifest; }
    public EpubSection getSpine() { return spine; }
    public Bindings getBindings() { return bindings; }
    public void setBindings(Bindings bindings) { this.bindings = bindings; }
    public BookPart getNavigationDocument() { return navigationDocument; }

    /** The folder of the package document, against which its hrefs resolve. */
    public String getBaseDirectory() {
        // Keeps everything up to and including the last slash: "OEBPS/content.opf" gives "OEBPS/",
        // while "content.opf" or a null path gives "".
        int i = fullPath == null ? -1 : fullPath.lastIndexOf('/');
        return i < 0 ? "" : fullPath.substring(0, i + 1);
    }

    /** The value of the dc:identifier that the package's unique-identifier names. */
    public String getUniqueId() {
        // ids holds the identifier elements; the loop returns the value of the first one whose id
        // equals uniqueIdentifier.
        List<Metadata.MetadataElement> ids = metadata.getElements().get(Metadata.MetadataElement.ElementType.IDENTIFIER);
        for (Metadata.MetadataElement e : ids) {
            if (uniqueIdentifier != null && uniqueIdentifier.equals(e.getId())) return e.getValue();
        }
        // With no match, or a null uniqueIdentifier, the first identifier wins and an empty list
        // gives null. For ids [a, b], uniqueIdentifier "b" returns b's value and "x" returns a's.
        return ids.isEmpty() ? null : ids.get(0).getValue();
    }

    /**
     * Dublin Core elements are grouped by ElementType and meta entries by a string key; get yields
     * a List, so repeated elements such as several creators stay together.
     */
    public static class Metadata {
        private final ListMap<MetadataElement.ElementType, MetadataElement> elements = new ListMap<MetadataElement.ElementType, MetadataElement>();
        private final ListMap<String, MetaItem> metaItems = new ListMap<String, MetaItem>();

        public ListMap<MetadataElement.ElementType, MetadataElement> getElements() { return elements; }
        public ListMap<String, MetaItem> getMetaItems() { return metaItems; }

        /** A Dublin Core element (dc:title, dc:identifier, ...). */
        public static class MetadataElement {
            public enum ElementType {
                IDENTIFIER, TITLE, LANGUAGE, CONTRIBUTOR, COVERAGE, CREATOR, DATE, DESCRIPTION, FORMAT,
                PUBLISHER, RELATION, RIGHTS, SOURCE, SUBJECT, TYPE;

                /**
                 * Compares against the constant names ignoring case, so "title" and "TITLE" both
                 * give TITLE; an unknown name gives null.
                 */
                public static ElementType fromName(String name) {
                    for (ElementType t : values()) {
                        if (t.name().equalsIgnoreCase(name)) return t;
                    }
                    return null;
                }
            }

            private final ElementType name;
            private String id;
            private String lang;
            private String dir;
            private String value;
            private int index;

            /**
             * The name goes through fromName, so an element outside these fifteen types has a null
             * getName.
             */
            public MetadataElement(String name) { this.name = ElementType.fromName(name); }
            public ElementType getName() { return name; }
            public String getId() { return id; }
            public void setId(String id) { this.id = id; }
            public String getLang() { return lang; }
            public void setLang(String lang) { this.lang = lang; }
            /**
             * Like the package dir, a null value reads as the TextDirection default.
             */
            public String getDir() { return dir == null ? TextDirection.defaultValue().getValue() : dir; }
            public void setDir(String dir) { this.dir = dir; }
            public String getValue() { return value; }
            public void setValue(String value) { this.value = value; }
            public int getIndex() { return index; }
            public void setIndex(int index) { this.index = index; }
        }

        /** A meta element: EPUB 3 property or EPUB 2 name/content. */
        public static class MetaItem {
            private final String property;
            private String refines;
            private String id;
            private String scheme;
            private String value;

            public MetaItem(String property) { this.property = property; }
            public String getProperty() { return property; }
            public String getRefines() { return refines; }
            public void setRefines(String refines) { this.refines = refines; }
            public String getId() { return id; }
            public void setId(String id) { this.id = id; }
            public String getScheme() { return scheme; }
            public void setScheme(String scheme) { this.scheme = scheme; }
            public String getValue() { return value; }
            public void setValue(String value) { this.value = value; }
        }
    }

    public static class Manifest {
        private String id;
        /**
         * A LinkedHashMap keeps insertion order, so iterating the items follows the order they
         * were added.
         */
        private final Map<String, ManifestItem> items = new LinkedHashMap<String, ManifestItem>();

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public Map<String, ManifestItem> getItems() { return items; }

        public static class ManifestItem {
            private final String id;
            private final String href;
            private final String mediaType;
            private String fallback;
            private String mediaOverlay;
            private String escapedHref;
            private String cfi;
            private int index;
            private int properties;
            private String[] fragments;
            private String url;

            public ManifestItem(String id, String href, String mediaType) {
                this.id = id;
                this.href = href;
                this.mediaType = mediaType;
            }

            public String getId() { return id; }
            public String getHref() { return href; }
            public String getMediaType() { return mediaType; }
            public String getFallback() { return fallback; }
            public void setFallback(String fallback) { this.fallback = fallback; }
            /** The id of the media overlay (SMIL) item of this item. */
            public String getMediaOverlay() { return mediaOverlay; }
            public void setMediaOverlay(String mediaOverlay) { this.mediaOverlay = mediaOverlay; }
            /** The address the local server serves this item at (EpubProvider.resolveUrl of its href). */
            public String getUrl() { return url; }
            public void setUrl(String url) { this.url = url; }
            public String getEscapedHref() { return escapedHref; }
            public void setEscapedHref(String escapedHref) { this.escapedHref = escapedHref; }
            public String getCfi() { return cfi; }
            public void setCfi(String cfi) { this.cfi = cfi; }
            public int getIndex() { return index; }
            public void setIndex(int index) { this.index = index; }
            public int getProperties() { return properties; }
            public void setProperties(int properties) { this.properties = properties; }
            /** The media overlay's fragment ids of this item. */
            public String[] getFragments() { return fragments; }
            /**
             * Splits a comma-joined list: "p1,p2" gives [p1, p2]. Null or an empty string leaves
             * fragments null rather than an empty array, so getFragments callers must check for
             * null.
             */
            public void setFragmentIds(String joined) {
                fragments = joined == null || joined.isEmpty() ? null : joined.split(",");
            }

            /** The file name, as a page served at this item's own URL refers to it. */
            public String getPath() {
                // Takes the text after the last slash: "text/ch1.xhtml" gives "ch1.xhtml". An href
                // without a slash comes back whole, since lastIndexOf gives -1 and the substring
                // starts at 0.
                return href.substring(href.lastIndexOf('/') + 1);
            }
        }
    }

    public static class EpubSection {
        private String id;
        private String toc;
        private String pageProgression;
        /**
         * Spine pages in the order they were added; this list is also what ItemLoader walks.
         */
        private final List<EpubPage> pages = new ArrayList<EpubPage>();

        public String getId() { return id; }
        public void setId(String id) { this.id = id; }
        public String getToc() { return toc; }
        public void setToc(String toc) { this.toc = toc; }
        /**
         * A null progression reads as the TextDirection default's value.
         */
        public String getPageProgression() { return pageProgression == null ? TextDirection.defaultValue().getValue() : pageProgression; }
        public void setPageProgression(String pageProgression) { this.pageProgression = pageProgression; }
        public List<EpubPage> getPages() { return pages; }

        /** A spine itemref with its rendition properties. */
        public static class EpubPage {
            private final String idref;
            private String id;
            private long dbId;
            private long epubDbId;
            private boolean linear = true;
            /**
             * Each rendition property starts at its type's default; the matching *Value setter
             * maps a string through that type's fromValue.
             */
            private Layout layout = Layout.defaultValue();
            private Orientation orientation = Orientation.defaultValue();
            private OrientationLock spread = OrientationLock.defaultValue();
            private Flow flow = Flow.defaultValue();
            /**
             * Kept as the raw string; getPageSpread falls back to the PageSpread default, and
             * isCentered and getStartPage parse it on every call.
             */
            private String pageSpread;
            private final Span span = new Span();
            private int index;
            private String cfi;
            private Manifest.ManifestItem manifestItem;
            /**
             * -1 means not counted yet; isReady is true only once a count of 0 or more is set.
             */
            private int pageCount = -1;
            /**
             * -1 until a start position is set.
             */
            private int startPosition = -1;

            public EpubPage(String idref) { this.idref = idref; }
            public String getIdref() { return idref; }
            public String getId() { return id; }
            public void setId(String id) { this.id = id; }
            public long getDbId() { return dbId; }
            public void setDbId(long dbId) { this.dbId = dbId; }
            public long getEpubDbId() { return epubDbId; }
            public void setEpubDbId(long epubDbId) { this.epubDbId = epubDbId; }
            public boolean isLinear() { return linear; }
            public void setLinear(boolean linear) { this.linear = linear; }
            public Layout getLayout() { return layout; }
            public void setLayout(Layout layout) { this.layout = layout; }
            public void setLayoutValue(String value) { this.layout = Layout.fromValue(value); }
            public Orientation getOrientation() { return orientation; }
            public void setOrientation(Orientation orientation) { this.orientation = orientation; }
            public void setOrientationValue(String value) { this.orientation = Orientation.fromValue(value); }
            public OrientationLock getSpread() { return spread; }
            public void setSpread(OrientationLock spread) { this.spread = spread; }
            public void setSpreadValue(String value) { this.spread = OrientationLock.fromValue(value); }
            public Flow getFlow() { return flow; }
            public void setFlow(Flow flow) { this.flow = flow; }
            public void setFlowValue(String value) { this.flow = Flow.fromValue(value); }
            public String getPageSpread() { return pageSpread == null ? PageSpread.defaultValue().getValue() : pageSpread; }
            public void setPageSpread(String pageSpread) { this.pageSpread = pageSpread; }
            /** The rendition viewport: start is the width, end the height. */
            public Span getSpan() { return span; }
            /**
             * span is final, so a new viewport goes through copyFrom on the existing instance
             * instead of reassigning the field.
             */
            public void setSpan(Span viewport) { span.copyFrom(viewport); }
            /**
             * Width is stored in span.start and height in span.end; ItemLoader treats a getWidth
             * above 0 as a viewport already given.
             */
            public void setRenditionViewport(int width, int height) { span.start = width; span.end = height; }
            public int getWidth() { return span.start; }
            public int getHeight() { return span.end; }
            public int getIndex() { return index; }
            public void setIndex(int index) { this.index = index; }
            public String getCfi() { return cfi; }
            public void setCfi(String cfi) { this.cfi = cfi; }
            /**
             * Null until setManifestItem is called; ItemLoader skips pages whose item is null.
             */
            public Manifest.ManifestItem getItem() { return manifestItem; }
            /** Pages counted for this item in the current layout, or a Paginator state below 0. */
            public int getPageCount() { return pageCount; }
            public void setPageCount(int pageCount) { this.pageCount = pageCount; }
            /** Pages of the book before this item. */
            public int getStartPosition() { return startPosition; }
            public void setStartPosition(int startPosition) { this.startPosition = startPosition; }
            /** The spine step of this item as a CFI, e.g. epubcfi(/6/4[c1]). */
            public EpubCFI getCfiRange() {
                try {
                    // The stored cfi holds only the step path, so it is wrapped in "epubcfi(...)"
                    // before parsing. A null cfi, or one the parser rejects, gives null.
                    return cfi == null ? null : new EpubCFI("epubcfi(" + cfi + ")");
                } catch (EpubCFI.EpubCFIException e) {
                    return null;
                }
            }
            /** Shown across both halves of a spread (rendition:spread both). */
            public boolean isSpread() { return spread == OrientationLock.BOTH; }
            public boolean showsTwoPages(PageDirection direction) { return isSpread(); }
            /** Placed alone in the middle (page-spread-center). */
            public boolean isCentered() { return PageSpread.fromValue(pageSpread) == PageSpread.CENTER; }
            /** Whether the pages of this item have been counted. */
            public boolean isReady() { return pageCount >= 0; }
            /** 1 when the item asks for a side of its own (page-spread-left/right), else 0. */
            public int getStartPage() {
                PageSpread side = PageSpread.fromValue(pageSpread);
                // LEFT or RIGHT gives 1; any other result of fromValue gives 0.
                return side == PageSpread.LEFT || side == PageSpread.RIGHT ? 1 : 0;
            }
            public void setManifestItem(Manifest.ManifestItem manifestItem) { this.manifestItem = manifestItem; }
        }
    }

    /** The package's bindings: a handler item for each foreign media type. */
    public static class Bindings {
        /**
         * A LinkedHashMap keeps the bindings in the order they were added.
         */
        private final Map<String, MediaHandler> mediaTypes = new LinkedHashMap<String, MediaHandler>();

        public Map<String, MediaHandler> getMediaTypes() { return mediaTypes; }

        public static class MediaHandler {
            private final String mediaType;
            private final String handler;

            public MediaHandler(String mediaType, String handler) {
                this.mediaType = mediaType;
                this.handler = handler;
            }

            public String getMediaType() { return mediaType; }
            public String getHandler() { return handler; }
        }
    }
}
