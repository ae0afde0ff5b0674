package com.mitabex.epub.model;

/** A reading position: spine item, CFI, fragment, percentage and what was being done there. */
public class PageSpan {
    public int itemrefIndex;
    public String fragment;
    public String keyword;
    public EpubCFI cfi;
    public boolean highlightCfi;
    public float percentage;
    public boolean mediaOverlayPlaying;
}
