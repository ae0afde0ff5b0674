/*
 * An immutable triple of rendition values fixed at construction; the fields are public and final,
 * and null is accepted for any of them.
 */
package com.mitabex.epub.model.property;

/** The rendition settings a reader shows a publication with: its layout, page direction and spread. */
public class Settings {
    public final Layout layout;
    public final PageDirection direction;
    public final OrientationLock spread;

    public Settings(Layout layout, PageDirection direction, OrientationLock spread) {
        this.layout = layout;
        this.direction = direction;
        this.spread = spread;
    }
}
