/*
 * Holds a package's navigation document: its href, whether it is NCX or XHTML, and its navs keyed
 * by epub:type in insertion order. The toc, page-list and landmarks navs use fixed keys. Each nav
 * entry carries spine and page positions that pagination fills in, and compareTo sorts entries by
 * book page.
 */
package com.mitabex.epub.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The navigation document of a package (EPUB 3 nav or EPUB 2 NCX): its navs by epub:type. */
public class BookPart {
    public enum NavFormat { NCX, XHTML }

    private String href;
    /**
     * Defaults to NCX until setFormat is called.
     */
    private NavFormat format = NavFormat.NCX;
    private final Map<String, NavMap> navMaps = new LinkedHashMap<String, NavMap>();

    public String getHref() { return href; }
    public void setHref(String href) { this.href = href; }
    public NavFormat getFormat() { return format; }
    public void setFormat(NavFormat format) { this.format = format; }
    public Map<String, NavMap> getNavMaps() { return navMaps; }

    /** The folder of the navigation document, against which its links resolve. */
    public String getBasePath() {
        // Same rule as the package base folder: "nav/nav.xhtml" gives "nav/", while a name without
        // a slash or a null href gives "".
        int i = href == null ? -1 : href.lastIndexOf('/');
        return i < 0 ? "" : href.substring(0, i + 1);
    }

    public void putNavMap(String type, NavMap map) {
        navMaps.put(type, map);
    }

    /**
     * Keys the map by its own type, so a map with an unset type is stored under the null key;
     * either put method replaces an earlier map with the same key.
     */
    public void setNavMap(NavMap map) {
        navMaps.put(map.getType(), map);
    }

    /**
     * toc, page-list and landmarks use fixed keys, so a map stored through setNavMap is found here
     * only when its type is exactly that string.
     */
    public NavMap getToc() { return navMaps.get("toc"); }
    public void setToc(NavMap toc) { navMaps.put("toc", toc); }
    public void setPageList(NavMap pageList) { navMaps.put("page-list", pageList); }
    public NavMap getLandmarks() { return navMaps.get("landmarks"); }

    /** One nav: toc, page-list or landmarks. */
    public static class NavMap {
        private String type;
        private String heading;
        private final List<NavPoint> navPoints = new ArrayList<NavPoint>();

        public String getType() { return type; }
        public void setType(String type) { this.type = type; }
        public String getHeading() { return heading; }
        public void setHeading(String heading) { this.heading = heading; }
        public List<NavPoint> getNavPoints() { return navPoints; }

        public static class NavPoint implements Comparable<NavPoint> {
            private String epubType;
            private String title;
            private String href;
            private String fragment;
            private String encodedHref;
            private int depth;
            private int index;
            /**
             * pageOrder and pageInItem stay -1 until pagination sets them, which marks the entry
             * as unresolved.
             */
            private int pageOrder = -1;
            private int pageInItem = -1;
            private int position;

            public String getEpubType() { return epubType; }
            public void setEpubType(String epubType) { this.epubType = epubType; }
            public String getTitle() { return title; }
            public void setTitle(String title) { this.title = title; }
            public String getHref() { return href; }
            public void setHref(String href) { this.href = href; }
            /** The fragment of the entry's href when none was set. */
            public String getFragment() {
                // The fragment is taken from the href only when none was set: "ch1.xhtml#sec2"
                // gives "sec2", and an href without '#' leaves the stored null.
                if (fragment == null && href != null && href.indexOf('#') >= 0) return href.substring(href.indexOf('#') + 1);
                return fragment;
            }
            public void setFragment(String fragment) { this.fragment = fragment; }
            public String getEncodedHref() { return encodedHref; }
            public void setEncodedHref(String encodedHref) { this.encodedHref = encodedHref; }
            public int getDepth() { return depth; }
            public void setDepth(int depth) { this.depth = depth; }
            public int getIndex() { return index; }
            public void setIndex(int index) { this.index = index; }
            /** The spine index that the entry points into, -1 if none. */
            public int getPageOrder() { return pageOrder; }
            public void setPageOrder(int pageOrder) { this.pageOrder = pageOrder; }
            /** The page of its spine item that the entry's fragment lies on, from 1 (-1 unknown). */
            public int getPageInItem() { return pageInItem; }
            public void setPageInItem(int pageInItem) { this.pageInItem = pageInItem; }
            /** The page of the whole book, set when pagination ends. */
            public int getPosition() { return position; }
            public void setPosition(int position) { this.position = position; }

            @Override
            public int compareTo(NavPoint other) { return position - other.position; }
        }
    }
}
