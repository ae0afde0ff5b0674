/*
 * Parses an OPF package document from a stream into the caller's Book model, using a
 * namespace-aware DOM tree. parse visits the root 'package' element's children in document order
 * and sends metadata, manifest and spine to their own parsers. It handles guide and bindings
 * inline. Rendition values read from metadata are kept in fields and later copied onto every spine
 * itemref, and the spine looks up manifest items by idref, so both sections must come before the
 * spine to reach it. After the tree pass, parse checks that each required section was seen and
 * picks the navigation document's href and format according to the package version.
 */
package com.mitabex.epub.opf;

import android.text.TextUtils;

import com.mitabex.epub.EpubException;
import com.mitabex.epub.EpubLoader.ParseMode;
import com.mitabex.epub.model.Book;
import com.mitabex.epub.model.Book.Bindings;
import com.mitabex.epub.model.Book.Bindings.MediaHandler;
import com.mitabex.epub.model.Book.EpubSection;
import com.mitabex.epub.model.Book.EpubSection.EpubPage;
import com.mitabex.epub.model.Book.Manifest;
import com.mitabex.epub.model.Book.Manifest.ManifestItem;
import com.mitabex.epub.model.Book.Metadata;
import com.mitabex.epub.model.Book.Metadata.MetaItem;
import com.mitabex.epub.model.Book.Metadata.MetadataElement;
import com.mitabex.epub.model.Book.Metadata.MetadataElement.ElementType;
import com.mitabex.epub.model.BookPart;
import com.mitabex.epub.model.BookPart.NavFormat;
import com.mitabex.epub.model.BookPart.NavMap;
import com.mitabex.epub.model.BookPart.NavMap.NavPoint;
import com.mitabex.epub.model.Container.DisplayOptions;
import com.mitabex.epub.model.EpubBook;
import com.mitabex.epub.model.ListMap;
import com.mitabex.epub.model.property.Flow;
import com.mitabex.epub.model.property.EpubVersion;
import com.mitabex.epub.model.property.Layout;
import com.mitabex.epub.model.property.Orientation;
import com.mitabex.epub.model.property.OrientationLock;
import com.mitabex.epub.model.property.Span;
import com.mitabex.epub.opf.BaseHandler.ParseState;

import common.core.util.TextEncoder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import lombok.SneakyThrows;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The document parser for PackageDocument.
 */
public class PackageDocumentParser extends BaseParser {
    /**
     * Target model that is filled in place; the manifest, metadata and spine objects it already
     * holds are the ones populated.
     */
    private Book packageModel;

    /**
     * Each flips from NONE to IN when its section parser runs, and parse reads them after the tree
     * pass to report a missing section.
     */
    private ParseState metadataState = ParseState.NONE;
    private ParseState manifestState = ParseState.NONE;
    private ParseState spineState = ParseState.NONE;

    /**
     * Working objects for the metadata child being read; they are cleared after each child so no
     * value leaks into the next one.
     */
    private Metadata.MetadataElement currentDcElement;
    private Metadata.MetaItem currentMeta;

    // models of parsing result.
    private ListMap<Metadata.MetadataElement.ElementType, Metadata.MetadataElement> metaData;
    private ListMap<String, Metadata.MetaItem> metaByProperty;
    /**
     * Same map as the manifest's items, keyed by item id; a later item with a repeated id replaces
     * the earlier entry.
     */
    private Map<String, Manifest.ManifestItem> manifestItems;
    private List<EpubSection.EpubPage> spineItems;
    private NavMap guide;
    private List<NavPoint> guideReferences;
    private Bindings bindings;
    /**
     * Both are filled while reading the manifest, and the last matching item wins; navHref comes
     * from the 'nav' properties token.
     */
    private String ncxHref;
    private String navHref;
    /**
     * Counts itemrefs that are not linear="no"; a spine with zero fails.
     */
    private int linearItemCount;
    /**
     * Package-wide rendition defaults. The constructor may replace layout and spread, later
     * rendition metas may replace any of them, and parseSpine then stamps them onto each itemref.
     */
    private Layout layout = Layout.defaultValue();
    private Orientation orientation = Orientation.defaultValue();
    private OrientationLock spread = OrientationLock.defaultValue();
    private Flow flow = Flow.defaultValue();

    /**
     * One shared instance handed to every spine item without its own viewport; updates are copied
     * into it rather than replacing it.
     */
    private Span defaultViewport = new Span();
    /**
     * Keyed by the refined item id with any leading '#' removed, e.g. refines="#p1" is stored
     * under "p1".
     */
    private Map<String, Span> viewportsByItemId = new HashMap<String, Span>();

    public PackageDocumentParser(ParseMode parseMode, EpubBook epub, Book packageModel) {
        super(parseMode);
        this.packageModel = packageModel;

        // If there populated values for 'Layout' and 'Spread', initialize package model with same value.
        DisplayOptions displayOptions = epub.getContainer().getDisplayOptions();
        // Only layout and spread come from the container's display options; orientation and flow
        // keep their defaults.
        if (displayOptions != null) {
            layout = displayOptions.getLayout();
            spread = displayOptions.getOrientationLock();
        }
    }

    /**
     * Carets are doubled first, so the carets added by the later replacements are not doubled
     * again; e.g. "a[b]" becomes "a^[b^]".
     */
    private String escapeCfi(String value) {
        return value
            .replace("^", "^^")
            .replace("[", "^[")
            .replace("]", "^]")
            .replace(",", "^,")
            .replace(";", "^;");
    }

    /**
     * Builds a package-relative CFI. For example, first=4, second=2 and id "c1" give
     * "epubcfi(/4/2[c1]!)", and a null id drops the bracket part.
     */
    private String buildCfi(int first, int second, String id) {
        if (id == null) return "epubcfi(/" + first + "/" + second + "!)";
        else return "epubcfi(/" + first  + "/" + second + "[" + escapeCfi(id) + "]" + "!)";
    }

    /**
     * Wraps the message in an EpubException inside an unchecked EpubRuntimeException so the
     * parsers can stop without declaring checked exceptions.
     */
    private void fail(String message) {
        throw new EpubException.EpubRuntimeException(new EpubException(message));
    }

    private void parseManifest(Element element) {
        Manifest manifest = packageModel.getManifest();

        // Marks the manifest as seen before any item is read, so an empty manifest is reported as
        // empty rather than missing.
        manifestState = ParseState.IN;
        manifest.setId(getAttribute(element, "id"));

        manifestItems = manifest.getItems();
        NodeList list = element.getChildNodes();
        for (int k = 0; k < list.getLength(); k++) {
            if (list.item(k).getNodeType() != Node.ELEMENT_NODE) continue;
            Element el = (Element) list.item(k);

            // Elements are matched by local name, so a namespace prefix on 'item' makes no
            // difference.
            if (el.getLocalName().equals("item")) {
                // The href is resolved against the package's base directory before it is stored,
                // and the escaped href below is derived from that resolved path.
                ManifestItem manifestItem = new ManifestItem(
                    getAttribute(el, "id"),
                    TextEncoder.resolvePath(packageModel.getBaseDirectory(), getAttribute(el, "href")),
                    getAttribute(el, "media-type"));

                manifestItem.setFallback(getAttribute(el, "fallback"));
                manifestItem.setMediaOverlay(getAttribute(el, "media-overlay"));

                manifestItem.setEscapedHref(TextEncoder.encode(manifestItem.getHref()));

                // The index is the map size before insertion, i.e. the zero-based position of the
                // item.
                manifestItem.setIndex(manifestItems.size());
                // Manifest items are children at step 4; the item at index 2 gets step (2+1)*2 =
                // 6, giving "/4/6[id]".
                manifestItem.setCfi(buildCfi(4, (manifestItem.getIndex() + 1) * 2, manifestItem.getId()));

                manifestItems.put(manifestItem.getId(), manifestItem);

                // set the hrefs of ncx and xhtml.
                if ("application/x-dtbncx+xml".equals(manifestItem.getMediaType())) {
                    // Recognised by media type alone, so the last NCX item in the manifest wins.
                    ncxHref = manifestItem.getHref();
                }

                String properties = getAttribute(el, "properties");
                if (properties != null) {
                    // Splitting on single spaces turns repeated spaces into empty tokens, which
                    // match nothing. Known tokens OR into bit flags, so "cover-image svg" gives
                    // 1|0x20 = 0x21, and unknown tokens are ignored.
                    String[] tokens = properties.split(" ");
                    int options = 0;
                    for (String token : tokens) {
                        if ("cover-image".equals(token)) {
                            options |= 1;
                        } else if ("mathml".equals(token)) {
                            options |= 2;
                        } else if ("nav".equals(token)) {
                            options |= 4;
                            navHref = manifestItem.getHref();
                        } else if ("remote-resources".equals(token)) {
                            options |= 8;
                        } else if ("scripted".equals(token)) {
                            options |= 0x10;
                        } else if ("svg".equals(token)) {
                            options |= 0x20;
                        } else if ("switch".equals(token)) {
                            options |= 0x40;
                        }
                    }

                    // Properties are only set when the attribute exists; otherwise the item keeps
                    // its own default.
                    manifestItem.setProperties(options);
                }
            }
        }

        // Thrown inside parse's try block, so it surfaces as parse's generic EpubParseException.
        if (manifestItems.isEmpty()) {
            fail("'manifest' must include at least one 'item' element.");
        }
    }

    /**
     * Collects Dublin Core elements and meta items into the Metadata's collections, then applies
     * rendition metas to the fields that parseSpine uses.
     */
    private void parseMetadata(Element element) {
        Metadata metadata = packageModel.getMetadata();

        metadataState = ParseState.IN;
        metaData = metadata.getElements();
        metaByProperty = metadata.getMetaItems();

        NodeList children = element.getChildNodes();
        for (int k = 0; k < children.getLength(); k++) {
            // Skips text, comment and other non-element nodes between children.
            if ((!(children.item(k) instanceof Element))) continue;
            Element child = (Element) children.item(k);

            // Matches the literal prefix "dc", not the namespace URI; DC elements under another
            // prefix fall through to the last branch.
            if ("dc".equals(child.getPrefix())) {
                String name = child.getLocalName();
                currentDcElement = new MetadataElement(name);
                currentDcElement.setId(getAttribute(child, "id"));
                currentDcElement.setLang(getAttribute(child, "xml:lang"));
                currentDcElement.setDir(getAttribute(child, "dir"));

                // Only elements with a resolved name are stored; the index is the element's
                // position among earlier elements of the same name.
                if (currentDcElement.getName() != null) {
                    // Get text value.
                    String value = getText(child);
                    currentDcElement.setValue(value);

                    // The list is fetched by name and the new element is appended to it directly,
                    // so the index recorded above is its zero-based position in that list.
                    ArrayList<MetadataElement> values = metaData.get(currentDcElement.getName());
                    currentDcElement.setIndex(values.size());
                    values.add(currentDcElement);
                }

                // Cleared so the next child starts without a leftover element.
                currentDcElement = null;
            } else if (child.getLocalName().equals("meta")) {
                String property = getAttribute(child, "property");

                // Only in STRICT mode for version 3.0 does a meta without 'property' stop parsing;
                // otherwise it is tried as the name/content form.
                if (mode == ParseMode.STRICT && packageModel.getVersion() == EpubVersion.V_3_0 && property == null)
                    fail("'meta' must have 'property' attribute.");

                // The property form takes its value from the element text, while the name/content
                // form takes it from the 'content' attribute.
                if (property != null) { // in case of version 3.0
                    currentMeta = new MetaItem(property);
                    currentMeta.setValue(getText(child));
                } else { // in case of version 2.0
                    String name = getAttribute(child, "name");
                    if (name != null) {
                        currentMeta = new MetaItem(name);
                        currentMeta.setValue(getAttribute(child, "content"));
                    }
                }

                // refines, id and scheme are read the same way for both forms.
                if (currentMeta != null) {
                    currentMeta.setRefines(getAttribute(child, "refines"));
                    currentMeta.setId(getAttribute(child, "id"));
                    currentMeta.setScheme(getAttribute(child, "scheme"));
                }

                // A meta with neither 'property' nor 'name' (e.g. http-equiv) carries no metadata.
                if (currentMeta == null) continue;

                // Metas are grouped by property, and for the name/content form the name serves as
                // the property key.
                metaByProperty.get(currentMeta.getProperty()).add(currentMeta);

                // Each rendition meta overwrites the field, so the last one in document order
                // wins.
                if ("rendition:layout".equals(currentMeta.getProperty())) {
                    layout = Layout.fromValue(currentMeta.getValue());
                }

                if ("rendition:orientation".equals(currentMeta.getProperty())) {
                    orientation = Orientation.fromValue(currentMeta.getValue());
                }

                if ("rendition:spread".equals(currentMeta.getProperty())) {
                    spread = OrientationLock.fromValue(currentMeta.getValue());
                }

                if ("rendition:flow".equals(currentMeta.getProperty())) {
                    flow = Flow.fromValue(currentMeta.getValue());
                }

                // Viewport values are parsed by TextEncoder.parseViewport.
                if ("rendition:viewport".equals(currentMeta.getProperty())) {
                    // A viewport meta with no refines updates the shared default span; one that
                    // has refines is stored for that item only.
                    if (TextUtils.isEmpty(currentMeta.getRefines())) {
                        defaultViewport.copyFrom(TextEncoder.parseViewport(currentMeta.getValue()));
                    } else {
                        // Stored as a separate span per item, so it does not touch the shared
                        // default.
                        viewportsByItemId.put(currentMeta.getRefines().replaceFirst("^#", ""),
                            TextEncoder.parseViewport(currentMeta.getValue()));
                    }
                }

                currentMeta = null;
            } else {
                // Dublin Core elements without the 'dc' prefix.
                ElementType type = ElementType.fromName(child.getLocalName());
                // Unknown local names give no type and are skipped. Elements accepted here record
                // only value and index; id, lang and dir are not read.
                if (type != null) {
                    currentDcElement = new MetadataElement(child.getLocalName());

                    if (currentDcElement.getName() != null) {

                        String value = getText(child);
                        currentDcElement.setValue(value);

                        ArrayList<MetadataElement> values = metaData.get(currentDcElement.getName());
                        currentDcElement.setIndex(values.size());
                        values.add(currentDcElement);
                    }
                }
            }
        }

        // Check Metadata elements
        if (mode == ParseMode.STRICT) {
            // These presence checks run only in STRICT mode and cover identifier, title and
            // language; the extra meta check applies only to version 3.0.
            if (metaData.get(ElementType.IDENTIFIER).isEmpty())
                fail("'metadata' must include at least one 'dc:identifier' element.");

            if (metaData.get(ElementType.TITLE).isEmpty())
                fail("'metadata' must include at least one 'dc:title' element.");

            if (metaData.get(ElementType.LANGUAGE).isEmpty())
                fail("'metadata' must include at least one 'dc:language' element.");

            // For version 3.0 there must be at least one meta item recorded in the meta
            // collection.
            if (packageModel.getVersion() == EpubVersion.V_3_0) {
                if (metaByProperty.isEmpty())
                    fail("'metadata' must include at least one 'meta' element.");
            }
        }
    }

    /**
     * Builds spine pages in document order, tying each to its manifest item and stamping the
     * rendition values gathered so far.
     */
    private void parseSpine(Element element) {
        EpubSection spine = packageModel.getSpine();
        spineState = ParseState.IN;
        spine.setId(getAttribute(element, "id"));
        spine.setToc(getAttribute(element, "toc"));
        spine.setPageProgression(getAttribute(element, "page-progression-direction"));
        spineItems = spine.getPages();

        NodeList list = element.getChildNodes();
        for (int k = 0; k < list.getLength(); k++) {
            if (list.item(k).getNodeType() != Node.ELEMENT_NODE) continue;
            Element el = (Element) list.item(k);

            if (el.getLocalName().equals("itemref")) {
                EpubPage itemRef = new EpubPage(getAttribute(el, "idref"));
                // A missing 'linear' attribute counts as linear; only "no", in any case, makes an
                // item non-linear.
                itemRef.setLinear(!"no".equalsIgnoreCase(getAttribute(el, "linear")));
                itemRef.setId(getAttribute(el, "id"));

                // These come from fields, so only rendition metas that appear before the spine in
                // the document reach the items.
                itemRef.setLayout(layout);
                itemRef.setOrientation(orientation);
                itemRef.setSpread(spread);
                itemRef.setFlow(flow);

                // manifestItems is set only when parseManifest runs, so the manifest must come
                // first. An unknown idref leaves the manifest item null.
                itemRef.setManifestItem(manifestItems.get(itemRef.getIdref()));
                itemRef.setIndex(spineItems.size());
                // Spine items are children at step 6; the first itemref with id "p1" gets
                // "epubcfi(/6/2[p1]!)".
                itemRef.setCfi(buildCfi(6, (itemRef.getIndex() + 1) * 2, itemRef.getId()));

                // An item uses its own viewport only when it has a non-empty id with an entry in
                // the map; otherwise it shares the default span.
                if (!TextUtils.isEmpty(itemRef.getId()) && viewportsByItemId.containsKey(itemRef.getId())) {
                    itemRef.setSpan(viewportsByItemId.get(itemRef.getId()));
                } else {
                    itemRef.setSpan(defaultViewport);
                }

                // Counted per itemref so the check after the loop can tell whether any linear item
                // exists.
                if (itemRef.isLinear()) linearItemCount++;

                // Parse properties
                String properties = getAttribute(el, "properties");
                // Per-item properties are applied after the package-wide values set above.
                if (properties != null) {
                    String[] tokens = properties.split(" ");

                    for (String token : tokens) {
                        // The substring offsets strip the fixed prefixes: "rendition:layout-" has
                        // 17 characters, so "rendition:layout-pre-paginated" yields
                        // "pre-paginated". Orientation uses 22 and flow uses 15.
                        if (token.startsWith("rendition:layout")) {
                            itemRef.setLayoutValue(token.substring(17)); // "rendition:layout-" -> 17
                        } else if (token.startsWith("rendition:orientation")) {
                            itemRef.setOrientationValue(token.substring(22)); // "rendition:orientation-" -> 22
                        } else if (token.startsWith("rendition:spread")) {
                            itemRef.setSpreadValue(token.substring(17)); // "rendition:spread-" -> 17
                        } else if ("rendition:page-spread-center".equals(token) ||
                            "page-spread-left".equals(token) ||
                            "page-spread-right".equals(token)) {
                            // The whole token is stored; the center token carries the "rendition:"
                            // prefix while left and right do not.
                            itemRef.setPageSpread(token);
                        } else if (token.startsWith("rendition:flow")) {
                            itemRef.setFlowValue(token.substring(15)); // "rendition:flow-" -> 15
                        }
                    }
                }

                spineItems.add(itemRef);
            }
        }

        // Thrown inside parse's try block, so it surfaces as the generic parse exception.
        if (linearItemCount == 0) {
            fail("'spine' must include at least one 'itemref(linear=yes)' elements.");
        }
    }

    /**
     * SneakyThrows lets checked exceptions pass out of parse without a throws clause.
     */
    @SneakyThrows
    public void parse(InputStream content) {
        // Reset so the linear check counts only this call's spine.
        this.linearItemCount = 0;

        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed because the code matches elements by getLocalName,
            // which DOM returns as null for elements built without namespace support.
            builderFactory.setNamespaceAware(true);
            NavHandler.disableExternalEntities(builderFactory);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            org.w3c.dom.Document document = builder.parse(content);

            Element root = null;
            NodeList list = document.getChildNodes();
            // Only element nodes at the top level are examined; if more than one is named
            // 'package', the last one is used.
            for (int k = 0; k < list.getLength(); k++) {
                if (list.item(k).getNodeType() != Node.ELEMENT_NODE) continue;

                if (list.item(k).getLocalName().equals("package")) {
                    root = (Element) list.item(k);
                }
            }

            // parse 'package'
            if (root != null) {
                // The version is read before any child section, so parseMetadata's version checks
                // and the switch below can use it.
                packageModel.setVersion(getAttribute(root, "version"));
                packageModel.setUniqueIdentifier(getAttribute(root, "unique-identifier"));
                packageModel.setPrefix(getAttribute(root, "prefix"));
                packageModel.setLang(getAttribute(root, "xml:lang"));
                packageModel.setDir(getAttribute(root, "dir"));
                packageModel.setId(getAttribute(root, "id"));

                list = root.getChildNodes();
                for (int k = 0; k < list.getLength(); k++) {
                    if (list.item(k).getNodeType() != Node.ELEMENT_NODE) continue;

                    Element el = (Element) list.item(k);
                    // Sections are dispatched in document order, which determines what state
                    // parseSpine sees.
                    if ("metadata".equals(el.getLocalName())) {
                        parseMetadata(el);
                    } else if ("manifest".equals(el.getLocalName())) {
                        parseManifest(el);
                    } else if ("spine".equals(el.getLocalName())) {
                        parseSpine(el);
                    } else if ("guide".equals(el.getLocalName())) {
                        // Guide references become nav points of a "landmarks" nav map, indexed by
                        // position, with hrefs resolved against the base directory.
                        guide = new NavMap();
                        guide.setType("landmarks");
                        guideReferences = guide.getNavPoints();

                        NodeList children = el.getChildNodes();
                        for (int i = 0; i < children.getLength(); i++) {
                            if (children.item(i).getNodeType() != Node.ELEMENT_NODE)
                                continue;

                            Element element = (Element) children.item(i);
                            if (element.getLocalName().equals("reference")) {
                                NavPoint instance = new NavPoint();
                                instance.setEpubType(getAttribute(element, "type"));
                                instance.setHref(TextEncoder.resolvePath(packageModel.getBaseDirectory(),
                                    getAttribute(element, "href")));
                                instance.setTitle(getAttribute(element, "title"));

                                instance.setIndex(guideReferences.size());
                                guideReferences.add(instance);
                            }
                        }

                        // Stored on the navigation document; the working fields are then cleared
                        // since the map now belongs to the model.
                        packageModel.getNavigationDocument().setNavMap(guide);

                        guide = null;
                        guideReferences = null;
                    } else if ("bindings".equals(el.getLocalName())) {
                        // Bindings are keyed by media type, so a repeated media type replaces the
                        // earlier handler.
                        bindings = new Bindings();
                        packageModel.setBindings(bindings);

                        NodeList children = el.getChildNodes();
                        for (int i = 0; i < children.getLength(); i++) {
                            if (children.item(i).getNodeType() != Node.ELEMENT_NODE)
                                continue;

                            Element element = (Element) children.item(i);
                            if (element.getLocalName().equals("mediaType")) {
                                MediaHandler mediaHandler = new MediaHandler(
                                    getAttribute(element, "media-type"),
                                    getAttribute(element, "handler"));
                                bindings.getMediaTypes().put(
                                    mediaHandler.getMediaType(), mediaHandler);
                            }
                        }
                    }
                }

            }

        } catch (Exception e) {
            // Any exception in the tree pass, including the section parsers' fail calls, is
            // replaced by this one with a fixed message.
            throw new EpubException.EpubParseException("An Error has occurred when parsing PackageDocument.");
        }

        // These checks sit outside the try block, so they reach the caller as EpubRuntimeException
        // with their own messages.
        if (metadataState == ParseState.NONE)
            fail("'package' must have a 'metadata' element.");

        if (manifestState == ParseState.NONE)
            fail("'package' must have a 'manifest' element.");

        if (spineState == ParseState.NONE)
            fail("'package' must have a 'spine' element.");

        // If ncx href is not detected from manifest, the spine's 'toc' attribute is used.
        String toc = packageModel.getSpine().getToc();
        // Fallback: the spine's 'toc' attribute is looked up as a manifest id; an unknown id
        // leaves ncxHref null.
        if (ncxHref == null && toc != null) {
            ManifestItem item = packageModel.getManifest().getItems().get(toc);
            ncxHref = item != null ? item.getHref() : null;
        }

        // This local variable shadows the field, which is read through this.navHref.
        String navHref = null;
        NavFormat navFormat = NavFormat.NCX;
        // Version 2.0 prefers the NCX and falls back to the nav XHTML; 3.0 prefers the nav XHTML
        // and falls back to the NCX. Other versions leave navHref null. For example, a 3.0 package
        // with both "nav.xhtml" and "toc.ncx" selects "nav.xhtml" as XHTML.
        switch (packageModel.getVersion()) {
            case V_2_0:
                navHref = ncxHref;
                if (navHref == null) {
                    navHref = this.navHref;
                    navFormat = NavFormat.XHTML;
                }
                break;
            case V_3_0:
                navHref = this.navHref;
                if (navHref != null) navFormat = NavFormat.XHTML;
                else navHref = ncxHref;
                break;
        }

        // When neither document is found, the navigation document's href and format are left as
        // they were.
        if (navHref != null) {
            BookPart part = packageModel.getNavigationDocument();
            part.setHref(navHref);
            part.setFormat(navFormat);
        }
    }

}
