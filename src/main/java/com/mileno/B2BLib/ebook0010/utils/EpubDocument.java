package com.mileno.B2BLib.ebook0010.utils;

import com.mitabex.epub.e_2;

/**
 * Declares no members of its own; everything comes from the superclass.
 */
public class EpubDocument extends e_2 {
}
