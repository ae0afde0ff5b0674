/*
 * Computes and caches, for one layout of an EPUB book, how many pages each spine item takes and on
 * which page of its item every navigation point falls. openBook builds a layout key from view
 * size, orientation, font and padding, and restores stored counts from the local store. If any
 * counts are missing it asks a remote service for them, or measures items locally on a small pool
 * of offscreen page views. Each measured item is written back to the store, and calculateNext
 * hands the next uncounted item to a free view. finishCalculation then lays items end to end,
 * builds the sorted table of contents, notifies the host and uploads the data when the server had
 * none.
 */
package com.mitabex.epub;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.mileno.B2BLib.ebook0010.common.B2bApiClient;
import com.mitabex.epub.model.Book;
import com.mitabex.epub.model.BookPart;
import com.mitabex.epub.model.ListMap;
import com.mitabex.epub.model.property.Layout;
import com.mitabex.epub.model.property.PageDirection;
import common.core.util.Logger;
import common.core.util.TextEncoder;

class Paginator {

	/**
	 * <p>Receives page count and fragment results from the page views.
	 * </p>
	 */
	private class PageCallback implements PageView.LoadedListener,
			PageView.PaginationListener {

		@Override
		public void onLayoutComplete(PageView view) {
		}

		/**
		 * Second pass for an item whose nav points have fragment anchors. data.pages holds, per
		 * group, the page of each anchor in the same order as groupedPages for that item. For
		 * example pages.toc = [1,3] puts the item's first toc point on page 1 and its second on
		 * page 3. A missing or non-integer entry leaves that point unchanged. The item is then
		 * saved, its view freed and the next item started.
		 */
		@Override
		public void onFragmentsCalculated(PageView view, JSONObject data) {
			// Results are dropped after destroy, or when they come from a callback that a later
			// openBook replaced. They are also dropped while calculating is set, which openBook
			// does before startPagination clears it.
			if (destroyed || this != callback || calculating) {
				return;
			}

			Book.EpubSection.EpubPage item = view.getPage();
			for (String group : groupedPages.keySet()) {
				for (int i = 0, pages = groupedPages.get(group).get(item.getIndex())
						.size(); i < pages; ++i) {
					BookPart.NavMap.NavPoint point = groupedPages.get(group)
							.get(item.getIndex()).get(i);
					try {
						point.setPageInItem(data
								.getJSONObject("pages")
								.getJSONArray(group).getInt(i));
					} catch (JSONException e) {
					}
				}
			}

			Logger.info(logTag,
					"[" + item.getIndex() + "] reflowable : pageCount = "
							+ item.getPageCount());
			saveCalculatedPages();

			view.clearPage();
			calculateNext();
		}

		/**
		 * First result for an item: stores its count, then collects the fragment of each of the
		 * item's nav points per group. Points with no fragment go on page 1. If any point has a
		 * fragment, the view is asked to locate them and the item finishes in
		 * onFragmentsCalculated; otherwise it finishes here.
		 */
		@Override
		public void onPagesCounted(PageView view, int pageCount) {
			if (destroyed || this != callback || calculating) {
				return;
			}

			Book.EpubSection.EpubPage item = view.getPage();
			item.setPageCount(pageCount);

			boolean countingPass = true;
			JSONObject data = new JSONObject();
			for (String group : groupedPages.keySet()) {
				JSONArray groupData = new JSONArray();
				for (int i = 0, pages = groupedPages.get(group).get(item.getIndex())
						.size(); i < pages; ++i) {
					BookPart.NavMap.NavPoint point = groupedPages.get(group)
							.get(item.getIndex()).get(i);
					try {
						groupData.put(i, point.getFragment());
					} catch (JSONException e) {
					}
					// A null fragment leaves a null slot, which isNull detects. Only such points
					// skip the second pass.
					if ((groupData.isNull(i) ? null : groupData.optString(i)) == null) {
						point.setPageInItem(1);
						continue;
					}
					countingPass = false;
				}
				try {
					data.put(group, groupData);
				} catch (JSONException e) {
				}
			}

			// countingPass stays true only when no point in any group had a fragment.
			if (!countingPass) {
				view.dispatchPageData(data);
				return;
			}

			Logger.info(logTag,
					"[" + item.getIndex() + "] reflowable : pageCount = "
							+ pageCount);
			saveCalculatedPages();

			view.clearPage();
			calculateNext();
		}
	}

	/**
	 * Identifies one book under one set of layout settings, so stored page counts can be reused
	 * whenever the same key comes back. The key joins a leading 1, the file id, the view size,
	 * both orientation values, the font family, size and line height, the margins, and the padding
	 * of the full, left and right page drawables.
	 */
	class LayoutKey {
		private long fileId;
		private String key;

		public LayoutKey(long fileId, EpubViewManager.ViewState config,
				EpubOptions options) {
			this.fileId = fileId;

			// A missing drawable contributes zero padding, written as [0,0,0,0].
			Rect bookPadding = new Rect();
			Drawable dr = config.decorations.getPageDrawable(EpubOptions.PageSide.FULL);
			if (dr != null) {
				dr.getPadding(bookPadding);
			}

			Rect leftPadding = new Rect();
			dr = config.decorations.getPageDrawable(EpubOptions.PageSide.LEFT);
			if (dr != null) {
				dr.getPadding(leftPadding);
			}

			Rect rightPadding = new Rect();
			dr = config.decorations.getPageDrawable(EpubOptions.PageSide.RIGHT);
			if (dr != null) {
				dr.getPadding(rightPadding);
			}

			key = "1|" + fileId + "|"
					+ config.viewWidth + "," + config.viewHeight + "|"
					+ options.orientation.getValue() + ","
					+ options.alternateOrientation.getValue() + "|"
					+ formatFontSettings(config.pageStyle) + "|"
					+ formatInsets(options.margins) + "|"
					+ formatRect(bookPadding) + formatRect(leftPadding)
					+ formatRect(rightPadding);
		}

		private String formatInsets(EpubOptions.Margins insets) {
			return insets.getLeftMargin() + "," + insets.getTopMargin() + ","
					+ insets.getRightMargin() + "," + insets.getBottomMargin();
		}

		private String formatRect(Rect rect) {
			return "[" + rect.left + "," + rect.top + "," + rect.right + ","
					+ rect.bottom + "]";
		}

		private String formatFontSettings(EpubOptions.FontSettings font) {
			return font.fontFamily + "," + font.fontSize + ","
					+ font.lineHeight;
		}

		public long getFileId() {
			return fileId;
		}

		/**
		 * Compares only the key strings, so two instances built from the same settings are equal.
		 * openBook relies on this to skip recalculation when nothing changed.
		 */
		@Override
		public boolean equals(Object o) {
			return o != null && o instanceof LayoutKey
					&& toString() != null
					&& toString().equals(((LayoutKey) o).toString());
		}

		@Override
		public String toString() {
			return key;
		}
	}

	/**
	 * Uploads page data for a book and layout as an XML POST in the background. onPreExecute
	 * builds the body from the outer user id, book id, device model, resolution and font settings,
	 * plus the encoded payload. doInBackground posts it. onPostExecute ignores the reply and
	 * clears the outer width, height, book id and user id.
	 */
	public class SaveBookDataTask extends AsyncTask<Void, Void, String> {
		private StringBuffer data;
		HttpURLConnection conn;
		BufferedReader reader;
		StringBuffer response;
		private int m_nCount;

		String bookId="";
		String strBookBinary;
		public SaveBookDataTask(String strBookID, String strData){
			bookId=strBookID;
			strBookBinary=strData;
			data = null;
			m_nCount = 0;
			conn = null;
			reader = null;
			response = new StringBuffer();
		}

		protected String doInBackground(Void... params) {

			return postRequest(B2bApiClient.serverUrl("https://www.pageserver.example/mobile/library/bookdata_ins.asp"));
		}
		/**
		 * Writes the body, then reads the reply line by line, trimming each line and joining the
		 * lines without separators. On any Throwable it closes what it opened and calls itself
		 * again. After the third failure it returns whatever response holds, which may be empty.
		 */
		public String postRequest(String url) {

			try {
				URL urlRequest = new URL(url);
				conn = (HttpURLConnection) urlRequest.openConnection();

				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/xml");

				// The request is written as UTF-8; the reply is read with the platform default
				// charset.
				PrintWriter pwr = new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));

				if (data != null) {
					pwr.write(data.toString());
				}

				pwr.flush();

				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String readLine;

				while ((readLine = reader.readLine()) != null) {
					response.append("" + readLine.trim());
				}
				reader.close();
				return response != null ? response.toString() : "";
			} catch (Throwable e) {
				e.printStackTrace();
				if (conn != null) {
					conn.disconnect();
					conn = null;
				}
				try {
					if (reader != null)
						reader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// retry up to three attempts in total
				if (++m_nCount < 3)
					return postRequest(url);
			} finally {
				if (conn != null)
					conn.disconnect();
			}

			return response != null ? response.toString() : "";
		}

		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);

			width = 0;
			height = 0;
			bookId = "";
			userId = "";
		}

		public void appendRequestLine(String line) {
			if (data == null)
				data = new StringBuffer();
			data.append(line);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread before doInBackground, so the body captures config and the
			// outer fields as they are when execute is called.
			appendRequestLine("<?xml version='1.0' encoding='utf-8'?>");
			appendRequestLine("<page_info>");
			appendRequestLine("<userid>" + userId + "</userid>");
			appendRequestLine("<book_id>" + bookId + "</book_id>");
			appendRequestLine("<device_os>android</device_os>");
			appendRequestLine("<device_model>" + Build.MODEL + "-" + Build.VERSION.SDK_INT + "</device_model>");
			appendRequestLine("<resolution>" + width + "x" + height + "</resolution>");
			appendRequestLine("<book_detail>" + config.pageStyle.fontFamily + "_" + config.pageStyle.fontSize + "_" + config.pageStyle.lineHeight + "</book_detail>");
			appendRequestLine("<book_binary>" + strBookBinary + "</book_binary>");
			appendRequestLine("</page_info>");
		}
	}

	/**
	 * Asks the server for page data stored for this book, resolution and font. The constructor
	 * clears the outer serverResponse, so only a fresh "No Data." reply marks an upload in
	 * finishCalculation.
	 */
	public class SelectBookDataTask extends AsyncTask<Void, Void, String> {
		private StringBuffer data;
		HttpURLConnection conn;
		BufferedReader reader;
		StringBuffer response;
		private int m_nCount;
		String bookId;

		public SelectBookDataTask(String strBookID) {
			bookId = strBookID;
			serverResponse = "";
			data = null;
			m_nCount = 0;
			conn = null;
			reader = null;
			response = new StringBuffer();
		}

		protected String doInBackground(Void... params) {

			return postRequest(B2bApiClient.serverUrl("https://www.pageserver.example/mobile/library/bookdata_sel.asp"));
		}

		public String postRequest(String url) {
			try {
				URL urlRequest = new URL(url);
				conn = (HttpURLConnection) urlRequest.openConnection();

				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type", "application/xml");

				PrintWriter pwr = new PrintWriter(
						new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));

				if (data != null) {
					pwr.write(data.toString());
				}

				pwr.flush();

				reader = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				String readLine;

				while ((readLine = reader.readLine()) != null) {
					response.append("" + readLine.trim());
				}
				reader.close();

				return response != null ? response.toString() : "";
			} catch (Throwable e) {
				e.printStackTrace();
				if (conn != null) {
					conn.disconnect();
					conn = null;
				}
				try {
					if (reader != null)
						reader.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// retry up to three attempts in total
				if (++m_nCount < 3)
					return postRequest(url);
			} finally {
				if (conn != null)
					conn.disconnect();
			}

			return response != null ? response.toString() : "";
		}

		/**
		 * A "No Data." reply is recorded and the book is measured locally. Any other reply is
		 * Base64 text of "[counts]&&{json}", the same shape finishCalculation uploads. For example
		 * "[3, 5, -1]&&{"toc":[1,2]}" gives item counts 3, 5 and -1 and toc pages 1 and 2. Parsed
		 * data is stored and applied. If any item is still unknown, local measurement continues
		 * from the applied counts.
		 */
		@Override
		public void onPostExecute(String result) {
			super.onPostExecute(result);

			if (destroyed)
				return;

			if (result.equals("No Data.")) {
				serverResponse = result;

				host.getContainer().post(new Runnable() {
					public void run() {
						if (destroyed)
							return;

						startPagination();
					}
				});
			} else {

				try {

					// Decoded with the default charset, matching the getBytes call that produced
					// the upload.
					String strTotal = new String(Base64.decode(result, Base64.DEFAULT));
					String strTokens[] = strTotal.split("&&");
					if (strTokens.length < 2) {
						resumeLocalPagination();
						return;
					}
					// Strips the brackets Arrays.toString adds; spaces are removed per entry, so
					// "[3, 5]" yields "3" and "5".
					strTokens[0] = strTokens[0].replace("[", "");
					strTokens[0] = strTokens[0].replace("]", "");

					String strCounts[] = strTokens[0].split(",");

					int[] pageCounts = new int[strCounts.length];
					for(int i=0; i<strCounts.length; i++){
						pageCounts[i] = Integer.parseInt(strCounts[i].replace(" ", ""));
					}
					// Extra counts beyond the number of items are accepted and ignored.
					if (pageCounts.length < pageItems.size()) {
						resumeLocalPagination();
						return;
					}
					JSONObject data = new JSONObject(strTokens[1]);

					// The raw server values are stored before stateCounting is mapped to unknown
					// below.
					host.getEpubStore().updatePageCounts(layoutKey, pageCounts);
					host.getEpubStore().updateNavItemPages(layoutKey, data);

					needCalculation = false;
					for (int i = 0, size = pageItems.size(); i < size; ++i) {
						int pageCount = pageCounts[i];
						// stateCounting was saved for an item still being measured. It is treated
						// as not counted.
						if (pageCount == stateCounting) {
							pageCount = stateUnknown;
						}

						if (!needCalculation && pageCount == stateUnknown) {
							needCalculation = true;
						}

						pageItems.get(i).setPageCount(pageCount);
					}

					Logger.debug(logTag, "need to calculate : " + needCalculation);
					for (String group : pageGroups.keySet()) {

						// A group missing from the reply puts its points at stateUnknown; optInt
						// yields 0 for an index beyond the array.
						JSONArray groupData = data.optJSONArray(group);
						for (int i = 0, size = pageGroups.get(group).size(); i < size; ++i) {
							pageGroups.get(group).get(i)
									.setPageInItem(groupData == null ? stateUnknown : groupData.optInt(i));
						}
					}

					if (needCalculation) {
						resumeLocalPagination();
					}
					else {
						finishCalculation(true);
					}

				} catch (JSONException e) {

					e.printStackTrace();

					host.getContainer().post(new Runnable() {
						public void run() {
							if (destroyed)
								return;

							startPagination();
						}
					});

				} catch (IllegalArgumentException e) {

					// NumberFormatException from parseInt and a bad Base64 string both land here
					// and fall back to local measurement.
					e.printStackTrace();

					resumeLocalPagination();
				}
			}
		}

		/**
		 * Posting defers startPagination to the UI thread after this callback returns; a repeat
		 * call does nothing because of started.
		 */
		private void resumeLocalPagination() {
			host.getContainer().post(new Runnable() {
				public void run() {
					if (destroyed)
						return;

					startPagination();
				}
			});
		}

		public void appendRequestLine(String line) {
			if (data == null)
				data = new StringBuffer();
			data.append(line);
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			appendRequestLine("<?xml version='1.0' encoding='utf-8'?>");
			appendRequestLine("<page_info>");
			appendRequestLine("<device_os>android</device_os>");
			appendRequestLine("<book_id>" + bookId + "</book_id>");
			appendRequestLine("<resolution>" + width + "x" + height + "</resolution>");
			appendRequestLine("<book_detail>" + config.pageStyle.fontFamily + "_" + config.pageStyle.fontSize + "_" + config.pageStyle.lineHeight + "</book_detail>");
			appendRequestLine("</page_info>");
		}
	}

	/**
	 * Page count sentinels: stateUnknown means not yet counted, stateCounting means bound to a
	 * view, and stateReady (0 pages) is given to non-linear items. Positive values are measured
	 * counts.
	 */
	final static int stateReady = 0;
	final static int stateUnknown = -1;
	final static int stateCounting = -2;

	/**
	 * Filled by openBook through copyFrom; page views and server request bodies read it.
	 */
	private EpubViewManager.ViewState config = new EpubViewManager.ViewState();
	/**
	 * Sum of all item page counts, set by finishCalculation.
	 */
	private int totalLength;
	/**
	 * Index where calculateNext starts its scan; reset to 0 by openBook and createPageViews.
	 */
	private int calcIndex;
	private PageView[] pageViews;
	private EpubViewManager host;
	private boolean destroyed;
	/**
	 * True from openBook until startPagination, and again once every item is counted. Measurement
	 * results that arrive while it is set are dropped.
	 */
	private boolean calculating;
	/**
	 * Stops startPagination from running twice; cleared by openBook and finishCalculation.
	 */
	private boolean started;
	/**
	 * Replaced on each openBook, so results from views bound under an earlier layout fail the
	 * identity check.
	 */
	private PageCallback callback;

	private LayoutKey layoutKey;
	private boolean needCalculation;
	/**
	 * Spine items whose page counts and start positions are set here; null when the host had no
	 * publication, which openBook checks.
	 */
	private List<Book.EpubSection.EpubPage> pageItems;
	/**
	 * Per nav-map name, all nav points in document order; stored and restored arrays index into
	 * these lists by position.
	 */
	private ListMap<String, BookPart.NavMap.NavPoint> pageGroups;
	/**
	 * Per nav-map name, nav points grouped by the index of the item they belong to.
	 */
	private Map<String, ListMap<Integer, BookPart.NavMap.NavPoint>> groupedPages;
	/**
	 * Points of the "toc" group with a known page, sorted by position for findTocAt.
	 */
	private List<BookPart.NavMap.NavPoint> tocItems;

	/**
	 * Set by openBook and sent in the server requests.
	 */
	int width = 0;
	int height = 0;
	String bookId = "";
	String userId = "";
	/**
	 * Holds "No Data." when the server had nothing for this layout, so that finishCalculation
	 * uploads.
	 */
	String serverResponse = "";

	private static String logTag = "r";
	/**
	 * Number of offscreen views measuring items in parallel.
	 */
	private static int pageViewCount = 3;
	private long startTime;

	/**
	 * Builds the nav point indexes from the host's publication. Without a publication it returns
	 * early, leaving pageItems null so that openBook refuses.
	 */
	Paginator(EpubViewManager host) {
		pageGroups = new ListMap<String, BookPart.NavMap.NavPoint>();
		groupedPages = new HashMap<String, ListMap<Integer, BookPart.NavMap.NavPoint>>();
		tocItems = new ArrayList<BookPart.NavMap.NavPoint>();

		calculating = false;
		started = false;

		this.host = host;
		pageViews = new PageView[pageViewCount];

		Book pub = host.getPublication();
		if (pub == null){
			return;
		}
		pageItems = pub.getSpine().getPages();

		if (pub.getNavigationDocument() != null && pub.getNavigationDocument().getNavMaps() != null) {
			Iterator iter = pub.getNavigationDocument().getNavMaps()
					.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = (String) entry.getKey();
				BookPart.NavMap toc = (BookPart.NavMap) entry.getValue();
				ListMap<Integer, BookPart.NavMap.NavPoint> mapItems = new ListMap<Integer, BookPart.NavMap.NavPoint>();
				// pageGroups keeps every nav point in order. groupedPages keeps them per item
				// index; the ones with no fragment are set to page 1 when their item is counted.
				for (BookPart.NavMap.NavPoint navPoint : toc.getNavPoints()) {
					pageGroups.put(key, navPoint);
					mapItems.put(navPoint.getPageOrder(), navPoint);
				}
				groupedPages.put(key, mapItems);
			}
		}
	}

	/**
	 * When even is set, rounds down to an odd number using integer division: 6 gives (5/2)*2+1 =
	 * 5, 7 stays 7, and 0 gives 1. Otherwise the value is returned unchanged.
	 */
	public static int roundToOdd(int value, boolean even) {
		return even ? (int) ((value - 1) / 2 * 2.0f + 1.0f) : value;
	}

	/**
	 * Maps a fraction of an item to a page count. Scale 0.5 of 5 pages rounds 2.5 to 3, and 0.1 of
	 * 3 pages rounds to 0, which is raised to 1. A scale of 0 or below gives 1; a scale of 1 or
	 * above gives the full count.
	 */
	public static int scaleCount(float scale, int count) {
		if (scale <= 0) {
			return 1;
		}

		if (scale >= 1) {
			return count;
		}

		int result = Math.round(scale * (float) count);
		return result == 0 ? 1 : result;
	}

	/**
	 * Each start position is the sum of the counts before it: counts 3, 0 and 5 give starts 0, 3
	 * and 3 and a totalLength of 8. Toc points with a known page then get absolute positions and
	 * are sorted. The host is told whether the total changed. resume is true when stored or server
	 * data was used without measuring.
	 */
	private void finishCalculation(boolean resume) {
		int oldTotal = totalLength;
		totalLength = 0;
		for (Book.EpubSection.EpubPage item : pageItems) {
			item.setStartPosition(totalLength);
			totalLength += item.getPageCount();
		}

		// Points with a negative page order are skipped, since there is no item to position them
		// against.
		for (BookPart.NavMap.NavPoint mapItem : pageGroups.get("toc")) {
			if (mapItem.getPageInItem() != stateUnknown) {
				if (mapItem.getPageOrder() < 0) {
					continue;
				}
				mapItem.setPosition(getTocPosition(mapItem));
				tocItems.add(mapItem);
			}
		}
		Collections.sort(tocItems);

		started = false;
		host.onPaginationFinished(resume, oldTotal != totalLength);

		try {
			// the server had no page data for this layout, so upload ours
			if (serverResponse.equals("No Data.")) {
				serverResponse = "";

				// Payload is the stored counts in Arrays.toString form, joined by "&&" to the nav
				// pages JSON; this is the format SelectBookDataTask parses back.
				String strTotal = Arrays.toString(host.getEpubStore().getPageCounts(layoutKey)) + "&&" + host.getEpubStore().getNavItemPages(layoutKey).toString();

				SaveBookDataTask task = new SaveBookDataTask(bookId, Base64.encodeToString(strTotal.getBytes(), Base64.DEFAULT));
				task.execute();
			}
		} catch (Exception e) {
			Log.i("pagesync", e.toString());
		}

		Logger.debug(logTag, "onPageCalculationEnd : "
				+ (resume ? "already calculated."
						: (System.currentTimeMillis() - startTime) + "ms"));
	}

	/**
	 * Scaled pages plus position, over count: scale 0.5, count 4 and position 2 give (2+2)/4 =
	 * 1.0.
	 */
	public static float progressRatio(float scale, int count, int position) {
		return ((float) (scaleCount(scale, count) + position)) / ((float) count);
	}

	/**
	 * Returns the last toc entry whose position is at or before position, relying on the sort
	 * order. Returns null when the list is empty or no entry starts that early.
	 */
	BookPart.NavMap.NavPoint findTocAt(int position) {
		if (tocItems.size() <= 0) {
			return null;
		}

		BookPart.NavMap.NavPoint result = null;
		for (BookPart.NavMap.NavPoint entry : tocItems) {
			if (entry.getPosition() > position) {
				break;
			}
			result = entry;
		}
		return result;
	}

	/**
	 * Writes every item's current count and every nav point's page to the store after each step.
	 * openBook can then restore the partial work, turning stateCounting back into unknown.
	 * Progress is reported as counted items out of the total.
	 */
	private void saveCalculatedPages() {
		if (destroyed) {
			return;
		}

		int countedItems = 0;
		// Indexed by getIndex(), so item indices must run from 0 to size-1. countedItems counts
		// the items with a known count.
		int[] pageCounts = new int[pageItems.size()];
		for (Book.EpubSection.EpubPage item : pageItems) {
			pageCounts[item.getIndex()] = item.getPageCount();
			if (item.getPageCount() >= 0) {
				++countedItems;
			}
		}
		host.getEpubStore().updatePageCounts(layoutKey, pageCounts);

		JSONObject data = new JSONObject();
		for (String group : pageGroups.keySet()) {
			JSONArray groupData = new JSONArray();
			for (BookPart.NavMap.NavPoint item : pageGroups.get(group)) {
				groupData.put(item.getPageInItem());
			}
			try {
				data.put(group, groupData);
			} catch (JSONException e) {
			}
		}
		host.getEpubStore().updateNavItemPages(layoutKey, data);

		host.onPaginationProgress(countedItems, pageItems.size());
	}

	/**
	 * Records the start time that finishCalculation logs as the duration.
	 */
	private void startCalculation() {
		host.onPaginationStarted();
		startTime = System.currentTimeMillis();
		Logger.debug(logTag, "calculation start");
	}

	private synchronized void calculateNext() {
		if (destroyed || calculating) {
			return;
		}

		boolean allPagesCounted = true;
		Book.EpubSection.EpubPage item = null;
		// Stops at the first stateUnknown item. Items marked stateCounting are already bound to a
		// view and are skipped. calcIndex moves to the last item of the leading run of counted
		// items, so later scans start there.
		for (int i = calcIndex, size = pageItems.size(); i < size; ++i) {
			item = pageItems.get(i);
			if (item.getPageCount() < 0) {
				allPagesCounted = false;
			}

			if (allPagesCounted && i > calcIndex) {
				calcIndex = i;
			}
			if (item.getPageCount() == stateUnknown) {
				break;
			}
			item = null;
		}

		// When nothing is left, calculating is set so that late callbacks are ignored, the views
		// are removed and positions are computed.
		if (allPagesCounted) {
			calculating = true;
			removePageViews();
			finishCalculation(false);
			return;
		}

		// Every remaining item is stateCounting, so all of them are in progress on views. Their
		// callbacks will call this again.
		if (item == null) {
			return;
		}

		// Takes the first view with no bound page.
		PageView view = null;
		for (int i = 0; i < pageViewCount; ++i) {
			PageView pv = pageViews[i];
			if (!pv.hasPage()) {
				view = pv;
				break;
			}
		}
		// Marked before binding so that the next scan from another callback skips this item.
		item.setPageCount(stateCounting);
		view.bindPage(item, config);
	}

	int getTotalLength() {
		return totalLength;
	}

	/**
	 * Last linear item starting before position. The scan stops at the first linear item that has
	 * no start position or starts at or after position; non-linear items are passed over.
	 */
	Book.EpubSection.EpubPage findItemBefore(int position) {
		Book.EpubSection.EpubPage last = null;
		for (Book.EpubSection.EpubPage item : pageItems) {
			if (!item.isLinear()){
				continue;
			}

			if (item.getStartPosition() < 0 || item.getStartPosition() >= position) {
				break;
			}
			last = item;
		}
		return last;
	}

	boolean isCalculating() {
		return calculating;
	}

	/**
	 * True only when there is an active network and it reports connected.
	 */
	public boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni != null && ni.isConnected()) {
			return true;
		}

		return false;
	}

	/**
	 * Records the request fields, then returns false if destroyed, without a book, or when the
	 * layout key equals the current one, keeping existing results. Otherwise it resets state,
	 * ensures a store row exists, and restores the stored counts and nav pages. Complete data
	 * finishes at once as a resume. Missing data is asked of the server when online, and otherwise
	 * measured locally. Returns true when a new layout was taken on.
	 */
	boolean openBook(EpubViewManager.ViewState config, String strPublicationID, int _width, int _height, Context context, String strUserID) {

		width = _width;
		height = _height;
		bookId = strPublicationID;
		userId = strUserID;

		if (destroyed || host.getPublication() == null || pageItems == null) {
			return false;
		}

		this.config.copyFrom(config);
		this.calcIndex = 0;

		LayoutKey newLayoutKey = new LayoutKey(host.getPublication().getDbId(),
				config, host.getOptions());
		if (layoutKey != null && layoutKey.equals(newLayoutKey)) {
			return false;
		}
		// Set before the callback is replaced so that results from views still running are dropped
		// until startPagination.
		calculating = true;

		callback = new PageCallback();

		removePageViews();

		started = false;

		layoutKey = newLayoutKey;
		EpubLibraryDatabase store = host.getEpubStore();
		if (!store.hasPage(layoutKey)) {
			store.insertPage(layoutKey);
		}

		int[] pageCounts = store.getPageCounts(layoutKey);
		JSONObject data = store.getNavItemPages(layoutKey);
		if (pageCounts != null) {
			needCalculation = false;

			for (int i = 0, size = pageItems.size(); i < size; ++i) {
				int pageCount = pageCounts[i];
				// A stored -2 comes from a run that stopped while the item was on a view.
				if (pageCount == stateCounting) {
					pageCount = stateUnknown;
				}

				if (!needCalculation&& pageCount == stateUnknown) {
					needCalculation = true;
				}
				pageItems.get(i).setPageCount(pageCount);
			}
		} else {
			needCalculation = true;

			for (int i = 0, size = pageItems.size(); i < size; ++i) {
				pageItems.get(i).setPageCount(stateUnknown);
			}
		}

		Logger.debug(logTag, "need to calculate : " + needCalculation);
		for (String group : pageGroups.keySet()) {

			if(data != null)
			{
				JSONArray groupData = data.optJSONArray(group);
				for (int i = 0, size = pageGroups.get(group).size(); i < size; ++i) {
					pageGroups.get(group).get(i)
					.setPageInItem(groupData.optInt(i));
				}
			}
			else {
				for (int i = 0, size = pageGroups.get(group).size(); i < size; ++i) {
					pageGroups.get(group).get(i)
					.setPageInItem(stateUnknown);
				}
			}
		}
        if(needCalculation) {
        	if (isNetworkConnected(context)) {
				SelectBookDataTask task = new SelectBookDataTask(strPublicationID);
				task.execute();
			} else {
				host.getContainer().post(new Runnable() {
					public void run() {
						if (destroyed)
							return;

						startPagination();
					}
				});
			}
        }
        else {
        	finishCalculation(true);
        }

		return true;
	}

	/**
	 * Begins local measurement once per openBook. Non-linear items get stateReady, and
	 * pre-paginated items without a count get one page with all their nav points on page 1. These
	 * are saved, then the views are created and each starts on an item. Exceptions are logged and
	 * end the attempt.
	 */
	private void startPagination() {

		try {

			if (started) {
				return;
			}

			started = true;
			calculating = false;
			startCalculation();

			for (Book.EpubSection.EpubPage item : pageItems) {
				if (!item.isLinear()) {
					item.setPageCount(stateReady);
					continue;
				}
				if (item.getLayout() == Layout.PRE_PAGINATED
						&& item.getPageCount() == stateUnknown) {

					item.setPageCount(1);
					for (String group : groupedPages.keySet()) {
						for (BookPart.NavMap.NavPoint entry : groupedPages
								.get(group).get(item.getIndex())) {
							entry.setPageInItem(1);
						}
					}

					Logger.debug(logTag, "[" + item.getIndex()
							+ "] pre_paginated");
				}
			}

			saveCalculatedPages();
			createPageViews();

		} catch (Exception e) {

			e.printStackTrace();

			Log.i("pagesync", "error" + e.toString());

		}
	}

	/**
	 * The views are removed before destroyed is set, because removePageViews does nothing once
	 * destroyed is true.
	 */
	void destroy() {
		removePageViews();

		host = null;
		destroyed = true;
	}

	/**
	 * Item start plus offset; 0 for an index out of range.
	 */
	int getItemOffset(int pageIndex, int offset) {
		return pageIndex < 0 || pageIndex >= pageItems.size() ? 0
				: (pageItems.get(pageIndex).getStartPosition() + offset);
	}

	/**
	 * An item starting at 10 with 4 pages at scale 0.5 gives 10 + 2 = 12; an index out of range
	 * gives 0.
	 */
	int getPositionAt(int pageIndex, float scale) {
		return pageIndex < 0 || pageIndex >= pageItems.size() ? 0
				: (pageItems.get(pageIndex).getStartPosition() + scaleCount(scale,
						pageItems.get(pageIndex).getPageCount()));
	}

	/**
	 * Absolute position is the item's start plus the page within the item; the point's page order
	 * must be a valid item index.
	 */
	int getTocPosition(BookPart.NavMap.NavPoint item) {
		return pageItems.get(item.getPageOrder()).getStartPosition() + item.getPageInItem();
	}

	/**
	 * Adds each view at index 0, so the views are drawn beneath the container's other children.
	 * Then calculateNext is called once per view so that each starts on its own item.
	 */
	private void createPageViews() {
		if (destroyed) {
			return;
		}

		calcIndex = 0;

		for (int i = 0; i < pageViewCount; ++i) {
			PageView view = new PageView(host, callback);
			view.setPaginationListener(callback);
			host.getContainer().addView(view, 0);
			pageViews[i] = view;
		}

		for (int i = 0; i < pageViewCount; ++i) {
			calculateNext();
		}
	}

	/**
	 * Detaches and releases each existing view and empties its slot, so that later scans find no
	 * stale views.
	 */
	private void removePageViews() {
		if (destroyed || pageViews == null) {
			return;
		}

		for (int i = 0; i < pageViewCount; ++i) {
			PageView view = pageViews[i];
			if (view == null) {
				continue;
			}

			host.getContainer().removeView(view);
			view.release();
			pageViews[i] = null;
		}
	}
}
