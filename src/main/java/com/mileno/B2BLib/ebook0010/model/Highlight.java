package com.mileno.B2BLib.ebook0010.model;

/**
 * A highlight of the EPUB viewer's bookmark list; the list holds none yet (BookmarkAdapter).
 */
public class Highlight {
}
