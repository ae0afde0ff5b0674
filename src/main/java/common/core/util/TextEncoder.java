/*
 * Stateless static string helpers for the engine: null-tolerant checks, URL and script escaping,
 * href fragment and relative path handling, MD5 hashing, and joining and parsing separated number
 * lists. Most helpers answer null or empty input with a harmless value instead of throwing. The
 * number parsers fall back to 0 on bad text, so callers get defaults rather than exceptions.
 */
package common.core.util;

import android.graphics.Rect;

import com.mitabex.epub.model.property.Span;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.xml.sax.Attributes;

/**
 * Text helpers of the EPUB engine: paths, fragments, URL and script escaping, number lists.
 */
public class TextEncoder {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    public static boolean areEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** URL-encodes as decodeURIComponent reads it back (a space is %20). */
    public static String encode(String text) {
        if (text == null) return "";
        try {
            // URLEncoder writes a space as '+', so it is swapped for %20: "a b" becomes "a%20b". A
            // literal plus is already "%2B" by then, so the replace cannot touch it.
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (Exception e) {
            // UTF-8 is always available in Java, so this fallback to the raw text is not expected
            // to run.
            return text;
        }
    }

    /** Escapes text for a double-quoted script string. */
    public static String escapeJs(String text) {
        if (text == null) return "";
        StringBuilder b = new StringBuilder();
        for (char c : text.toCharArray()) {
            // Both quote kinds and the backslash are escaped, so the result fits inside either a
            // single- or double-quoted literal.
            if (c == '"' || c == '\\' || c == '\'') b.append('\\').append(c);
            else if (c == '\n') b.append("\\n");
            else if (c == '\r') b.append("\\r");
            else if (c == '<') b.append("\\u003c");
            else b.append(c);
        }
        return b.toString();
    }

    public static String getAttribute(Element element, String name) {
        return element.getAttribute(name);
    }

    public static String getAttributeValue(Attributes attributes, String name) {
        String value = attributes.getValue(name);
        // A missing attribute stays null; a present one is trimmed.
        return value == null ? null : value.trim();
    }

    public static String getFragment(String href) {
        // Only the first '#' splits, so "a.html#x#y" gives "x#y"; a null href or one without '#'
        // gives null.
        int i = href == null ? -1 : href.indexOf('#');
        return i < 0 ? null : href.substring(i + 1);
    }

    public static String removeFragment(String href) {
        int i = href == null ? -1 : href.indexOf('#');
        // A null href comes back as null, and an href without '#' comes back unchanged.
        return i < 0 ? href : href.substring(0, i);
    }

    /** Resolves href against a base directory (or a file in it), dropping "." and "..". */
    public static String resolvePath(String base, String href) {
        if (href == null) return null;
        // Absolute URLs and root-relative paths are returned as given, fragment included.
        if (href.contains("://") || href.startsWith("/")) return href;
        String dir = base == null ? "" : base;
        // A base not ending in '/' is taken as a file and cut back to its directory:
        // "OEBPS/text/ch1.xhtml" becomes "OEBPS/text/". A base without any slash becomes "".
        if (!dir.isEmpty() && !dir.endsWith("/")) dir = dir.substring(0, dir.lastIndexOf('/') + 1);
        String fragment = getFragment(href);
        List<String> parts = new ArrayList<String>();
        // Example: base "OEBPS/text/ch1.xhtml" and href "../img/a.png#f" give
        // "OEBPS/text/../img/a.png", which walks down to "OEBPS/img/a.png". The fragment is then
        // added back as "#f". Empty segments from doubled slashes are dropped.
        for (String s : (dir + removeFragment(href)).split("/")) {
            if (s.isEmpty() || s.equals(".")) continue;
            if (s.equals("..")) {
                // A ".." above the top is ignored rather than failing, so "../../x" against "a/"
                // gives "x".
                if (!parts.isEmpty()) parts.remove(parts.size() - 1);
            } else parts.add(s);
        }
        return join(parts.toArray(new String[0]), "/") + (fragment != null ? "#" + fragment : "");
    }

    public static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes("UTF-8"));
            // Signum 1 makes the digest positive, and %032x pads it to 32 hex digits, keeping
            // leading zeros. A null text hashes the string "null".
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            // The fallback is a decimal String.hashCode, which has a different format and length
            // from the MD5 form.
            return String.valueOf(String.valueOf(text).hashCode());
        }
    }

    /** A bitmap page (jpeg, png, gif...); SVG is a document, not an image page. */
    public static boolean isImageType(String mediaType) {
        // "image/svg+xml" starts with "image/" but is excluded by the "svg" test.
        return mediaType != null && mediaType.startsWith("image/") && !mediaType.contains("svg");
    }

    public static boolean isSameRect(Rect a, Rect b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String join(String[] values, String separator) {
        StringBuilder b = new StringBuilder();
        // A null array joins to "", and a single value comes back without any separator.
        for (int i = 0; values != null && i < values.length; i++) {
            if (i > 0) b.append(separator);
            b.append(values[i]);
        }
        return b.toString();
    }

    public static String joinStrings(String[] values, String separator) {
        return join(values, separator);
    }

    public static String joinInts(int[] values, String separator) {
        String[] texts = new String[values == null ? 0 : values.length];
        for (int i = 0; i < texts.length; i++) texts[i] = String.valueOf(values[i]);
        return join(texts, separator);
    }

    public static int[] parseInts(String text, String separator) {
        // Null or empty text gives null, not an empty array. split takes a regex, so the separator
        // is read as a pattern. Example: "1, 2,x" with "," gives [1, 2, 0].
        if (isEmpty(text)) return null;
        String[] parts = text.split(separator);
        int[] values = new int[parts.length];
        for (int i = 0; i < parts.length; i++) values[i] = toInt(parts[i].trim());
        return values;
    }

    /** "width=600, height=800" as a Span of start = width, end = height. */
    public static Span parseViewport(String text) {
        Span span = new Span();
        if (text == null) return span;
        // Pairs split on ',' or ';'. Keys other than width and height, and pairs without exactly
        // one '=', are skipped. A missing width or height keeps the Span's default.
        for (String pair : text.split("[,;]")) {
            String[] kv = pair.split("=");
            if (kv.length != 2) continue;
            if ("width".equals(kv[0].trim())) span.start = toInt(kv[1].trim());
            else if ("height".equals(kv[0].trim())) span.end = toInt(kv[1].trim());
        }
        return span;
    }

    public static boolean toBoolean(String text) {
        // Only "true" in any case, or "1", counts as true; null and everything else give false.
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    public static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            // Falls back to parsing as a float and truncating, so "12.7" gives 12; null or text
            // that is neither gives 0.
            return (int) toFloat(text);
        }
    }

    public static float toFloat(String text) {
        try {
            return Float.parseFloat(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }
}
