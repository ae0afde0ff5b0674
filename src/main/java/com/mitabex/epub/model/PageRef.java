/*
 * An immutable hit record whose fields are set only by the constructor. The constructor checks
 * nothing, so a null CFI, or start and end outside the text, pass through unchanged. The chapter
 * index and page come from whoever ran the search; this class does not derive them from the CFI.
 */
package com.mitabex.epub.model;

/** One search hit: where it is (a CFI range in a spine item, the page in that item) and the text around it. */
public class PageRef {
    private final EpubCFI cfi;
    private final int chapterIndex;
    private final int page;
    private final String text;
    private final int start;
    private final int end;

    public PageRef(EpubCFI cfi, int chapterIndex, int page, String text, int start, int end) {
        this.cfi = cfi;
        this.chapterIndex = chapterIndex;
        this.page = page;
        this.text = text;
        this.start = start;
        this.end = end;
    }

    public EpubCFI getCfi() { return cfi; }
    public int getChapterIndex() { return chapterIndex; }
    public int getPage() { return page; }
    /** The hit with the text before and after it; start and end mark the hit in it. */
    public String getText() { return text; }
    public int getStart() { return start; }
    public int getEnd() { return end; }
}
