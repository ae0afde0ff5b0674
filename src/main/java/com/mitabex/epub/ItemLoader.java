/*
 * Fills in the viewport of fixed-layout spine pages that have no width yet. It fetches each page's
 * markup from its resolved URL and reads width and height from the viewport meta tag. parse only
 * gathers sizes into a map, and save then writes them onto the pages, so save must follow parse.
 */
package com.mitabex.epub;

import com.mitabex.epub.model.Book.EpubSection.EpubPage;
import com.mitabex.epub.model.property.Layout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the viewport of the fixed-layout spine items that the package gives none for, from the
 * page's own {@code <meta name="viewport" content="width=W, height=H">}, through the local server.
 */
class ItemLoader {
    private static final Pattern VIEWPORT = Pattern.compile("<meta[^>]*name=[\"']viewport[\"'][^>]*>", Pattern.CASE_INSENSITIVE);
    private static final Pattern SIZE = Pattern.compile("(width|height)\\s*=\\s*(\\d+)", Pattern.CASE_INSENSITIVE);

    private final EpubProvider provider;
    private final List<EpubPage> pages;
    private final Map<EpubPage, int[]> viewports = new HashMap<EpubPage, int[]>();

    ItemLoader(EpubProvider provider, List<EpubPage> pages) {
        this.provider = provider;
        this.pages = pages;
    }

    void parse() {
        for (EpubPage page : pages) {
            // Only pre-paginated pages with a manifest item and no width above 0 are read, so a
            // viewport the package already gave is never replaced.
            if (page.getLayout() != Layout.PRE_PAGINATED || page.getWidth() > 0 || page.getItem() == null)
                continue;
            // A failed read yields an empty string, so find fails and the page is skipped.
            Matcher meta = VIEWPORT.matcher(read(page.getItem().getHref()));
            if (!meta.find())
                continue;
            int[] size = new int[2];
            Matcher m = SIZE.matcher(meta.group());
            // Index 0 takes width and 1 takes height: content="width=1200, height=1600" gives
            // {1200, 1600}. A missing dimension stays 0, and a repeated one keeps its last value.
            while (m.find())
                size["width".equalsIgnoreCase(m.group(1)) ? 0 : 1] = Integer.parseInt(m.group(2));
            viewports.put(page, size);
        }
    }

    void save() {
        for (Map.Entry<EpubPage, int[]> entry : viewports.entrySet())
            entry.getKey().setRenditionViewport(entry.getValue()[0], entry.getValue()[1]);
    }

    private String read(String href) {
        try (InputStream in = new URL(provider.resolveUrl(URLEncoder.encode(href, "utf-8"))).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reading stops once read returns 0 or less, and the bytes are then decoded as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toString("utf-8");
        } catch (Exception e) {
            return "";
        }
    }
}
