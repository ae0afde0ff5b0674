package udk.android.reader.view.pdf;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import udk.android.reader.env.LibConfiguration;
import udk.android.reader.pdf.PDF;
import udk.android.reader.pdf.TextColumn;
import udk.android.reader.pdf.annotation.Annotation;
import udk.android.reader.pdf.annotation.AnnotationEvent;
import udk.android.reader.pdf.annotation.AnnotationService;
import udk.android.reader.pdf.annotation.FreeTextAnnotation;
import udk.android.reader.pdf.annotation.HighlightAnnotation;
import udk.android.reader.pdf.annotation.LineAnnotation;
import udk.android.reader.pdf.annotation.LinkAnnotation;
import udk.android.reader.pdf.annotation.MarkupAnnotation;
import udk.android.reader.pdf.annotation.MediaAnnotation;
import udk.android.reader.pdf.annotation.RichMediaAnnotation;
import udk.android.reader.pdf.annotation.ScreenAnnotation;
import udk.android.reader.pdf.annotation.StickerAnnotation;
import udk.android.reader.pdf.annotation.StrikeOutAnnotation;
import udk.android.reader.pdf.annotation.TextEditableWidgetAnnotation;
import udk.android.reader.pdf.annotation.TextWidgetAnnotation;
import udk.android.reader.pdf.annotation.UnderlineAnnotation;
import udk.android.reader.pdf.quiz.QuizService;
import udk.android.reader.pdf.selection.PDFPageSelection;
import udk.android.reader.view.pdf.pagecurl.PageCurlingService;
import udk.android.reader.view.pdf.scrap.ScrapService;
import udk.android.util.AssignChecker;
import udk.android.util.DrawUtil;
import udk.android.util.LogUtil;
import udk.android.util.StateObject;
import udk.android.util.Workable;
import android.view.GestureDetector;

/**
 * <pre>
 *     childs(child class)s: 
 *         	TextSelectionService
 *  		ZoomService
 *		    AnimationService
 *     	    AnnotationService 
 *     			child(child class)s:  
 *         			LineAnnotationTransformService
 *         			AnnotationTransformService 
 *      attendant(collaborator class)s:
 *      	PDFView
 *        	PDF
 *          InteractionDragListener
 *          InteractionScrollListener
 *          </pre>
 */
public class InteractionService implements GestureDetector.OnGestureListener {

	/**
	 * Queued work runs once, in order, on the next ACTION_DOWN, receives that DOWN event, and is
	 * then dropped from the queue.
	 */
	static void enqueueWorkable(Workable<MotionEvent> workable) {
		workQueue.addLast(workable);
	}

	/** 외부 제어 Listener. */
	private InteractionDragListener dragListener;
	private InteractionScrollListener scrollListener;

	/** 롱프레스 또는 탭이 발생한 시간. */
	long lastTouchTime;

	/**
	 * Together with lastTappedAreaKey, this drops a repeated media tap on the same area.
	 */
	private long lastAnnotationTapTime;
	private String lastTappedAreaKey;

	/** 더블탭 판정을 위한 마지막 탭 시간. */
	long lastTapTime;
	/**
	 * A prohibitTimeout of 0 or less means LibConfiguration.PROHIBIT_USER_INTERACTION_TIMEOUT is
	 * used.
	 */
	private long prohibitStartTime;
	private long prohibitTimeout;
	/** 수평, 수직 스크롤락 여부. */
	private boolean hScrollLocked, vScrollLocked;
	/**
	 * 유저 단일 조작 이벤트.
	 */
	private GestureDetector gestureDetector;

	/**
	 * 이전의 유저 인터페이스가 완료되기 전에까지 다음 유저 인터페이스 조작은 무시된다.
	 */
	private List<Object> prohibitors = new ArrayList<Object>();

	AnimationService animationService;

	/** 텍스트 선택 처리. */
	private TextSelectionService textSelectionService;
	private ImageSelectionService imageSelectionService;
	/** 페이지폴딩 처리. */
	private PageCurlingService pageCurlingService;
	/** 스크랩기능. */
	private ScrapService scrapService;

	/**
	 * Static, but the constructor replaces it, so each new InteractionService discards work queued
	 * for an earlier one.
	 */
	private static LinkedList<Workable<MotionEvent>> workQueue;

	/** 부모. */
	PDFView pdfView;
	/** 줌기능 처리. */
	ZoomService zoomService;
	/** 어노테이션 처리. */
	private AnnotationService annotationService;

	/** PDF. */
	PDF pdf;
	/** 렌더링 중인 PDF. */
	RenderedPDF renderedPdf;
	/** 렌더링중인 Surface영역. */
	RenderedSurface renderedSurface;
	/** 유저 인터렉션 상태. */
	InteractionState interactionState;
	InteractionService(PDFView pdfView) {
		this.pdfView = pdfView;

		// 기능별 객체 역참조 및 초기화.
		this.textSelectionService = pdfView.getTextSelectionService();
		this.imageSelectionService = pdfView.getImageSelectionService(); 
		this.animationService = pdfView.getAnimationService();
		// pdf must be assigned before the annotation service is read from it below.
		this.pdf = pdfView.getPDF();

		this.annotationService = pdf.getAnnotationService();

		this.interactionState = pdfView.getInteractionState();
		// UI조작 처리객체.
		this.gestureDetector = new GestureDetector(pdfView.getContext(), this, null, false);
		this.renderedPdf = pdfView.getRenderedPDF();
		this.renderedSurface = pdfView.getRenderedSurface();
		this.zoomService = pdfView.getZoomService();
		this.pageCurlingService = pdfView.getPageFoldingService();
		this.scrapService = pdfView.getScrapService();
		// The shared queue is replaced here.
		workQueue = new LinkedList<Workable<MotionEvent>>();
	}

	/**
	 * Hit box around the start cursor, with h = SIZE_PX_CURSOR * 2. It reaches 2h up and left and
	 * 1h down and right. Example: with SIZE_PX_CURSOR 10 the box spans cursor-40 to cursor+20.
	 */
	private PointF hitStartCursor(float x, float y) {
		try {
			PointF position = textSelectionService.getStartCaretPoint(this.renderedPdf.getZoom());
			position.x += this.renderedPdf.getX();
			position.y += this.renderedPdf.getY();
			float height = LibConfiguration.SIZE_PX_CURSOR * 2.0f;
			// Returns the offset from the touch to the cursor. onScroll adds it back, so the
			// cursor keeps its grab offset while dragged. Returns null on a miss or on any
			// exception.
			return new RectF(position.x - height * 2.0f, position.y - height * 2.0f, position.x + height, position.y + height).contains(x, y) ? new PointF(position.x - x, position.y - y) : null;
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}

	/**
	 * 터치포인트가 어노테이션에 히트되었는가.<br>
	 * 단, 특정한 ID가제외된다.
	 */
	private Annotation findTappedAnnotation(MotionEvent e, int exceptRefNo) {
		// Annotations are tested in four priority tiers. A lower tier is only tested when nothing
		// in a higher tier is hit or near enough. An exceptRefNo of 0 or less excludes nothing.
		List<Annotation> annotations = annotationService.getAnnotationsFromCached(pdfView.getPage());
		if (AssignChecker.isEmpty(annotations)) {
			return null;
		}

		List<Annotation> orders1 = new ArrayList<Annotation>();
		List<Annotation> orders2 = new ArrayList<Annotation>();
		List<Annotation> orders3 = new ArrayList<Annotation>();
		List<Annotation> orders4 = new ArrayList<Annotation>();
		boolean flag1, flag2, flag4;
		for (Annotation annotation : annotations) {
			// Skips the annotation whose ref number is being ignored, for example the one
			// currently being moved.
			if (exceptRefNo > 0 && annotation.getRefNo() == exceptRefNo) {
				continue;
			}

			// The tiers are tested in order, so an annotation matching both flag1 and flag2 goes
			// to tier 1.
			flag1 = (annotation instanceof MarkupAnnotation) && !(annotation instanceof UnderlineAnnotation) && !(annotation instanceof StrikeOutAnnotation) && !(annotation instanceof HighlightAnnotation) && !(annotation instanceof TextWidgetAnnotation) && !(annotation instanceof TextEditableWidgetAnnotation);
			flag2 = (annotation instanceof StickerAnnotation) && !annotation.isQuizToggleLayerKnowledgeTap() && !AssignChecker.isAssigned(((StickerAnnotation) annotation).getQuizDragndropId());
			flag4 = (annotation instanceof UnderlineAnnotation) || (annotation instanceof StrikeOutAnnotation) || (annotation instanceof HighlightAnnotation) || ((annotation instanceof ScreenAnnotation) && ((ScreenAnnotation) annotation).getQuizMediaSubtitleInfos() != null);
			if (flag1) {
				orders1.add(annotation);
			} else if (flag2) {
				orders2.add(annotation);
			} else if (!flag4) {
				orders3.add(annotation);
			} else {
				orders4.add(annotation);
			}
		}

		// 순위 별 순차적 히트체크.
		Annotation hit = hitTestAnnotations(orders1, e.getX(), e.getY());
		// 1.1 퀴즈DragDrop컨텐츠가 히트되었는가.
		if ((hit == null) && AssignChecker.isAssigned(orders2)) {
			hit = hitTestAnnotations(orders2, e.getX(), e.getY());
		}

		// 2. 어노테이션에 히트되었는가.
		if ((hit == null) && AssignChecker.isAssigned(orders3)) {
			hit = hitTestAnnotations(orders3, e.getX(), e.getY());
		}

		// 3.Highlight 및 하단 단어의미 레이어.
		if ((hit == null) && AssignChecker.isAssigned(orders4)) {
			hit = hitTestAnnotations(orders4, e.getX(), e.getY());
		}
		return hit;
	}

	/**
	 * 주어진 어노테이션 중 탭된 어노테이션을 반환한다.<br>
	 * 불투명하게 히트된 어노테이션이 우선되며, 히트되지 않았다면 허용 거리 안의 가장 가까운 어노테이션을 반환한다.
	 */
	private Annotation hitTestAnnotations(List<Annotation> annotations, float surfaceX, float surfaceY) {
		// The touch point is converted from surface to PDF coordinates before any hit test.
		float zoom = renderedPdf.getZoom();
		float x = renderedPdf.rsX2pdfX(surfaceX);
		float y = renderedPdf.rsY2pdfY(surfaceY);

		Annotation alphaHit = null;
		Annotation nearbyMatch = null;
		float nearestDistance = Float.MAX_VALUE;

		Annotation annotation;
		// The list is walked from last to first. Screen annotations skip the visibility check and
		// are never taken as near matches.
		for (int i = annotations.size() - 1; i >= 0; i--) {
			annotation = annotations.get(i);

			// Visibility, enable 체크.
			if (!annotation.isVisible() && !(annotation instanceof ScreenAnnotation)) {
				continue;
			}

			// 퀴즈 토글 레이어는 비활성화되지 않은 경우에만 터치를 허용한다.
			boolean acceptable = (pdf.isEdupdf() && annotation.isQuizToggleLayer()) ? !annotation.isQuizToggleLayerDisabled() : ((annotation instanceof RichMediaAnnotation) || (!annotation.isReadonly()));
			// Quiz toggle layers in an edu PDF count unless disabled. Anything else must be rich
			// media or not read-only.
			if (acceptable && !annotationService.isOffscreenMarkupAnnotation(annotation)) {
				if (annotation.hitTest(zoom, x, y)) {
					// 명시적 히트가 되었으면 즉시 반환한다.
					if (annotation.getAlpha() == 255) {
						// A fully opaque hit ends the scan at once. Otherwise the first
						// translucent hit found is kept while the scan continues.
						alphaHit = annotation;
						break;
					} else if (alphaHit == null) {
						alphaHit = annotation;
					}
				} else if (!(annotation instanceof ScreenAnnotation)) {
					// 히트되지는 않았고, 범위 근접점인가 체크.
					float distance = annotation.distance(zoom, x, y);
					// Tracks the closest missed annotation. It only counts if the check after the
					// loop accepts it.
					if (distance < nearestDistance) {
						nearestDistance = distance;
						nearbyMatch = annotation;
					}
				}
			}
		}

		// 알파히트가 되었으면 이를 반환한다.
		if (alphaHit != null) {
			return alphaHit;
		}

		// A near match counts only when the point lies inside its area grown by
		// DIP_ACCEPT_DISTANCE_HIT_ANNOTATION.
		if (nearbyMatch != null && DrawUtil.expand(nearbyMatch.area(zoom), LibConfiguration.DIP_ACCEPT_DISTANCE_HIT_ANNOTATION).contains(x, y)) {
			return nearbyMatch;
		}

		return alphaHit;
	}

	/**
	 * Smart네비게이션을 구현한다.<br>
	 * PDF텍스트선택 및 이미지선택 등이 해제되며 일정 수준의 선택된 액션이 발생되었을 경우 페이지 이동 등을 수행한다.
	 */
	private boolean handleSmartNavigation(MotionEvent e) {
		// A closed document swallows the tap by returning true. A multi-pointer gesture returns
		// false so the tap event still fires.
		if (!pdf.isOpened()) {
			return true;
		}

		// multiple pointer에 대한 반응은 고려하지 않는다.(zoom등).
		if (interactionState.pointerCountMaxInEvent > 1) {
			return false;
		}

		// 기존 선택영역(이미지선택/TextSelection)이 해제되는 경우 더 이상 전파되지 않는다(이미지선택-> 이미지 선택 해제, TextSelection -> 선택
		// 해제.)
		boolean pendingHandled = false;
		// Clearing a selection consumes the tap. An image deselect takes precedence, so only one
		// selection is cleared per tap.
		if (imageSelectionService.isSelected()) {
			pendingHandled = true;
			imageSelectionService.deselect();
		}
		if (!pendingHandled && textSelectionService.hasSelection()) {
			pendingHandled = true;
			textSelectionService.clearSelection();
		}

		// 이전이 아니면 smart네비게이션을 처리한다.
		if (!pendingHandled) {
			if (LibConfiguration.USE_SMART_NAVIGATION) {
				// Edge zones are a fraction of the surface. Example: with a ratio of 0.2 and a
				// height of 1000, TOP is y < 200 and BOTTOM is y > 800. Top and bottom are tested
				// first, so corners go vertical. They are disabled during column fit.
				PDFView.SmartNavDirection direction = null;

				// 컬럼 보기 중에는 상하 네비게이션을 수행하지 않는다.
				if (!textSelectionService.isColumnFitting() && e.getY() < renderedSurface.height * LibConfiguration.SMART_INTERACTION_RATIO) {
					direction = PDFView.SmartNavDirection.TOP;
				} else if (!textSelectionService.isColumnFitting() && e.getY() > renderedSurface.height * (1 - LibConfiguration.SMART_INTERACTION_RATIO)) {
					direction = PDFView.SmartNavDirection.BOTTOM;
				} else if (e.getX() < renderedSurface.width * LibConfiguration.SMART_INTERACTION_RATIO) {
					direction = PDFView.SmartNavDirection.LEFT;
				} else if (e.getX() > renderedSurface.width * (1 - LibConfiguration.SMART_INTERACTION_RATIO)) {
					direction = PDFView.SmartNavDirection.RIGHT;
				}
				// Counts as handled only if the view actually navigated.
				if ((direction != null) && pdfView.smartNav(direction)) {
					pendingHandled = true;
				}
			}
		}
		return pendingHandled;
	}

	/**
	 * Mirror of hitStartCursor. This box reaches 2h down and right and 1h up and left.
	 */
	private PointF hitEndCursor(float x, float y) {
		try {
			PointF position = textSelectionService.getEndCaretPoint(this.renderedPdf.getZoom());
			position.x += this.renderedPdf.getX();
			position.y += this.renderedPdf.getY();
			float height = LibConfiguration.SIZE_PX_CURSOR * 2.0f;
			return new RectF(position.x - height, position.y - height, position.x + height * 2.0f, position.y + height * 2.0f).contains(x, y) ? new PointF(position.x - x, position.y - y) : null;
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return null;
	}

	/**
	 * 하이퍼링크 터치 시 tapped 상태를 갱신한다. 멀티 터치는 처리하지 않는다.
	 */
	private boolean handleLinkTappedEffect(MotionEvent e) {
		// Tapped state follows the finger. DOWN and MOVE set it on the link under the finger, UP
		// clears it. Other actions leave it untouched.
		if (!LibConfiguration.USE_ANNOTATION_TAPPED_EFFECT_ADVANCED) {
			return false;
		}

		// 체크하는 기능이 없다면 수행하지 않는다.
		if (!(LibConfiguration.USE_LINK || LibConfiguration.USE_ANNOTATION_HANDLE || LibConfiguration.USE_FORM)) {
			return false;
		}

		// evnet Action 체크.
		int action = e.getAction();
		boolean tapping;
		// With tapping false every tapped link is still cleared below; it only stops a new one from
		// being set.
		switch (action) {
			case MotionEvent.ACTION_UP :
				tapping = false;
				break;
			case MotionEvent.ACTION_DOWN :
			case MotionEvent.ACTION_MOVE :
				tapping = true;
				break;
			default :
				return false;
		}

		/* ACTION UP & DOWN & MOVE */
		// 단독 터치-이벤트가 아니거나 다른 기능이 활성화된 경우 tapped 상태를 적용하지 않는다.
		if (e.getPointerCount() > 1 || animationService.isActivated() || zoomService.isActivated() || annotationService.isSelected() || pageCurlingService.isActivated() || scrapService.isSelected() || textSelectionService.hasSelection() || imageSelectionService.isSelected() || pdfView.isContextMenuActivated() || pdfView.isTextSelected()) {
			tapping = false;
		}

		List<Annotation> annotations = annotationService.getAnnotationsFromCached(pdfView.getPage());
		List<Annotation> links = new ArrayList<Annotation>();
		List<Annotation> changedLinks = new ArrayList<Annotation>();
		// Every link is cleared first. changedLinks collects those whose state actually changed.
		for (Annotation annotation : annotations) {
			if (annotation instanceof LinkAnnotation) {
				links.add(annotation);
				// tapped 삭제.
				LinkAnnotation linkAnnotation = (LinkAnnotation) annotation;
				if (linkAnnotation.isTapped()) {
					linkAnnotation.setTapped(false);
					changedLinks.add(linkAnnotation);
				}
			}
		}

		if (AssignChecker.isEmpty(links)) {
			return false;
		}

		// 대상 컨텐츠에 대한 tapped상태 적용 및 해제.
		Annotation hit = tapping ? hitTestAnnotations(links, e.getX(), e.getY()) : null;

		// tapped된 컨텐츠 추가.
		if (hit != null) {
			if (hit instanceof LinkAnnotation) {
				((LinkAnnotation) hit).setTapped(true);
			}
			// A link that was tapped before and is hit again ends up unchanged, so it is removed
			// instead of re-announced.
			if (changedLinks.contains(hit)) {
				changedLinks.remove(hit);
			} else {
				changedLinks.add(hit);
			}
		}

		// 재설정 대상이 있을 경우 갱신.
		if (AssignChecker.isAssigned(changedLinks)) {
			// 상태값 갱신에 의한 브로드캐스팅을 수행한다 - 뷰잉 리셋.
			AnnotationEvent event = new AnnotationEvent();
			event.currents = changedLinks;
			annotationService.fireAnnotationAppearenceChanged(event);
		}

		// Returns true whenever the page has links and the action is DOWN, MOVE or UP, even if
		// nothing changed.
		return true;
	}

	/**
	 * Transforming Cursor를 Hit테스트하여 제공한다.
	 */
	private Annotation.TransformingType getTransformingTypeAt(MotionEvent e) {
		// Returns null when nothing is selected. The touch is converted to PDF coordinates for the
		// cursor test.
		if (!annotationService.isSelected()) {
			return null;
		}
		Annotation selected = annotationService.getSelected();
		return ((selected == null) ? null : selected.hitTestTransformCursor(new PointF(renderedPdf.rsX2pdfX(e.getX()), renderedPdf.rsY2pdfY(e.getY())), renderedPdf.getZoom()));
	}

	final boolean handleTouchEvent(MotionEvent e) {
		// 1.파일이 열려 있지 않다면 수행하지 않는다.
		if (!pdf.isOpened()) {
			return false;
		}

		// 2.UI활성이 일시적으로 금지된 경우 수행하지 않는다.
		if (isProhibited()) {
			return false;
		}

		// 기본 파라메타 설정
		int action = e.getAction();
		boolean pending = false;
		// The second pointer is only recorded when present. Otherwise x2 and y2 keep their last
		// values.
		interactionState.x1 = e.getX(0);
		interactionState.y1 = e.getY(0);
		if (e.getPointerCount() > 1) {
			interactionState.x2 = e.getX(1);
			interactionState.y2 = e.getY(1);
		}
		final int pointerCount = e.getPointerCount();
		// Holds the most pointers seen since the last DOWN. Fling, long press and smart navigation
		// use it to ignore multi-touch gestures.
		if (pointerCount > interactionState.pointerCountMaxInEvent) {
			interactionState.pointerCountMaxInEvent = pointerCount;
		}

		// getAction() keeps the pointer index bits, so pointer-down cases only match a specific
		// index.
		switch (action) {
			case MotionEvent.ACTION_DOWN :
				interactionState.pointerDown = true;
				interactionState.downStart = System.currentTimeMillis();
				interactionState.pointerCountMaxInEvent = pointerCount;
				interactionState.singleTapUpDetected = false;

				// DRAG된 최초 포인트 좌표.
				interactionState.fx1 = e.getX(0);
				interactionState.fy1 = e.getY(0);
				interactionState.px1 = interactionState.fx1;
				interactionState.py1 = interactionState.fy1;
				// Float.MIN_VALUE marks "no second pointer yet". onScroll checks it before
				// starting pinch zoom.
				interactionState.fx2 = Float.MIN_VALUE;
				interactionState.fy2 = Float.MIN_VALUE;
				interactionState.px2 = Float.MIN_VALUE;
				interactionState.py2 = Float.MIN_VALUE;
				interactionState.x2 = Float.MIN_VALUE;
				interactionState.y2 = Float.MIN_VALUE;

				// 컨텍스트 메뉴를 비활성화한다.
				pdfView.deactivateContextMenu();
				// 1. 유저터치 이벤트가 있었음을 알린다.
				while (!workQueue.isEmpty()) {
					// Drained before any other DOWN handling, so queued work sees the touch first.
					workQueue.removeFirst().work(e);
				}

				// # Free텍스트 어노테이션 선택 상태에서 Down 이벤트: 바운드 안쪽에서 다운 된 것인지 테스트
				if (annotationService.isSelected()) {
					PDFPageSelection pageSelection = annotationService.getSelected();
					if (pageSelection != null && pageSelection instanceof FreeTextAnnotation) {
						if (pageSelection.hitTest(renderedPdf.getZoom(), renderedPdf.rsX2pdfX(e.getX(0)), renderedPdf.rsY2pdfY(e.getY(0)))) { // 안쪽이면
							pdfView.onDownInFreeTextAnnotation(e, ((FreeTextAnnotation) pageSelection));
						}
					}
				}

				// # 커스텀 드래그 리스너 이벤트.
				if (dragListener != null) {
					pending = dragListener.onDragStart(e);
				}
				break;
			// 1.POINTER의 DOWN모션.
			case MotionEvent.ACTION_POINTER_2_DOWN :
				// ACTION_POINTER_2_DOWN is the new pointer at index 1. ACTION_POINTER_DOWN with no
				// index bits is the new pointer at index 0, so that branch reads index 0. Other
				// indices match no case.
				if (e.getPointerCount() > 1) {
					interactionState.fx2 = e.getX(1);// DRAG된 처음 포인트 좌표.
					interactionState.fy2 = e.getY(1);
					interactionState.px2 = interactionState.fx2;
					interactionState.py2 = interactionState.fy2;
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN :
				if (e.getPointerCount() > 1) {
					interactionState.fx2 = e.getX(0);
					interactionState.fy2 = e.getY(0);
					interactionState.px2 = interactionState.fx2;
					interactionState.py2 = interactionState.fy2;
				}
				break;
			// 2.드래그중...
			case MotionEvent.ACTION_MOVE :
				// moveStart is set on the first MOVE only and reset to 0 on UP.
				if (interactionState.moveStart == 0) {
					interactionState.moveStart = System.currentTimeMillis();
				}

				// # 커스텀 드래그 리스너 이벤트.
				if (dragListener != null) {
					pending = dragListener.onDragMove(e);
				}
				break;
			case MotionEvent.ACTION_UP :
				// 3. 터치 완료.

				// 3.0.빠른 Magnifier-refresh.
				if (LibConfiguration.USE_TEXTSELECTION_MAGNIFIER) {
					// 3.0.1.커서 이동 후 렌더링 요청.
					if (interactionState.startCursorDragActivated || interactionState.endCursorDragActivated) {
						renderedPdf.requestRendering();
					}
				}

				// Cursor-drag flags are cleared only after the magnifier render request above has
				// read them.
				interactionState.pointerDown = false;
				interactionState.downStart = 0;
				interactionState.moveStart = 0;
				interactionState.startCursorDragActivated = false;
				interactionState.endCursorDragActivated = false;
				interactionState.cursorPositionAdj = null;

				// 3.1.줌 처리.
				if (zoomService.isActivated()) {
					// finishZoom runs off the event thread.
					new Thread() {
						public final void run() {
							zoomService.finishZoom();// 비동기 줌액션.
						}
					}.start();
				}
				// 3.2.PageCurling액션을 처리한다.
				else if (pageCurlingService.isActivated()) {
					pageCurlingService.confirmStartActivated(new PointF(e.getX(), e.getY()));

				} else {
					// Waits 600 ms and reports the interaction finished only if no animation, such
					// as a fling, is running by then.
					if (dragListener == null) {
						new Thread() {
							public void run() {
								try {
									Thread.sleep(600);
								} catch (Exception ie) {
									LogUtil.e(ie);
								}
								// 애니메이션이 활성화되어 있지 않은 경우에만 처리한다.
								if (!animationService.isActivated()) {
									pdfView.onInteractionFinished(false);
								}
							}
						}.start();
					}
					new Thread() {
						@Override
						public final void run() {
						}
					}.start();
				}

				// 3.5.DRAG END 처리.
				if (dragListener != null) {
					pending = dragListener.onDragEnd(e);
				}
				break;
		}

		// gesture 처리.
		// dragListener가 이벤트를 처리했으면 GESTURE 미처리.
		final boolean gestured = (dragListener == null || !pending) ? this.gestureDetector.onTouchEvent(e) : true;

		// 링크활성화를 위한 이벤트를 처리한다.
		pending = gestured | handleLinkTappedEffect(e);

		// Previous positions are saved only after the gesture detector has run. onScroll measures
		// its delta against px1 and py1, so they must still hold the prior event during it.
		interactionState.px1 = interactionState.x1;
		interactionState.py1 = interactionState.y1;
		interactionState.px2 = interactionState.x2;
		interactionState.py2 = interactionState.y2;

		// The gesture result and handleLinkTappedEffect are joined with a non-short-circuit OR, so
		// link handling runs on every event. When the drag listener consumes the event, gestured
		// is true.
		return pending;
	}

	/**
	 * 해당 좌표에 반응할 수 있는 어노테이션 또는 변형 커서가 있는지 확인한다.<br>
	 * 무시되어야 하는 어노테이션의 ID가 전달될 수 있다.
	 */
	final boolean hasInteractableAt(MotionEvent e, int ignoredRefId, float absoluteX, float absoluteY) {
		// dragListener가 있으면 무조건 true를 반환한다.
		if (pdfView.getInteractionService().isUseDragListener()) {
			// With a drag listener installed, every point counts as interactable.
			return true;
		}

		// For the right page in double-page view, x is moved to that page's own origin.
		if (pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && !pdf.isLeftInDoublePageView()) {
			absoluteX -= (renderedPdf.width() * 0.5f);
		}

		// A copy is made so the caller's event is not moved. absoluteX and absoluteY are added as
		// offsets, not set as positions.
		MotionEvent relativeEvent = MotionEvent.obtain(e);
		relativeEvent.offsetLocation(absoluteX, absoluteY);
		if (pdfView.getInteractionService().findTappedAnnotation(relativeEvent, ignoredRefId) != null) {
			return true;
		}

		if (pdfView.getInteractionService().getTransformingTypeAt(relativeEvent) != null) {
			return true;
		}

		return false;
	}

	/**
	 * While locked, onScroll ignores horizontal movement and onFling zeroes horizontal velocity.
	 * Column-fit flings require this lock.
	 */
	public void activateHScrollLock() {
		hScrollLocked = true;
		pdfView.onScrollLockChanged();
	}

	public void activateVScrollLock() {
		vScrollLocked = true;
		pdfView.onScrollLockChanged();
	}

	final boolean handleTap(MotionEvent e) {
		return handleAnnotationTap(e);
	}

	/**
	 * 탭 이벤트에 따른 어노테이션 처리.<br>
	 * 같은 영역의 미디어 어노테이션을 1초 안에 반복 탭하거나 렌더 페이지 교체 중인 경우에는 무시한다.
	 */
	final boolean handleAnnotationTap(MotionEvent e) {
		// 처리할 기능이 없는 경우 수행하지 않는다.
		if (!(LibConfiguration.USE_LINK || LibConfiguration.USE_ANNOTATION_HANDLE || LibConfiguration.USE_FORM)) {
			return false;
		}

		// 해당 좌표에 해당 어노테이션이 존재하는가 체크.
		Annotation hit = findTappedAnnotation(e, 0);
		if (hit != null) {
			// The area is taken at zoom 1, so the key stays the same across zoom levels.
			RectF rect = hit.area(1.0f);
			long currentTime = System.currentTimeMillis();
			// Example key: "10.0#20.0#110.0#70.0".
			String currentAreaKey = rect.left + "#" + rect.top + "#" + rect.right + "#" + rect.bottom;

			// Media 팝업 중복방지.
			if ((hit instanceof MediaAnnotation) && currentAreaKey.equals(lastTappedAreaKey) && ((currentTime < lastAnnotationTapTime + 1000) || renderedPdf.nowSwapRenderPage())) {
				// A repeat tap on the same media area within 1000 ms, or while the render page is
				// being swapped, is dropped. The time is not updated, so the window counts from
				// the accepted tap.
				LogUtil.d("SKIP!!");
				return false;
			}

			// Only accepted taps update the repeat-tap state.
			lastAnnotationTapTime = currentTime;
			lastTappedAreaKey = currentAreaKey;

			AnnotationEvent event = new AnnotationEvent();
			event.current = hit;
			annotationService.fireAnnotationTapped(event, e);
			return true;
		} else if (annotationService.isSelected()) {
			// 선택된 컨텐츠가 있는 경우 해제한다.
			annotationService.deselect();
			return true;
		}
		return false;
	}

	/**
	 * Clears both locks and leaves column fit, since column fit depends on the horizontal lock.
	 */
	public void deactivateScrollLock() {
		hScrollLocked = vScrollLocked = false;

		// 컬럼 보기 중이라면 해제한다.
		if (textSelectionService.isColumnFitting()) {
			textSelectionService.exitColumnFit();
			renderedPdf.requestRendering();
		}
		pdfView.onScrollLockChanged();
	}

	public boolean getHScrollLock() {
		return hScrollLocked;
	}

	public InteractionScrollListener getScrollListener() {
		return scrollListener;
	}

	public boolean getVScrollLock() {
		return vScrollLocked;
	}

	/**
	 * Prohibited while any prohibitor is registered and the time since the last prohibit call is
	 * under the timeout. Example: prohibit(a, 500) at t=1000 blocks until t=1500.
	 */
	public boolean isProhibited() {
		boolean prohibited = AssignChecker.isAssigned(prohibitors) ? ((System.currentTimeMillis() - prohibitStartTime) < (prohibitTimeout <= 0 ? LibConfiguration.PROHIBIT_USER_INTERACTION_TIMEOUT : prohibitTimeout)) : false;

		// 타임아웃이 지난 후에도 남아있다면 지운다.
		if (!prohibited) {
			// Once expired, all prohibitors are dropped at once, including ones never permitted.
			if (AssignChecker.isAssigned(prohibitors)) {
				synchronized (prohibitors) {
					prohibitTimeout = 0;
					prohibitors.clear();
				}
			}
		}

		return prohibited;
	}

	public boolean isUseDragListener() {
		return (dragListener != null);
	}

	/**
	 * Any touch down stops running animations such as a fling.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		this.animationService.cancelAllAnimation();
		return true;
	}

	/**
	 * The order of checks matters: multi-touch or zoom, then column fit, then ebook paging, then
	 * no-scroll paging, then a plain fling. Every path returns true.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// 멀티터치 및 줌, 페이지 폴딩 중에는 처리하지 않는다.
		if ((interactionState.pointerCountMaxInEvent > 1) || zoomService.isActivated() || pageCurlingService.isActivated()) {
			return true;
		}

		// 컬럼 보기 중 수평 FLING은 컬럼 이동으로 처리한다.
		if (textSelectionService.isColumnFitting() && hScrollLocked && Math.abs(velocityX) > Math.abs(velocityY) * 4) {
			// A column flick needs |vx| > 4|vy|. Example: vx=900, vy=200 qualifies because 900 >
			// 800. Positive vx goes to the previous column.
			if (velocityX > 0) {
				textSelectionService.selectPreviousColumn();
			} else {
				textSelectionService.selectNextColumn();
			}
			return true;
		}

		// 2.1.EBOOK모드의 FLING-Paging 처리를 수행한다.
		if (renderedPdf.isEbookMode()) {
			if (!LibConfiguration.USE_EBOOK_DEFAULT_FRAMEWORK) {
				return true;
			}

			if (LibConfiguration.EBOOK_MODE_PAGING_WITH_FLING && LibConfiguration.NOSCROLL_MODE_PAGING_WITH_FLING && !textSelectionService.hasSelection() && !pdfView.isAreaSelectionExists()) {
				// 수평 velocity가 수직보다 큰 경우에만 수평 Fling으로 본다.
				if (Math.abs(velocityX) > Math.abs(velocityY)) {
					// Slow flings below the tolerance do nothing but are still consumed.
					if (Math.abs(velocityX) > LibConfiguration.PAGE_FOLDING_ACTIVATE_TOLERANCE) {
						boolean skip = false;
						if (velocityX > 0) {
							if (pdf.isBookReadDirectionR2L()) {// R2L 읽기 방향이면 다음 페이지.
								pdfView.nextPage();
								return true;
							}
							// 2page보기에서 커버가 없는 경우 앞쪽 페이지는 스킵.
							skip = (pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && !pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_COVER_EXISTS() && pdfView.getPage() < 3);
						} else {
							if (!pdf.isBookReadDirectionR2L()) {// L2R 읽기 방향이면 다음 페이지.
								pdfView.nextPage();
								return true;
							}
							// 2page보기에서 커버가 없는 경우 앞쪽 페이지는 스킵.
							skip = (pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && !pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_COVER_EXISTS() && pdfView.getPage() < 3);
						}
						// In double-page view without a cover, a backward fling on pages below 3
						// is ignored.
						if (skip) {
							return true;
						}

						pdfView.prevPage();
					}
				}
			}
			return true;
		}

		// 기본 줌 안쪽이면서 스크롤 타입 1인 경우 fling으로 페이지를 넘긴다.
		if (renderedPdf.isInnerOfBasicZoom() && pdf.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_TYPE() == 1) {
			// Scroll type 1 pages by fling. Vertical needs |vy| > 2|vx| and horizontal needs |vx|
			// > 2|vy|; diagonal flings do nothing.
			if (LibConfiguration.NOSCROLL_MODE_PAGING_WITH_FLING) {
				// 수직 velocity가 수평의 2배를 넘으면 수직 Fling.
				if (Math.abs(velocityY) > Math.abs(velocityX) * 2.0) {
					// An upward fling (negative vy) goes to the next page.
					if (velocityY < 0) {
						pdfView.nextPage();
						return true;
					} else {
						// 2page보기에서 커버가 없는 경우 앞쪽 페이지는 스킵.
						boolean skip = (pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && !LibConfiguration.DOUBLE_PAGE_COVER_EXISTS && pdfView.getPage() < 3);
						if (skip) {
							return true;
						}

						pdfView.prevPage();
					}
				} else if (Math.abs(velocityX) > Math.abs(velocityY) * 2.0) {// 수평 velocity가 수직의 2배를 넘으면 수평 Fling.
					// A leftward fling is next in left-to-right reading and previous in
					// right-to-left.
					if (velocityX < 0) {// 우측컨텐츠를 끌어당기는것과 같은 개념.
						if (pdf.isBookReadDirectionR2L()) {
							pdfView.prevPage();
						} else {
							pdfView.nextPage();
						}
						return true;
					} else {// 좌측...
						if (pdf.isBookReadDirectionR2L()) {
							pdfView.nextPage();
						} else {
							pdfView.prevPage();
						}
					}
				}
			}
			return true;
		}

		// 기본 줌 안쪽이면서 Seamless가 아니면 fling을 수행하지 않는다.
		if (renderedPdf.isInnerOfBasicZoom() && !pdf.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_SEAMLESS()) {
			// At or below the basic zoom without seamless scrolling, flings are swallowed.
			return true;
		}

		// 1.수평/수직 스크롤 lock된 경우 해당 축 velocity=0 처리한다.
		if (hScrollLocked) {
			// A locked axis contributes no momentum.
			velocityX = 0;
		}
		if (vScrollLocked) {
			velocityY = 0;
		}

		// 2.FLING시작.
		if ((velocityX != 0) || (velocityY != 0)) {
			// No move animation starts when both axes end at zero.
			animationService.startMove(velocityX, velocityY);
		}
		return true;

	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Long press is dropped if the finger drifted more than 20 px from the DOWN point.
		// 터치 후 일정 거리 이상 이동한 경우 롱프레스로 처리하지 않는다.
		if (DrawUtil.distance(interactionState.fx1, interactionState.fy1, interactionState.x1, interactionState.y1) > 20.0f) {
			return;
		}

		// dragListener가 있으면 이벤트를 무시한다.
		if (dragListener != null) {
			return;
		}
		// 페이지 폴딩 중에는 무시한다.
		if (pageCurlingService.isActivated()) {
			return;
		}

		// Recorded only after the early returns, so ignored long presses leave it unchanged.
		lastTouchTime = System.currentTimeMillis();

		// 연속보기의 Seamless보기에서 bounds영역을 벗어난 경우..
		if (pdf.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_SEAMLESS() && !renderedPdf.getBounds().contains(e.getX(), e.getY())) {
			// In seamless continuous view, a press outside the current page first makes the page
			// under the finger current.
			pdfView.activatePageAt(e, null, true);
		}

		// 2page보기모드에서는 해당 좌표의 페이지를 activated 되도록 한다.
		if (pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING()) {
			pdfView.checkAndActivateCurrentPageInDoublePageView(e.getX());
		}

		// 2page보기인경우 Virtual 좌표로 넘겨줌.
		MotionEvent relative = e;
		// On the right page in double-page view, the event is copied and moved left by half the
		// rendered width.
		if (pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && !pdf.isLeftInDoublePageView()) {
			relative = MotionEvent.obtain(e);
			relative.offsetLocation((-1) * (renderedPdf.width() * 0.5f), 0);
		}

		boolean isIntercepted2Annotation = false;
		// 1.1. 선택된 어노테이션을 롱프레스한 경우 이벤트를 전파한다.
		if (LibConfiguration.LONGPRESSABLE_FROM_SELECTED_ANNOTATION && annotationService.isSelected() && annotationService.getSelected().hitTest(renderedPdf.getZoom(), renderedPdf.rsX2pdfX(relative.getX()), renderedPdf.rsY2pdfY(relative.getY()))) {
			// Long-pressing the selected annotation fires the event here. The final fire is
			// skipped because the press counts as intercepted.
			PDFViewEvent event = new PDFViewEvent();
			event.page = pdf.getPage();
			event.zoom = pdf.getZoom();
			event.motionEvent = LibConfiguration.LONGPRESS_WITH_RAW_EVENT ? e : relative;

			pdfView.fireLongPressed(event);
			isIntercepted2Annotation = true;
		}

		if (!isIntercepted2Annotation) {
			// 1.2.선택된 어노테이션 위라면 이후 처리를 하지 않는다.
			isIntercepted2Annotation |= (annotationService.isSelected() && annotationService.getSelected().hitTest(renderedPdf.getZoom(), renderedPdf.rsX2pdfX(relative.getX()), renderedPdf.rsY2pdfY(relative.getY())));

			// 2.텍스트 선택 시작.
			if (!isIntercepted2Annotation && LibConfiguration.USE_TEXTSELECTION && !isIntercepted2Annotation && textSelectionService.selectWordAt(relative.getX() - renderedPdf.getX(), relative.getY() - renderedPdf.getY())) {
				renderedPdf.requestRendering();
				isIntercepted2Annotation = true;
			}

			// 2.2.이미지 액션의 경우.
			if (!isIntercepted2Annotation) {
				// 2.2.1.이미지 선택.
				Image image = null;
				// With image selection off, image stays null and a press on the page opens the
				// context menu.
				if (LibConfiguration.USE_IMAGESELECTION) {
					image = imageSelectionService.getImage(pdf.getPage(), pdf.getZoom(), renderedPdf.rsX2pdfX(relative.getX()), renderedPdf.rsY2pdfY(relative.getY()));
				}
				if (image != null) {
					imageSelectionService.select(image);
				} else if (renderedPdf.getBounds().contains(relative.getX(), relative.getY())) {
					// 2.2.2.이미지가 없고 터치가 페이지상에 있는 경우 컨텍스트 메뉴를 노출한다.
					pdfView.activateContextMenu(relative.getX(), relative.getY());
				}
			}
		}

		// 처리되지 않은 경우 롱프레스 이벤트를 전파한다.
		if (!isIntercepted2Annotation) {
			// Fires only when no annotation, text or image handling took the press.
			PDFViewEvent event = new PDFViewEvent();
			event.page = pdf.getPage();
			event.zoom = pdf.getZoom();
			event.motionEvent = LibConfiguration.LONGPRESS_WITH_RAW_EVENT ? e : relative;
			pdfView.fireLongPressed(event);
		}
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// 1.단일 터치의 경우 DRAG를 수행한다.
		try {
			// Single-pointer drags either move a text cursor or scroll the page. Two pointers
			// start pinch zoom.
			if (e2.getPointerCount() == 1 && !zoomService.isActivated()) {
				if (interactionState.startCursorDragActivated) {
					// x is moved to the right page's origin in double-page view, then to the page
					// origin, then the grab offset is added back.
					textSelectionService.dragStartCaret((pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && !pdf.isLeftInDoublePageView(pdf.getPage())) ? e2.getX(0) - (renderedPdf.width() * 0.5f) - renderedPdf.getX() + interactionState.cursorPositionAdj.x : e2.getX(0) - renderedPdf.getX() + interactionState.cursorPositionAdj.x, e2.getY(0) - renderedPdf.getY() + interactionState.cursorPositionAdj.y);
				} else if (interactionState.endCursorDragActivated) {
					textSelectionService.dragEndCaret((pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && !pdf.isLeftInDoublePageView(pdf.getPage())) ? e2.getX(0) - (renderedPdf.width() * 0.5f) - renderedPdf.getX() + interactionState.cursorPositionAdj.x : e2.getX(0) - renderedPdf.getX() + interactionState.cursorPositionAdj.x, e2.getY(0) - renderedPdf.getY() + interactionState.cursorPositionAdj.y);
				} else {
					// EBOOK모드는 별도 흐름을 가진다.
					if (!renderedPdf.isEbookMode()) {

						// 스크롤 X
						if ((!renderedPdf.innerWidthForSurface() || pdf.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_TYPE() == 3)&&!hScrollLocked) {
							// Movement is the change since the previous event (px1), not
							// distanceX. x scrolls only when the page is wider than the surface or
							// scroll type is 3.
							renderedPdf.setX(renderedPdf.getX() + (e2.getX(0) - interactionState.px1));
						}

						// 스크롤Y
						if ((!renderedPdf.innerHeightForSurface() || pdf.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_TYPE() == 2)&&!vScrollLocked) {
							float deltaY = e2.getY(0) - interactionState.py1;
							float assumedY = renderedPdf.getY() + deltaY;
							// This clamp stops the first page's top from dropping below the
							// surface top, and the last page's bottom from rising above the
							// surface bottom. Example: first page at y=-10 dragged +30 gives 20,
							// which is clamped to 0.
							if (renderedPdf.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_SEAMLESS()&&renderedPdf.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_SEAMLESS_BLOCK_PAGE_OVERSCROL_WITH_CASE_VERTICAL()) {
								scrollStart();
								// 첫 페이지의 상측, 마지막 페이지의 하측 이탈 방지.
								assumedY = (assumedY > 0.0f && renderedPdf.isFirstPage() && deltaY > 0) ? (renderedPdf.getY() < 0 ? 0 : renderedPdf.getY()) : ((renderedPdf.height() + assumedY < renderedSurface.height && renderedPdf.isLastPage() && deltaY < 0) ? (renderedPdf.getY() + renderedPdf.height() > renderedSurface.height ? renderedSurface.height - renderedPdf.height() : renderedPdf.getY()) : assumedY);
							}

							renderedPdf.setY(assumedY);
						}
					} else if (LibConfiguration.USE_EBOOK_DEFAULT_FRAMEWORK && LibConfiguration.EBOOK_MODE_PAGE_FOLDING_WITH_USER_INTERACTION && LibConfiguration.NOSCROLL_MODE_PAGING_WITH_FLING && !pageCurlingService.isActivated() && !zoomService.isActivated()) {
						// EBOOK에 대한 DRAG는 PageCurling으로 처리한다.
						boolean acceptable = false;
						// In ebook mode a drag can start a page curl instead of scrolling.
						float x = e2.getX();
						float y = e2.getY();

						if (renderedPdf.isEbookMode()) {
							if (LibConfiguration.EBOOK_MODE_FULLPAGE_INTERACTION) {
								acceptable = true;
							} else {
								// 하단 좌/우 모서리 영역인가.
								boolean leftCorner = (x - renderedPdf.getX()) < renderedPdf.width() * LibConfiguration.PAGE_FOLDING_ACTIVATE_AREA_PERCENT && (renderedPdf.getY() + renderedPdf.height()) - y < renderedPdf.height() * LibConfiguration.PAGE_FOLDING_ACTIVATE_AREA_PERCENT;
								boolean rightCorner = (renderedPdf.getX() + renderedPdf.width()) - x < renderedPdf.width() * LibConfiguration.PAGE_FOLDING_ACTIVATE_AREA_PERCENT && (renderedPdf.getY() + renderedPdf.height()) - y < renderedPdf.height() * LibConfiguration.PAGE_FOLDING_ACTIVATE_AREA_PERCENT;
								if (pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING()) {
									acceptable = leftCorner || rightCorner;
								} else {
									acceptable = pdf.isBookReadDirectionR2L() ? leftCorner : rightCorner;
								}
							}
						}

						if (acceptable) {
							// 페이지 우측을 잡은 경우 다음 페이지로 넘긴다(R2L이면 반대).
							boolean toNext = renderedPdf.rsX2pdfX(interactionState.x1) > renderedPdf.width() / 2;
							if (pdf.isBookReadDirectionR2L()) {
								toNext ^= true;
							}

							// 드래그 방향이 넘기는 방향과 맞는 경우에만 폴딩을 활성화한다.
							boolean draggable = toNext
									? (pdf.isBookReadDirectionR2L() ? !(e2.getX() < e1.getX()) : !(e2.getX() > e1.getX()))
									: (pdf.isBookReadDirectionR2L() ? !(e2.getX() > e1.getX()) : !(e2.getX() < e1.getX()));
							// Folding starts only when the drag moves toward the turn. For next in
							// left-to-right reading, the finger must not move right.
							if (draggable) {
								int page = pdf.getPage();
								// Double-page view turns two pages at a time.
								int step = pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() ? 2 : 1;
								int toPage = renderedPdf.adjustTargetPage(page, (toNext ? step : step * -1) + page);

								if (pdf.isValidPage(toPage)) {
									// Where the curl starts: freeY is the distance from the page
									// bottom to the finger. A backward single-page turn starts one
									// page width off to the side. When both are 0, null is passed.
									float freeY = renderedPdf.bottom() - e2.getY();
									float freeX = !toNext && !pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() ? (renderedPdf.width() * (pdf.isBookReadDirectionR2L() ? 1 : -1)) : 0;

									pdfView.prepareFoldingPage(toPage);
									pageCurlingService.activate(toNext, freeX == 0 && freeY == 0 ? null : new PointF(freeX, freeY));
								}
							}
						}
					}
				}
			}
			// 2.멀티 터치의 경우 pinch-zooming을 수행한다.
			else if ((e2.getPointerCount() == 2) && (interactionState.fx1 != Float.MIN_VALUE) && (interactionState.fy1 != Float.MIN_VALUE) && (interactionState.fx2 != Float.MIN_VALUE) && (interactionState.fy2 != Float.MIN_VALUE)) {
				// Activates once. Later scroll events see zoom active and skip this.
				if ((!pageCurlingService.isActivated()) && !zoomService.isActivated() && pdf.getMultiplConfigurationService().get_PINCH_TO_ZOOM()) {
					zoomService.activate(1);
				}
			}

			// 이동제한을 보정한다.
			renderedPdf.adjustMoveForBounds(renderedSurface.width >= renderedPdf.width() || pdf.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_TYPE() == 3,
					renderedSurface.height >= renderedPdf.height() || pdf.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_TYPE() == 2);

			// Bounds adjustment and rendering also run after cursor drags and pinch start.
			renderedPdf.requestRendering();
		} catch (NullPointerException e) {
			// The scroll still reports consumed after a NullPointerException.
			LogUtil.e(e);
		}
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		// The right page in double-page view uses a copy moved left by half the rendered width.
		if(pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING()){
			// 2page보기인경우 Virtual 좌표로 넘겨줌.
			if(!pdf.isLeftInDoublePageView(pdf.getPage())) {
				e = MotionEvent.obtain(e);
				e.offsetLocation((-1) * (renderedPdf.width() * 0.5f), 0);
			}
		}

		long pressTime = System.currentTimeMillis();

		// 1.어노테이션 액션 중에 있는 경우 수행될 수 없도록 key-Intercept차단.
		boolean interceptEvent2Annotation = false;
		// 1.1. 선택된 스크랩을 누른 경우 드래그 내보내기를 시작한다.
		if (LibConfiguration.USE_SCRAP && scrapService.isSelected() && scrapService.getSelected().hitTest(pdf.getZoom(), renderedPdf.rsX2pdfX(e.getX()), renderedPdf.rsY2pdfY(e.getY()))) {
			scrapService.dragExportSelectedScrap(e);
			interceptEvent2Annotation = true;
		}

		if (!interceptEvent2Annotation) {
			if ((pressTime - interactionState.downStart) > 0) {
				// 1. Annotation
				if (pdf.isEdupdf()) {
					if (pdf.isEdupdf()) {
						List<Annotation> annotations = annotationService.getAnnotationsFromCached(pdfView.getPage());
						if (!AssignChecker.isEmpty(annotations)) {
							// Only stickers whose drop is incomplete and that are not toggle
							// layers can be selected by pressing.
							List<Annotation> quizes = new ArrayList<Annotation>();
							for (Annotation annotation : annotations) {
								if (annotation instanceof StickerAnnotation) {
									StickerAnnotation qda = (StickerAnnotation) annotation;
									if (!qda.isQuizDropComplete() && !qda.isQuizToggleLayer()) {
										quizes.add(annotation);
									}
								}
							}
							// 드롭이 완료되지 않은 스티커가 히트되면 선택한다.
							Annotation hit = hitTestAnnotations(quizes, e.getX(), e.getY());
							if (hit != null) {
								annotationService.select(hit);
							}
						}
					}
				}

				// 2.3.선택된 컨텐츠의 TransformCursor 히트 테스트 수행.
				Annotation.TransformingType transformType = getTransformingTypeAt(e);
				// A sticker selected just above can be transformed in this same press.
				if (transformType != null) {
					interceptEvent2Annotation = true;

					Annotation annotation = annotationService.getSelected();

					// Line인 경우 별도 처리.
					if (annotation instanceof LineAnnotation) {
						new LineAnnotationTransformService(pdfView, this, (LineAnnotation) annotation, transformType).activate();
					} else {
						new AnnotationTransformService(pdfView, this, annotation, transformType).activate();

					}

					// The third condition is only evaluated when the first two hold.
					if(annotation.isForceDirectImmediateDrawOnSelected() && annotation.isBitmapLookupTimePredraw() && annotation.tempForceProhibitBitmapLookupTimePredraw()) {
						renderedPdf.swapRenderPage(pdf.getPage(), pdf.getZoom(), false);
					}
				}
			}
		}

		// 2.4.텍스트 선택 커서에 대한 처리.
		if (!interceptEvent2Annotation && textSelectionService.hasSelection()) {
			// 2.4.1.끝 커서.
			interactionState.cursorPositionAdj = hitEndCursor(e.getX(), e.getY());
			// The end cursor is tested first, so it wins where the two boxes overlap. The stored
			// offset is added back in onScroll.
			if (interactionState.cursorPositionAdj != null) {
				interceptEvent2Annotation = true;
				LogUtil.d("## END CURSOR ACTIVATED");
				interactionState.startCursorDragActivated = false;
				interactionState.endCursorDragActivated = true;
			}
			// 2.4.2.시작 커서.
			else {
				interactionState.cursorPositionAdj = hitStartCursor(e.getX(), e.getY());
				if (interactionState.cursorPositionAdj != null) {
					interceptEvent2Annotation = true;
					LogUtil.d("## START CURSOR ACTIVATED");
					interactionState.startCursorDragActivated = true;
					interactionState.endCursorDragActivated = false;
				}
			}
		}

		// An existing drag listener blocks starting a quiz drag.
		if (interceptEvent2Annotation || dragListener != null) {
			return;
		}

		// 퀴즈 드래그 요소를 누른 경우 드래그를 시작한다.
		if (pdf.isEdupdf() && (dragListener == null)) {
			// Installs a temporary drag listener. While it exists, handleTouchEvent sends events
			// to it and skips the gesture detector.
			final QuizService quizService = pdf.getQuizService();
			List<Annotation> contents = quizService.getDragables(pdf.getPage());
			if (AssignChecker.isAssigned(contents)) {
				Annotation hitBefore = hitTestAnnotations(contents, e.getX(), e.getY());
				if (hitBefore != null) {
					quizService.dragStart(hitBefore);
					setDragListener(new InteractionDragListener() {
						// Installed after DOWN, so onDragStart is not called for the current
						// press.
						@Override
						public boolean onDragStart(MotionEvent event) {
							return true;
						}

						@Override
						public boolean onDragMove(MotionEvent event) {
							// QuizDrop 드래그 이동처리한다.
							quizService.dragMove(InteractionService.this, event);
							return true;
						}

						@Override
						public boolean onDragEnd(MotionEvent event) {
							// 진행중인 드래그항목을 드롭처리한다.
							quizService.dragComplete(InteractionService.this, event);
							// The listener removes itself once the drop is done.
							setDragListener(null);
							return true;
						}
					});
				}
			}
		}
	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		// Taps during zoom are swallowed.
		if (zoomService.isActivated()) {
			return true;
		}

		if (pdfView.consumeSingleTap(motionEvent)) {
			return true;
		}

		lastTouchTime = System.currentTimeMillis();

		// In seamless view, a tap outside the page makes the tapped page current first.
		if (pdf.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_SEAMLESS() && !renderedPdf.getBounds().contains(motionEvent.getX(), motionEvent.getY())) {
			pdfView.activatePageAt(motionEvent, null, true);
		}

		interactionState.singleTapUpDetected = true;

		// 2page보기모드에서는 해당 좌표의 페이지를 activated 되도록 한다.
		if (pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING()) {
			pdfView.checkAndActivateCurrentPageInDoublePageView(motionEvent.getX());
		}

		// 1.더블탭이 아닌 경우 단일 탭으로 처리한다.
		if (!LibConfiguration.ENABLE_USERACTION_DOUBLETAP || ((System.currentTimeMillis() - lastTapTime) >= 300)) {
			// A tap at least 300 ms after the last accepted single tap is single. Example: taps at
			// t=0 and t=250 form a double tap; t=0 and t=400 are two single taps.
			lastTapTime = System.currentTimeMillis();

			// 2page보기인경우 Virtual 좌표로 넘겨줌.
			StateObject<MotionEvent> e = new StateObject<MotionEvent>(motionEvent);
			// The shifted copy is used only for annotation hit testing. Smart navigation and the
			// fired event get the raw event.
			e.value = pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && !pdf.isLeftInDoublePageView() ? MotionEvent.obtain(e.value) : e.value;
			if (pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && !pdf.isLeftInDoublePageView()) {
				e.value.offsetLocation((-1) * (renderedPdf.width() * 0.5f), 0);
			}

			// 2.어노테이션 액션처리에 대한 로직을 수행한다.
			boolean annotationHandled = !pdf.isOpened() ? true : (interactionState.pointerCountMaxInEvent > 1 ? false : handleAnnotationTap(e.value));

			// 3.어노테이션이 처리되지 않았다면 더블탭 대기 후 smart네비게이션 또는 탭 이벤트를 전파한다.
			if (!annotationHandled) {
				// The delay matches the double-tap window, so a second tap can cancel this before
				// it runs.
				pdfView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// -1 means a double tap arrived, so the pending single tap is skipped.
						if ((lastTapTime != -1) && !handleSmartNavigation(motionEvent)) {
							PDFViewEvent event = new PDFViewEvent();
							event.page = pdf.getPage();
							event.zoom = pdf.getZoom();
							event.motionEvent = motionEvent;
							pdfView.fireSingleTapped(event);
						}
					}
				}, 300);
			}

		} else {
			// 1.더블탭 처리. 대기 중인 단일 탭 처리를 취소한다.
			lastTapTime = -1;

			// 2page보기 Mode에서 컬럼 보기를 사용하는 경우 2page보기를 해제한다.
			if (pdf.getMultiplConfigurationService().get_DOUBLE_PAGE_VIEWING() && LibConfiguration.USE_COLUMNFIT) {
				// Column fit in double-page view first leaves double-page view.
				pdfView.setDoublePageViewing(false);
			} else {
				if (!LibConfiguration.USE_COLUMNFIT) {
					zoomService.zoomAt(motionEvent.getX(), motionEvent.getY());
				} else {
					final int pageIndex = pdf.getPage();
					final float tapX = renderedPdf.rsX2pdfX(motionEvent.getX());
					final float tapY = renderedPdf.rsY2pdfY(motionEvent.getY());
					Runnable tapColumnCallback = new Runnable() {
						@Override
						public void run() {
						}
					};
					// Tapping another column moves to it. Tapping the current column or empty
					// space refits at the tap point on the current page.
					if (textSelectionService.isColumnFitting()) {
						// 다른 컬럼을 탭했다면 해당 컬럼으로 이동, 아니라면 컬럼 보기를 해제하고 다시 선택한다.
						TextColumn column = textSelectionService.findColumnAt(tapX, tapY);
						if (column != null && column != textSelectionService.getCurrentColumn()) {
							RectF area = column.getRectangleSelection().area(renderedPdf.getZoom());
							textSelectionService.fitColumnAtPoint(area.centerX(), area.centerY(), tapColumnCallback);
						} else {
							textSelectionService.exitColumnFit();
							textSelectionService.fitImageBlockAt(pageIndex, tapX, tapY, new Runnable() {
								@Override
								public void run() {
								}
							});
						}
					} else {
						textSelectionService.fitColumnAtPoint(tapX, tapY, tapColumnCallback);
					}
				}
			}

			// The double-tap event fires whichever branch ran above.
			PDFViewEvent event = new PDFViewEvent();
			event.page = pdf.getPage();
			event.zoom = pdf.getZoom();
			event.motionEvent = motionEvent;
			pdfView.fireDoubleTapped(event);
		}

		return true;
	}

	/**
	 * prohibit로 금지된 유저 인터랙션을 허용한다.
	 */
	public void permit(Object prohibitor) {
		// Resets the shared timeout even if other prohibitors remain, so those fall back to the
		// default timeout.
		synchronized (prohibitors) {
			prohibitTimeout = 0;
			prohibitors.remove(prohibitor);
		}
	}

	public void prohibit(Object prohibitor) {
		prohibit(prohibitor, 0);
	}

	public void prohibit(Object prohibitor, long prohibitTimeout) {
		synchronized (prohibitors) {
			// The start time restarts on every call, including a repeat call for an already
			// registered prohibitor.
			prohibitStartTime = System.currentTimeMillis();
			// A duplicate prohibitor keeps the existing timeout. One timeout is shared by all
			// prohibitors.
			if (!prohibitors.contains(prohibitor)) {
				this.prohibitTimeout = prohibitTimeout;
				prohibitors.add(prohibitor);
			}
		}
	}

	private boolean scrolling = false;

	/**
	 * 스크롤 종료를 리스너에 알린다.
	 */
	public void scrollEnd() {
		scrolling = false;

		if (scrollListener != null) {
			// True for scroll type 2 when the first page's top is at or below the surface top, or
			// when the last page's bottom sits exactly at the surface bottom.
			boolean relayDragDelay = pdf.getMultiplConfigurationService().get_CONTINUOUS_SCROLL_TYPE() == 2 && (renderedPdf.isFirstPage() ? renderedPdf.getY() >= 0 : (renderedPdf.isLastPage() && (renderedPdf.getY() + renderedPdf.height()) == renderedSurface.height));
			scrollListener.onScrollEnd(renderedPdf.getCurrentPage(), relayDragDelay);
		}
	}

	public void scrollStart() {
		// Notifies only once per scroll until scrollEnd resets the flag.
		if (!scrolling) {
			scrolling = true;
			if (scrollListener != null) {
				scrollListener.onScrollStart(renderedPdf.getCurrentPage());
			}
		}
	}

	public void setDragListener(InteractionDragListener dragListener) {
		this.dragListener = dragListener;
	}

	public void setScrollListener(InteractionScrollListener scrollListener) {
		this.scrollListener = scrollListener;
	}
}
