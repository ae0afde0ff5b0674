/*
 * Shows one spread of an EPUB reader: up to two page web views side by side, with page
 * backgrounds, loading placeholders, highlights, note cursors and selection handles drawn around
 * and over them. loadPage takes a PageSlots pair and a view state, sizes each side (layoutSide,
 * then computePageRects), and either loads the page through requestPageContent or repositions it
 * through normalizePage. Each web view reports back through its own WebCallback, which posts to
 * the UI thread, drops events for pages no longer in pageState, and fills the per-side SideState.
 * onPageReady marks a side ready, and when both sides are ready it removes the placeholders after
 * a delay. Touches pass through a gesture detector and a scale detector that zoom and pan by
 * changing this view's scale and translation, drag selection handles, and hand taps, links and
 * flings to the host.
 */
package com.mitabex.epub;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.mitabex.epub.model.Annotation;
import com.mitabex.epub.model.Book;
import com.mitabex.epub.model.property.Layout;
import com.mitabex.epub.model.property.PageDirection;
import com.mitabex.epub.ConfigurableAsyncTask.LongRunnable;
import common.core.util.Logger;
import common.core.util.TextEncoder;

@SuppressLint("ViewConstructor")
class SpreadView extends HighlightOverlay {
	/**
	 * Debounces reloads. Message 1 bumps checksum and schedules message 2, carrying that value,
	 * after settings.thumbnailDelay ms. Message 2 reloads only if no newer message 1 arrived in
	 * between. For example, with a delay of 300, requests at 0 and 100 ms give a single reload
	 * at 400 ms. The view is held weakly so queued messages do not keep it alive.
	 */
	private static class ThumbnailHandler extends Handler {
		/**
		 * Counts reload requests. Only a delayed message whose arg1 still equals this value may
		 * reload, so each new request overrides the earlier ones.
		 */
		private int checksum = 0;
		private WeakReference<SpreadView> spread;

		ThumbnailHandler(SpreadView spread) {
			this.spread = new WeakReference<>(spread);
		}

		@Override
		public void handleMessage(Message msg) {
			// Once the view has been collected, messages still in the queue are dropped here.
			if (spread == null || spread.get() == null)
				return;

			switch (msg.what) {
				case 1:
					checksum++;

					Logger.log("THUMBNAIL_DISPLAY", "MSG_REQUESTED, checksum : " + checksum);

					Message delayed = new Message();
					delayed.what = 2;
					delayed.arg1 = checksum;
					// The delay is read from the settings on each request, so a change to
					// thumbnailDelay applies to the next request.
					sendMessageDelayed(delayed, spread.get().settings.thumbnailDelay);

					break;
				case 2:
					// A mismatch means a newer request came in after this message was queued. That
					// request has its own message 2, which will do the reload.
					if (checksum == msg.arg1) {
						spread.get().reloadCurrent();
						Logger.log("THUMBNAIL_DISPLAY", "MSG_INTERNAL_DELAY, checksum checked, " + checksum);
					}

					break;
			}
		}
	}

	/**
	 * Records which spine pages fill the two slots of one spread. Either slot may be null. When
	 * both are null the spread is empty.
	 */
	static class PageSlots {
		/**
		 * 페이지 왼쪽의 spine 을 의미한다. null인 경우 해당 페이지가 없다는 것을 의미한다.
		 */
		Book.EpubSection.EpubPage leftInfo;

		/**
		 * 페이지의 오른쪽 spine 을 의미한다. null인 경우 해당 페이지가 없다는 것을 의미한다.
		 */
		Book.EpubSection.EpubPage rightInfo;

		int pageSlot;

		/**
		 * Returns the slot with the higher spine index when both slots are filled, and leftInfo on
		 * a tie. Returns null when either slot is empty.
		 */
		public Book.EpubSection.EpubPage preferredLeftOrRight() {
			if (leftInfo == null || rightInfo == null)
				return null;

			return leftInfo.getIndex() >= rightInfo.getIndex() ? leftInfo : rightInfo;
		}

		/**
		 * Mirror of preferredLeftOrRight: returns the lower spine index, leftInfo on a tie. Unlike
		 * visibleInfo it returns null when only one slot is filled.
		 */
		public Book.EpubSection.EpubPage preferredLeftOrRightMin() {
			if (leftInfo == null || rightInfo == null)
				return null;

			return leftInfo.getIndex() <= rightInfo.getIndex() ? leftInfo : rightInfo;
		}

		/**
		 * 양쪽 페이지가 모두 있으면 spine index 가 낮은 쪽을 반환한다.
		 */
		public Book.EpubSection.EpubPage visibleInfo() {
			// With one slot empty, the other slot is returned, so the result is null only when
			// both slots are empty.
			if (leftInfo == null)
				return rightInfo;
			else if (rightInfo == null)
				return leftInfo;
			else
				return (leftInfo.getIndex() <= rightInfo.getIndex()) ? leftInfo : rightInfo;
		}

		/**
		 * This method and the predicates below all call methods on visibleInfo(). They throw a
		 * NullPointerException on empty slots, so callers check isEmpty or pageState first.
		 */
		public Layout visibleType() {
			return visibleInfo().getLayout();
		}

		public boolean isEmpty() {
			return leftInfo == null && rightInfo == null;
		}

		/**
		 * True when two separate documents share the spread. Pagination code uses this to give the
		 * second view page + 1.
		 */
		public boolean isDouble() {
			return leftInfo != null && rightInfo != null;
		}

		public boolean isFullWidth() {
			return visibleInfo().isCentered();
		}

		public boolean isPrePaginated() {
			return visibleInfo().getLayout() == Layout.PRE_PAGINATED;
		}

		public boolean isReflowable() {
			return visibleInfo().getLayout() == Layout.REFLOWABLE;
		}

		/**
		 * Only the visible page is consulted. If the other slot holds a page with a different
		 * flag, that flag is ignored.
		 */
		public boolean hasWidePage() {
			return visibleInfo().isSpread();
		}
	}

	/**
	 * One instance per web view. The constructor fills pageSide right after creating the view.
	 * Most handlers post to the UI thread and return early when the view is destroyed or when
	 * isPageShowing fails, so late replies from an earlier load are dropped.
	 */
	private class WebCallback implements PageWebView.BridgeListener {

		PageWebView pageSide;

		@Override
		public void onMediaOverlayStateChanged(final JSONObject data) {
			// Unlike most handlers here, this one forwards at once on the calling thread without
			// posting.
			if (host != null)
				host.onMediaState(SpreadView.this, pageSide.getPage(), data);
		}

		@Override
		public void onStyleChanged(final JSONObject data) {
			post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed && getSpreadView().isPageShowing(pageSide)) {
						// A restyle changes how many pages the document has, so the count is
						// replaced and the page is positioned again from the current reading
						// position.
						pageCount = data.optInt("pageCount");
						getSpreadView().normalizePage(pageSide);
					}
				}
			});
		}

		@Override
		public void onApiCalled(final JSONObject data) {
			post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed && getSpreadView().isPageShowing(pageSide))
						host.handleJsCall(getSpreadView(), pageSide.getPage(), data);
				}
			});
		}

		@Override
		public void onLoaded(final JSONObject data) {
			post(new Runnable() {
				@Override
				public void run() {
					if(destroyed)
						return;

					// Both values default to 0 when the script leaves them out, which gives LTR
					// and a count of 0.
					int dir = data.optInt("viewDirection");
					int count = data.optInt("pageCount");

					if (pageState != null && getSpreadView().isPageShowing(pageSide)) {
						// Each web view owns one SideState. leftPage maps to leftSide, and
						// any other view maps to rightSide.
						SideState side = pageSide == leftPage ? leftSide : rightSide;

						switch (dir) {
							case 1:
								side.direction = EpubOptions.TextDirection.RTL;
								break;
							case 2:
								side.direction = EpubOptions.TextDirection.VERTICAL;
								break;
							default:
								side.direction = EpubOptions.TextDirection.LTR;
								break;
						}

						// Only reflowable documents supply the page count. Pre-paginated pages
						// keep whatever count was there before.
						if (pageSide.getPage().getLayout() == Layout.REFLOWABLE) {
							pageCount = count;
						}

						JSONArray mediaOverlay = data.optJSONArray("mediaOverlay");
						if (mediaOverlay != null) {
							// A new map replaces the old one, keyed by fragment id. Entries with
							// no fragment share the null key, so only the last of them survives.
							// When the array is missing, the previous map is kept.
							side.mediaOverlays = new LinkedHashMap<>();
							for (int i = 0; i < mediaOverlay.length(); i++) {
								JSONObject mo = mediaOverlay.optJSONObject(i);
								if (mo != null)
									side.mediaOverlays.put(mo.isNull("fragment") ? null : mo.optString("fragment"), mo);
							}
						}
						// Once layout data has arrived, the page is positioned from the reading
						// position: by CFI first, then by fragment, then by progress.
						getSpreadView().normalizePage(pageSide);
					}
				}
			});
		}

		@Override
		public void onFragmentPagesCalculated(final JSONObject data) {
			post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed && getSpreadView().isPageShowing(pageSide)) {
						// Only the "nav_search" list is read, and only its first entry decides the
						// page.
						JSONArray pages = data.optJSONObject("pages").optJSONArray("nav_search");
						if (pages != null) {
							if (pageSide.getPage().getLayout() == Layout.REFLOWABLE) {
								if (pages != null) {
									int page;

									// An empty match list means page 1. Otherwise the first
									// matched page goes through Paginator.roundToOdd with the
									// wide-page flag.
									if (pages.length() == 0)
										page = 1;
									else
										page = Paginator.roundToOdd(pages.optInt(0), pageState.hasWidePage());

									readingPosition.progress = (page / (float)pageCount);
									// When two documents share the spread, the view that does not
									// lead shows the next page. In LTR the right view gets page +
									// 1. In RTL the left view gets page + 1. Any other direction
									// leaves both views unchanged.
									if (pageState.leftInfo != null && pageState.rightInfo != null) {
										switch (readingPosition.direction) {
											case LTR:
												pageSide.changePage(pageSide != leftPage ? (page + 1) : page);
												break;
											case RTL:
												pageSide.changePage(pageSide != rightPage ? (page + 1) : page);
												break;
											default:
												break;
										}
									} else {
										pageSide.changePage(page);
									}
								}
							} else {
								// Pre-paginated documents always go to page 1, but only when the
								// "nav_search" list was present.
								pageSide.changePage(1);
							}
						}
					}
				}
			});
		}

		@Override
		public void onCfiPagesCalculated(final JSONObject data) {
			post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed && getSpreadView().isPageShowing(pageSide)) {
						JSONArray pages = data.optJSONArray("pages");
						// Same placement rules as onFragmentPagesCalculated, but the page list
						// comes straight from the "pages" array of the reply.
						if (pageSide.getPage().getLayout() == Layout.REFLOWABLE) {
							int page;
							if (pages.length() == 0)
								page = 1;
							else
								page = Paginator.roundToOdd(pages.optInt(0), pageState.hasWidePage());

							readingPosition.progress = (page / (float) pageCount);
							if (pageState.leftInfo != null && pageState.rightInfo != null) {
								switch (readingPosition.direction) {
									case LTR:
										pageSide.changePage(pageSide != leftPage ? (page + 1) : page);
										break;
									case RTL:
										pageSide.changePage(pageSide != rightPage ? (page + 1) : page);
										break;
									default:
										break;
								}
							} else {
								pageSide.changePage(page);
							}
						} else {
							pageSide.changePage(1);
						}
					}
				}
			});
		}

		@Override
		public void onPageChanged(final JSONObject data) {
			post(new Runnable() {
				@SuppressLint("NewApi")
				@Override
				public void run() {
					if(destroyed)
						return;

					if (!getSpreadView().isPageShowing(pageSide)) {
						return;
					}

					// "page" is the first visible column, "pageCountShowing" is how many columns
					// are visible, and "columnDirection" tells whether this report adds to the
					// earlier count.
					int page = data.optInt("page");
					int count = data.optInt("pageCountShowing");
					int direction = data.optInt("columnDirection");

					SideState side = pageSide == leftPage ? leftSide : rightSide;

					if (pageSide.getPage().getLayout() == Layout.REFLOWABLE) {
						// 양면 모드의 Reflowable page index 값 계산 1이 들어온 경우와 2가 들어온 경우를  나눠서 처리한다.
						if (getSpreadView().isTwoPageSpread()) {
							// Example: page 3 with two columns gives left 3 and right 4 in LTR,
							// and left 4 and right 3 otherwise. Page 3 with one column gives left
							// 3 and right 0 in LTR, and left 0 and right 3 otherwise.
							if (count == 2) {
								leftSide.shownPage  = (readingPosition.direction == PageDirection.LTR) ? page : (page+1);
								rightSide.shownPage = (readingPosition.direction == PageDirection.LTR) ? (page+1) : page;
							} else {
								leftSide.shownPage  = (readingPosition.direction == PageDirection.LTR) ? page : 0;
								rightSide.shownPage = (readingPosition.direction == PageDirection.LTR) ? 0 : page;
							}
						} else {
							// In a single-page view the shown page is set only when exactly one
							// column is visible; otherwise it is 0.
							side.shownPage = (count != 1) ? 0 : page;
						}
					} else {
						// Pre-paginated pages always show page 1.
						side.shownPage = 1;
					}
					// Video rectangles are appended under the list's lock because onPageActivated
					// reads the same list to send a synthetic tap.
					JSONArray videos = data.optJSONArray("videoRects");
					if (videos != null) {
						for (int i = 0; i < videos.length(); i++) {
							Rect bounds = rectFromJson(pageSide, videos.optJSONObject(i));
							if (bounds != null) {
								synchronized (side.videoRects) {
									side.videoRects.add(bounds);
								}
							}
						}
					}

					// With columnDirection 2 the counts add up: two reports of 1 give 2. Any other
					// value overwrites the count. reloadPage sets it back to 0 before a new pass.
					if (direction == 2) {
						showingCount = showingCount + count;
					} else {
						showingCount = count;
					}
					// Reporting ready here lets onPageReady finish the spread once the other side
					// has reported too.
					getSpreadView().onPageReady(pageSide);
				}
			});
		}

		@Override
		public void onCustomViewShown(View view, WebChromeClient.CustomViewCallback callback) {
			// Forwarded without posting. showCustomView does its own destroyed check.
			showCustomView(view, callback);
		}

		@Override
		public void onUrlOpened(String url) {
			// An opened URL reaches the host as a click on an "a" element whose href is the URL,
			// with no rect and coordinates 0, 0.
			if (!destroyed && isPageShowing(pageSide)) {
				Map<String, String> attrs = new HashMap<>();
				attrs.put("href", url);
				host.dispatchLinkClick(SpreadView.this, null, 0, 0, pageSide.getPage(), "a", attrs);
			}
		}

		@Override
		public void onAnnotationCalculated(final JSONObject data) {
			// Not posted, so the map is changed under its own lock and the redraw is requested
			// with postInvalidate.
			if (!destroyed && isPageShowing(pageSide)) {
				SideState side = pageSide == leftPage ? leftSide : rightSide;
				JSONArray annotations = data.optJSONArray("annotations");
				if (annotations != null) {
					synchronized (SpreadView.this.annotations) {
						for (int i = 0; i < annotations.length(); i++) {
							JSONObject item = annotations.optJSONObject(i);
							// Type 2 maps to the note cursor shape made in loadPage. Type 0 maps
							// to a stored annotation found by key. Any other type, or an unknown
							// key, is skipped.
							int type = item.optInt("type");
							HighlightShape shape = null;
							if (type == 2)
								shape = noteAnnotation;
							else {
								if (type == 0) {
									String key = item.isNull("key") ? null : item.optString("key");
									if (key != null) {
										shape = SpreadView.this.annotations.get(key);
									}
								}
							}
							if (shape != null) {
								shape.direction = side.direction;
								shape.visible = item.optBoolean("visible");
								JSONArray rects = item.optJSONArray("rects");
								if (rects != null) {
									for (int si = 0; si < rects.length(); si++) {
										// Rects are added to whatever the shape already holds,
										// converted by rectFromJson into this view's coordinates.
										Rect bounds = rectFromJson(pageSide, rects.optJSONObject(si));
										if (bounds != null)
											shape.addRect(bounds);
									}

									// A note range that produced no rects, or one empty rect, is
									// drawn as a cursor point instead of a path. The empty rect's
									// top-left corner becomes the cursor position. With no rects
									// at all the cursor stays at 0, 0.
									if (type == 2 && (shape.rects.size() == 0 || (shape.rects.size() == 1 && shape.rects.get(0).isEmpty()))) {
										shape.cursor = new Point();
										if (shape.rects.size() == 1) {
											Rect prev = shape.rects.remove(0);
											shape.path.reset();
											shape.cursor.set(prev.left, prev.top);
										}
									}

									// A shape of type 1 that has note text gets the memo icon. The
									// icon is centered on the first rect's top-right corner for
									// vertical and RTL text, and on its top-left corner otherwise.
									if (shape.rects.size() > 0 && shape.type == 1 && !TextEncoder.isEmpty(shape.annotation.getNote())) {
										if (annotationIcon != null) {
											shape.iconRect = new Rect(0, 0, annotationIcon.getIntrinsicWidth(), annotationIcon.getIntrinsicHeight());

											Rect first = shape.rects.get(0);

											switch (shape.direction) {
												case VERTICAL:
												case RTL:
													shape.iconRect.offsetTo(first.right - shape.iconRect.width() / 2, first.top - shape.iconRect.height() / 2);
													break;
												default:
													shape.iconRect.offsetTo(first.left - shape.iconRect.width() / 2, first.top - shape.iconRect.height() / 2);
											}
										}
									}
								}
							}
						}
					}
				}
				// Redraws even when the reply had no annotation list.
				postInvalidate();
			}
		}

		@Override
		public void onSearched(final JSONObject data) {
		}

		@Override
		public void onSelectionChanged(JSONObject data) {
			if (!destroyed && isPageShowing(pageSide)) {
				SideState side = pageSide == leftPage ? leftSide : rightSide;

				// The presence of startCfi separates a finished selection, which becomes an
				// annotation and is reported to the host, from an update that only refreshes the
				// drawn rects.
				boolean hasCfi = data.has("startCfi");
				JSONArray rects = data.optJSONArray("rects");
				HighlightShape highlight = new HighlightShape();

				highlight.direction = side.direction;
				// Handle drawables are fetched again on every change because they depend on the
				// text direction of this side.
				leftMarker = readingPosition.decorations.getSelectionStartHandle(highlight.direction);
				rightMarker = readingPosition.decorations.getSelectionEndHandle(highlight.direction);

				if (rects != null) {
					for (int i = 0; i < rects.length(); i++) {
						Rect bounds = rectFromJson(pageSide, rects.optJSONObject(i));
						if (bounds != null)
							highlight.addRect(bounds);
					}
				}
				if (hasCfi) {
					// The hit region starts as the union of the highlight rects. Below it grows to
					// cover both handles, so the host's region includes them.
					Rect bounds = unionBounds(highlight);

					if (highlight.rects.size() > 0) {
						if (leftMarker != null) {
							leftHandleRect.set(0, 0, leftMarker.getIntrinsicWidth(), leftMarker.getIntrinsicHeight());

							Rect rect = highlight.rects.get(0);

							switch (highlight.direction) {
								case VERTICAL:
									// The start handle sits against the first rect's leading
									// corner. In vertical text it is to the right of the rect,
									// centered on its top. In RTL it is above the top-right
									// corner. Otherwise it is above the top-left corner, centered
									// on that corner.
									leftHandleRect.offsetTo(rect.right, rect.top - leftHandleRect.height()/2);
									break;
								case RTL:
									leftHandleRect.offsetTo(rect.right - leftHandleRect.width()/2, rect.top - leftHandleRect.height());
									break;
								default:
									leftHandleRect.offsetTo(rect.left - leftHandleRect.width()/2, rect.top - leftHandleRect.height());
									break;
							}

							bounds.union(toDisplayRect(leftHandleRect));
						}

						if (rightMarker != null) {
							rightHandleRect.set(0, 0, rightMarker.getIntrinsicWidth(), rightMarker.getIntrinsicHeight());

							// The end handle mirrors the start handle on the last rect's trailing
							// corner, and sits below or beside it rather than above.
							Rect rect = highlight.rects.get(highlight.rects.size() - 1);

							switch (highlight.direction) {
								case VERTICAL:
									rightHandleRect.offsetTo(rect.left - rightHandleRect.width(), rect.bottom - rightHandleRect.height()/2);
									break;
								case RTL:
									rightHandleRect.offsetTo(rect.left - rightHandleRect.width()/2, rect.bottom);
									break;
								default:
									rightHandleRect.offsetTo(rect.right - rightHandleRect.width()/2, rect.bottom);
									break;
							}

							bounds.union(toDisplayRect(rightHandleRect));
						}
					}

					Annotation item = new Annotation();
					Book.EpubSection.EpubPage p = pageSide.getPage();

					item.setEpubDbId(p.getEpubDbId());
					item.setItemrefDbId(p.getDbId());
					// Builds a range CFI from the page's base path and the two partial CFIs
					// reported by the script: "epubcfi(base,start,end)".
					item.setCfi("epubcfi(" + p.getCfiRange().getBase().toString() + "," +
							data.optString("startCfi") + "," +
							data.optString("endCfi") + ")");
					item.setSelectedText(data.isNull("selectedText") ? null
							: data.optString("selectedText"));

					highlight.annotation = item;
					// Type 1 marks a live user selection, as opposed to stored annotations (0) and
					// the note cursor (2).
					highlight.type = 1;
					selectedAnnotation = highlight;
					// The host gets the selection with its display bounds and text direction.
					host.notifyHitRegion(SpreadView.this, highlight.annotation, bounds, side.direction);
				} else {
					// Without a CFI only the drawn rects change; the host is not told.
					selectedAnnotation = highlight;
				}
				postInvalidate();
			}
		}

		@Override
		public void onTtsChanged(final JSONObject data) {
			post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed && getSpreadView().isPageShowing(pageSide)) {
						host.onTtsChanged(getSpreadView(), pageSide.getPage(), data);
					}
				}
			});
		}

		@Override
		public void onLayoutChanged(int l, int t, int r, int b, int ol, int ot, int or, int ob) {
		}

		@Override
		public void onVideoStateChanged(final JSONObject data) {
			post(new Runnable() {
				@Override
				public void run() {
					if(destroyed)
						return;

					if ("play".equals(data.optString("state"))) {
						if (canZoom) {
							// When a video starts playing, the view goes back to scale 1 if zoom
							// is allowed. Otherwise the container's layer type is set to none
							// directly.
							zoomAt(1.0f, 0, 0, false);
						} else {
							host.getContainer().setLayerType(View.LAYER_TYPE_NONE, null);
							Logger.log("LAYER_TYPE_CHANGED", "onVideoStateChanged. LAYER_TYPE_NONE");
						}
					}
				}
			});
		}

		@Override
		public void onScaleChanged(float oldScale, float newScale) {
		}

		@Override
		public void onSelectionCleared(JSONObject data) {
			// Not posted. clearSelection also notifies the host.
			if (!destroyed && isPageShowing(pageSide))
				clearSelection();
		}

		@Override
		public void onThemeChanged(JSONObject data) {
			post(new Runnable() {
				@Override
				public void run() {
					if (!destroyed && getSpreadView().isPageShowing(pageSide)) {
						// A theme change needs no repagination. Reporting ready again is enough to
						// restart the placeholder removal in onPageReady.
						getSpreadView().onPageReady(pageSide);
					}
				}
			});
		}

		@Override
		public void onCustomViewHidden() {
			hideCustomView();
		}

		public void setPageSide(PageWebView pageSide) {
			this.pageSide = pageSide;
		}

		@Override
		public void onHitTested(JSONObject data) {
			// Read once: a touch on the UI thread may replace or clear the field meanwhile.
			final HitTestInfo pendingTap = SpreadView.this.pendingTap;
			if (!destroyed && isPageShowing(pageSide) && pendingTap != null) {
				// Locking the view keeps readers of the tap from seeing it half filled. Attributes
				// are merged into the map already held by the tap object.
				synchronized (SpreadView.this) {
					pendingTap.nodeName = data.isNull("nodeName") ? null : data.optString("nodeName");
					pendingTap.hasClickable = data.optBoolean("hasClickable");
					pendingTap.windowHasClickable = data.optBoolean("windowHasClickable");
					pendingTap.hasLink = data.optBoolean("hasLink");
					pendingTap.hasScroll = data.optBoolean("hasScroll");
					pendingTap.windowHasScroll = data.optBoolean("windowHasScroll");
					pendingTap.isTextInput = data.optBoolean("isTextInput");
					pendingTap.mediaOverlay = data.isNull("mediaOverlay") ? null : data.optString("mediaOverlay");
					JSONObject attributes = data.optJSONObject("attributes");
					if (attributes != null) {
						for (Iterator<String> iterator = attributes.keys(); iterator.hasNext(); ) {
							String key = iterator.next();
							pendingTap.attributes.put(key, attributes.isNull(key) ? null : attributes.optString(key));
						}
					}
					// The element rect is kept in page coordinates converted by rectFromJson.
					// onSingleTapConfirmed turns it into model or display rects.
					Rect bounds = rectFromJson(pageSide, data.optJSONObject("rect"));
					if (bounds != null)
						pendingTap.rect.set(bounds);
				}
			}
		}

		/**
		 * Gives the posted Runnables a plain way to reach the enclosing view.
		 */
		final SpreadView getSpreadView() {
			return SpreadView.this;
		}
	}

	/**
	 * Set in the constructor and set to null by destroyPages. Code that runs after destruction is
	 * guarded by the destroyed flag.
	 */
	private EpubViewManager host;

	private EpubOptions settings;

	/**
	 * Set each time a page load starts. onPageReady uses it to size the delay before the
	 * placeholders are removed.
	 */
	private long loadStartTime;

	private ThumbnailHandler thumbnailHandler;

	PageSlots getPageSlots() {
		return pageState;
	}

	/**
	 * In a two-page spread one document covers both halves, so both the left and the right getter
	 * return the visible page.
	 */
	Book.EpubSection.EpubPage getLeftPageInfo() {
		if (pageState == null)
			return null;

		if (isTwoPageSpread())
			return pageState.visibleInfo();

		return pageState.leftInfo;
	}

	Map<String, JSONObject> getLeftMediaOverlay() {
		return leftSide.mediaOverlays;
	}

	int getLeftShownPage() {
		return leftSide.shownPage;
	}

	int getPageCount() {
		return pageCount;
	}

	int getShowingCount() {
		return showingCount;
	}

	EpubViewManager.ViewState getReadingPosition() {
		return readingPosition;
	}

	Book.EpubSection.EpubPage getRightPageInfo() {
		if (pageState == null)
			return null;

		if (isTwoPageSpread())
			return pageState.visibleInfo();

		return pageState.rightInfo;
	}

	Map<String, JSONObject> getRightMediaOverlay() {
		return rightSide.mediaOverlays;
	}

	int getRightShownPage() {
		return rightSide.shownPage;

	}

	/**
	 * Only the last hit test decides this. No pending tap means not scrollable.
	 */
	boolean isScrollable() {
		if (pageState == null)
			return false;
		else
			return (pendingTap != null && pendingTap.hasScroll);
	}

	void hideCustomView() {
		// host.closeView runs first. The view is removed and the callback is told one second
		// later, even if this view is destroyed meanwhile. Clearing customViewCallback makes any
		// second delayed run a no-op.
		if (!destroyed && host.getHiddenContainer() != null && customView != null) {
			// The container is captured now because host is set to null in destroyPages, while the
			// delayed removal below can still run after that.
			final ViewGroup hiddenContainer = host.getHiddenContainer();
			host.closeView();
			postDelayed(new Runnable() {
				@Override
				public void run() {
					if (customViewCallback != null) {
						hiddenContainer.removeView(customView);
						hiddenContainer.setVisibility(View.INVISIBLE);
						customViewCallback.onCustomViewHidden();
						customView = null;
						customViewCallback = null;
					}
				}
			}, 1000);
		}
	}

	/**
	 * Scripts go only to sides that hold a page. An empty side's web view is skipped.
	 */
	void evaluateOnPages(String script) {
		if (!destroyed && pageState != null) {
			if (pageState.leftInfo != null) {
				leftPage.evaluateJavascript(script, null);
			}
			if (pageState.rightInfo != null) {
				rightPage.evaluateJavascript(script, null);
			}
		}
	}

	boolean isSpreadReady() {
		// Both sides must have reported through onPageReady since the last loadPage reset them.
		return leftSide.ready & rightSide.ready;
	}

	boolean hasCustomView() {
		return customView != null;
	}

	/**
	 * Delegates to loadPage with the horizontal flag false.
	 */
	void loadPageSlots(PageSlots slots, EpubViewManager.ViewState view, boolean fromUserCall) {
		loadPage(slots, view, fromUserCall, false);
	}

	void loadPage(PageSlots slots, EpubViewManager.ViewState view, boolean fromUserCall, boolean horizontal) {
		// While a load is in flight, further loads are dropped rather than queued. normalizeSide
		// sets the flag, and onPageReady clears it once both sides are ready.
		if (pendingLoad)
			return;

		// Until the size is known the request cannot be laid out. The size is taken from the view
		// if it already has one. Otherwise only the first request is stored, and the layout
		// listener in the constructor replays it.
		if (viewWidth == 0 || viewHeight == 0) {
			if (getWidth() > 0 && getHeight() > 0) {
				viewWidth = getWidth();
				viewHeight = getHeight();
			} else {
				if (pendingRequest == null) {
					pendingRequest = new LoadRequest();
					pendingRequest.slots = slots;
					pendingRequest.state = view;
					pendingRequest.fromUserCall = fromUserCall;
				}

				return;
			}
		}

		// The slots are compared by reference. A load counts as a change unless the same
		// reflowable slots object comes back. Pre-paginated slots are always laid out again.
		boolean changed = !(slots.visibleType() != Layout.PRE_PAGINATED && pageState == slots);
		// A different page style means the documents are restyled. A different theme index alone
		// means only colors are reapplied.
		boolean replace = !view.pageStyle.equals(readingPosition.pageStyle);
		boolean theme = readingPosition.decorations != null && readingPosition.decorations.getThemeIndex() != view.decorations.getThemeIndex();

		// Copied only after the comparisons above, which must see the previous values.
		readingPosition.copyFrom(view);

		this.fromUserCall = fromUserCall;

		// Marking both sides not ready makes dispatchDraw show placeholders and dispatchTouchEvent
		// swallow touches until onPageReady runs again.
		leftSide.ready = false;
		rightSide.ready = false;

		clearAnnotations();

		host.getContainer().setLayerType(View.LAYER_TYPE_NONE, null);
		Logger.log("LAYER_TYPE_CHANGED", "load. LAYER_TYPE_NONE");

		if (changed) {
			pageState = slots;
			resetState();

			// A wide or centered page uses the full width. With the right slot empty the column is
			// LEFT. In every other case, including two filled slots, it is RIGHT.
			if (slots.hasWidePage() || slots.isFullWidth()) {
				columnSide = EpubOptions.PageSide.FULL;
			} else {
				if (slots.rightInfo == null) {
					columnSide = EpubOptions.PageSide.LEFT;
				} else {
					columnSide = EpubOptions.PageSide.RIGHT;
				}
			}

			if (slots.visibleType() == Layout.PRE_PAGINATED) {
				if (settings.cacheMode != EpubOptions.CacheMode.OFF &&
						settings.placeholder == EpubOptions.Placeholder.SHOW_THUMBNAIL &&
						slots.visibleType() == Layout.PRE_PAGINATED) {
					// Thumbnails are decoded from the host's cached image for each filled slot. An
					// OutOfMemoryError is swallowed, and dispatchDraw falls back to a shaded rect
					// when a bitmap is missing.
					try {
						if (slots.leftInfo != null) {
							leftThumbnail = loadThumbnail(host.getCachedImagePath(slots.leftInfo.getIndex()));
							if (leftThumbnail != null) {
								leftThumbnailRect.set(0, 0, leftThumbnail.getWidth(), leftThumbnail.getHeight());
							}
						}
						if (slots.rightInfo != null) {
							rightThumbnail = loadThumbnail(host.getCachedImagePath(slots.rightInfo.getIndex()));
							if (rightThumbnail != null) {
								rightThumbnailRect.set(0, 0, rightThumbnail.getWidth(), rightThumbnail.getHeight());
							}
						}
					} catch (java.lang.OutOfMemoryError e) {
					}
				} else {
					// Pre-paginated pages without thumbnails get a white web view background.
					// Reflowable pages below get a transparent one so the theme's page color shows
					// through.
					leftPage.setBackgroundColor(Color.WHITE);
					rightPage.setBackgroundColor(Color.WHITE);
				}
			} else {
				leftPage.setBackgroundColor(Color.TRANSPARENT);
				rightPage.setBackgroundColor(Color.TRANSPARENT);
			}

			// The zoom scope in the settings decides whether pinch and double-tap zoom apply to
			// this kind of page.
			EpubOptions.ZoomScope zoom = settings.zoomScope;
			if (zoom == EpubOptions.ZoomScope.ALL)
				canZoom = true;
			else if (zoom == EpubOptions.ZoomScope.ONLY_PRE_PAGINATED)
				canZoom = slots.visibleType() == Layout.PRE_PAGINATED;
			else if (zoom == EpubOptions.ZoomScope.ONLY_REFLOWABLE)
				canZoom = slots.visibleType() == Layout.REFLOWABLE;
			else
				canZoom = false;

			// Must run before layoutPages: it fills contentPadding from the page drawable, and
			// every region computed there subtracts that padding.
			applyThemeColors();

			layoutPages();

			// On the thumbnail path the placeholders are shown and the reload is left to
			// thumbnailHandler, which calls reloadCurrent after settings.thumbnailDelay ms. The
			// final else below skips reloadPage while the thumbnail is showing, so this message is
			// what loads the pages.
			if (settings.cacheMode != EpubOptions.CacheMode.OFF && settings.placeholder == EpubOptions.Placeholder.SHOW_THUMBNAIL &&
					slots.visibleType() == Layout.PRE_PAGINATED) {
				requestLayout();
				host.setThumbnailShowing(true);
				Logger.log("THUMBNAIL_DISPLAY", "isThumbnailShowing : true");
				Message message = new Message();
				message.what = 1;
				thumbnailHandler.sendMessage(message);
			}

			// A second layout pass is posted so it runs after the current frame has taken the new
			// regions.
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}

		// A note cursor for the view's CFI range is set up here. pushAnnotations sends it to the
		// page that contains it, and the next ACTION_UP clears it.
		if (view.showCursor) {
			noteAnnotation = new HighlightShape();
			noteAnnotation.type = 2;

			Annotation a = new Annotation();
			a.setRange(view.cfiRange);

			noteAnnotation.annotation = a;
		}
		// Exactly one of restyle, retheme or reload happens. A plain reload is skipped while a
		// thumbnail is showing, because thumbnailHandler triggers it later.
		if (replace) {
			onSettingsChanged(view);
		} else if (theme) {
			onThemeChanged(view);
		} else {
			if (!host.isThumbnailShowing())
				reloadPage(view);
		}
	}

	/**
	 * With thumbnailEnabled, reads the ".enc" file, XORs its leading bytes with a repeating key,
	 * copies the rest unchanged and decodes the result. Otherwise it decodes the plain path. Any
	 * failure gives null.
	 */
	private Bitmap loadThumbnail(String path) {
		Bitmap result = null;

		if (path != null) {
			if (settings.thumbnailEnabled) {
				String target = path + ".enc";

				try {
					// The key is the 20-byte SHA-1 digest of a fixed string, so byte i of the
					// leading block is XORed with key[i % 20].
					MessageDigest digest = MessageDigest.getInstance("SHA1");
					byte[] key = digest.digest("THUMBNAIL_KEY_PLACEHOLDER".getBytes());

					FileInputStream is = null;
					ByteArrayOutputStream os = null;

					try {
						is = new FileInputStream(new File(target));
						os = new ByteArrayOutputStream();

						byte[] b = new byte[1];
						byte[] buffer = new byte[4096];

						// only the first 1040 bytes are XOR-scrambled
						for (int i = 0 ; i < 1040 ; i++) {
							is.read(b, 0, 1);
							os.write(b[0] ^ key[i % key.length]);
						}

						while (true) {
							int l = is.read(buffer, 0, buffer.length);
							if (l == -1)
								break;

							os.write(buffer, 0, l);
						}

						is.close();

						buffer = os.toByteArray();
						// decodeByteArray returns null for bytes it cannot decode, and that null
						// is passed on to the caller.
						result = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

						os.close();
					} catch (Exception e) {
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (Exception e) {
							}
						}

						if (os != null) {
							try {
								os.close();
							} catch (Exception e) {
							}
						}
					}
				} catch (NoSuchAlgorithmException e) {
				}
			} else {
				result = BitmapFactory.decodeFile(path);
			}
		}

		return result;
	}

	/**
	 * Adds a translation to the matrix so the mapped spread sits inside the view, then returns the
	 * matrix's nine values so callers can read its scale and translation.
	 */
	private float[] computeFitTranslation(Matrix matrix, RectF bounds) {
		float dx = 0, dy = 0;
		// A spread narrower than the view is aligned by column. LEFT puts its right edge on the
		// view's right edge, RIGHT puts its left edge at 0, and FULL centers it. Example: view
		// 1080, FULL, centerX 500 gives dx 40.
		if (bounds.width() <= viewWidth) {
			if (columnSide == EpubOptions.PageSide.LEFT)
				dx = viewWidth - bounds.right;
			else if (columnSide == EpubOptions.PageSide.RIGHT)
				dx = -bounds.left;
			else {
				dx = viewWidth / 2 - bounds.centerX();
			}
		} else {
			// A spread wider than the view stays put if it covers the view. Otherwise the exposed
			// edge snaps back. Example: view 1080 with bounds -300..1000 gives dx 80, and bounds
			// 50..1300 gives dx -50.
			if (bounds.left <= 0 && bounds.right >= viewWidth)
				dx = 0;
			else if (bounds.left < 0)
				dx = viewWidth - bounds.right;
			else
				dx = -bounds.left;
		}

		// Vertically, a shorter spread is centered and a taller one gets the same edge snapping.
		if (bounds.height() <= viewHeight) {
			dy = viewHeight / 2 - bounds.centerY();
		} else {
			if (bounds.top <= 0 && bounds.bottom >= viewHeight)
				dy = 0;
			else if (bounds.top < 0)
				dy = viewHeight - bounds.bottom;
			else
				dy = -bounds.top;
		}

		matrix.postTranslate(dx, dy);

		float[] values = new float[9];

		matrix.getValues(values);
		return values;
	}

	/**
	 * The host is told the keyboard is hidden even when no input view was active.
	 */
	private void hideKeyboard() {
		if (activeView != null) {
			InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(activeView.getWindowToken(), 0);
		}

		if (host != null)
			host.onKeyboardHidden(this);
	}

	private void clearAnnotations() {
		if (destroyed)
			return;

		noteAnnotation = null;
		selectedAnnotation = null;
		synchronized (annotations) {
			annotations.clear();
		}
	}

	/**
	 * Returns layout, zoom, scroll and per-side state to their starting values. Raising
	 * layoutGeneration makes any pending placeholder removal from onPageReady skip its cleanup.
	 */
	private void resetState() {
		spreadRect.setEmpty();
		scrollBounds.setEmpty();
		pageOverlayRect.setEmpty();
		leftSide.reset();
		rightSide.reset();

		activeView = null;
		hasLaidOut = false;
		scaling = false;
		scrolling = false;
		scaleEnded = false;
		layoutGeneration++;
		showingCount = 0;
		pageCount = 0;
		textInputRect.setEmpty();

		keyboardShift = 0;

		scrollOffset.set(0, 0);

		float scale = currentScale;

		currentScale = 1.0f;

		// The host hears of the scale going back to 1 only if the view was zoomed, with the
		// arguments (new 1, old scale).
		if (scale != 1.0f) {
			if (host != null)
				host.onScaleChanged(SpreadView.this, 1.0f, scale);
		}

		setScaleX(1.0f);
		setScaleY(1.0f);
		setTranslationX(0.0f);
		setTranslationY(0.0f);
	}

	/**
	 * True while the window's visible frame differs from the first frame seen, for example while a
	 * soft keyboard is open.
	 */
	private boolean isDisplayFrameChanged() {
		return !TextEncoder.isSameRect(firstDisplayFrame, lastDisplayFrame);
	}

	/**
	 * Precondition: pageState is set and not empty. The answer comes from the visible page and the
	 * reading direction.
	 */
	private boolean isTwoPageSpread() {
		return pageState.visibleInfo().showsTwoPages(readingPosition.direction);
	}

	/**
	 * True only when the slot for this view is filled, the view has loaded, and the view holds
	 * that same page object. Any view other than leftPage is compared against the right slot.
	 */
	private boolean isPageShowing(PageWebView page) {
		if (pageState != null) {
			Book.EpubSection.EpubPage info = (page == leftPage) ? pageState.leftInfo : pageState.rightInfo;
			boolean result = info != null;

			result = result && page.isLoaded();
			result = result && page.getPage() == info;
			return result;
		}

		return false;
	}

	private void requestPageContent(final boolean left) {
		final SideState side = left ? leftSide : rightSide;
		final PageWebView target = left ? leftPage : rightPage;

		if (!destroyed && pageState != null && viewWidth != 0) {
			Book.EpubSection.EpubPage info = left ? pageState.leftInfo : pageState.rightInfo;
			// An empty slot loads nothing. The posted onPageReady still marks the side ready so
			// the spread can complete.
			if (info == null) {
				post(new Runnable() {
					@Override
					public void run() {
						if (destroyed)
							return;

						onPageReady(target);
					}
				});
				return;
			}

			String url = info.getItem().getUrl();
			StringBuilder query = new StringBuilder();

			query.append(url);
			// The parameters are appended with "&" if the URL already has a query. Example:
			// "a.xhtml" becomes "a.xhtml?nel_ii=3".
			query.append(url.contains("?") ? "&" : "?");
			query.append("nel_ii=" + info.getIndex());

			// nel_ls is sent only for wide pages and tells the page which half this view shows.
			if (pageState.hasWidePage()) {
				query.append("&nel_ls=" + left);
			}
			if (info.getLayout() == Layout.REFLOWABLE) {
				// Example: view 1080 wide with no padding and 40 px side margins. A wide page gets
				// 540, so the column is 460. In a two-page spread the gap is 80.
				int width = viewWidth - contentPadding.left - contentPadding.right;
				int height = viewHeight - contentPadding.top - contentPadding.bottom;

				int pageWidth = pageState.hasWidePage() ? width/2 : width;
				int columnWidth = pageWidth - settings.margins.getLeftMargin() - settings.margins.getRightMargin();
				int columnHeight = height - settings.margins.getTopMargin() - settings.margins.getBottomMargin();
				int columnGap = isTwoPageSpread() ? settings.margins.getRightMargin() * 2 : 0;

				// nel_tp is true when a two-page spread is drawn by a single document.
				query.append("&nel_tp=" + (isTwoPageSpread() && !pageState.isDouble()));
				query.append("&nel_cg=" + columnGap);
				query.append("&nel_cw=" + columnWidth);
				query.append("&nel_ch=" + columnHeight);
				query.append("&nel_fs=" + readingPosition.pageStyle.fontSize);
				// If encoding fails, "none" is sent instead of the font family or text color.
				try {
					query.append("&nel_ff=" + TextEncoder.encode(readingPosition.pageStyle.fontFamily));
				} catch(Exception e) {
					query.append("&nel_ff=" + "none");
				}
				query.append("&nel_lh=" + readingPosition.pageStyle.lineHeight);
				try {
					query.append("&nel_tc=" + URLEncoder.encode(readingPosition.decorations.getTextColor(), "utf-8"));
				} catch(Exception e) {
					query.append("&nel_tc=" + "none");
				}
			} else {
				// Pre-paginated pages pass the fit scale that layoutSide stored in
				// side.pageScale.
				query.append("&nel_is=" + side.pageScale);
			}

			// Measured from here to both sides being ready. onPageReady adds the result to the
			// placeholder delay.
			loadStartTime = System.currentTimeMillis();
			target.load(info, query.toString(), side.region, fromUserCall);
		}
	}

	/**
	 * Clears the visible column count and treats each side again. A side that is already laid out
	 * and showing is repositioned; any other side is loaded afresh.
	 */
	private void reloadPage(EpubViewManager.ViewState view) {
		if (destroyed)
			return;

		showingCount = 0;
		normalizeSide(true);
		normalizeSide(false);
	}

	/**
	 * Positions the page using, in order, the CFI range, then the fragment id, then the progress
	 * fraction. The first two ask the script and finish in onCfiPagesCalculated or
	 * onFragmentPagesCalculated.
	 */
	private void normalizePage(PageWebView target) {
		if (readingPosition.cfiRange != null) {
			JSONArray cfi = new JSONArray();

			try {
				JSONObject range = new JSONObject();
				range.put("start", readingPosition.cfiRange.getStart());
				range.put("end", readingPosition.cfiRange.getEnd());
				cfi.put(range);
			} catch (Exception e) {
			}
			// A JSON failure above still sends the array, which may then be empty.
			target.calculateCfiPages(cfi);
		} else if (readingPosition.fragmentId != null) {
			JSONObject ids = new JSONObject();
			JSONArray range = new JSONArray();

			range.put(readingPosition.fragmentId);

			try {
				ids.put("nav_search", range);
			} catch (JSONException e) {
			}

			target.calculateFragmentPages(ids);
		} else {
			if (pageState.visibleType() == Layout.PRE_PAGINATED) {
				target.changePage(1);
			} else {
				// The page comes from Paginator.scaleCount applied to progress and pageCount, then
				// Paginator.roundToOdd with the wide-page flag.
				int page = Paginator.roundToOdd(Paginator.scaleCount(readingPosition.progress, pageCount), pageState.hasWidePage());

				// Paginated two-page spreads shown by one document round the plain product
				// instead. Example: progress 0.3 of 20 pages gives page 6. Progress 0 keeps the
				// earlier value.
				if (host.isPaginated() && isTwoPageSpread() && !pageState.isDouble()) {
					if (readingPosition.progress > 0)
						page = Math.round(readingPosition.progress * pageCount);
				}

				// With two documents in a two-page spread, the leading view starts at its page's
				// start page and the other at 1. Without a two-page spread, the trailing view
				// shows page + 1. Example: page 5 gives 5 on the left and 6 on the right in LTR.
				if (pageState.isDouble()) {
					switch (readingPosition.direction) {
						case LTR:
							if (isTwoPageSpread())
								page = target == leftPage ? target.getPage().getStartPage() : 1;
							else
								page = target == leftPage ? page : (page + 1);
							break;
						case RTL:
							if (isTwoPageSpread())
								page = target == rightPage ? target.getPage().getStartPage() : 1;
							else
								page = target == rightPage ? page : (page + 1);
							break;
						default:
							break;
					}
				}

				Log.i("dev_alpha", "normalize page = " + page + " / " + pageCount);
				// Progress is rewritten from the page actually chosen, so a later reload lands on
				// the same page.
				readingPosition.progress = (page / (float)pageCount);
				target.changePage(page);
			}
		}
	}

	/**
	 * Decides per side between repositioning and loading. Loading also sets pendingLoad, which
	 * blocks new loads until both sides are ready.
	 */
	private void normalizeSide(boolean left) {
		if (pageState == null)
			return;

		Book.EpubSection.EpubPage info = left ? pageState.leftInfo : pageState.rightInfo;
		final PageWebView target = left ? leftPage : rightPage;
		SideState side = left ? leftSide : rightSide;

		Log.i("dev_alpha", "normalize1");
		if (hasLaidOut && isPageShowing(target)) {
			if (info == null) {
				// A missing page shows nothing, so its shown page is 0.
				side.shownPage = 0;
				post(new Runnable() {
					@Override
					public void run() {
						if (destroyed)
							return;
						Log.i("dev_alpha", "normalize3");
						onPageReady(target);
					}
				});
			} else {
				Log.i("dev_alpha", "normalize4");
				normalizePage(target);
			}
		} else {
			Log.i("dev_alpha", "normalize2");
			pendingLoad = true;
			requestPageContent(left);
		}
	}

	private void onPageReady(PageWebView target) {
		if (destroyed)
			return;

		// Guards against a release that cleared pageState before this posted call ran.
		if (leftSide == null || rightSide == null || pageState == null)
			return;

		boolean left = (target == leftPage);

		(left ? leftSide : rightSide).ready = true;
		// Annotations are requested as soon as this side's script can take them; the other side
		// does not have to be ready.
		pushAnnotations(left);

		if (leftSide.ready && rightSide.ready) {
			pendingLoad = false;
			hasLaidOut = true;

			if (firstLoad) {
				firstLoad = false;
			}

			// This is the delay before the placeholders are dropped. Reflowable pages wait
			// settings.reflowableDelay ms. Other pages wait as long as the load took plus
			// settings.thumbnailDelay; for example, a 350 ms load with a 300 delay waits 650
			// ms.
			final long loadDuration = System.currentTimeMillis() - loadStartTime;
			// The delay depends on the layout of the page whose report completed the spread, not
			// on both pages.
			long delay;

			if (target.getPage() != null && target.getPage().getLayout() == Layout.REFLOWABLE) {
				delay = settings.reflowableDelay;
			} else {
				delay = loadDuration + settings.thumbnailDelay;
			}

			// The runnable carries the generation current at posting time. If resetState has run
			// since, a newer load owns the thumbnails, so only the redraw happens.
			postDelayed(new LongRunnable(layoutGeneration) {
				@Override
				public void run() {
					postInvalidate();

					if (sequence != layoutGeneration)
						return;

					// Thumbnails are recycled here, and the host is told the spread is loaded.
					// Clearing the thumbnail flag re-enables the gesture handlers that check it.
					if (leftThumbnail != null) {
						leftThumbnail.recycle();
						leftThumbnail = null;
					}
					if (rightThumbnail != null) {
						rightThumbnail.recycle();
						rightThumbnail = null;
					}
					if (host != null) {
						host.onPageLoaded(SpreadView.this);
						host.setThumbnailShowing(false);
					}
				}
			}, delay);
		}
	}

	/**
	 * Builds spreadRect, the page area plus padding (and margins for reflowable pages), from the
	 * side regions. It then derives fitScale, scrollBounds and the overlay strip from it.
	 */
	private void computePageRects() {
		final Rect bounds = new Rect();

		// Only the right page is present. A wide page that is not a two-page spread gets one more
		// page width on its left. Example: a right region of 540..1020 gives 60..1020.
		if (leftSide.region.isEmpty()) {
			if (pageState.hasWidePage() && !isTwoPageSpread()) {
				bounds.set(rightSide.region.right - rightSide.region.width()*2, rightSide.region.top, rightSide.region.right, rightSide.region.bottom);
			} else {
				bounds.set(rightSide.region);
			}
		} else if (rightSide.region.isEmpty() && !isTwoPageSpread()) {
			if (pageState.hasWidePage()) {
				bounds.set(leftSide.region.left, leftSide.region.top, leftSide.region.left + leftSide.region.width()*2, leftSide.region.bottom);
			} else {
				bounds.set(leftSide.region);
			}
		} else {
			Log.i("dev_beta", "2");
			// Both sides use the wider width measured out from the gutter. Example: left 100..500
			// and right 540..1000 give width 460 and bounds 40..1000.
			int width = Math.max(leftSide.region.width(), rightSide.region.width());

			bounds.left = leftSide.region.right - width;
			bounds.top = Math.min(leftSide.region.top, rightSide.region.top);
			bounds.right = rightSide.region.left + width;
			bounds.bottom = Math.max(leftSide.region.bottom, rightSide.region.bottom);
		}

		spreadRect.set(bounds.left - contentPadding.left, bounds.top - contentPadding.top,
				bounds.right + contentPadding.right, bounds.bottom + contentPadding.bottom);

		if (pageState.visibleType() == Layout.REFLOWABLE) {
			int leftExtra;
			int rightExtra;

			// Margins grow the rect outward. LEFT adds the left margin on the left and the right
			// margin on the right. RIGHT swaps them. FULL adds the left margin on the left, and on
			// the right adds the left margin for wide pages or the right margin otherwise.
			switch (columnSide) {
				case LEFT:
					leftExtra = -settings.margins.getLeftMargin();
					rightExtra = settings.margins.getRightMargin();
					break;
				case RIGHT:
					leftExtra = -settings.margins.getRightMargin();
					rightExtra = settings.margins.getLeftMargin();
					break;
				default:
					leftExtra = -settings.margins.getLeftMargin();
					rightExtra = pageState.hasWidePage() ? settings.margins.getLeftMargin() : settings.margins.getRightMargin();
					break;
			}

			spreadRect.left = spreadRect.left + leftExtra;
			spreadRect.top = spreadRect.top - settings.margins.getTopMargin();
			spreadRect.right = spreadRect.right + rightExtra;
			spreadRect.bottom = spreadRect.bottom + settings.margins.getBottomMargin();
		}

		// The fit scale is the smaller of twice the width ratio and the height ratio, limited to
		// settings.maxScale and at least 1. For example, a 1080x1920 view with a 1000x1800
		// spread gives min(2.16, 1.07) = 1.07. Values within 0.01 of 1 snap to 1.
		fitScale = Math.min(viewWidth / (float)spreadRect.width() * 2.0f, viewHeight / (float)spreadRect.height());
		// After the cap the scale is raised to at least 1, so maxScale below 1 still yields 1.
		fitScale = Math.min(fitScale, settings.maxScale);
		fitScale = Math.max(fitScale, 1.0f);

		if (Math.abs(fitScale - 1.0f) < 0.01) {
			fitScale = 1.0f;
		}

		// scrollBounds starts equal to spreadRect. zoomAt and onScaleEnd replace it with the rect
		// in model coordinates.
		scrollBounds.set(spreadRect);

		// The overlay is a strip of its own intrinsic width: at the spread's right edge for LEFT,
		// at its left edge for RIGHT, and centered for FULL. It spans the height inside the
		// padding and is skipped for centered pages.
		if (pageOverlay != null && !pageState.isFullWidth() && pageOverlay.getIntrinsicWidth() > 0) {
			switch (columnSide) {
				case LEFT:
					pageOverlayRect.left = (pageOverlayRect.right = scrollBounds.right)
							- pageOverlay.getIntrinsicWidth();
					break;
				case RIGHT:
					pageOverlayRect.left = scrollBounds.left;
					pageOverlayRect.right = scrollBounds.left + pageOverlay.getIntrinsicWidth();
					break;
				default:
					pageOverlayRect.left = scrollBounds.centerX() - pageOverlay.getIntrinsicWidth() / 2;
					pageOverlayRect.right = pageOverlayRect.left
							+ pageOverlay.getIntrinsicWidth();
			}
			pageOverlayRect.top = scrollBounds.top + contentPadding.top;
			pageOverlayRect.bottom = scrollBounds.bottom - contentPadding.bottom;
		}
	}

	/**
	 * Sends the host store's annotations for this side's page, plus the note cursor when it falls
	 * on this page, to the script. The shapes are filled in by onAnnotationCalculated.
	 */
	private void pushAnnotations(boolean left) {
		if (destroyed)
			return;

		Book.EpubSection.EpubPage info = left ? pageState.leftInfo : pageState.rightInfo;
		PageWebView target = left ? leftPage : rightPage;
		SideState side = left ? leftSide : rightSide;

		// Calls made before the side is ready are ignored. onPageReady calls this again once it is
		// ready.
		if (!side.ready)
			return;

		if (info == null)
			return;

		try {
			JSONArray list = new JSONArray();
			List<Annotation> items = host.getEpubStore().getAnnotations(info.getDbId());

			synchronized (annotations) {
				for (Annotation item : items) {
					// Keys already in the map keep their shape and color. Only new keys create a
					// shape of type 0.
					HighlightShape shape = annotations.get(item.getKey());
					if (shape == null) {
						shape = new HighlightShape();
						shape.type = 0;
						shape.annotation = item;
						// Strike annotations take settings.strikeColor as their color; all others
						// take settings.highlightColor.
						if (item.getType() == Annotation.Type.STRIKE)
							shape.color = settings.strikeColor;
						else
							shape.color = settings.highlightColor;
						annotations.put(item.getKey(), shape);
					}

					JSONObject data = new JSONObject();

					data.put("type", shape.type);
					data.put("key", item.getKey());
					if (item.getRange() != null) {
						data.put("startCfi", item.getRange().getStart());
						data.put("endCfi", item.getRange().getEnd());
					}
					list.put(data);
				}
			}

			// The note cursor goes only to the page whose CFI range contains its range.
			if (noteAnnotation != null) {
				if (info.getCfiRange() != null && noteAnnotation.annotation.getRange() != null && info.getCfiRange().contains(noteAnnotation.annotation.getRange())) {
					JSONObject data = new JSONObject();

					data.put("type", noteAnnotation.type);
					if (noteAnnotation.annotation.getRange() != null) {
						data.put("startCfi", noteAnnotation.annotation.getRange().getStart());
						data.put("endCfi", noteAnnotation.annotation.getRange().getEnd());
					}
					list.put(data);
				}
			}

			// An empty list sends nothing. Any JSON or store exception below is swallowed, and the
			// page is left without highlights.
			if (list.length() > 0)
				target.calculateAnnotations(list);
		} catch (Exception e) {
		}
	}


	/**
	 * Both regions must be set before computePageRects, which reads them.
	 */
	private void layoutPages() {
		layoutSide(true);
		layoutSide(false);
		computePageRects();
	}

	/**
	 * Computes one side's region in view coordinates from the padding, the margins, the layout and
	 * the column. An empty slot gets an empty region.
	 */
	private void layoutSide(boolean left) {
		if (destroyed)
			return;

		Book.EpubSection.EpubPage info = left ? pageState.leftInfo : pageState.rightInfo;
		SideState side = left ? leftSide : rightSide;

		if (info == null) {
			side.region.setEmpty();
		} else {
			boolean reflow = info.getLayout() == Layout.REFLOWABLE;
			int pageWidth = viewWidth - contentPadding.left - contentPadding.right;
			// A spread page uses half of the padded width.
			if (info.isSpread()) {
				pageWidth = pageWidth / 2;
			}
			int pageHeight = viewHeight - contentPadding.top - contentPadding.bottom;

			if (reflow) {
				// For reflowable pages the margins come off. A document that starts at page 1 or
				// later and shares the spread with another gets a single column and sets the
				// shared columnSide for its side, so the right side, laid out last, leaves RIGHT.
				// Otherwise the width becomes the span; for a spread page, 460 wide with a 40
				// margin gives (40 + 460) × 2 = 1000.
				pageWidth = pageWidth - settings.margins.getLeftMargin() - settings.margins.getRightMargin();

				int spanWidth = info.isSpread() ? (settings.margins.getRightMargin() + pageWidth) * 2 : pageWidth;
				if (info.getStartPage() >= 1 && pageState.isDouble()) {
					columnSide = left ? EpubOptions.PageSide.LEFT : EpubOptions.PageSide.RIGHT;
				} else {
					pageWidth = spanWidth;
				}

				pageHeight = pageHeight - settings.margins.getTopMargin() - settings.margins.getBottomMargin();
			} else {
				int viewportWidth = info.getWidth();
				int viewportHeight = info.getHeight();

				// Pre-paginated pages keep their viewport aspect. When the viewport is relatively
				// taller than the area, the width shrinks. Example: 768x1024 in 1000x1200 gives
				// width 900. A zero viewport size keeps the whole area and the old pageScale.
				if (viewportWidth > 0 && viewportHeight > 0) {
					float ratio = (viewportWidth / (float) viewportHeight);
					if (ratio <= (pageWidth / (float) pageHeight)) {
						pageWidth = Math.round(ratio * pageHeight);
					} else {
						Math.round(pageWidth / ratio);
					}

					// fit scale rounded to 1/100 of a density-independent unit
					float fit = Math.round(pageWidth / (float) viewportWidth * 100.0f / getResources().getDisplayMetrics().density)
							* getResources().getDisplayMetrics().density / 100.0f;

					// Example: at density 2.0 with pageWidth 1000 and a 768-wide viewport,
					// 1000/768 = 1.302 becomes 65.1, which rounds to 65, giving a fit of 1.30. The
					// page is then 998 wide and viewportHeight * 1.3 high. side.pageScale keeps the fit
					// for the nel_is query.
					pageHeight = (int) (viewportHeight * fit);
					side.pageScale = fit;
					pageWidth = (int) (viewportWidth * fit);
				}
			}

			// LEFT anchors the page's right edge inside the right padding (and margin for reflow)
			// and extends it to the left. In a reflowable two-page spread the page instead starts
			// at the left margin. RIGHT mirrors this.
			if (columnSide == EpubOptions.PageSide.LEFT) {
				side.region.right = viewWidth - contentPadding.right - (reflow ? settings.margins.getRightMargin() : 0);
				if (isTwoPageSpread() && reflow) {
					side.region.left = settings.margins.getLeftMargin();
					side.region.right = side.region.left + pageWidth;
				} else {
					side.region.left = side.region.right - pageWidth;
				}
			} else if (columnSide == EpubOptions.PageSide.RIGHT) {
				if (isTwoPageSpread() && reflow) {
					side.region.right = viewWidth - settings.margins.getLeftMargin();
					side.region.left = side.region.right - pageWidth;
				} else {
					side.region.left = contentPadding.left + (reflow ? settings.margins.getRightMargin() : 0);
					side.region.right = side.region.left + pageWidth;
				}
			} else {
				if (isTwoPageSpread()) {
					side.region.left = contentPadding.left + (reflow ? settings.margins.getLeftMargin() : 0);
					side.region.right = side.region.left + pageWidth;
				} else {
					Log.i("dev_beta", "1");
					// Half the padding difference shifts the center. Example: padding 30 on the
					// left and 10 on the right gives an offset of 10.
					int offset = (contentPadding.left - contentPadding.right) / 2;

					if (info.isCentered()) {
						if (reflow) {
							offset = offset + ((settings.margins.getLeftMargin() - settings.margins.getRightMargin())/2);
						}
						side.region.left = (viewWidth - pageWidth)/2 + offset;
						side.region.right = side.region.left + pageWidth;
					} else if (left) {
						side.region.right = viewWidth/2 + (reflow ? -settings.margins.getRightMargin() : 0) + offset;
						side.region.left = side.region.right - pageWidth;
					} else {
						side.region.left = viewWidth/2 + (reflow ? settings.margins.getRightMargin() : 0) + offset;
						side.region.right = side.region.left + pageWidth;
					}
				}
			}

			// Vertical centering uses the same half-difference offset. Example: view 1920, page
			// 1800, padding 40 top and 20 bottom gives an offset of 10 and a top of 70.
			int offset = contentPadding.top - contentPadding.bottom;
			if (reflow) {
				offset = offset + (settings.margins.getTopMargin() - settings.margins.getBottomMargin());
			}
			offset = offset/2;

			side.region.top = (viewHeight - pageHeight)/2 + offset;
			side.region.bottom = side.region.top + pageHeight;
		}
	}

	private void onSettingsChanged(EpubViewManager.ViewState next) {
		if (destroyed)
			return;

		// Each side either restyles in place or is loaded again.
		changeStyleSide(true);
		changeStyleSide(false);
	}

	private void changeStyleSide(boolean leftSide) {
		// The parameter leftSide shadows the field, so the field is reached through this.leftSide.
		Book.EpubSection.EpubPage info = leftSide ? pageState.leftInfo : pageState.rightInfo;
		PageWebView target = leftSide ? leftPage : rightPage;
		SideState side = leftSide ? this.leftSide : rightSide;

		Log.i("dev_alpha", "changeTheme1");
		if (hasLaidOut && isPageShowing(target)) {
			// Reflowable pages restyle in place. Pre-paginated or missing pages only report ready
			// again, with shownPage set to 1 or 0.
			if (info != null && info.getLayout() != Layout.PRE_PAGINATED) {
				Log.i("dev_alpha", "changeTheme4");
				target.changeStyle(readingPosition.pageStyle);
			} else {
				side.shownPage = (info == null) ? 0 : 1;
				post(new Runnable() {
					@Override
					public void run() {
						if (destroyed)
							return;

						onPageReady(target);
					}
				});
			}
		} else {
			Log.i("dev_alpha", "changeTheme2");
			requestPageContent(leftSide);
		}
	}

	/**
	 * Maps the view's origin through its current scale, pivot and translation and keeps the
	 * result, truncated to int, as scrollOffset. Touch focus points are turned into container
	 * coordinates with it.
	 */
	private void updateMatrixPoint() {
		Matrix matrix = new Matrix();

		matrix.postScale(getScaleX(), getScaleY(), getPivotX(), getPivotY());
		matrix.postTranslate(getTranslationX(), getTranslationY());

		float[] points = new float[] { 0, 0 };
		matrix.mapPoints(points);

		scrollOffset.x = (int) points[0];
		scrollOffset.y = (int) points[1];
	}

	/**
	 * Takes colors, page drawables and handles from the current decorations. It also refills
	 * contentPadding, which the next layout reads.
	 */
	private void applyThemeColors() {
		backgroundColor = readingPosition.decorations.getBackgroundColor();

		boolean scroll = pageState.visibleType() == Layout.PRE_PAGINATED;
		int color = scroll ? readingPosition.decorations.getPrePaginatedPageColor() : readingPosition.decorations.getReflowablePageColor();

		backgroundPaint.setColor(color);
		int alpha = Color.alpha(color);
		// The shadow paint uses the page color, but a fully opaque color gets alpha 254; other
		// alphas are kept.
		pageShadowPaint.setColor(Color.argb((alpha == 255 ? 254 : alpha), Color.red(color),
				Color.green(color), Color.blue(color)));
		selectionPaint.setColor(readingPosition.decorations.getSelectionColor());
		notePaint.setColor(readingPosition.decorations.getNoteColor());

		pageBackground = readingPosition.decorations.getPageDrawable(columnSide);
		pageOverlay = readingPosition.decorations.getPageOverlay(columnSide);

		if (pageBackground != null) {
			// The page drawable's padding becomes the content padding. Without a drawable the
			// padding is zero.
			pageBackground.getPadding(contentPadding);
		} else {
			contentPadding.setEmpty();
		}

		// Handles are refreshed only during an active selection, using the direction of the view
		// that holds it.
		if (selecting && activeView != null) {
			SideState state = activeView == leftPage ? leftSide : rightSide;

			leftMarker = readingPosition.decorations.getSelectionStartHandle(state.direction);
			rightMarker = readingPosition.decorations.getSelectionEndHandle(state.direction);
		}

		annotationIcon = readingPosition.decorations.getMemoIcon();

		postInvalidate();
	}

	private void onThemeChanged(EpubViewManager.ViewState view) {
		if (destroyed)
			return;

		// Colors are applied to this view first, then each page is rethemed or reported ready
		// again.
		applyThemeColors();
		applyThemeSide(true);
		applyThemeSide(false);
	}

	private void applyThemeSide(boolean left) {
		Book.EpubSection.EpubPage info = left ? pageState.leftInfo : pageState.rightInfo;
		PageWebView target = left ? leftPage : rightPage;

		Log.i("dev_alpha", "changeTheme1");
		// Same split as changeStyleSide. Reflowable pages change theme in place; pre-paginated or
		// empty sides report ready; sides not yet showing are loaded.
		if (hasLaidOut && isPageShowing(target)) {
			if (info != null && info.getLayout() != Layout.PRE_PAGINATED) {
					Log.i("dev_alpha", "changeTheme4");
					target.changeTheme(readingPosition.decorations);
			} else {
				post(new Runnable() {
					@Override
					public void run() {
						if (destroyed)
							return;

						onPageReady(target);
					}
				});
			}
		} else {
			Log.i("dev_alpha", "changeTheme2");
			requestPageContent(left);
		}
	}

	/**
	 * Copies the event into a synthetic down and up, delivers both, and recycles the copies. The
	 * caller still owns e.
	 */
	private void sendTapPair(View container, MotionEvent e) {
		MotionEvent down = MotionEvent.obtain(e);
		down.setAction(MotionEvent.ACTION_DOWN);

		MotionEvent up = MotionEvent.obtain(e);
		up.setAction(MotionEvent.ACTION_UP);

		dispatchToView(container, down);
		dispatchToView(container, up);

		down.recycle();
		up.recycle();
	}

	/**
	 * Moves the event into the child's local coordinates in place, then dispatches it.
	 */
	private boolean dispatchToView(View container, MotionEvent e) {
		e.setLocation(toLocalX(container, Math.round(e.getX())), toLocalY(container, Math.round(e.getY())));

		return container.dispatchTouchEvent(e);
	}

	/**
	 * Regions are tested left first. A point outside both regions, such as the gutter or a margin,
	 * returns null.
	 */
	private PageWebView pickPage(MotionEvent e) {
		if (isInside(leftSide.region, e))
			return leftPage;
		else if (isInside(rightSide.region, e))
			return rightPage;
		else
			return null;
	}

	/**
	 * Blanks both web views and clears keyboard, note, selection and layout state. With pageState
	 * null, isPageShowing fails, so replies still arriving are dropped.
	 */
	void releasePages() {
		if (destroyed)
			return;

		leftPage.loadUrl("about:blank");
		rightPage.loadUrl("about:blank");

		hideKeyboard();

		noteAnnotation = null;

		clearSelection();
		resetState();

		pageState = null;
	}

	void nextTts() {
		if (destroyed) return;
		// Only one side advances: the left if it has a page, otherwise the right.
		if (pageState != null) {
			if (pageState.leftInfo != null) {
				leftPage.nextTts();
			} else {
				rightPage.nextTts();
			}
		}
	}

	void reloadCurrent() {
		reloadPage(readingPosition);
	}

	/**
	 * Draw order: window color (SRC replaces whatever is there), page color over the spread, page
	 * drawable, the web views, placeholders while loading, overlay, stored highlights, selection
	 * with handles, then the note.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (destroyed)
			return;

		canvas.drawColor(backgroundColor, PorterDuff.Mode.SRC);
		canvas.drawRect(spreadRect, backgroundPaint);

		if (pageBackground != null) {
			pageBackground.setBounds(spreadRect);
			pageBackground.draw(canvas);
		}

		super.dispatchDraw(canvas);

		if (pageState != null && !isSpreadReady()) {
			if (pageState.leftInfo != null) {
				// A valid thumbnail is drawn in the page region. Without one, a shaded rect is
				// drawn, except under SHOW_CURRENT after the first load, where the old content is
				// left visible.
				if (settings.placeholder == EpubOptions.Placeholder.SHOW_THUMBNAIL && leftThumbnail != null && !leftThumbnail.isRecycled()) {
					canvas.drawBitmap(leftThumbnail, leftThumbnailRect, leftSide.region, thumbnailPaint);
				} else if (settings.placeholder != EpubOptions.Placeholder.SHOW_CURRENT || firstLoad) {
					canvas.drawRect(leftSide.region, pageShadowPaint);
				}
			}
			if (pageState.rightInfo != null) {
				if (settings.placeholder == EpubOptions.Placeholder.SHOW_THUMBNAIL && rightThumbnail != null && !rightThumbnail.isRecycled()) {
					canvas.drawBitmap(rightThumbnail, rightThumbnailRect, rightSide.region, thumbnailPaint);
				} else if (settings.placeholder != EpubOptions.Placeholder.SHOW_CURRENT || firstLoad) {
					canvas.drawRect(rightSide.region, pageShadowPaint);
				}
			}
		}

		if (pageOverlay != null) {
			pageOverlay.setBounds(pageOverlayRect);
			pageOverlay.draw(canvas);
		}

		synchronized (annotations) {
			// Each highlight path is stroked with its annotation's own color, using a fresh Paint
			// per frame.
			Paint stroke = new Paint();
			for (Iterator<String> iterator = annotations.keySet().iterator(); iterator
					.hasNext(); ) {
				String id = iterator.next();
				HighlightShape annotation = annotations.get(id);

				stroke.setColor(annotation.annotation.getColor());
				canvas.drawPath(annotation.path, stroke);

				if (annotationIcon != null && annotation.iconRect != null) {
					annotationIcon.setBounds(annotation.iconRect);
					annotationIcon.draw(canvas);
				}
			}
		}

		// Read once into a local because the field can be cleared while drawing.
		HighlightShape shape = selectedAnnotation;

		if (selecting && shape != null) {
			canvas.drawPath(shape.path, selectionPaint);

			if (leftMarker != null) {
				leftMarker.setBounds(leftHandleRect);
				leftMarker.draw(canvas);
			}

			if (rightMarker != null) {
				rightMarker.setBounds(rightHandleRect);
				rightMarker.draw(canvas);
			}
		}

		HighlightShape note = noteAnnotation;

		if (note != null) {
			if (note.cursor != null) {
				// The cursor is drawn as three strokes from the cursor point: one straight up, one
				// to the right, and one diagonal up-right 1.2 handle sizes long.
				float d = underlineWidth / 2.0f;

				canvas.drawLine(note.cursor.x + d, note.cursor.y, note.cursor.x + d,
						note.cursor.y - handleSize, cursorPaint);
				canvas.drawLine(note.cursor.x, note.cursor.y - d, note.cursor.x + handleSize,
						note.cursor.y - d, cursorPaint);
				canvas.drawLine(note.cursor.x + d, note.cursor.y - d,
						note.cursor.x + (handleSize * 1.2f) + d,
						note.cursor.y - (handleSize * 1.2f) - d, cursorPaint);
			} else {
				canvas.drawPath(note.path, notePaint);
			}
		}
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// While destroyed, loading or showing a custom view, touches are swallowed, unless a
		// thumbnail is showing, in which case they go on. The method always returns true.
		if (destroyed || !isSpreadReady() || hasCustomView()) {
			if (host == null || !host.isThumbnailShowing())
				return true;
		}

		final int action = event.getAction() & MotionEvent.ACTION_MASK;

		// The detector runs first so onDown can set consumedTouch before the web views see the
		// event.
		gestureDetector.onTouchEvent(event);

		if (!consumedTouch) {
			super.dispatchTouchEvent(event);
		}

		// 두개의 손가락으로 터치를 한 경우
		if (event.getPointerCount() == 2) {
			// Two fingers drive the scale detector only when zoom is allowed. Otherwise the second
			// finger just marks a scroll gesture, which blocks long-press selection.
			if (canZoom) {
				scaleDetector.onTouchEvent(event);
			} else {
				if (action == MotionEvent.ACTION_POINTER_DOWN) {
					scrollingGesture = true;
				}
			}
		}

		// Lifting the last finger ends any pinch or drag and removes the note cursor.
		if (action == MotionEvent.ACTION_UP) {
			if (scaling)
				scaleListener.endScale();
			if (scrolling)
				pageTapListener.endScroll(event);

			noteAnnotation = null;
			postInvalidate();
		}

		return true;
	}

	void pauseSideMedia(boolean onlyPauseVideo) {
		if (destroyed)
			return;

		if (leftPage != null)
			leftPage.pauseMedia(onlyPauseVideo);
		if (rightPage != null)
			rightPage.pauseMedia(onlyPauseVideo);
	}

	void pauseMediaOverlay() {
		if (!destroyed && pageState != null) {
			if (pageState.leftInfo != null) {
				leftPage.pauseMediaOverlay();
			}
			if (pageState.rightInfo != null) {
				rightPage.pauseMediaOverlay();
			}
		}
	}

	void pauseTts() {
		if (!destroyed && pageState != null) {
			if (pageState.leftInfo != null) {
				leftPage.pauseTts();
			}
			if (pageState.rightInfo != null) {
				rightPage.pauseTts();
			}
		}
	}

	void pauseWebViews() {
		if (destroyed)
			return;

		if (leftPage != null)
			leftPage.onPause();
		if (rightPage != null)
			rightPage.onPause();
	}

	/**
	 * Brings this spread to the front. Activation by touch stops there. Otherwise media starts,
	 * and on KitKat and later the first video on each side gets a synthetic tap at its center.
	 */
	void onPageActivated(boolean touch) {
		if (destroyed)
			return;

		bringToFront();

		if (touch)
			return;

		if (pageState.leftInfo != null && leftPage != null)
			leftPage.playMedia();
		if (pageState.rightInfo != null && rightPage != null)
			rightPage.playMedia();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Locked with the same list that onPageChanged appends to.
			synchronized (leftSide.videoRects) {
				if (leftPage != null && !leftSide.videoRects.isEmpty()) {
					Rect rect = leftSide.videoRects.get(0);

					MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
							MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0);

					sendTapPair(leftPage, e);
					e.recycle();
				}
			}

			synchronized (rightSide.videoRects) {
				if (rightPage != null && !rightSide.videoRects.isEmpty()) {
					Rect rect = rightSide.videoRects.get(0);

					MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
							MotionEvent.ACTION_DOWN, rect.centerX(), rect.centerY(), 0);

					sendTapPair(rightPage, e);
					e.recycle();
				}
			}
		}
	}

	void applySearch(Book.EpubSection.EpubPage info, String query) {
		if (!destroyed && pageState != null) {
			// Slots are matched by identity, so only a side holding this exact page object
			// searches.
			if (pageState.leftInfo == info)
				leftPage.search(query, 0, 0);

			if (pageState.rightInfo == info)
				rightPage.search(query, 0, 0);
		}
	}

	@SuppressLint("NewApi")
	void setMediaGestureRequired(boolean required) {
		// This flag gates the gesture handlers. When it is false, pinch, pan, long-press selection
		// and handle drags are off, and taps go to the host without hit-test data.
		mediaGestureRequired = required;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			leftPage.getSettings().setMediaPlaybackRequiresUserGesture(true);
			rightPage.getSettings().setMediaPlaybackRequiresUserGesture(true);
		}
	}

	void startTts(String startPage) {
		if (destroyed || pageState == null)
			return;

		// A two-document spread starting on the right reads only the right view. Otherwise each
		// filled side starts with "left".
		if (pageState.isDouble() && startPage.equals("right"))
			rightPage.startTts("right");
		else {
			if (pageState.leftInfo != null)
				leftPage.startTts("left");
			if (pageState.rightInfo != null)
				rightPage.startTts("left");
		}
	}

	void stopTts() {
		if (!destroyed && pageState != null) {
			if (pageState.leftInfo != null) {
				leftPage.stopTts();
			}
			if (pageState.rightInfo != null) {
				rightPage.stopTts();
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (destroyed)
			return;

		// An empty side is laid out at zero size so it neither shows nor takes touches.
		if (leftSide.region.isEmpty()) {
			leftPage.layout(0, 0, 0, 0);
		} else {
			leftPage.layout(leftSide.region.left, leftSide.region.top, leftSide.region.right, leftSide.region.bottom);
		}

		if (rightSide.region.isEmpty()) {
			rightPage.layout(0, 0, 0, 0);
		} else {
			rightPage.layout(rightSide.region.left, rightSide.region.top, rightSide.region.right, rightSide.region.bottom);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (destroyed)
			return;

		// The view takes the full size offered. An empty side is measured at 200x200, the same as
		// its initial layout params.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(width, height);

		if (leftSide.region.isEmpty()) {
			leftPage.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		} else {
			leftPage.measure(MeasureSpec.makeMeasureSpec(leftSide.region.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(leftSide.region.height(), MeasureSpec.EXACTLY));
		}

		if (rightSide.region.isEmpty()) {
			rightPage.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY));
		} else {
			rightPage.measure(MeasureSpec.makeMeasureSpec(rightSide.region.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(rightSide.region.height(), MeasureSpec.EXACTLY));
		}
	}

	void showCustomView(View view, WebChromeClient.CustomViewCallback callback) {
		if (!destroyed && host.getHiddenContainer() != null) {
			// A second custom view while one is showing is refused at once through its callback.
			if (customView != null) {
				callback.onCustomViewHidden();
			} else {
				host.enterFullscreen();
				host.getHiddenContainer().setVisibility(View.VISIBLE);
				host.getHiddenContainer().addView(view);
				customView = view;
				customViewCallback = callback;
			}
		}
	}

	@Override
	public boolean post(Runnable action) {
		// After destroyPages nothing more is queued. postDelayed does not go through this
		// override, so the delayed runnables check destroyed themselves.
		if (destroyed)
			return false;
		else
			return super.post(action);
	}

	/**
	 * Zooms to the given scale around (x, y) in view coordinates. It does nothing when destroyed,
	 * when zoom is off, while a pinch is running or has just ended, or while the display frame has
	 * changed. A focus point outside the view falls back to the center, and the scale is clamped
	 * to 1..settings.maxScale.
	 */
	void zoomAt(float scale, final float x, final float y, boolean pauseVideos) {
		// The focus point falls back to the view center when it lies outside the view on either
		// axis.
		if (!destroyed && canZoom && !scaling && !scaleEnded && !isDisplayFrameChanged()) {
			Logger.log("doubleTap", "pX: " + x + ", pY" + y);

			float newX = x;
			float newY = y;


			if (newX < 0 || newX > viewWidth) {
				newX = viewWidth / 2;
			}

			if (newY < 0 || newY > viewHeight) {
				newY = viewHeight / 2;
			}
			if (pauseVideos) {
				pauseSideMedia(true);
			}

			float target = Math.max(scale, 1.0f);

			target = Math.min(target, settings.maxScale);
			// The step is relative to the current scale. Example: 1 to 2.5 is a step of 2.5, and
			// 2.5 to 1 is a step of 0.4.
			float multi = target / currentScale;

			if (target == 1.0f) {
				host.getContainer().setLayerType(View.LAYER_TYPE_NONE, null);
				Logger.log("LAYER_TYPE_CHANGED", "changeScale. LAYER_TYPE_NONE");
			} else {
				host.getContainer().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				Logger.log("LAYER_TYPE_CHANGED", "changeScale. LAYER_TYPE_SOFTWARE");
			}

			// The view's transform is rebuilt with pivot 0, then scaled by the step around the
			// focus in container coordinates, and then fitted by computeFitTranslation.
			Matrix matrix = new Matrix();

			matrix.postScale(getScaleX(), getScaleY());
			matrix.postTranslate(getTranslationX(), getTranslationY());
			matrix.postScale(multi, multi, newX * getScaleX() + scrollOffset.x,
					newY * getScaleY() + scrollOffset.y);

			RectF bounds = new RectF(spreadRect);

			matrix.mapRect(bounds);

			float[] computed = computeFitTranslation(matrix, bounds);

			setPivotX(0);
			setPivotY(0);
			setScaleX(computed[Matrix.MSCALE_X]);
			setScaleY(computed[Matrix.MSCALE_Y]);
			setTranslationX(computed[Matrix.MTRANS_X]);
			setTranslationY(computed[Matrix.MTRANS_Y]);

			updateMatrixPoint();

			// An unchanged scale gives -1, so the host is told only of real changes, as (new,
			// old).
			float oldScale = (currentScale == target) ? -1.0f : currentScale;
			currentScale = target;
			// scrollBounds is kept in model coordinates for the panning limits in onScroll.
			scrollBounds.set(toModelRect(spreadRect));
			if (oldScale > 0)
				host.onScaleChanged(SpreadView.this, currentScale, oldScale);
		}
	}

	void clearSelection() {
		if (destroyed)
			return;

		// The selection paint is reset to the theme color in case something changed it.
		if (selectionPaint != null && readingPosition.decorations != null) {
			selectionPaint.setColor(readingPosition.decorations.getSelectionColor());
		}

		selecting = false;
		selectedAnnotation = null;
		pressedAnnotation = null;
		leftDragStart = null;
		rightDragStart = null;
		leftHandleOrigin = null;
		rightHandleOrigin = null;
		activeView = null;
		host.onSelectionCleared(this);
		postInvalidate();
	}

	void destroyPages() {
		// The views are detached and destroyed before the flag is set, so the guarded calls below
		// still run. hideCustomView needs host, so host is cleared after it.
		removeAllViews();

		if (leftPage != null) {
			leftPage.destroy();
			leftPage = null;
		}
		if (rightPage != null) {
			rightPage.destroy();
			rightPage = null;
		}
		if (leftThumbnail != null) {
			leftThumbnail.recycle();
			leftThumbnail = null;
		}
		if (rightThumbnail != null) {
			rightThumbnail.recycle();
			rightThumbnail = null;
		}
		if (pendingTap != null) {
			pendingTap = null;
		}

		hideCustomView();

		host = null;

		destroyed = true;
	}

	/**
	 * Tracks one pinch. scaleMatrix starts from the view's transform, scaleFactor is the zoom
	 * relative to currentScale at the pinch's start, and currentScale is updated only in
	 * onScaleEnd.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		private Matrix scaleMatrix = new Matrix();
		private float scaleFactor = 1.0f;
		private float lastFinalScale;

		/**
		 * Called on ACTION_UP. Clearing scaleEnded lets the next pinch or zoomAt run.
		 */
		public void endScale() {
			if (!mediaGestureRequired)
				return;

			if (scaling && !isDisplayFrameChanged()) {
				scaling = false;
				scaleEnded = false;

				// At scale 1 the layer type change is posted to the container rather than made at
				// once. A zoomed view is switched to software layers right away.
				if (currentScale == 1.0f) {
					host.getContainer().post(new Runnable() {
						@Override
						public void run() {
							if (destroyed)
								return;

							host.getContainer().setLayerType(View.LAYER_TYPE_NONE, null);
							Logger.log("LAYER_TYPE_CHANGED", "endScale. LAYER_TYPE_NONE");
						}
					});
				} else {
					host.getContainer().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					Logger.log("LAYER_TYPE_CHANGED", "endSacle. LAYER_TYPE_SOFTWARE");
				}

				// The host is told only if the pinch changed the scale; onScaleEnd records the old
				// scale.
				if (lastFinalScale > 0) {
					host.onScaleChanged(SpreadView.this, currentScale, lastFinalScale);
				}
			}
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if (!mediaGestureRequired)
				return false;

			if (scaling && !scaleEnded && !isDisplayFrameChanged()) {
				// The target absolute scale is clamped to 1..maxScale, then turned into a step
				// from the previous factor. For example, currentScale 1, scaleFactor 1.5 and a
				// detector factor of 1.2 give a target of 1.8 and a step of 1.2. At the limit the
				// step is 1.
				float targetScale = Math.max(currentScale * scaleFactor * detector.getScaleFactor(), 1.0f);

				targetScale = Math.min(targetScale, settings.maxScale);

				float newFactor = targetScale / currentScale;
				float multiBy = newFactor / scaleFactor;

				// Each step is applied around the detector focus, which is mapped into container
				// coordinates with the current scale and scrollOffset.
				scaleMatrix.postScale(multiBy, multiBy, detector.getFocusX() * getScaleX() + scrollOffset.x,
						detector.getFocusY() * getScaleY() + scrollOffset.y);

				RectF bounds = new RectF(spreadRect);

				scaleMatrix.mapRect(bounds);

				float[] computed = computeFitTranslation(scaleMatrix, bounds);

				setPivotX(0);
				setPivotY(0);
				setScaleX(computed[Matrix.MSCALE_X]);
				setScaleY(computed[Matrix.MSCALE_Y]);
				setTranslationX(computed[Matrix.MTRANS_X]);
				setTranslationY(computed[Matrix.MTRANS_Y]);

				updateMatrixPoint();

				scaleFactor = newFactor;
			}

			return false;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Returning true keeps the detector running even when the gesture does nothing.
			if (!mediaGestureRequired)
				return true;

			scrollingGesture = true;

			// A pinch can start only when no other pinch is running and none has just ended
			// without a finger lift.
			if (!scaling && !scaleEnded && !isDisplayFrameChanged()) {
				scaling = true;
				lastFinalScale = -1.0f;
				scaleFactor = 1.0f;

				scaleMatrix.reset();

				scaleMatrix.postScale(getScaleX(), getScaleY());
				scaleMatrix.postTranslate(getTranslationX(), getTranslationY());

				// Below KitKat media is paused and software layers are used only if the container
				// had none. On newer versions media is always paused and layers are set to none.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					if (host.getContainer().getLayerType() == View.LAYER_TYPE_NONE) {
						pauseSideMedia(true);
						host.getContainer().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
						Logger.log("LAYER_TYPE_CHANGED", "onScaleBegin. LAYER_TYPE_SOFTWARE");
					}
				} else {
					pauseSideMedia(true);
					host.getContainer().setLayerType(View.LAYER_TYPE_NONE, null);
					Logger.log("LAYER_TYPE_CHANGED", "onScaleBegin. LAYER_TYPE_NONE");
				}
			}

			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if (!mediaGestureRequired)
				return;

			if (scaling && !scaleEnded && !isDisplayFrameChanged()) {
				// Blocks further onScale and zoomAt calls until endScale. Example: currentScale 1
				// with factor 1.8 becomes 1.8, and lastFinalScale becomes 1.
				scaleEnded = true;

				if (scaleFactor != 1.0f)
					lastFinalScale = currentScale;

				currentScale = currentScale * scaleFactor;
				scrollBounds.set(toModelRect(spreadRect));
			}
		}
	}

	public static class TouchGestureDetector extends GestureDetector {

		TouchListener listener;

		public TouchGestureDetector(Context context, OnGestureListener listener) {
			super(context, listener);

			setListener(listener);
		}

		void setListener(OnGestureListener listener) {

			if (listener instanceof TouchListener) {
				this.listener = (TouchListener) listener;
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent ev) {
			// The listener hears every ACTION_UP before the base detector handles it. The base
			// detector does not report this event to the listener otherwise.
			if ((ev.getAction() == MotionEvent.ACTION_UP) && (listener != null)) {
				listener.onTouchUp(ev);
			}

			return super.onTouchEvent(ev);
		}

		public interface TouchListener {
			boolean onTouchUp(MotionEvent e);
		}
	}

	private class PageGestureListener extends GestureDetector.SimpleOnGestureListener implements TouchGestureDetector.TouchListener {

		private PointF startPoint = new PointF();

		@Override
		@SuppressLint("NewApi")
		public boolean onTouchUp(MotionEvent e) {
			// Runs on every finger lift. A hit on a link that is not an image opens the link. Any
			// other hit starts a new script hit test, which fills pendingTap through onHitTested.
			if (destroyed || e == null || host.isThumbnailShowing())
				return false;

			PageWebView view = pickPage(e);

			pendingTap = null;

			if (view != null) {
				view.requestFocus();
			}

			if (view != null) {
				String extra = view.getHitTestResult().getExtra();

				// a hit on anything but an image is handed to the page as a link
				if (extra != null && !extra.endsWith(".jpg") && !extra.endsWith(".png")
						&& !extra.endsWith(".jpeg") && !extra.endsWith(".jpe")
						&& !extra.endsWith(".tif") && !extra.endsWith(".tiff")
						&& !extra.endsWith(".bmp") && !extra.endsWith(".tga")) {
					view.openLink(extra);
				} else {
					pendingTap = new HitTestInfo();
					pendingTap.view = view;

					view.hitTest(eventToPointF(view, e));
				}
			}

			return false;
		}

		@Override
		@SuppressLint("NewApi")
		public boolean onDown(MotionEvent e) {
			// Starts each gesture. It resets per-gesture flags and works out whether the zoomed
			// spread touches the view edges, then takes a selection-handle press, an annotation
			// hit, or starts a hit test.
			if (destroyed || e == null || host.isThumbnailShowing())
				return false;

			PageWebView view = pickPage(e);

			pendingTap = null;

			if (view != null) {
				view.requestFocus();
			}

			scrollingGesture = false;
			consumedTouch = false;

			Matrix matrix = new Matrix();

			matrix.postScale(getScaleX(), getScaleY());
			matrix.postTranslate(getTranslationX(), getTranslationY());

			RectF bounds = new RectF(spreadRect);

			matrix.mapRect(bounds);

			atRightEdge = false;
			atLeftEdge = false;

			// Each edge counts as reached within 1 px. At scale 1 the spread usually fits, so both
			// flags are true and flings turn pages.
			if (bounds.left + 1.0f >= 0)
				atLeftEdge = true;
			if (bounds.right - 1.0f <= viewWidth)
				atRightEdge = true;

			// During a selection, pressing a handle starts a drag from that handle's current rect.
			// Pressing anywhere else ends the selection and consumes the gesture.
			if (selecting) {
				if (isInside(leftHandleRect, e)) {
					leftDragStart = new Point(Math.round(e.getX()), Math.round(e.getY()));
					leftHandleOrigin = new Rect(leftHandleRect);
				} else if (isInside(rightHandleRect, e)) {
					rightDragStart = new Point(Math.round(e.getX()), Math.round(e.getY()));
					rightHandleOrigin = new Rect(rightHandleRect);
				} else {
					clearSelection();
					consumedTouch = true;

					return true;
				}
			} else if (pressedAnnotation != null) {
				// Touching again after an annotation was pressed clears that state and consumes
				// this gesture.
				clearSelection();
				consumedTouch = true;

				return true;
			} else if (view != null) {
				SideState side = (view == leftPage) ? leftSide : rightSide;

				synchronized (annotations) {
					for (Iterator<String> iterator = annotations.keySet().iterator(); iterator
							.hasNext(); ) {
						String id = iterator.next();
						HighlightShape shape = annotations.get(id);

						// Shapes are checked in map order. For each, its memo icon is tested
						// before its rects, and the first hit wins and consumes the gesture.
						if (shape.iconRect != null && isInside(shape.iconRect, e)) {
							pressedAnnotation = shape;
							consumedTouch = true;
							host.onMemoIconClick(SpreadView.this, shape.annotation, unionBounds(shape), side.direction);

							return true;
						} else {
							for (Iterator<Rect> rectIterator = shape.rects.iterator(); rectIterator
									.hasNext(); ) {
								Rect rect = rectIterator.next();

								if (isInside(rect, e)) {
									pressedAnnotation = shape;
									consumedTouch = true;
									host.notifyHitRegion(SpreadView.this, shape.annotation, unionBounds(shape), side.direction);

									return true;
								}
							}
						}
					}
				}

				pendingTap = new HitTestInfo();
				pendingTap.view = view;

				view.hitTest(eventToPointF(view, e));
			}

			return false;
		}

		@Override
		public void onLongPress(MotionEvent event) {
			if (destroyed || event == null)
				return;

			// A long press starts a selection only when the gesture is not a pinch or a pan, no
			// handle is being dragged, nothing consumed the touch, and no thumbnail is showing.
			if (mediaGestureRequired && !scrollingGesture && leftDragStart == null && rightDragStart == null && !consumedTouch && !host.isThumbnailShowing()) {
				PageWebView page = pickPage(event);

				if (page != null) {
					selecting = true;

					activeView = page;

					page.startSelection(eventToPointF(page, event));
				}
			}
		}

		@Override
		public boolean onScroll(MotionEvent first, MotionEvent second, float dx, float dy) {
			if (destroyed || first == null || second == null)
				return false;

			if (!mediaGestureRequired)
				return false;

			// A one-finger drag either moves a selection handle or pans the zoomed spread.
			if (!scaling && second.getPointerCount() == 1 && !consumedTouch && !host.isThumbnailShowing()) {
				if (selecting && (leftDragStart != null || rightDragStart != null) && selectedAnnotation != null) {
					if (!scrolling) {
						scrollMoved = false;
					}

					scrolling = true;

					SideState state = activeView == leftPage ? leftSide : rightSide;
					EpubOptions.TextDirection type = state.direction;

					if (leftDragStart != null) {
						leftHandleRect.set(leftHandleOrigin);
						// The handle moves by the finger's total distance from where the drag
						// began. Example: a start at 100,200 and a finger at 130,210 move the
						// handle 30,10 from its origin.
						leftHandleRect.offset(Math.round(second.getX()) - leftDragStart.x, Math
								.round(second.getY())
								- leftDragStart.y);

						int x;
						int y;

						// The start handle sends its bottom-center point in LTR and RTL text, and
						// its left-center point in vertical text. The end handle below sends its
						// top-center or right-center point.
						switch (type) {
							case VERTICAL:
								x = leftHandleRect.left;
								y = leftHandleRect.centerY();
								break;
							case RTL:
								x = leftHandleRect.centerX();
								y = leftHandleRect.bottom;
								break;
							default:
								x = leftHandleRect.centerX();
								y = leftHandleRect.bottom;
								break;
						}
						if (activeView != null)
							activeView.changeSelectionBounds(true, new PointF(toNormalizedX(activeView, x), toNormalizedY(activeView, y)));
					} else if (rightDragStart != null) {
						rightHandleRect.set(rightHandleOrigin);
						rightHandleRect.offset(Math.round(second.getX()) - rightDragStart.x, Math
								.round(second.getY())
								- rightDragStart.y);

						int x;
						int y;

						switch (type) {
							case VERTICAL:
								x = rightHandleRect.right;
								y = rightHandleRect.centerY();
								break;
							case RTL:
								x = rightHandleRect.centerX();
								y = rightHandleRect.top;
								break;
							default:
								x = rightHandleRect.centerX();
								y = rightHandleRect.top;
								break;
						}
						if (activeView != null)
							activeView.changeSelectionBounds(false, new PointF(toNormalizedX(activeView, x), toNormalizedY(activeView, y)));
					}

					scrollMoved = true;
				} else {
					if (!scrolling) {
						scrollMoved = false;
						scrolling = true;
						startPoint.set(first.getX() + scrollOffset.x, first.getY() + scrollOffset.y);
					}

					// Panning applies only when zoomed, with no keyboard open and no scrollable
					// element under the finger.
					if (currentScale != 1.0f && !isDisplayFrameChanged() && (pendingTap == null || !pendingTap.hasScroll)) {
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							if (host.getContainer().getLayerType() != View.LAYER_TYPE_NONE ) {
								host.getContainer().setLayerType(View.LAYER_TYPE_NONE, null);
								Logger.log("LAYER_TYPE_CHANGED", "onScroll. LAYER_TYPE_NONE");
							}
						}

						// The step is measured from this listener's own last point in container
						// coordinates, and the detector's dx and dy are replaced.
						dx = startPoint.x - (second.getX() + scrollOffset.x);
						dy = startPoint.y - (second.getY() + scrollOffset.y);

						startPoint.set(second.getX() + scrollOffset.x, second.getY() + scrollOffset.y);

						float x = 0;
						float y = 0;

						// The pan is clamped only on axes where the spread is larger than the
						// view. A step that would expose an edge is replaced by a step that puts
						// that edge exactly on the view edge.
						if (scrollBounds.width() > getWidth()) {
							if (scrollBounds.left + scrollOffset.x - dx <= 0 && scrollBounds.right + scrollOffset.x - dx >= getWidth()) {
								x = x + dx;
							} else if (scrollBounds.left + scrollOffset.x - dx > 0) {
								x = scrollBounds.left + scrollOffset.x;
							} else {
								x = scrollBounds.right - getWidth() + scrollOffset.x;
							}
						}
						if (scrollBounds.height() > getHeight()) {
							if (scrollBounds.top + scrollOffset.y - dy <= 0 && scrollBounds.bottom + scrollOffset.y - dy >= getHeight()) {
								y = y + dy;
							} else if (scrollBounds.top + scrollOffset.y - dy > 0) {
								y = scrollBounds.top + scrollOffset.y;
							} else {
								y = scrollBounds.bottom - getHeight() + scrollOffset.y;
							}
						}

						setTranslationX(getTranslationX() - x);
						setTranslationY(getTranslationY() - y);

						updateMatrixPoint();
					}
				}
			}

			return false;
		}

		public void endScroll(MotionEvent e) {
			if (destroyed)
				return;

			if (!mediaGestureRequired)
				return;

			if (!scaling && !consumedTouch && !host.isThumbnailShowing()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					// After a drag the layer type follows the scale: none at 1, software when
					// zoomed.
					host.getContainer().setLayerType(currentScale == 1.0f ? View.LAYER_TYPE_NONE : View.LAYER_TYPE_SOFTWARE, null);
					Logger.log("LAYER_TYPE_CHANGED",  currentScale == 1.0f ? "endScroll. LAYER_TYPE_NONE" : "endScroll. LAYER_TYPE_SOFTWARE");
				}

				// Ending a handle drag tells the page to confirm the new selection range.
				if (selecting) {
					leftDragStart = null;
					rightDragStart = null;
					leftHandleOrigin = null;
					rightHandleOrigin = null;

					if (activeView != null) {
						activeView.confirmSelection();
					}
				} else if (pendingTap != null) {
					pendingTap.hasScroll = false;
				}

				scrolling = false;
			}
		}

		@Override
		public boolean onFling(final MotionEvent e1, final MotionEvent e2,
							   final float velocityX, final float velocityY) {
			if (destroyed || scaling || consumedTouch)
				return false;

			synchronized (SpreadView.this) {
				// The fling goes to the host after 100 ms when gestures are off, when a thumbnail
				// is showing, or when it is a plain swipe: no pan movement, no scrollable element,
				// and either scale 1 or a spread edge reached.
				if (!mediaGestureRequired || host.isThumbnailShowing() ||
						(!scaling && scrolling && !scrollMoved &&
								(pendingTap == null || !pendingTap.hasScroll) &&
								(currentScale == 1.0f || atLeftEdge || atRightEdge))) {
					postDelayed(new Runnable() {
						@Override
						public void run() {
							if (destroyed || e1 == null || e2 == null)
								return;

							host.handleFling(SpreadView.this, e1, e2, velocityX, velocityY);
						}
					}, 100);
				}

				return false;
			}
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (destroyed || e == null || scaling || consumedTouch || host.isThumbnailShowing())
				return false;

			// Tap coordinates go to the host in display coordinates.
			int x = toDisplayX(Math.round(e.getX()));
			int y = toDisplayY(Math.round(e.getY()));

			if (!mediaGestureRequired) {
				host.dispatchLinkClick(SpreadView.this, null, x, y, null, null, null);
			} else {
				// Cases are tried in order: text input, open keyboard, special node names, links,
				// media overlay playback, and finally a plain tap.
				if (pendingTap != null && pendingTap.isTextInput) {
					activeView = pendingTap.view;
					// The input's rect is kept so the global layout listener can shift the view
					// above the keyboard.
					textInputRect.set(toModelRect(pendingTap.rect));
				} else if (isDisplayFrameChanged()) {
					hideKeyboard();
				} else if (pendingTap != null) {
					if ("namo_bindings".equals(pendingTap.nodeName)) {
						host.dispatchLinkClick(SpreadView.this, null, x, y, pendingTap.view.getPage(), pendingTap.nodeName, pendingTap.attributes);
					} else if ("namo_noteref".equals(pendingTap.nodeName)) {
						host.dispatchLinkClick(SpreadView.this, toDisplayRect(pendingTap.rect), x, y, pendingTap.view.getPage(), pendingTap.nodeName, pendingTap.attributes);
					} else if (pendingTap.hasLink) {
						host.dispatchLinkClick(SpreadView.this, null, x, y, pendingTap.view.getPage(), pendingTap.nodeName, pendingTap.attributes);
					} else if (TextEncoder.isEmpty(pendingTap.mediaOverlay) || !host.handleMediaPlay(SpreadView.this, pendingTap.view.getPage(), pendingTap.mediaOverlay)) {
						// Clickable elements handle the tap themselves, so the host is not called.
						if (pendingTap.hasClickable) {
						} else {
							host.dispatchLinkClick(SpreadView.this, null, x, y, pendingTap.view.getPage(), pendingTap.nodeName, pendingTap.attributes);
						}
					}
				} else {
					host.dispatchLinkClick(SpreadView.this, null, x, y, null, null, null);
				}
			}

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			if (destroyed || !canZoom || e == null || scaling || consumedTouch || host.isThumbnailShowing())
				return false;

			int x = toDisplayX(Math.round(e.getX()));
			int y = toDisplayY(Math.round(e.getY()));

			if (!mediaGestureRequired) {
				host.handleImageClick(SpreadView.this, x, y, null, null, null);
				return true;
			} else if (isDisplayFrameChanged()) {
				return true;
			} else if (pendingTap != null) {
				// A double tap on an image in a reflowable page goes to the host first. If the
				// host handles it, no zoom happens.
				if (pageState.visibleType() == Layout.REFLOWABLE &&
					"img".equalsIgnoreCase(pendingTap.nodeName)) {
					if (host.handleImageClick(SpreadView.this, x, y,
							pendingTap.view.getPage(), pendingTap.nodeName, pendingTap.attributes))
						return true;
				}
			}

            // Double tap cycles the zoom. From 1 it goes to settings.doubleTapScale. If
            // settings.doubleTapToMaxScale is set and the scale is below maxScale, it goes to
            // maxScale. Otherwise it returns to 1.
            if (canZoom) {
                // Example: doubleTapScale 2 and maxScale 4 with doubleTapToMaxScale set go 1, then
                // 2, then 4, then back to 1.
                if (currentScale == 1.0f) {
                    zoomAt(settings.doubleTapScale, x, y, true);
                } else if (settings.doubleTapToMaxScale && currentScale < settings.maxScale){
                    zoomAt(settings.maxScale, x, y, true);
                } else {
                    zoomAt(1.0f, x, y, true);
                }
            }

			return true;
		}
	}

	/**
	 * Copied from the caller in loadPage. Pagination also rewrites its progress.
	 */
	private EpubViewManager.ViewState readingPosition = new EpubViewManager.ViewState();
	private PageSlots pageState;
	/**
	 * Shared by layout, the margin rules, drawables and fit translation. layoutSide may overwrite
	 * it per side.
	 */
	private EpubOptions.PageSide columnSide = EpubOptions.PageSide.FULL;

	private PageWebView leftPage;
	private PageWebView rightPage;
	/**
	 * The web view that holds the current selection or the focused text input.
	 */
	private PageWebView activeView;

	private Drawable pageBackground;
	private Drawable pageOverlay;

	/**
	 * Keyed by annotation key, in insertion order. Code that reads or writes it synchronizes on
	 * the map.
	 */
	private Map<String, HighlightShape> annotations = new LinkedHashMap<>();

	private Drawable annotationIcon;

	private SideState leftSide = new SideState();
	private SideState rightSide = new SideState();

	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;

	private ScaleListener scaleListener;
	private PageGestureListener pageTapListener;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	private Rect leftHandleOrigin, rightHandleOrigin;

	private Point leftDragStart, rightDragStart;

	/**
	 * Blocks new loads from normalizeSide until both sides are ready.
	 */
	private boolean pendingLoad;
	/**
	 * True once a spread has fully loaded. It decides between repositioning and reloading.
	 */
	private boolean hasLaidOut;
	private boolean canZoom;
	private boolean scaling;
	/**
	 * Set from the end of a pinch until the finger lifts, blocking a new pinch and zoomAt.
	 */
	private boolean scaleEnded;
	private boolean atLeftEdge, atRightEdge;
	private boolean scrollingGesture;
	private boolean scrollMoved;
	/**
	 * Set by onDown when it handles the touch itself. The web views and the later gesture
	 * callbacks then skip that gesture.
	 */
	private boolean consumedTouch;
	/**
	 * Until the first spread loads, the SHOW_CURRENT placeholder still shades the pages.
	 */
	private boolean firstLoad = true;
	private boolean destroyed;
	private boolean selecting;
	private boolean scrolling;

	private boolean fromUserCall;
	private boolean mediaGestureRequired = true;

	private int backgroundColor = Color.BLACK;
	/**
	 * Total pixels the view is currently shifted up for the keyboard.
	 */
	private int keyboardShift = 0;

	private int viewWidth;
	private int viewHeight;

	private int pageCount = 0;
	private int showingCount = 0;

	/**
	 * Raised by each resetState. Delayed work compares it with the value it started with.
	 */
	private long layoutGeneration = 0;

	private float currentScale = 1.0f;
	private float fitScale = 1.0f;
	/**
	 * The first visible window frame seen and the latest one. A difference means the keyboard or
	 * similar is covering part of the window.
	 */
	private Rect firstDisplayFrame = new Rect();
	private Rect lastDisplayFrame = new Rect();
	/**
	 * The page area in view coordinates, and its counterpart used as the pan limit.
	 */
	private Rect spreadRect = new Rect();
	private Rect scrollBounds = new Rect();
	private Rect pageOverlayRect = new Rect();

	private Rect contentPadding = new Rect();

	private Rect textInputRect = new Rect();

	private Rect leftHandleRect = new Rect();
	private Rect rightHandleRect = new Rect();
	private Rect leftThumbnailRect = new Rect();
	private Rect rightThumbnailRect = new Rect();

	/**
	 * Where the view's origin lands after its scale and translation. It converts touch points into
	 * container coordinates.
	 */
	private Point scrollOffset = new Point();

	private Paint backgroundPaint = new Paint();
	private Paint pageShadowPaint = new Paint();
	private Paint selectionPaint = new Paint();
	private Paint notePaint = new Paint();
	private Paint cursorPaint = new Paint();

	private HighlightShape selectedAnnotation;
	private Drawable leftMarker, rightMarker;

	private Bitmap leftThumbnail;
	private Bitmap rightThumbnail;
	private Paint thumbnailPaint = new Paint();

	/**
	 * The first load requested before the view had a size. The layout listener replays it.
	 */
	private LoadRequest pendingRequest;
	private HighlightShape pressedAnnotation;
	private HighlightShape noteAnnotation;
	/**
	 * Hit-test results for the latest touch, filled asynchronously by onHitTested. It is reset on
	 * each down and up.
	 */
	private HitTestInfo pendingTap;

	SpreadView(EpubViewManager host) {
		super(host.getContext());

		this.host = host;
		this.settings = host.getOptions();

		// Run before the web views exist. The reset touches only fields of this view.
		resetState();

		WebCallback callback;

		// Each web view gets its own callback, pointed back at that view after construction so
		// replies can be told apart.
		callback = new WebCallback();
		leftPage = new PageWebView(host, true, callback);
		callback.setPageSide(leftPage);
		addView(leftPage, new FrameLayout.LayoutParams(200, 200));

		callback = new WebCallback();
		rightPage = new PageWebView(host, true, callback);
		callback.setPageSide(rightPage);
		addView(rightPage, new FrameLayout.LayoutParams(200, 200));

		this.pageTapListener = new PageGestureListener();
		gestureDetector = new TouchGestureDetector(host.getContext(), pageTapListener);

		this.scaleListener = new ScaleListener();
		this.scaleDetector = new ScaleGestureDetector(host.getContext(), scaleListener);

		cursorPaint.setColor(Color.RED);
		cursorPaint.setStrokeWidth(underlineWidth);

		// Takes the first non-zero size and replays a load that was waiting for it.
		this.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int l, int t, int r, int b, int ol, int ot, int or, int ob) {
				if ((SpreadView.this.viewWidth == 0) || (SpreadView.this.viewHeight == 0)) {
					SpreadView.this.viewWidth = r - l;
					SpreadView.this.viewHeight = b - t;

					if (SpreadView.this.viewWidth > 0 && SpreadView.this.viewHeight > 0) {
						if (pendingRequest != null) {
							loadPageSlots(pendingRequest.slots, pendingRequest.state, pendingRequest.fromUserCall);
						}
						pendingRequest = null;
					}
				}
			}
		});

		this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect rect = new Rect();
				SpreadView.this.getWindowVisibleDisplayFrame(rect);

				// The first frame seen becomes the reference for isDisplayFrameChanged and for undoing the
				// keyboard shift.
				if (firstDisplayFrame.isEmpty()) {
					firstDisplayFrame.set(rect);
					lastDisplayFrame.set(rect);
				}

				// An unchanged frame needs nothing more.
				if (TextEncoder.isSameRect(SpreadView.this.lastDisplayFrame, rect)) {
					return;
				}

				// Back to the original frame, the keyboard shift is undone in one step.
				if (TextEncoder.isSameRect(firstDisplayFrame, rect)) {
					if (keyboardShift != 0) {
						SpreadView.this.setTranslationY(getTranslationY() - keyboardShift);
						updateMatrixPoint();

						keyboardShift = 0;
					}
				} else {
					// shift the view up so the focused input stays above the soft keyboard
					int overlap = textInputRect.bottom + firstDisplayFrame.top - getScrollY() + SpreadView.this.margin;
					int height = rect.bottom;

					// Shifts only when the input would sit below the visible frame's bottom.
					if (overlap > height) {
						// keyboardShift is subtracted so that shifts do not compound. For example,
						// text input bottom 1500, frame top 60, scroll 0 and margin 40 give 1600. A
						// frame bottom of 1200 then shifts by -400, and a later bottom of 1100
						// shifts by a further -100.
						int shift = height - overlap - keyboardShift;

						SpreadView.this.setTranslationY(getTranslationY() + shift);
						updateMatrixPoint();

						keyboardShift = keyboardShift + shift;
					}
				}

				SpreadView.this.lastDisplayFrame.set(rect);
			}
		});

		// Created after the other state so the pre-paginated thumbnail path in loadPage can send
		// it messages.
		thumbnailHandler = new ThumbnailHandler(this);
	}
}
