/*
 * Parses a CFI string once, in the constructor, into its spine step and the two ends of its range.
 * It then answers whether an itemref id or another CFI falls in the same spine item by comparing
 * spine steps as text.
 */
package com.mitabex.epub.model;

/**
 * An EPUB canonical fragment identifier, "epubcfi(base!path)" or a range "epubcfi(base!path,start,end)".
 * Base is the spine step ("/6/4[id]"), start and end the full CFIs of the range's ends.
 */
public class EpubCFI {
    public static class EpubCFIException extends Exception {
        public EpubCFIException(String message) { super(message); }
    }

    private final String value;
    private final String base;
    private final String start;
    private final String end;

    public EpubCFI(String value) throws EpubCFIException {
        if (value == null || !value.startsWith("epubcfi(") || !value.endsWith(")"))
            throw new EpubCFIException("not a cfi: " + value);
        this.value = value;
        // 8 is the length of "epubcfi("; cutting it and the closing parenthesis leaves the body.
        String body = value.substring(8, value.length() - 1);
        // Example: "epubcfi(/6/4[c1]!/4/2,/1:0,/1:5)" splits into "/6/4[c1]!/4/2", "/1:0" and
        // "/1:5", so start becomes "epubcfi(/6/4[c1]!/4/2/1:0)" and base "/6/4[c1]". Any other
        // part count is treated as a single point.
        String[] parts = body.split(",");
        int bang = parts[0].indexOf('!');
        // Without a '!' the whole first part counts as the spine step.
        this.base = bang < 0 ? parts[0] : parts[0].substring(0, bang);
        if (parts.length == 3) {
            this.start = "epubcfi(" + parts[0] + parts[1] + ")";
            this.end = "epubcfi(" + parts[0] + parts[2] + ")";
        } else {
            this.start = value;
            this.end = value;
        }
    }

    public String getBase() { return base; }
    public String getStart() { return start; }
    public String getEnd() { return end; }

    /** Whether the spine step names this itemref id. */
    public boolean matches(String idref) {
        // A plain substring test, so the bracketed id may appear anywhere in the spine step.
        return idref != null && base.contains("[" + idref + "]");
    }

    /** Whether the other CFI lies in the same spine item as this one. */
    public boolean contains(EpubCFI other) {
        return other != null && base.equals(other.base);
    }

    @Override
    public String toString() { return value; }
}
