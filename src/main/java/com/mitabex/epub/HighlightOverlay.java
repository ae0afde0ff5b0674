/*
 * FrameLayout overlay that turns annotation bounds into drawable highlight shapes and converts
 * points between three coordinate spaces. These are a page WebView's pixels, fractions of that
 * page's size, and the overlay's own scaled and translated display space. Nested holders keep
 * per-side page state, hit-test results and load requests. The X and Y helper chains mirror each
 * other, using left, width, scaleX and translationX, or top, height, scaleY and translationY.
 */
package com.mitabex.epub;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import com.mitabex.epub.model.Annotation;

class HighlightOverlay extends FrameLayout {
    protected final int handleSize;
    protected final int underlineWidth;
    protected final int margin;
    protected final float density;

    HighlightOverlay(Context context) {
        super(context);

        // Pixel sizes scale with screen density; at density 1.5 handleSize is 15, underlineWidth
        // rounds 4.5 up to 5 and margin rounds 22.5 up to 23.
        density = getResources().getDisplayMetrics().density;
        handleSize = Math.round(10 * density);
        underlineWidth = Math.round(3 * density);
        margin = Math.round(15 * density);

    }

    protected static class SideState {
        int shownPage;
        EpubOptions.TextDirection direction;
        Map<String, JSONObject> mediaOverlays;
        boolean ready;
        Rect region = new Rect();
        List<Rect> videoRects = new ArrayList<>();
        /**
         * Starts at 0 and is not touched by reset.
         */
        float pageScale = 0f;

        /**
         * Leaves region, mediaOverlays and pageScale untouched. Clears videoRects while holding the
         * list's own lock, so other code using videoRects must lock on the same list.
         */
        void reset() {
            shownPage = 0;
            direction = EpubOptions.TextDirection.LTR;
            ready = false;
            synchronized (videoRects) {
                videoRects.clear();
            }
        }
    }
    /**
     * Plain result holder; attributes and rect start non-null, so readers can fill them without
     * allocating.
     */
    protected static class HitTestInfo {
        PageWebView view;
        String nodeName;
        boolean hasClickable;
        boolean windowHasClickable;
        boolean hasLink;
        boolean hasScroll;
        boolean windowHasScroll;
        boolean isTextInput;
        String mediaOverlay;
        String text;
        boolean selectable;
        boolean visible;
        boolean locked;
        boolean dirty;
        boolean pending;
        boolean deleted;
        String cfi;
        Map<String, String> attributes = new HashMap<>();
        Rect rect = new Rect();
    }

    protected static class LoadRequest {
        EpubViewManager.ViewState state;
        SpreadView.PageSlots slots;
        boolean fromUserCall;
    }
    /**
     * Each addRect call appends one rectangle to path, and rects keeps the raw bounds that
     * unionBounds later merges. The constructor creates path up front so addRect never meets a
     * null Path.
     */
    protected static class HighlightShape {
        int type;
        int color;
        Annotation annotation;
        boolean visible;
        float thickness;
        Path path;
        List<Rect> rects = new ArrayList<>();
        Rect iconRect;
        EpubOptions.TextDirection direction;
        Point cursor;

        HighlightShape() {
            path = new Path();
        }

        /**
         * Keeps the bottom edge and lifts top by thickness; bounds with top 100, bottom 120 and
         * thickness 3 give a band from 117 to 120.
         */
        private RectF underlineRect(Rect bounds) {
            RectF rect = new RectF(bounds);
            rect.top = rect.bottom - thickness;
            return rect;
        }

        /**
         * Only the centre is rounded; top 100 and bottom 121 give centre round(110.5) = 111, so
         * with thickness 3 the band runs from 109.5 to 112.5.
         */
        private RectF strikeRect(Rect bounds) {
            RectF rect = new RectF(bounds);
            float center = Math.round((rect.top + rect.bottom) / 2f);
            rect.top = center - thickness / 2;
            rect.bottom = rect.top + thickness;
            return rect;
        }

        /**
         * For vertical text the underline becomes a column of width thickness along the left edge.
         */
        private RectF verticalUnderlineRect(Rect bounds) {
            RectF rect = new RectF(bounds);
            rect.right = rect.left + thickness;
            return rect;
        }

        private RectF verticalStrikeRect(Rect bounds) {
            RectF rect = new RectF(bounds);
            float center = Math.round((rect.left + rect.right) / 2f);
            rect.left = center - thickness / 2;
            rect.right = rect.left + thickness;
            return rect;
        }

        /**
         * thickness defaults to 0, so it must be set before this call or underline and strike
         * bands come out empty. A null annotation, or any type other than STRIKE or UNDERLINE,
         * fills the whole bounds. Any direction other than VERTICAL, including null, takes the
         * horizontal shape.
         */
        public void addRect(Rect bounds) {
            rects.add(bounds);
            if(annotation != null && annotation.getType() == Annotation.Type.STRIKE) {
                if(direction == EpubOptions.TextDirection.VERTICAL) {
                    path.addRect(verticalStrikeRect(bounds), Path.Direction.CW);
                } else {
                    path.addRect(strikeRect(bounds), Path.Direction.CW);
                }
            } else if(annotation != null && annotation.getType() == Annotation.Type.UNDERLINE) {
                if(direction == EpubOptions.TextDirection.VERTICAL) {
                    path.addRect(verticalUnderlineRect(bounds), Path.Direction.CW);
                } else {
                    path.addRect(underlineRect(bounds), Path.Direction.CW);
                }
            } else {
                path.addRect(new RectF(bounds), Path.Direction.CW);
            }
        }
    }


    /**
     * Compares the event's coordinates, rounded, without converting them, so target must already
     * be in the same space as the event.
     */
    protected boolean isInside(Rect target, MotionEvent ev) {
        if(ev == null) return false;
        return target.contains(Math.round(ev.getX()), Math.round(ev.getY()));
    }

    /**
     * Subtracts the page's left and top, then divides by its width and height. A touch at x 500 on
     * a page with left 100 and width 800 gives 0.5. A page of width 0 yields Infinity or NaN
     * rather than an exception.
     */
    protected PointF eventToPointF(View page, MotionEvent ev) {
        return new PointF(toNormalizedX(page, Math.round(ev.getX())), toNormalizedY(page, Math.round(ev.getY())));
    }

    /**
     * Android's Rect.union takes r outright when the starting rect is empty, so the first rect
     * seeds the bounds. Rects (10,10,50,20) and (10,30,40,40) merge to (10,10,50,40) before
     * display conversion.
     */
    protected Rect unionBounds(HighlightShape shape) {
        Rect bounds = new Rect();
        for(Rect r : shape.rects) {
            bounds.union(r);
        }

        return toDisplayRect(bounds);
    }

    /**
     * WebView 상의 좌표계를 HighlightOverlay 의 좌표계로 변환
     * @param rect WebView 좌표계
     */
    protected Rect toDisplayRect(Rect rect) {
        // Each edge is scaled and then translated; with scaleX 2 and translationX 10.4, left 30
        // becomes 60 and then 70.
        Rect result = new Rect();

        result.left = toDisplayX(rect.left);
        result.top = toDisplayY(rect.top);
        result.right = toDisplayX(rect.right);
        result.bottom = toDisplayY(rect.bottom);

        return result;
    }

    /**
     * Applies only the overlay scale, without the translation that toDisplayRect adds.
     */
    protected Rect toModelRect(Rect bounds) {
        Rect result = new Rect();

        result.left = scaledX(bounds.left);
        result.top = scaledY(bounds.top);
        result.right = scaledX(bounds.right);
        result.bottom = scaledY(bounds.bottom);

        return result;
    }

    /**
     * Returns null when json is null or any of the four keys is missing or not a number. For
     * example, left 0.25 on a page 800 wide whose left is 100 gives 300.
     */
    protected Rect rectFromJson(PageWebView page, JSONObject json) {
        if(json == null) return null;
        try {
            return new Rect(denormalizeX(page, (float)json.getDouble("left")), denormalizeY(page, (float)json.getDouble("top")), denormalizeX(page, (float)json.getDouble("right")), denormalizeY(page, (float)json.getDouble("bottom")));
        } catch (Exception ignore) {}
        return null;
    }
    // region Coordinates

    protected int toDisplayX(int v) {
        return applyTranslationX(scaledX(v));
    }

    protected int toLocalX(View w, int x) {
        return x - w.getLeft();
    }

    /**
     * Offset within the page divided by page width; Y uses top and height the same way.
     */
    protected float toNormalizedX(View w, int x) {
        return normalizeX(w, toLocalX(w, x));
    }

    protected int scaledX(int v) {
        return Math.round(v * getScaleX());
    }

    protected int fromLocalX(View w, int x) {
        return x + w.getLeft();
    }

    protected float normalizeX(View w, int x) {
        return (float)x/w.getWidth();
    }

    /**
     * Inverse of toNormalizedX: 0.5 on a page with width 800 and left 100 gives round(400) + 100 =
     * 500.
     */
    protected int denormalizeX(PageWebView w, float x) {
        return fromLocalX(w, toPixelX(w, x));
    }

    protected int toPixelX(View w, float x) {
        return Math.round(x * w.getWidth());
    }

    protected int applyTranslationX(int x) {
        return x + Math.round(getTranslationX());
    }


    protected int toDisplayY(int v) {
        return applyTranslationY(scaledY(v));
    }

    protected int toLocalY(View w, int y) {
        return y - w.getTop();
    }

    protected float toNormalizedY(View w, int y) {
        return normalizeY(w, toLocalY(w, y));
    }

    protected int scaledY(int v) {
        return Math.round(v * getScaleY());
    }

    protected int fromLocalY(View w, int y) {
        return y + w.getTop();
    }

    protected float normalizeY(View w, int y) {
        return (float)y/w.getHeight();
    }

    protected int denormalizeY(PageWebView w, float y) {
        return fromLocalY(w, toPixelY(w, y));
    }

    protected int toPixelY(View w, float y) {
        return Math.round(y * w.getHeight());
    }

    protected int applyTranslationY(int y) {
        return y + Math.round(getTranslationY());
    }
}
