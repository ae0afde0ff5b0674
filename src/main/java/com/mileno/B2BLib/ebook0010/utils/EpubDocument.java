/*
 * Abstract subtype of the EPUB library's ResourceProvider that adds no members.
 */
package com.mileno.B2BLib.ebook0010.utils;

import com.mitabex.epub.ResourceProvider;

public abstract class EpubDocument extends ResourceProvider {
}
