/*
 * Hosts one book page in a WebView and drives it through a JavaScript bridge registered under
 * NM_NAMESPACE. Loading is throttled by class-wide state: load() puts the view in a foreground
 * (primary) or background (secondary) queue, and activateNext() makes one view current, which
 * starts loading only once its laid-out size matches the requested bounds. When the page finishes,
 * a probe reaches onCheckScript, which sends finishLoad; the page's onLoaded reply marks the view
 * loaded and lets the next queued view start. Commands are JSON objects passed to
 * namo.executeFunction, and replies come back through onCallback, which drops any whose checksum
 * no longer matches checksumCounter and routes the rest to the BridgeListener.
 */
package com.mitabex.epub;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import com.mitabex.epub.model.EpubBook;
import com.mitabex.epub.model.property.Layout;
import com.mitabex.epub.model.TextChangeRecord;
import com.mitabex.epub.model.Book.EpubSection.EpubPage;

import common.core.util.Logger;
import common.core.util.TextEncoder;

@SuppressLint({"ViewConstructor", "SetJavaScriptEnabled", "ClickableViewAccessibility"})
class PageWebView extends WebView
{
	// Sends console output to the Logger, prefixed with the page index. Refuses geolocation
	// prompts and passes fullscreen custom-view show and hide to the listener.
	private class ChromeClient extends WebChromeClient
	{
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage)
		{
			// After destroy() the page and listener are cleared, so messages are ignored but still
			// reported as handled.
			if (destroyed) {
				return true;
			}

			switch (consoleMessage.messageLevel())
			{
				case ERROR:
					// Errors also carry the view's hash code and script line, in the form "<hash>
					// : [<page index>] line <n> : <message>", so output from several pooled views
					// can be told apart.
					String msg = PageWebView.this.hashCode() + " : " + logPrefix("").append("line ").append(consoleMessage.lineNumber()).append(" : ").append(consoleMessage.message()).toString();

					Logger.log("javascript", msg);
					break;
				default:
					Logger.log("javascript", logPrefix("").append(consoleMessage.message()).toString());
					break;
			}
			return true;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback)
		{
			// Denies every origin, and the false retain flag keeps the choice from being
			// remembered.
			callback.invoke(origin, false, false);
		}

		@Override
		public void onHideCustomView()
		{
			listener.onCustomViewHidden();
		}

		@Override
		public void onShowCustomView(View view, CustomViewCallback callback)
		{
			listener.onCustomViewShown(view, callback);
		}
	}

	// Receives everything the page reports; most methods get the raw JSON routed by onCallback,
	// while layout, scale, URL and custom-view events come from Android callbacks.
	public interface BridgeListener
	{

		void onAnnotationCalculated(JSONObject data);

		void onApiCalled(JSONObject data);

		void onCfiPagesCalculated(JSONObject data);

		void onCustomViewHidden();

		void onCustomViewShown(View view, WebChromeClient.CustomViewCallback callback);

		void onFragmentPagesCalculated(JSONObject data);

		void onHitTested(JSONObject data);

		void onLayoutChanged(int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom);

		void onLoaded(JSONObject data);

		void onMediaOverlayStateChanged(JSONObject data);

		void onPageChanged(JSONObject data);

		void onScaleChanged(float oldScale, float newScale);

		void onSearched(JSONObject data);

		void onSelectionChanged(JSONObject data);

		void onSelectionCleared(JSONObject data);

		void onStyleChanged(JSONObject data);

		void onThemeChanged(JSONObject data);

		void onTtsChanged(JSONObject data);

		void onUrlOpened(String url);

		void onVideoStateChanged(JSONObject data);
	}

	private class ViewClient extends WebViewClient
	{
		@Override
		public void onPageFinished(WebView view, final String url)
		{
			super.onPageFinished(view, url);

			// Posted to the UI thread; it acts only for the url most recently set by load() while
			// the view is still unloaded, so finishes of stale or blank loads do nothing.
			post(new Runnable()
			{
				@SuppressLint("NewApi")
				@Override
				public void run()
				{
					if (!destroyed && !loaded && url != null && url.equals(PageWebView.this.url))
					{
						// Asks the page whether the reader script defined window.namo; the answer
						// comes back with the current checksumCounter through onCheckScript, which
						// ignores it if another load began in between.
						String script = "window[\"" + NM_NAMESPACE + "\"].onCheckScript(!!window.namo," + checksumCounter + ")";

						// evaluateJavascript exists from KitKat; older versions run the script as
						// a javascript: URL instead.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
						{
							evaluateJavascript(script, null);
						} else
						{
							loadUrl("javascript:" + script);
						}
					}
				}
			});
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			super.onReceivedError(view, request, error);

			// Only logs; loaded stays false, so the load is not treated as done.
			Log.i("reader","onReceivedError = " + error.toString());
		}

		@Override
		public void onScaleChanged(WebView view, float oldScale, float newScale)
		{
			listener.onScaleChanged(oldScale, newScale);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// about:blank stays in the WebView; every other navigation goes to the listener and is
			// cancelled by returning true.
			if ("about:blank".equals(url))
				return false;

			listener.onUrlOpened(url);

			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// API 24+ form, delegated to the string form so both follow the same rule.
			return shouldOverrideUrlLoading(view, request.getUrl().toString());
		}
	}

	private static final String NM_NAMESPACE = "namo_bridge";
	private static final String TAG = PageWebView.class.getSimpleName();
	// The one view allowed to load right now; it and both queues change only inside static
	// synchronized methods, under the class lock.
	private static PageWebView current = null;
	// Foreground views waiting to load; activateNext always drains it before secondaryQueue.
	private static LinkedList<PageWebView> primaryQueue = new LinkedList<>();
	private static LinkedList<PageWebView> secondaryQueue = new LinkedList<>();

	private BridgeListener listener;
	private EpubOptions readerSettings;
	private EpubLibraryDatabase dataStore;
	private EpubBook sourceInfo;
	private EpubPage page;
	private boolean foreground;
	private boolean loaded;
	private boolean loadPending;
	private boolean destroyed;
	// Bumped by each load, each stopLoading and each checksummed command; a reply tagged with an
	// older value is treated as stale.
	private long checksumCounter = 0;
	// Size the view must have before loadWhenLaidOut starts loading url.
	private Rect bounds = new Rect();

	// Hash code of the creating EpubViewManager, used by the release methods to free all views of
	// one owner.
	private final int ownerHash;
	private String url;
	// Holds the load start time until onCheckScript replaces it with the elapsed milliseconds.
	private long loadStartTime = 0;
	// Stops and dequeues every background view of the owner, including current when it is a
	// background view.
	static synchronized void releaseSecondary(int hash)
	{
		// iterate over a copy because release() removes from the queue
		for (PageWebView wv : new LinkedList<>(secondaryQueue))
		{
			if (wv.ownerHash == hash)
				release(wv);
		}

		// activateNext already took current out of its queue, so it must be checked on its own.
		if (current != null && !current.foreground && current.ownerHash == hash)
			release(current);
	}

	// The class lock is reentrant, so the nested synchronized calls run without blocking.
	static synchronized void releaseByHash(int hash)
	{
		releasePrimary(hash);
		releaseSecondary(hash);
	}

	static synchronized void releasePrimary(int hash)
	{
		// iterate over a copy because release() removes from the queue
		for (PageWebView wv : new LinkedList<>(primaryQueue))
		{
			if (wv.ownerHash == hash)
				release(wv);
		}
		// Same as in releaseSecondary, but only when current is a foreground view.
		if (current != null && current.foreground && current.ownerHash == hash)
			release(current);
	}

	@SuppressLint({"NewApi", "SetJavaScriptEnabled", "ClickableViewAccessibility", "AddJavascriptInterface"})
	PageWebView(EpubViewManager presenter, boolean foreground, BridgeListener listener)
	{
		super(presenter.getContext());

		int sdk = Build.VERSION.SDK_INT;

		this.readerSettings = presenter.getOptions();
		this.dataStore = presenter.getEpubStore();
		this.sourceInfo = presenter.getDocument();

		ownerHash = presenter.hashCode();
		this.foreground = foreground;
		this.listener = listener;

		// Exposes the @JavascriptInterface methods onCallback and onCheckScript to page script
		// under the name used in the script strings.
		addJavascriptInterface(this, NM_NAMESPACE);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollbarOverlay(false);
		setHorizontalFadingEdgeEnabled(false);

		setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// While the presenter has no content, move events are consumed so the page cannot
				// be dragged; otherwise touches go to the WebView.
				if (!presenter.hasContent() && event.getAction() == MotionEvent.ACTION_MOVE)
					return true;

				return false;
			}
		});
		setScrollContainer(false);

		setFocusable(true);
		setFocusableInTouchMode(true);
		setWebViewClient(new ViewClient());
		setWebChromeClient(new ChromeClient());

		if (Logger.enabled)
		{
			if (sdk >= Build.VERSION_CODES.KITKAT)
				setWebContentsDebuggingEnabled(true);
		}

		WebSettings settings = getSettings();
		settings.setPluginState(WebSettings.PluginState.ON);
		// Without the browser cache option, cached copies are preferred over the network, and
		// load() and destroy() clear the cache.
		settings.setCacheMode(readerSettings.useBrowserCache ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
		settings.setAllowFileAccess(true);

		if (sdk >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			settings.setMediaPlaybackRequiresUserGesture(false);

		settings.setNeedInitialFocus(false);
		settings.setGeolocationEnabled(true);

		if (sdk >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			settings.setTextZoom(100);

		addOnLayoutChangeListener(new OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				PageWebView.this.listener.onLayoutChanged(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);

				// Starts the pending load once this current view reaches the requested size; e.g.
				// bounds 1080x1920 and a layout with right-left=1080, bottom-top=1920 calls
				// loadWhenLaidOut.
				if (PageWebView.this == current && (right - left) == bounds.width() && (bottom - top) == bounds.height())
					loadWhenLaidOut();
			}
		});
	}

	// Sends a command only once the page has reported onLoaded.
	private void callFunction(JSONObject json, boolean withChecksum)
	{
		evaluateFunction(json, withChecksum, true);
	}

	@SuppressLint("NewApi")
	private void evaluateFunction(JSONObject json, boolean withChecksum, boolean checkLoaded)
	{
		if (destroyed)
			return;

		// Skips the command when checkLoaded is set and the page has not loaded yet.
		if (!(!checkLoaded || loaded))
			return;

		if (withChecksum)
		{
			// Incremented before sending, so the reply carries the new value; e.g. counter 4 sends
			// the command with 5, and any late reply tagged 4 is then ignored by onCallback.
			checksumCounter++;

			try
			{
				json.put("checksum", checksumCounter);
			} catch (Exception e)
			{
			}
		}

		String script = new StringBuffer("namo.executeFunction").append("(").append(json.toString()).append(");").toString();

		Logger.log("javascript", script);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			// A non-empty return value from the script is handled like a message sent through
			// onCallback.
			evaluateJavascript(script, new ValueCallback<String>()
			{
				@Override
				public void onReceiveValue(String value)
				{
					if (!TextUtils.isEmpty(value))
					{
						onCallback(value);
					}
				}
			});
		}
		else
			loadUrl("javascript:" + script);
	}

	// True while the view is loading or waiting to load.
	static synchronized boolean isTracked(PageWebView webview)
	{
		return current == webview || primaryQueue.contains(webview) || secondaryQueue.contains(webview);
	}

	// Keeps current while it is still loading; otherwise takes the first non-destroyed view from
	// primaryQueue, then from secondaryQueue, and discards destroyed views as they are polled.
	static synchronized void activateNext()
	{
		// Only one view loads at a time; onCallback calls this again on onLoaded to move on.
		if (current != null && !current.loaded)
			return;

		current = null;

		while (primaryQueue.size() > 0)
		{
			PageWebView pageWebView = primaryQueue.pollFirst();

			if (!pageWebView.destroyed)
			{
				current = pageWebView;
				break;
			}
		}

		if (current == null)
		{
			while (secondaryQueue.size() > 0)
			{
				PageWebView pageWebView = secondaryQueue.pollFirst();

				if (!pageWebView.destroyed)
				{
					current = pageWebView;
					break;
				}
			}
		}

		if (current != null)
			current.loadWhenLaidOut();
	}

	private StringBuilder logPrefix(String message)
	{
		// Builds "[3] " for page index 3, or "[-1] " when no page is set.
		return new StringBuilder().append(message).append("[").append(page == null ? -1 : page.getIndex()).append("] ");
	}

	static synchronized void release(PageWebView webview)
	{
		// stopLoading here also clears page and loaded and bumps checksumCounter.
		if (isTracked(webview))
			webview.stopLoading();

		// foreground is fixed at construction, so the view can only sit in the matching queue.
		if (webview.foreground)
			primaryQueue.remove(webview);
		else
			secondaryQueue.remove(webview);

		if (current == webview)
			current = null;
	}

	private void loadWhenLaidOut()
	{
		// Posted to run after pending layout; loadPending makes sure each load() leads to at most
		// one loadUrl, however many layout passes follow.
		this.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (!destroyed && url != null && !loadPending && getWidth() == bounds.width() && getHeight() == bounds.height())
				{
					loadPending = true;
					loadStartTime = System.currentTimeMillis();
					loadUrl(url);
				}
			}
		});
	}

	void confirmSelection()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "confirmSelection");

			callFunction(json, false);
		} catch (Exception e)
		{
		}
	}

	EpubPage getPage()
	{
		return page;
	}

	void openLink(String url)
	{
		try
		{
			listener.onUrlOpened(url);
		} catch (Exception e)
		{
		}
	}

	void hitTest(PointF point)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "hitTest");
			json.put("percentageX", point.x);
			json.put("percentageY", point.y);
			callFunction(json, false);
		} catch (Exception e)
		{
		}
	}

	void insertStyle(String style)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "insertStyle");
			json.put("inlineCssStyle", style);
			callFunction(json, true);
		} catch (Exception e)
		{
		}
	}

	boolean isLoaded()
	{
		return loaded;
	}

	// Queues a new page for this view; it loads only after it becomes current and its size matches
	// bounds.
	synchronized void load(EpubPage page, String url, Rect bounds, boolean priority)
	{
		if (destroyed)	{
			return;
		}

		if (readerSettings == null || !readerSettings.useBrowserCache)
		{
			clearCache(true);
		}

		// Drops any earlier queue entry and stops loading; since stopLoading clears page, the new
		// page must be stored after this.
		release(this);

		this.page = page;
		this.url = url;
		this.bounds.set(bounds);

		loaded = false;
		loadPending = false;
		// Invalidates every reply still pending from the previous page.
		checksumCounter++;
		
		boolean prePaginated = page.getLayout() == Layout.PRE_PAGINATED;

		WebSettings settings = getSettings();

		// SVG pages use wide viewport and overview mode. Other pages use a wide viewport only when
		// pre-paginated on KitKat or later.
		if ("image/svg+xml".equals(page.getItem().getMediaType().toLowerCase(Locale.ENGLISH)))
		{
			settings.setUseWideViewPort(true);
			settings.setLoadWithOverviewMode(true);
		}
		else
		{
			settings.setUseWideViewPort(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? false : prePaginated);
			settings.setLoadWithOverviewMode(false);
		}

		LinkedList<PageWebView> queue = foreground ? primaryQueue : secondaryQueue;

		// priority puts this view ahead of others waiting in the same queue.
		if (priority)
			queue.addFirst(this);
		else
			queue.addLast(this);

		// If no view is loading, this one may become current at once.
		activateNext();
	}

	void nextTts()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "nextTTS");
			callFunction(json, false);
		} catch (Exception e)
		{
		}
	}

	void pauseMedia(boolean onlyPauseVideo)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "pauseMedia");
			json.put("onlyPauseVideo", onlyPauseVideo);
			callFunction(json, false);
		} catch (Exception e)
		{
		}
	}

	void pauseMediaOverlay()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "pauseMediaOverlay");
			callFunction(json, false);
		} catch (Exception e)
		{
		}
	}

	void pauseTts()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "pauseTTS");
			callFunction(json, false);
		} catch (Exception e)
		{
		}
	}

	void playMedia()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "playMedia");
			callFunction(json, false);
		} catch (Exception e)
		{
		}
	}

	void playMediaOverlay(String mediaKey)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "playMediaOverlay");
			json.put("fragment", mediaKey);
			callFunction(json, false);
		} catch (Exception e)
		{
		}
	}

	void search(String keyword, int prevTextLen, int nextTextLen)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "search");
			json.put("keyword", TextEncoder.encode(keyword));
			json.put("prevTextLength", prevTextLen);
			json.put("nextTextLength", nextTextLen);
			// Checksummed, so a reply to an earlier search is dropped once this one is sent.
			callFunction(json, true);
		} catch (Exception e)
		{
		}
	}

	void startSelection(PointF point)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "startSelection");
			json.put("percentageX", point.x);
			json.put("percentageY", point.y);
			callFunction(json, false);
		} catch (Exception e)
		{
		}
	}

	void startTts(String startPage)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "startTTS");
			json.put("startPage", startPage);
			callFunction(json, false);
		} catch (Exception e)
		{
		}
	}

	void stopTts()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "stopTTS");
			callFunction(json, false);
		} catch (Exception e)
		{
		}
	}

	@Override
	public void computeScroll()
	{
		// Reflowable pages skip the WebView's own scroll computation; other layouts, and views
		// with no page, keep it.
		if (this.page != null && this.page.getLayout() == Layout.REFLOWABLE)
			return;

		super.computeScroll();
	}


	@Override
	public void destroy()
	{
		// Released first so the queues never hand a destroyed view out; destroyed is set last and
		// every callback and command checks it.
		release(this);

		setWebChromeClient(null);
		setWebViewClient(null);
		getSettings().setJavaScriptEnabled(false);

		removeJavascriptInterface(NM_NAMESPACE);

		try
		{
			if (readerSettings == null || !readerSettings.useBrowserCache)
				clearCache(true);

			freeMemory();
		}
		catch (Exception e)
		{
		}

		super.destroy();

		this.readerSettings = null;
		this.dataStore = null;
		this.sourceInfo = null;
		this.listener = null;
		this.page = null;
		this.destroyed = true;
	}

	@JavascriptInterface
	public void onCallback(String message)
	{
		// Bridge methods are called from script; nothing happens after destroy() or once the
		// listener is cleared.
		if (!destroyed && listener != null && message != null)
		{
			try
			{
				JSONObject json = new JSONObject(message);

				// Replies without a checksum always pass; e.g. with the counter at 7, a reply
				// tagged 6 is dropped.
				if (json.has("checksum") && json.optLong("checksum") != checksumCounter)
					return;

				String callbackName = json.optString("callbackName");

				if ("onLoaded".equals(callbackName))
				{
					// Set before activateNext so this view counts as done and the next queued view
					// can start.
					loaded = true;
					activateNext();
					listener.onLoaded(json);
				}
				else if ("onStyleChanged".equals(callbackName))
					listener.onStyleChanged(json);
				else if ("onThemeChanged".equals(callbackName))
					listener.onThemeChanged(json);
				else if ("onPageChanged".equals(callbackName))
					listener.onPageChanged(json);
				else if ("onCfiPagesCalculated".equals(callbackName))
					listener.onCfiPagesCalculated(json);
				else if ("onFragmentPagesCalculated".equals(callbackName))
					listener.onFragmentPagesCalculated(json);
				else if ("onHitTested".equals(callbackName))
					listener.onHitTested(json);
				else if ("onSearched".equals(callbackName))
					listener.onSearched(json);
				else if ("onSelectionChanged".equals(callbackName))
					listener.onSelectionChanged(json);
				else if ("onSelectionCleared".equals(callbackName))
					listener.onSelectionCleared(json);
				else if ("onAnnotationCalculated".equals(callbackName))
					listener.onAnnotationCalculated(json);
				else if ("onMediaOverlayStateChanged".equals(callbackName))
					listener.onMediaOverlayStateChanged(json);
				else if ("onVideoStateChanged".equals(callbackName))
					listener.onVideoStateChanged(json);
				else if ("onApiCalled".equals(callbackName))
					listener.onApiCalled(json);
				else if ("onTextChanged".equals(callbackName))
				{
					// Text input is saved to the library database keyed by book id, page id and
					// element id; null text is stored as "".
					if (destroyed || page == null || json.isNull("id"))
						return;

					TextChangeRecord record = new TextChangeRecord();
					record.setEpubDbId(sourceInfo.getDbId());
					record.setItemrefDbId(page.getDbId());
					record.setId(json.optString("id"));
					record.setValue(json.isNull("text") ? "" : json.optString("text"));

					dataStore.saveTextInput(record);
				}
				else if ("onTTSChanged".equals(callbackName))
					listener.onTtsChanged(json);
			}
			catch (Exception e) {
				Log.i("reader","onCallback" + message);
			}
		}
	}

	@JavascriptInterface
	public void onCheckScript(final boolean hasScript, final long checksum)
	{
		post(new Runnable()
		{
			@Override
			public void run()
			{
				// The checksum guard skips a probe answer if a new load or stopLoading happened
				// after it was sent.
				if (!destroyed && !loaded && hasScript && checksum == checksumCounter)
				{
					// Elapsed time since loadWhenLaidOut called loadUrl.
					loadStartTime = System.currentTimeMillis() - loadStartTime;
					Logger.log(TAG, logPrefix("").append("loadingTime = ").append(loadStartTime).append("ms").toString());
					try
					{
						JSONObject json = new JSONObject();
						json.put("functionName", "finishLoad");
						// checkLoaded is false because loaded becomes true only when the page
						// answers finishLoad with onLoaded.
						evaluateFunction(json, true, false);
					}
					catch (Exception e)
					{
						Log.i("reader","onCheckScript" + e.getMessage());
					}
				}
			}
		});
	}

	@Override
	protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean touchEvent)
	{
		// Touch-driven scrolling is reported as handled without moving the page; pre-paginated
		// pages also ignore other scroll deltas.
		if (touchEvent)
			return true;

		if (page != null && page.getLayout() == Layout.PRE_PAGINATED)
			return super.overScrollBy(0, 0, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, touchEvent);

		return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, touchEvent);
	}

	@Override
	public boolean performLongClick()
	{
		// Long presses are reported as handled so the WebView's default action does not run.
		return true;
	}

	void calculateAnnotations(final JSONArray annotations)
	{
		// Sent 300 ms later; the loaded check runs then, not at call time.
		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject json = new JSONObject();
					json.put("functionName", "calculateAnnotations");
					json.put("annotations", annotations);
					callFunction(json, true);
				}
				catch (Exception e)
				{
				}
			}
		}, 300L);
	}

	void calculateCfiPages(JSONArray cfis)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "calculateCfiPages");
			json.put("cfis", cfis);
			callFunction(json, true);
		}
		catch (Exception e)
		{
		}
	}

	@Override
	public void stopLoading()
	{
		// Invalidates pending replies and returns to the unloaded state; load() depends on this
		// clearing page before it assigns the new one.
		checksumCounter++;
		page = null;
		loaded = false;
		loadPending = false;
		super.stopLoading();
	}

	void calculateFragmentPages(JSONObject fragments)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "calculateFragmentPages");
			json.put("fragments", fragments);
			callFunction(json, true);
		}
		catch (Exception e)
		{
		}
	}

	void changePage(final int pageIndex)
	{
		if (destroyed)
			return;

		// Waits 50 ms before sending when the page is not ready.
		int delay = !page.isReady() ? 50 : 0;

		postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject json = new JSONObject();
					json.put("functionName", "changePage");
					json.put("page", pageIndex);
					callFunction(json, true);
				}
				catch (Exception e) { }
			}
		}, delay);
	}

	void changeSelectionBounds(boolean start, PointF point)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "changeSelectionBounds");
			json.put("start", start);
			json.put("percentageX", point.x);
			json.put("percentageY", point.y);
			callFunction(json, false);
		}
		catch (Exception e) {}
	}

	void changeStyle(EpubOptions.FontSettings settings)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "changeStyle");
			json.put("fontSize", settings.fontSize);
			json.put("fontFamily", settings.fontFamily);
			json.put("lineHeight", settings.lineHeight);
			// initialize false marks this as a change to an already loaded page.
			json.put("initialize", false);
			callFunction(json, true);
		}
		catch (Exception e) { }
	}

	void changeTheme(EpubOptions.DecorationProvider decoration)
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("functionName", "changeTheme");
			json.put("textColor", decoration.getTextColor());
			json.put("initialize", false);
			callFunction(json, true);
		}
		catch (Exception e) { }
	}
}
