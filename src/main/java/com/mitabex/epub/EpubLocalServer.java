/*
 * Serves one EPUB publication to an embedded web view through an HTTP server on the loopback
 * interface. run() picks a free port, builds placeholder base URLs and starts the server with this
 * object as its Container. loadPublication() then fills the manifest, spine and font-key state and
 * rebases the URLs on the publication id. Every request enters handle(), which routes it by its
 * first two path segments: to book content read through the ResourceProvider, to bundled app
 * assets, to a delegated ContentWriter, or to a POST proxy. Spine pages are rewritten to inject
 * styles, a viewport meta tag and an init script built from settings, query parameters and saved
 * text inputs. clear() stops the server and returns the port to the shared static set.
 */
package com.mitabex.epub;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.simpleframework.http.Part;
import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.Status;
import org.simpleframework.http.core.Container;
import org.simpleframework.http.core.ContainerServer;
import org.simpleframework.transport.Server;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.mitabex.epub.model.Book;
import com.mitabex.epub.model.Book.Bindings.MediaHandler;
import com.mitabex.epub.model.Book.Manifest.ManifestItem;
import com.mitabex.epub.model.Book.EpubSection.EpubPage;
import com.mitabex.epub.model.Container.Encryption.EncryptedResource;
import com.mitabex.epub.model.EpubBook;
import com.mitabex.epub.model.TextChangeRecord;
import com.mitabex.epub.model.property.EpubVersion;
import com.mitabex.epub.model.property.Layout;

import common.core.util.Logger;
import common.core.util.TextEncoder;

/**
 * Holds the tables of one publication at a time. loadPublication replaces them and handle reads
 * them on every request. When serializePageRequests is set, page serving locks on this object,
 * which is the same monitor clear() takes.
 */
class EpubLocalServer implements EpubProvider, Container
{
    /**
     * Kept in spine order, because the nel_ii query parameter selects a page by its position in
     * this list.
     */
    private List<EpubPage> spinePages = new ArrayList<EpubPage>();
    /**
     * Looked up by manifest id when a manifest item names a fallback item.
     */
    private Map<String, ManifestItem> itemsById = new HashMap<String, Book.Manifest.ManifestItem>();
    /**
     * Keyed by href exactly as written in the manifest, and matched against the decoded request
     * path with its prefix segments and leading slash removed.
     */
    private Map<String, ManifestItem> itemsByHref = new HashMap<String, ManifestItem>();
    /**
     * Paths taken from the container's encryption entries. A font at one of these paths has its
     * leading bytes XORed with fontKey before it is sent.
     */
    private Set<String> obfuscatedPaths = new HashSet<String>();
    /**
     * The SHA-1 digest of the book's unique id with all whitespace removed, so it is 20 bytes
     * long. It stays null when the id is empty, which turns off font decoding.
     */
    private byte[] fontKey;
    
    private Context context;
    /**
     * Opens the publication's resources. It is nulled by clear(), and after that handle answers
     * every request with 500.
     */
    private ResourceProvider drm;
    /**
     * The same object as the TaskListener given to the constructor, which must be an
     * EpubLibraryDatabase. It supplies the saved text inputs for each page.
     */
    private EpubLibraryDatabase database;

    private UrlRewriter urlRewriter;
    /**
     * Receives requests under the sdcardDir root. When it is null, such requests get an empty body
     * with status 200.
     */
    private ContentWriter fallbackHandler;

    /**
     * Set by loadPublication. With htmlContentTypeByFileExtension on, EPUB 2.0 serves .html files
     * as text/html.
     */
    private EpubVersion epubVersion;
    /**
     * Created by run() and closed by clear() after the connection and the server.
     */
    private org.simpleframework.util.buffer.Allocator bufferPool;
    private Server httpServer;
    private org.simpleframework.transport.connect.Connection serverConnection;
    /**
     * Built once in the constructor and placed at the start of every injected inline script.
     */
    private String initScript;

    /**
     * Stays 0 until run() reserves a port through getAvailablePort.
     */
    private int port;
    private EpubOptions settings;
    private String pageBaseUrl;
    /**
     * Holds at most one binding line. When several bindings qualify, the last one visited wins.
     */
    private String bindingScript;
    private String assetBaseUrl;
    private String scriptUrl;
    private String cssUrl;

    /**
     * Created on the first proxied POST and reused for later ones.
     */
    private RequestQueue requestQueue;

    /*
     * 사용 중인 포트 번호를 정적 변수로 관리해서, 각 인스턴스가 고유한 포트 번호를 사용하도록 함. 
     */
    public static final Set<Integer> usedPorts = new HashSet<Integer>();

    /**
     * handle compares each prefix with the first two path segments, so each prefix must span
     * exactly two segments. The third segment is the publication id (or "p") and is dropped before
     * the resource path is used.
     */
    private final static String pagePathPrefix = "/d3o6n7g" + versionDir;
    private final static String assetPathPrefix = "/m0i4n1" + versionDir;
    /**
     * The extension fallback used by getMimeType. serveContentFile also uses its values to decide
     * whether a manifest fallback is needed.
     */
    private final static Map<String, String> mimeTypes;
    /**
     * Recognises fonts by response type when deciding whether to decode leading bytes. ttf and otf
     * share one value, so the value checks match either.
     */
    private final static Map<String, String> fontMimeTypes;
    
    /**
     * The font types are filled first so that putAll copies them into the general table.
     */
    static 
    {
        fontMimeTypes = new HashMap<String, String>();
        fontMimeTypes.put("ttf", "application/vnd.ms-opentype");
        fontMimeTypes.put("otf", "application/vnd.ms-opentype");
        fontMimeTypes.put("woff", "application/font-woff");
        
        mimeTypes = new HashMap<String, String>();
        mimeTypes.putAll(fontMimeTypes);
        mimeTypes.put("gif", "image/gif");
        mimeTypes.put("jpg", "image/jpeg");
        mimeTypes.put("png", "image/png");
        mimeTypes.put("svg", "image/svg+xml");
        mimeTypes.put("xhtml", "application/xhtml+xml");
        mimeTypes.put("ncx", "application/x-dtbncx+xml");
        mimeTypes.put("smil", "application/smil+xml");
        mimeTypes.put("pls", "application/pls+xml");
        mimeTypes.put("mp3", "audio/mpeg");
        mimeTypes.put("mp4", "audio/mp4");
        mimeTypes.put("css", "text/css");
        mimeTypes.put("js", "text/javascript");
    }

    /**
     * Only validates its arguments and builds the init script. Nothing listens until run() is
     * called.
     */
    public EpubLocalServer(Context context, ResourceProvider reader, TaskListener listener, EpubOptions settings) throws EpubException.EpubProviderException
    {
        context.getPackageName();
        context.getAssets();
    	this.context = context;
    	drm = reader;
        this.settings = settings;
    	
    	if(drm == null)
    	{
    		throw new EpubException.EpubProviderException("EpubDRM is null");
    	}

        // The database is reached through the listener argument, so any other TaskListener type is
        // rejected here.
        if(listener instanceof EpubLibraryDatabase == false)
        {
            throw new EpubException.EpubProviderException("invalid db instance.");
        }

        database = (EpubLibraryDatabase) listener;

        // Settings are written into JavaScript literals. For example, activeClassName "hl" gives
        // namo.mediaOverlayActiveClass = "hl";, and null gives the bare literal null.
        StringBuilder builder = new StringBuilder();
        builder.append("navigator.epubReadingSystem.version = \"2.4.2\";\n");
        
        int sdkInt = Build.VERSION.SDK_INT;
        
        builder.append("namo.sdkInt = " + sdkInt + ";\n");
        builder.append("namo.debug = " + Logger.debug + ";\n");
        builder.append("namo.useAudioAutoplay = " + settings.useAudioAutoplay + ";\n");
        builder.append("namo.useVideoAutoplay = " + settings.useVideoAutoplay + ";\n");
        builder.append("namo.mediaOverlayActiveClass = " + (settings.activeClassName == null ? "null" : "\"" + settings.activeClassName + "\"") + ";\n");
        builder.append("namo.mediaOverlayPlaybackActiveClass = " + (settings.playbackActiveClassName != null ? "\"" + settings.playbackActiveClassName + "\"" : "null") + ";\n");

        // Below KITKAT, the page sees window.webkitRequestFileSystem as undefined.
        if(sdkInt < Build.VERSION_CODES.KITKAT)
        {
            builder.append("window.webkitRequestFileSystem = undefined;\n");
        }
        
        // Later changes to settings don't alter this string, because it is built only here.
        initScript = builder.toString();
    }

    /*
     * file의 Mimetype을 구한다. 
     * manifest에 있는 Mimetype을 사용 하거나 
     * excention을 구한 후에 Mimetype정보를 구한다. 
     */
    private String getMimeType(String href)
	{
        // Has three routes. With htmlContentTypeByFileExtension on, only .html, .xhtml and .xml
        // get a type here, and everything else falls through to the extension table. With it off,
        // an HTML manifest media type is used as is, and otherwise URLConnection guesses from the
        // name. For example, with the flag on, "ch1.html" gives text/html for EPUB 2.0 and
        // application/xhtml+xml otherwise, while "cover.jpg" gives null here and then image/jpeg
        // from the table.
        ManifestItem item = itemsByHref.get(href);
        String mimeType = settings.htmlContentTypeByFileExtension ? "application/xhtml+xml" : null;
        String defaultMimeType = "text/html";

        if(settings.htmlContentTypeByFileExtension)
        {
            String extension = getFileExtension(href);

            if (extension != null)
            {
                extension = extension.toLowerCase(); // 소문자로 변경.
            }

            if("html".equals(extension) == true)
            {
                if(epubVersion == EpubVersion.V_2_0)
                {
                    mimeType = "text/html";
                }
            }
            else if ("xhtml".equals(extension) == true || "xml".equals(extension) == true)
            {
                // do nothing
            }
            else
            {
                mimeType = null;
            }
        }
        else if(item != null && ("text/html".equals(item.getMediaType()) || "application/xhtml+xml".equals(item.getMediaType())))
        {
        	mimeType = item.getMediaType();
        }
		else
		{
			mimeType = URLConnection.guessContentTypeFromName(href);
		}

        // Also covers extensions such as woff, ncx or smil when URLConnection returns null for
        // them.
        if (mimeType == null)
        {
            String extension = getFileExtension(href);

            if(extension != null && mimeTypes.containsKey(extension))
            {
                mimeType = mimeTypes.get(extension);
            }
        }

        // Anything still unknown or empty is sent as text/html.
        if(TextUtils.isEmpty(mimeType) == true)
        {
            mimeType = defaultMimeType;
        }

        return mimeType;
    }

    /**
     * Returns the text after the last dot, lower-cased in the default locale. It returns null when
     * there is no dot or href is null (the NullPointerException is swallowed). Examples:
     * "OEBPS/ch1.XHTML" gives "xhtml", "a.b/c" gives "b/c", and "name." gives "".
     */
    private String getFileExtension(String href)
    {
        String fileExtension = null;

        try
        {
            if(href.contains("."))
            {
                fileExtension = href.substring(href.lastIndexOf(".") + 1).toLowerCase(Locale.getDefault());
            }
        }
        catch (Exception e)
        {
            // do nothing
        }
		return fileExtension;
    }

    /**
     * Streams a file bundled in the app's assets. path is relative to the assets root once handle
     * has stripped the prefix and id segments. Content-Length is set to the number of bytes
     * actually copied.
     */
    private void serveAssetFile(Request req, Response resp, OutputStream os, String path) throws Exception 
    {
        String contentType = getMimeType(path);

        resp.setContentType(contentType);
        if(path.endsWith(".js") && Logger.debug) 
        {

		}
        
		AssetManager assetManager = context.getAssets();
		BufferedInputStream in = null;
		
		try
        {
        	in = new BufferedInputStream(assetManager.open(path));
			byte[] buf = new byte[8 * 1024];
			long contentLength = 0;
			int read = 0;
			
            while((read = in.read(buf, 0, buf.length)) != -1)
            {
            	contentLength += read;
				os.write(buf, 0, read);
			}
            
            resp.setContentLength(contentLength);
		}
        finally 
		{
			// A failure to close is ignored, so it can't replace an exception thrown while
			// copying.
			if(in != null) 
			{
				try 
				{
					in.close();
				} 
				catch (Exception e) 
				{
					// do nothing.
				}
			}
		}
	}

    /**
     * Resolves the type, swaps in a manifest fallback if one is needed, and opens the resource
     * through drm. The response is then one of: a rewritten page, when nel_ii names a linear spine
     * page; a byte range; a font with decoded leading bytes; or a plain copy.
     */
    private void serveContentFile(Request req, Response resp, OutputStream os, String path) throws Exception
	{
        String mimeType = getMimeType(path);

        // The fallback is tried only when the resolved type is not a value of the table. For
        // example, a "text/html" chapter whose manifest item has fallback "x2" is served from x2's
        // href, with x2's type. application/xhtml+xml is in the table, so .xhtml files keep their
        // own content.
        if (mimeTypes.containsValue(mimeType) == false)
        {
			ManifestItem item = itemsByHref.get(path);
			
			if (item != null && TextUtils.isEmpty(item.getFallback()) == false) 
			{
				ManifestItem fallbackItem = itemsById.get(item.getFallback());
				
				if (fallbackItem != null) 
				{
					path = fallbackItem.getHref();
					mimeType = getMimeType(path);
				}
			}
		}

		// A null stream becomes FileNotFoundException, which handle turns into 404.
		ResourceProvider.ResourceStream stream = drm != null ? drm.open(path) : null;
		
		if(stream == null) 
		{
            throw new FileNotFoundException(path);
		}

		// Read before any bytes are consumed. It is the total used in the Range arithmetic and the
		// bound of the font-decoding loop.
		long contentLength = stream.length();
		BufferedInputStream in = new BufferedInputStream(stream);

		try
        {
			resp.setContentType(mimeType);

			EpubPage page = null;
			// nel_ii indexes spinePages. An index outside the list makes ArrayList.get throw, and
			// handle reports that as 500.
			String pageIndex = req.getParameter("nel_ii");

			if (TextUtils.isEmpty(pageIndex) == false)
            {
                page = spinePages.get(TextEncoder.toInt(pageIndex));

                if (page != null)
                {
                    if (page.isLinear() == false || page.getItem() == null) // nonlinear이거나 item이 없으면 사용하지 않는다.
                    {
						page = null;
					}
				}
			}

			if (page != null)
            {
				// Chooses the rewrite by the spine item's own media type, not by the response
				// type. An image page is synthesized and ignores the source stream. The last
				// argument to serveHtmlPage is true only for text/html, and it makes the injected
				// blocks use comment-wrapped CDATA markers.
				String type = page.getItem().getMediaType().toLowerCase(Locale.ENGLISH);

                if (TextEncoder.isImageType(type) == true) // 이미지 페이지로 바꿈.
                {
					serveImagePage(req, resp, os, page);
				}
                else if("image/svg+xml".equals(type) == true) // SVG 페이지에 스크립트를 추가한다.
				{
					serveSvgPage(req, resp, in, os, page);
				}
                else
                {
                    serveHtmlPage(req, resp, in, os, page, "text/html".equals(mimeType));
				}
			}
            else
            {
				long contentOffset = 0;
				// Range handling applies only to resources that are not rewritten pages.
				String range = req.getValue("Range");

				if(range != null) // range 요청을 처리.
                {
                    // The status becomes 206 as soon as a Range header is present, before the
                    // header is parsed.
                    Status status = Status.PARTIAL_CONTENT;
                    StringTokenizer tokens;
                    
                    resp.setCode(status.code);
                    resp.setDescription(status.description);

					// Splits "bytes=spec" at "=". With contentLength 1000: "bytes=200-499" gives
					// 200..499; "bytes=-100" gives the last 100 bytes, 900..999; and "bytes=500-"
					// gives 500..999.
					tokens = new StringTokenizer(range, "=");

                    if (tokens.countTokens() == 2)
                    {
                        String key = tokens.nextToken();
                        long starts = 0;
						long ends = 0 ;
						long length = 0;

						if (key.equals("bytes"))
                        {
                            int count;
                            String measure = tokens.nextToken();
                            
                            tokens = new StringTokenizer(measure, "-");
                            count = tokens.countTokens();

                            if(count == 1)
                            {
                                if(measure.startsWith("-"))
                                {
                                    starts = contentLength - Long.parseLong(tokens.nextToken());
                                    ends = contentLength - 1;
                                }
                                else if(measure.endsWith("-"))
                                {
                                    starts = Long.parseLong(tokens.nextToken());
                                    ends = contentLength - 1;
                                }
                                else
                                {
                                    starts = Long.parseLong(tokens.nextToken());
                                }
                            }
                            else if(count == 2)
                            {
                                starts = Long.parseLong(tokens.nextToken());
                                ends = Long.parseLong(tokens.nextToken());
                            }
						}

                        // For example, 200..499 of 1000 sends Content-Range "bytes 200-499/1000",
                        // and from this point contentLength means the 300 bytes of the range.
                        String contentRange = "bytes " + starts + "-" + ends + "/" + contentLength;

                        resp.setValue("Content-Range", contentRange);

                        length = ends - starts + 1;
                        contentOffset = starts;
                        contentLength = length;
					}
				}

                // Equals the range length when a Range header was parsed, and the full resource
                // length otherwise.
                resp.setContentLength(contentLength);

                byte[] buffer = new byte[8 * 1024];
                
				if(range != null)
                {
                    // skip may skip fewer bytes than asked, so the loop repeats with the remainder
                    // until skip returns 0. For an offset of 200, skips of 128 and then 72 bring
                    // the offset to 0, and skip(0) ends the loop.
                    while(true)
                    {
                        long skipped = in.skip(contentOffset);

                        if(skipped == 0)
                        {
                            break;
                        }
                        
                        if(skipped > 0)
                        {
                            contentOffset -= skipped;
                        }
                    }

                    int read;
					long readBytes = 0;

					// Stops once the range length has been written, trimming the last buffer. For
					// example, with 300 bytes wanted and a first read of 8192, extraBytes is 7892,
					// so only 300 bytes are written.
					while((read = in.read(buffer, 0, buffer.length)) != -1)
                    {
                        readBytes += read;
                        
                        long extraBytes = readBytes - contentLength;
                        
                        if(extraBytes > 0)
                        {
                            os.write(buffer, 0, read - (int) extraBytes);
                            break;
                        }

                        os.write(buffer, 0, read);
                    }
				}
                else if(fontMimeTypes.containsValue(mimeType) && obfuscatedPaths.contains(path) && fontKey != null)
                {
                    // Reads one byte at a time for the first 1040 bytes, or fewer if the file is
                    // shorter. Each byte is XORed with the key, cycled by index, so bytes 0 and 20
                    // both use fontKey[0] when the key is 20 bytes long.
                    int maxBytesToDecrypt = 1040;
                    int i = 0;
                    byte[] inBuf = new byte[1];
                    
					while (i < maxBytesToDecrypt && i < contentLength)
					{
						in.read(inBuf, 0, 1);
						os.write(inBuf[0] ^ fontKey[i % fontKey.length]);
						i++;
					}

                    int read;
                    
                    // The bytes after the decoded head are copied unchanged.
                    while((read = in.read(buffer, 0, buffer.length)) != -1)
                    {
                        os.write(buffer, 0, read);
                    }
				}
                else
                {
                    int read;
                    
                    while((read = in.read(buffer, 0, buffer.length)) != -1)
                    {
                        os.write(buffer, 0, read);
                    }
				}
			}
		}
        finally
        {
			// Closing the BufferedInputStream also closes the ResourceStream it wraps.
			if(in != null) 
			{

				try 
				{
					in.close();
				} 
				catch (Exception e) 
				{
					// do nothing.
				}
			}
		}
	}

    /**
     * Wraps the spine image in a minimal XHTML page so that it gets the same viewport, styles and
     * scripts as text pages. The response type is set to application/xhtml+xml whatever the caller
     * resolved.
     */
    private void serveImagePage(Request req, Response resp, OutputStream os, EpubPage page) throws IOException
	{
		String content = null;
		resp.setContentType("application/xhtml+xml");

        StringBuilder builder = new StringBuilder();
        builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        builder.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xmlns:xml=\"http://www.w3.org/XML/1998/namespace\"");
        builder.append("xmlns:epub=\"http://www.idpf.org/2007/ops\">");
        builder.append("<head>");
        builder.append("<meta charset=\"utf-8\" />");
        builder.append("<title></title>");

        // Passes false as the CDATA flag, so the injected blocks use bare CDATA markers, which the
        // XHTML parser reads as CDATA sections.
        appendViewportMeta(req, builder, page, false);
        appendStyles(req, builder, page, false, false);
        appendScripts(req, builder, page, false, false);

        builder.append("</head>");
        builder.append("<body style=\"margin:0px;padding:0px\">");
        builder.append("<img id=\"image\" src=\"" + page.getItem().getPath() + "\" />");
        builder.append("</body>");
        builder.append("</html>");

        content = builder.toString();

        // Encodes the page to UTF-8 and writes it in 8 KiB slices. For example, 20000 bytes go out
        // as 8192, 8192 and 3616.
        byte[] buffer = content.getBytes("utf-8"); // 바이트로 변환한다.
        int bufferLength = buffer.length;
        int chunkSize = 8 * 1024;
        
        for(int i = 0; bufferLength - i > 0; i += chunkSize)
        {
        	os.write(buffer, i, (bufferLength - i) > chunkSize ? chunkSize : (bufferLength - i));
        }
        
        resp.setContentLength(buffer.length);
	}

    /**
     * Buffers decoded text until the first opening svg tag that carries viewBox or width appears.
     * It then writes the text before the tag, the tag itself, the injected scripts and the rest of
     * the buffer, and later chunks pass straight through. If no such tag ever appears, nothing is
     * written and Content-Length is 0.
     */
    private void serveSvgPage(Request req, Response resp, BufferedInputStream in, OutputStream os, EpubPage page) throws IOException
    {
		long contentLength = 0;
		InputStreamReader reader = null;
		StringBuilder svgBuilder = new StringBuilder();
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[8 * 1024];
		int len = 0;
		boolean svgRewritten = false;
        
		try 
		{
			reader = new InputStreamReader(new BufferedInputStream(in), "utf-8");

            while((len = reader.read(buffer, 0, buffer.length)) != -1)
            {
				byte[] bytes = null;

				if (svgRewritten) 
				{
                    String value = new StringBuilder().append(buffer, 0, len).toString();
					bytes = value.getBytes("utf-8");
				} 
				else 
				{
					svgBuilder.append(buffer, 0, len);
					// The pattern runs again over the whole accumulated buffer after each read, so
					// a tag split across two 8 KiB reads is still found. Both the tag name and the
					// attribute names match in any case.
					Matcher matcher = Pattern.compile("<svg[^>]*(viewBox|width)[^>]*>", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(svgBuilder);

                    if (matcher.find())
                    {
                        builder.append(svgBuilder, 0, matcher.start()); // <svg 까지의 데이터를 복사한다.
                        builder.append(matcher.group(0)); // <svg>
                        // Passing true selects SVG script elements, an external one using
                        // xlink:href and an inline one with application/ecmascript.
                        appendScripts(req, builder, page, true, false);
                        builder.append(svgBuilder, matcher.end(), svgBuilder.length()); // <svg> 태그 이후의 데이터를 복사한다.
                        String value = builder.toString();
						bytes = value.getBytes("utf-8");
						svgRewritten = true;
					} 
					else 
					{
						// Nothing is written while the tag is missing, so the whole document up to
						// the tag stays in memory.
						continue; // buffer를 새로 채워서 read 하기 위해서 대기한다.
					}
				}

				int i = 0;
				while(bytes.length - i > 0)
				{
					os.write(bytes, i, (bytes.length - i) > 8 * 1024 ? 8 * 1024 : (bytes.length - i));
					i += 8 * 1024;
				}

				// Counts the re-encoded bytes actually written, so Content-Length matches the
				// rewritten body and not the source length.
				contentLength += bytes.length;
			}
            
            resp.setContentLength(contentLength);
		}
        finally
        {
			if (reader != null) 
			{
				try 
				{
					reader.close();
				} 
				catch (IOException e) 
				{
					// do nothing.
				}
			}
		}
	}

    /**
     * Works like serveSvgPage but waits for a complete head element. The new head holds the head
     * tag, the injected styles, the viewport meta, the original head content with its viewport
     * meta tags removed, the injected scripts, and the closing tag. Everything after it is copied
     * unchanged.
     */
    private void serveHtmlPage(Request req, Response resp, BufferedInputStream in, OutputStream os, EpubPage page, boolean xmlFileExtension) throws IOException
	{
		long contentLength = 0;
		InputStreamReader reader = null;
		StringBuilder headerBuilder = new StringBuilder();
		StringBuilder builder = new StringBuilder();
		char[] buffer = new char[8 * 1024];
		int len = 0;
		boolean headerRewritten = false;

		try 
		{
			reader = new InputStreamReader(new BufferedInputStream(in), "utf-8");

            while((len = reader.read(buffer, 0, buffer.length)) != -1)
            {
				byte[] bytes = null;

				if (headerRewritten) 
				{
                    String value = new StringBuilder().append(buffer, 0, len).toString();
					bytes = value.getBytes("utf-8");
				} 
				else 
				{
                    headerBuilder.append(buffer, 0, len);
                    // The lazy group stops at the first closing head tag. The mixed case in the
                    // pattern has no effect because of CASE_INSENSITIVE.
                    Matcher matcher = Pattern.compile("(<hEaD[^>]*>)(.*?)(</HeAd\\s*>)", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL).matcher(headerBuilder);

                    if(matcher.find() == true)
                    {
                        builder.append(headerBuilder, 0, matcher.start()); // <head> 까지의 데이터를 복사한다.
                        builder.append(matcher.group(1)); // <head>
                        // The injected styles come before the book's own head content. Book rules
                        // of equal weight therefore come later in the cascade, while the image
                        // limits and the active-class colour use !important.
                        appendStyles(req, builder, page, false, xmlFileExtension);
                        appendViewportMeta(req, builder, page, false);
                        // Removes the book's viewport meta tags, quoted with either quote style
                        // and closed by "/>" or "/meta>", so that only the injected viewport
                        // remains. For example, <meta name="viewport" content="width=600"/> is
                        // dropped.
                        String headerContent = matcher.group(2).replaceAll("(?ims)<meta[^>]*name=(\"|')viewport(\"|')[^/]*/(meta)?>", "");
                        builder.append(headerContent); // <head>   ~ </head>
                        appendScripts(req, builder, page, false, xmlFileExtension);
                        builder.append(matcher.group(3)); // </head>
                        builder.append(headerBuilder, matcher.end(), headerBuilder.length()); // </head> 이후의 데이터를 그대로 복사한다.
                        String value = builder.toString();
                        bytes = value.getBytes("utf-8");
                        headerRewritten = true;
                    }
                    else
                    {
						// Waits for more input until the closing head tag arrives. A page without
						// one produces an empty body.
						continue;
					}
				}
                
				int i = 0;
				
				while((bytes.length - i) > 0)
				{
					os.write(bytes, i, (bytes.length - i) > 8 * 1024 ? 8 * 1024 : (bytes.length - i));
					i += 8 * 1024;
				}

				contentLength += bytes.length;
			}

            resp.setContentLength(contentLength);
		}
        finally 
        {
			if (reader != null) 
			{
				try 
				{
					reader.close();
				} 
				catch (IOException e) 
				{
					// do nothing
				}
			}
		}
	}

    /**
     * Forwards a form POST to the URL given in the part named namo_livebook_remote_addr. It sends
     * every other part as a form field and writes back the response text. A method other than
     * POST, a missing target, or a failed request gets 404 and a four-byte CRLF body.
     */
    private void proxyRemoteRequest(Request req, Response resp, OutputStream os, String srcResource) throws IOException
    {
        if ("POST".equals(req.getMethod()) == false)
        {
            Status status = Status.NOT_FOUND;
            resp.setCode(status.code);
            resp.setDescription(status.description);

            try 
            {
                os.write("\r\n\r\n".getBytes());
            } 
            catch (Exception e)
            {
            }

            return;
        }

        String iframeUrl = null;
        final Map<String, String> postParams = new HashMap<String, String>();

        Iterator<Part> iterator = req.getParts().iterator();

        while (iterator.hasNext())
        {
            Part item = iterator.next();
            String key = item.getName();
            String value = item.getContent();

            if ("namo_livebook_remote_addr".equals(key) == true)
            {
                iframeUrl = value;
            }
            else
            {
                // When a rewriter is set, each forwarded field value is passed through it. The
                // target URL is not.
                if (urlRewriter != null)
                {
                    value = urlRewriter.rewrite(value);
                }

                postParams.put(key, value);
            }
        }

        if (iframeUrl != null)
        {
            if (requestQueue == null)
            {
                requestQueue = Volley.newRequestQueue(context);
            }

            RequestFuture<String> future = RequestFuture.newFuture();
            // Overriding getParams makes Volley form-encode postParams as the POST body. The
            // future serves as both the success and the error listener.
            StringRequest request = new StringRequest(com.android.volley.Request.Method.POST, iframeUrl, future, future) 
            {
                @Override
                protected Map<String, String> getParams()
                {
                    return postParams;
                }
            };

            requestQueue.add(request);

            try 
            {
                // Blocks the thread handling this request until Volley delivers a result. An error
                // delivered to the future makes get throw, which leads to the 404 branch.
                String result = future.get(); // this will block
                // String.getBytes() without an argument encodes the reply in the platform default
                // charset.
                os.write(result.getBytes());
            } 
            catch (Exception e)
            {
                Status status = Status.NOT_FOUND;
                resp.setCode(status.code);
                resp.setDescription(status.description);

                try 
                {
                    os.write("\r\n\r\n".getBytes());
                } 
                catch (Exception e2)
                {
                }

                return;
            }
        }
        else
        {
            Status status = Status.NOT_FOUND;
            resp.setCode(status.code);
            resp.setDescription(status.description);

            try 
            {
                os.write("\r\n\r\n".getBytes());
            } 
            catch (Exception e)
            {
            }

            return;
        }
    }

    /**
     * With no handler, nothing is written, and handle's finally block sends the empty body with
     * the 200 already set.
     */
    private void delegateRequest(Request req, Response resp, OutputStream os, String path) 
    {
    	if(fallbackHandler != null) {
    		fallbackHandler.write(req, resp, os, path);
    	}
    }

    private void appendStyles(Request req, StringBuilder builder, EpubPage page, boolean embedExternal, boolean xhtmlComment) 
	{
        if (embedExternal == true)
            return;

        if (TextUtils.isEmpty(settings.customCssFile) == false)
        {
            // Links the custom stylesheet through cssUrl only when customCssFile is set.
            builder.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + cssUrl + "\"></link>\n");
        }

        builder.append("<style type=\"text/css\">\n");

		if (xhtmlComment) 
		{
			builder.append("/*<![CDATA[*/\n");
		} 
		else 
		{
			builder.append("<![CDATA[\n");
		}

        // For reflowable pages, images and video are capped at 95% of their containing box, and
        // images keep their intrinsic aspect.
        if (page.getLayout() == Layout.REFLOWABLE)
        {
            builder.append("img, video {\n");
            builder.append("max-width: 95% !important;\n");
            builder.append("max-height: 95% !important;\n");
            builder.append("}\n");
            builder.append("img {\n");
            builder.append("width: auto;\n");
            builder.append("height: auto;\n");
            builder.append("}\n");
        }

        // Appended verbatim after the layout rules. It can't override the !important declarations
        // above without !important of its own.
        if (TextUtils.isEmpty(settings.customStyle) == false)
        {
            builder.append(settings.customStyle);
            builder.append("\n");
        }

        // 하이라이트된 텍스트 스타일을 전달한다.
        builder.append(".namoepublibrary_active_class {");
        builder.append("color:red !important;");
        builder.append("}\n");

		if (xhtmlComment) 
		{
			builder.append("/*]]>*/\n");
		} 
		else 
		{
			builder.append("]]>\n");
		}

		builder.append("</style>\n");
	}

    /**
     * Emits the external default script at scriptUrl and then one inline block. The block holds
     * initScript, the binding line, the page geometry, the reflow values from the request, the
     * saved text inputs and the media overlay fragments, in that order.
     */
    private void appendScripts(Request req, StringBuilder builder, EpubPage page, boolean useScriptTag, boolean xhtmlComment)
	{
        if (useScriptTag) // SVG용 스크립트 태그.
        {
            builder.append("<script type=\"application/ecmascript\" xlink:href=\"" + scriptUrl + "\"></script>\n");
            builder.append("<script type=\"application/ecmascript\">\n");
        }
        else
        {
            builder.append("<script type=\"text/javascript\" src=\"" + scriptUrl + "\"></script>\n");
            builder.append("<script type=\"text/javascript\">\n");
        }

        if (xhtmlComment)
        {
            builder.append("/*<![CDATA[*/\n");
        }
        else
        {
            builder.append("<![CDATA[\n");
        }

        builder.append(initScript);

        if(bindingScript != null)
        {
            builder.append(bindingScript);
        }

        // Page geometry comes from the spine page, not from the request. For example, a 600x800
        // page gives namo.viewport.width = 600 and height = 800.
        builder.append("namo.isReflowable = " + (page.getLayout() == Layout.REFLOWABLE) + ";\n");
        builder.append("namo.viewport.width = " + page.getWidth() + ";\n");
        builder.append("namo.viewport.height = " + page.getHeight() + ";\n");

        // nel_ls is written only when the parameter is present, so the script keeps its own
        // default otherwise.
        if (req.getParameter("nel_ls") != null)
        {
            builder.append("namo.isLeftSpread = " + TextEncoder.toBoolean(req.getParameter("nel_ls")) + ";\n");
        }
        
        // Values in device pixels from the query are converted to CSS pixels in the page and
        // rounded up. For example, nel_cw=1080 at devicePixelRatio 3 gives columnWidth 360. String
        // values go through escapeJs before they are placed in quotes.
        if(page.getLayout() == Layout.REFLOWABLE) 
        {
            builder.append("namo.isTwoPageMode = " + TextEncoder.toBoolean(req.getParameter("nel_tp")) + ";\n");
            builder.append("namo.columnGap = Math.ceil(" + TextEncoder.toInt(req.getParameter("nel_cg")) + " / window.devicePixelRatio);\n");
            builder.append("namo.columnWidth = Math.ceil(" + TextEncoder.toInt(req.getParameter("nel_cw")) + " / window.devicePixelRatio);\n");
            builder.append("namo.columnHeight = Math.ceil(" + TextEncoder.toInt(req.getParameter("nel_ch")) + " / window.devicePixelRatio);\n");
            builder.append("namo.initialStyle = {fontSize : \"" + TextEncoder.toFloat(req.getParameter("nel_fs")) + "\", fontFamily : \"" + TextEncoder.escapeJs(req.getParameter("nel_ff")) + "\", lineHeight : \"" + TextEncoder.toFloat(req.getParameter("nel_lh")) + "\"};\n");
            builder.append("namo.initialTheme = {textColor : \"" + TextEncoder.escapeJs(req.getParameter("nel_tc")) + "\"};\n");
            // True only when the extension flag is on and the book is EPUB 2.0, matching the
            // text/html choice in getMimeType.
            builder.append("namo.htmlContentTypeByFileExtension = " + (settings.htmlContentTypeByFileExtension && epubVersion == EpubVersion.V_2_0) + ";\n");
        }

        // Turns each manifest fragment into an object. For example, fragments "p1" and "p2" give
        // [{"fragment":"p1"},{"fragment":"p2"}], with org.json doing the quoting.
        JSONArray parArray = new JSONArray();
        String[] fragments = page.getItem().getFragments();

        if (fragments != null)
        {
            for(String fragment : fragments)
            {
                JSONObject par = new JSONObject();

                try 
                {
                    par.put("fragment", fragment);	
                } 
                catch (JSONException e) 
                {
                    e.printStackTrace();
                }
                
                parArray.put(par);
            }
        }

        for (TextChangeRecord record : database.getTextInputs(page.getDbId()))
        {
            // 저장된 값이 스크립트를 깨뜨리지 않도록 JSON 문자열로 인용한다.
            builder.append("namo.initialTextInputs.push({\"id\":" + JSONObject.quote(record.getId()) + ",\"value\":" + JSONObject.quote(record.getValue()) + "});");
        }

        builder.append("namo.mediaOverlay = " + parArray.toString() + ";\n");

        if (xhtmlComment) 
		{
			builder.append("/*]]>*/\n");
		} 
		else 
		{
			builder.append("]]>\n");
		}

		builder.append("</script>\n");
	}

    /**
     * Both branches emit the same tag. For a 600x800 page it is content="width=600, height=800,
     * initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0", because a float 1.0f concatenates
     * as "1.0".
     */
    private void appendViewportMeta(Request req, StringBuilder builder, EpubPage page, boolean svgContent)
    {
        if (page.getLayout() == Layout.REFLOWABLE)
        {
            builder.append("<meta name=\"viewport\" content=\"width=" + page.getWidth() + ", height=" + page.getHeight());
            builder.append(", initial-scale=" + 1.0f + ", maximum-scale=" + 1.0f + ", minimum-scale=" + 1.0f);
            builder.append("\" />");
        }
        else
        {
            builder.append("<meta name=\"viewport\" content=\"width=" + page.getWidth() + ", height=" + page.getHeight());

            float initialScale = TextEncoder.toFloat(req.getParameter("nel_is")) / context.getResources().getDisplayMetrics().density;
        	
            builder.append(", initial-scale=" + 1.0f + ", maximum-scale=" + 1.0f + ", minimum-scale=" + 1.0f);
            builder.append("\" />");
        }
    }

    @Override
    public TaskListener getLibrary()
    {
        // Returns null after clear().
        return database;
    }

    @Override
    public void clear()
    {
        // Takes the same monitor as serialized page requests, so it waits for a serialized page in
        // progress. The connection is closed before the server and the allocator. Any exception
        // skips the closes that follow it.
        synchronized(this)
        {
            context = null;
            drm = null;
            database = null;
            settings = null;
            
            itemsById.clear();
            itemsByHref.clear();
            
            try
            {
                if(serverConnection != null)
                {
                    serverConnection.close();
                    serverConnection = null;
                }

                if(httpServer != null)
                {
                    httpServer.stop();
                    httpServer = null;
                }

                if(bufferPool != null)
                {
                    bufferPool.close();
                    bufferPool = null;
                }
            }
            catch(Exception e)
            {
            }

            synchronized(usedPorts)
            {
                // usedPorts.remove(port) boxes the int and removes the element, which frees the
                // port for the next getAvailablePort call.
                if(usedPorts.contains(port) == true)
                {
                    usedPorts.remove(port);
                }
            }
        }
    }

    @Override
    public void setContentWriter(ContentWriter writerIn)
    {
        fallbackHandler = writerIn;
    }

    @Override
	public void handle(Request req, Response resp) 
    {
        // Used both for the Date header and, further down, for Last-Modified.
        long now = System.currentTimeMillis();
        OutputStream body = null;
    	
        try {
            body = resp.getOutputStream();
            resp.setDate("Date", now); // 서버에서 전송한 시간.
            Path requestPath = req.getPath(); // 주소 파편   
            String identifier = requestPath.getPath();
            // Computed from the request path alone, so every response for the same path carries
            // the same ETag.
            String eTag = TextEncoder.hash(identifier);

            resp.setValue("ETag", eTag);

            // After clear() both drm and settings are null. This check turns such requests into
            // 500.
            if(drm == null)
            {
                throw new Exception("drm is null");
            }
		
            String path = null;
            String root;
        	
            // The first two path segments select the route and are compared with the prefixes and
            // the other roots.
            root = requestPath.getPath(0, 2);

            if("/namo_livebook".equals(root) == true)
            {
                // The proxy route is handled before URL decoding and the cache check, and it
                // receives a null path.
                proxyRemoteRequest(req, resp, body, path);
                return;
            }

            // Drops the two prefix segments and the id segment. For example, prefix +
            // "/b1/OEBPS/ch1%20a.xhtml" becomes "OEBPS/ch1 a.xhtml" after decoding and slash
            // removal, which matches the manifest hrefs.
            path = requestPath.getPath(3);
            
            try 
            {
                // URLDecoder also turns "+" into a space, so a literal plus in a resource name has
                // to arrive as %2B.
                path = URLDecoder.decode(path, "utf-8");
            } 
            catch (Exception e) 
            {
            	throw e;
            }

            if (path.startsWith("/"))
            {
                path = path.substring(1);
            }

            // Any parseable If-Modified-Since header gets 304 without a check that the resource
            // exists. This works because every full response carries Last-Modified, which the web
            // view sends back on later requests.
            if (settings.useBrowserCache && req.getDate("If-Modified-Since") > 0)
            {
                Status status = Status.NOT_MODIFIED;
                resp.setCode(status.code);
                resp.setDescription(status.description);
				
                try 
                {
                    body.write("\r\n\r\n".getBytes()); // 브라우저 캐시를 사용함. 리소스는 보내지 않음.
                } 
                catch(Exception e)
                {
                }

                return; // 캐시 상태 그대로 사용.      
            }

            // Set before routing, so every route, including assets and the delegated writer,
            // carries these headers and a 200 unless a later step changes it.
            resp.setValue("Accept-Ranges", "bytes");
            resp.setDate("Last-Modified", now);
            resp.setCode(Status.OK.code);

            if(pagePathPrefix.equals(root))
            {
                // Serializing makes page rewrites and range reads run one at a time across all
                // requests.
                if(settings.serializePageRequests)
                {
                    synchronized(this)
                    {
                        serveContentFile(req, resp, body, path);
                    }
                }
                else
                {
                    serveContentFile(req, resp, body, path);
                }
            }
            else if(assetPathPrefix.equals(root))
            {
                serveAssetFile(req, resp, body, path);
            }
            else if(sdcardDir.equals(root) == true)
            {
                delegateRequest(req, resp, body, path);
            }
            else
            {
                // Any other root ends in the generic handler below and gets 500.
                throw new Exception();
            }
		} 
        catch (FileNotFoundException e)
        {
            Status status = Status.NOT_FOUND;
            resp.setCode(status.code);
            resp.setDescription(status.description);

            try 
            {
                body.write("\r\n\r\n".getBytes());
            } 
            catch (Exception ex)
            {
                // do nothing.
            }
			
            if(body == null)
            {
                return;
            }
		} 
        catch (Exception e)
        {
            Status status = Status.INTERNAL_SERVER_ERROR;
            resp.setCode(status.code);
            resp.setDescription(status.description);
            
            try 
            {
                body.write("\r\n\r\n".getBytes());
            } 
            catch(Exception ex)
            {
                // do nothing.
            }

            if(body == null)
            {
                return;
            }
		} 
        finally
        {
            // Runs on every path, including the early returns, and flushing and closing the body
            // is what completes the response.
            if(body != null)
            {
                try
                {
                    body.flush();
                    body.close();
                    body = null;
                }
                catch(Exception e)
                {
                	
                }
            }
		}
	}

    /**
     * Prefixes a book-relative path with the page base. For example, "OEBPS/ch1.xhtml" becomes
     * pageBaseUrl + "/OEBPS/ch1.xhtml". Empty or null input is returned unchanged.
     */
    @Override
    public String resolveUrl(String uri)
    {
        if(TextUtils.isEmpty(uri) == true)
        {
            return uri;
        }

        return pageBaseUrl + (uri.startsWith("/") ? "" : "/") + uri;
    }

    public boolean isPageUrl(String url)
    {
        return (TextUtils.isEmpty(url) == false) && url.startsWith(pageBaseUrl);
    }

    /**
     * Works as the inverse of resolveUrl by removing the first occurrence of pageBaseUrl.
     * pageBaseUrl + "/OEBPS/ch1.xhtml" gives "/OEBPS/ch1.xhtml", and the leading slash stays.
     */
    public String stripPageUrl(String url)
    {
        if(TextUtils.isEmpty(url) == true)
        {
            return url;
        }

        return url.replaceFirst(pageBaseUrl, "");
    }

	/**
	 * Must be called after run(), because the URLs embed the reserved port. A null publication
	 * leaves all state unchanged. A null book leaves the URLs and the encrypted paths set but the
	 * manifest and spine tables empty.
	 */
	public void loadPublication(EpubBook publication) 
    {
		if(publication == null)
        {
			return;
		}

        this.pageBaseUrl = "http://localhost:" + port + pagePathPrefix + "/" + publication.getId();
        this.assetBaseUrl = "http://localhost:" + port + assetPathPrefix + "/" + publication.getId();
        // For example, this gives assetBaseUrl + "/namoepubviewer/javascript/default.js", which
        // serveAssetFile reads from the app's assets at that relative path.
        this.scriptUrl = this.toAssetUrl("/namoepubviewer/javascript/default.js");

        if(TextEncoder.isEmpty(settings.customCssFile) == false)
        {
            this.cssUrl = this.toAssetUrl("/namoepubviewer/css/" + settings.customCssFile);
        }
		
		// Emptied first so that nothing from a previously loaded book can be served or indexed.
		itemsByHref.clear();
		itemsById.clear();
        spinePages.clear();
        obfuscatedPaths.clear();
        fontKey = null;

        if (publication.getContainer().getEncryption() != null) 
        {
            for (EncryptedResource data : publication.getContainer().getEncryption().getEncryptedResources()) 
            {
                obfuscatedPaths.add(data.getPath());
            }
        }

		Book book = publication.getBook();

        if(book == null)
        {
            return;
        }

        this.epubVersion = book.getVersion();
        // The spine order fixes the indexes that nel_ii refers to.
        this.spinePages.addAll(book.getSpine().getPages());

        // When two items share an href, the one visited later replaces the other in itemsByHref.
        for(String itemId : book.getManifest().getItems().keySet())
        {
        	ManifestItem item = book.getManifest().getItems().get(itemId);
        	
        	itemsById.put(item.getId(), item);
        	itemsByHref.put(item.getHref(), item);
        }

        String uniqueId = book.getUniqueId();

        if(TextUtils.isEmpty(uniqueId) == false)
        {
            // Removing whitespace before hashing means ids that differ only in spacing produce the
            // same key.
            uniqueId = uniqueId.replaceAll("\\s", "");

            try
            {
                fontKey = MessageDigest.getInstance("SHA1").digest(uniqueId.getBytes());
            }
            catch(NoSuchAlgorithmException e)
            {
                // do nothing.
            }
        }

        // Reset so that a book without bindings doesn't inherit the line from the previous book.
        bindingScript = null;

        if(book.getBindings() != null)
        {
            for(String handler : book.getBindings().getMediaTypes().keySet()) 
            {
                MediaHandler binding = book.getBindings().getMediaTypes().get(handler);

                // Only a binding whose handler is a manifest item id is kept. For example, media
                // type "application/x-demo" with handler "h1" gives
                // namo.bindings["application/x-demo"] = "h1";.
                if (book.getManifest().getItems().containsKey(binding.getHandler())) 
                {
                    bindingScript = "namo.bindings[\"" + binding.getMediaType() + "\"] = \"" + binding.getHandler() + "\";\n";
                }
            }
        }
	}

    int getAvailablePort()
    {
        // Holds the shared lock for the whole scan, so two instances can't reserve the same port.
        synchronized(usedPorts)
        {
            int localPort = 0;

            // Tries ports 49152 to 49251. A port is skipped if this process already reserved it,
            // and it is rejected if a test ServerSocket can't bind to it.
            for(int candidate = 0; candidate < 100; candidate++)
            {
                localPort = 49152 + candidate;
                int available = 1;

                if(usedPorts.contains(localPort) == true)
                {
                    continue;
                }

                ServerSocket socket = null;

                try
                {
                    socket = new ServerSocket(localPort);
                }
                catch(IOException ex)
                {
                    available = 0;
                }
                finally
                {
                    if(socket != null)
                    {
                        try
                        {
                            socket.close();
                        }
                        catch(IOException e)
                        {
                            // Should not be thrown, just ignore
                        }
                    }
                }
                
                // The port is recorded before returning so that the next caller skips it even
                // before the server binds it.
                if(available == 1) 
                {
                    usedPorts.add(localPort);
                    return localPort;
                }
            }

            // 0 means every candidate was taken, and run() turns that into an exception.
            return 0;
        }
    }

    @Override
    public void run()
    {
        this.port = getAvailablePort();
        
        if(this.port == 0)
        {
            // sneakyThrow never returns. The throw keyword only tells the compiler that this path
            // ends here.
            throw sneakyThrow(new EpubException.EpubProviderException("available port not found"));
        }

        // These placeholder URLs hold until loadPublication replaces "/p" with the publication id.
        this.pageBaseUrl = "http://localhost:" + port + pagePathPrefix + "/p";
        this.assetBaseUrl = "http://localhost:" + port + assetPathPrefix + "/p";
        // Kept as bufferPool so that clear() can close the allocator the server was built with.
        org.simpleframework.util.buffer.ArrayAllocator allocator = new org.simpleframework.util.buffer.ArrayAllocator(8 * 1024);
        this.bufferPool = allocator;
        
        try 
        {
            // ContainerServer passes each parsed request to this object's handle. The
            // SocketConnection then listens on the address "localhost" resolves to, at the
            // reserved port.
            ContainerServer dispatcher = new ContainerServer(this, allocator, 15);
            this.httpServer = dispatcher;
            (this.serverConnection = new org.simpleframework.transport.connect.SocketConnection(dispatcher)).connect(new InetSocketAddress(InetAddress.getByName("localhost"), this.port));
		} 
        catch (Exception ex) 
		{
            // Any setup failure leaves run() as an EpubProviderException, even though run declares
            // no checked exceptions.
            throw sneakyThrow(new EpubException.EpubProviderException());
		}
	}

    /**
     * Built like resolveUrl but on the asset base. For example, "css/a.css" becomes assetBaseUrl +
     * "/css/a.css".
     */
    public String toAssetUrl(String uri)
    {
        if(TextUtils.isEmpty(uri) == true)
        {
            return uri;
        }

        return this.assetBaseUrl + (uri.startsWith("/") ? "" : "/") + uri;
    }

    // run()은 checked 예외를 선언할 수 없으므로 그대로 전달한다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is erased, so the original checked exception is thrown as it is. At call
        // sites T is inferred as RuntimeException, so callers need not declare it.
        throw (T) thrown;
    }
}
