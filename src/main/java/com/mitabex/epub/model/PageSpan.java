/*
 * A mutable record with public fields and no methods; every field keeps its Java default (0, null,
 * false) until a caller sets it.
 */
package com.mitabex.epub.model;

/** A reading position: spine item, CFI, fragment, percentage and what was being done there. */
public class PageSpan {
    public int itemrefIndex;
    public String fragmentId;
    public String keyword;
    public EpubCFI cfiRange;
    public boolean highlightCfi;
    public float progress;
    public boolean mediaOverlayPlaying;
}
