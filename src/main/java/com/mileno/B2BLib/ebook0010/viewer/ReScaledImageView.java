/*
 * Draws one image, from a bitmap or a drawable, scaled into the view minus a frame margin, with an
 * optional frame, overlay with centred icon, and bottom progress bar. All of these are placed from
 * one shared rectangle, imageBounds, which layoutBounds computes and onDraw reuses. onMeasure sets
 * the measured size first and then calls layoutBounds, which reads that size. Every image, frame
 * or progress setter recomputes bounds before the view redraws. super.onDraw is never called, so
 * only what onDraw paints here appears.
 */
package com.mileno.B2BLib.ebook0010.viewer;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.mileno.B2BLib.ebook0010.ResourceIds;

public class ReScaledImageView extends ImageView {
	/**
	 * Image rectangle in view coordinates; the frame, overlay, icon and progress bars are all
	 * positioned from it, and onMeasure reads its size.
	 */
	private Rect imageBounds = new Rect();
	/**
	 * When true the image is pinned at the frame drawable's padding offset instead of placed by
	 * gravity, and an empty image keeps the previous imageBounds.
	 */
	private boolean useFramePosition = false;

	private Bitmap bitmap;
	private Drawable frameDrawable;

	/**
	 * framePaddingSize shrinks the layout area and widens the frame around the image, while
	 * framePadding holds the frame drawable's own padding, used for pinning and measuring.
	 */
	private int framePaddingSize;
	private Rect framePadding = new Rect();
	private Drawable overlayDrawable;
	private Drawable overlayIconDrawable;

	private boolean overlayVisible;

	// 1: 아래 정렬, 2: 위 정렬, 그 외: 가운데 정렬
	private int gravity = 0;

	private int scaleType = 0; // 0: 가로,세로 비율 유지해서 맞춤, 1: 뷰보다 작은 이미지는 원본 크기 유지
	private Drawable progressTrackDrawable;
	private Drawable progressFillDrawable;
	private int progressBarHeight;
	private boolean progressVisible;

	private float progress;
	
	/**
	 * Zero means the measured width is used in layoutBounds; fixedHeight works the same way.
	 */
	private int fixedWidth;

	private int fixedHeight;

	public ReScaledImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		readAttributes(context, attrs);
	}

	// 이미지 뷰의 레이아웃 연산 함수
	private void layoutBounds() {
		int resizedImageWidth;
		int resizedImageHeight;

		// 전체 뷰 영역을 구해서 패딩만큼 작게 계산
		Rect bounds = new Rect(framePaddingSize, framePaddingSize,
				((fixedWidth == 0) ? getMeasuredWidth() : fixedWidth) - framePaddingSize,
				((fixedHeight == 0) ? getMeasuredHeight() : fixedHeight) - framePaddingSize);

		int imageWidth = 0;
		int imageHeight = 0;

		// 이미지의 넓이와 높이를 구함
		if (bitmap != null) {
			imageWidth = bitmap.getWidth();
			imageHeight = bitmap.getHeight();
		} else if (imageDrawable != null) {
			imageWidth = imageDrawable.getIntrinsicWidth();
			imageHeight = imageDrawable.getIntrinsicHeight();
		}

		// 이미지 넓이와 높이가 있을 때만 연산
		if (imageWidth > 0 && imageHeight > 0) {
			float imageRatio = (float) imageWidth / imageHeight;
			float boundsRatio = (float) bounds.width() / bounds.height();

			resizedImageWidth = imageWidth;
			resizedImageHeight = imageHeight;
			
			// With scaleType 1 an image smaller than the area on both axes keeps its size, e.g.
			// 100x50 in a 280x380 area stays 100x50.
			if (scaleType != 1 || imageWidth >= bounds.width() || imageHeight >= bounds.height()) {

            	// 0. 가로 세로 비율을 같게 하여 가득 채우기
                // 1. 이미지 비율이 뷰 비율보다 크면 폭에 맞춤
    			if (imageRatio >= boundsRatio) {
    				resizedImageWidth = bounds.width();
    				resizedImageHeight = (int) ((float) imageHeight * bounds.width() / imageWidth);
    			}
    			// 2. 그렇지 않으면 세로에 맞춤
    			else {
    				resizedImageHeight = bounds.height();
    				resizedImageWidth = (int) ((float) imageWidth * bounds.height() / imageHeight);
    			}
            }
			
			// Only the size is scaled here; the top-left corner is the frame padding offset, so
			// gravity is ignored.
			if (useFramePosition) {
				this.imageBounds.set(
					framePadding.left,
					framePadding.top,
					framePadding.left + resizedImageWidth,
					framePadding.top + resizedImageHeight);
			} else {
				// 3. 만약 이미지 위치
				int imageLeft = 0;
				int imageTop = 0;

				if (this.gravity == 1)
				{
					imageLeft = (bounds.centerX() - (resizedImageWidth / 2));
					imageTop  = bounds.bottom - resizedImageHeight;
				}
				else if (this.gravity == 2)
				{
					imageLeft = (bounds.centerX() - (resizedImageWidth / 2));
					imageTop  = bounds.top;
				}
				else
				{
					// Continuing the example, centerX 150 and centerY 200 give imageLeft 10 and
					// imageTop 95, so imageBounds is 10,95,290,305; gravity 1 would put its top at
					// 390-210=180.
					imageLeft = (bounds.centerX() - (resizedImageWidth / 2));
					imageTop  = (bounds.centerY() - (resizedImageHeight / 2));
				}		

				this.imageBounds.set(
						imageLeft,
						imageTop,
						imageLeft + resizedImageWidth,
						imageTop + resizedImageHeight);
			}

			// 4. 이미지 레이아웃 적용
			if (imageDrawable != null) {
				imageDrawable.setBounds(imageBounds);
			}

			if (overlayDrawable != null) {
				// Without frame pinning the overlay covers the whole padded area, not just the
				// image.
				overlayDrawable.setBounds(useFramePosition ? imageBounds : bounds);
			}

			if (overlayIconDrawable != null) {
				int iconLeft = (useFramePosition ? imageBounds : bounds).centerX() - (overlayIconDrawable.getIntrinsicWidth() / 2);
				int iconRight = iconLeft + overlayIconDrawable.getIntrinsicWidth();
				int iconTop = (useFramePosition ? imageBounds : bounds).centerY() - (overlayIconDrawable.getIntrinsicHeight() / 2);
				int iconBottom = iconTop + overlayIconDrawable.getIntrinsicHeight();

				overlayIconDrawable.setBounds(iconLeft, iconTop, iconRight, iconBottom);
			}

			if (this.frameDrawable != null)
			{
				// The frame reaches framePaddingSize beyond the image on every side.
				this.frameDrawable.setBounds(
						this.imageBounds.left - framePaddingSize,
						this.imageBounds.top - framePaddingSize,
						this.imageBounds.right + framePaddingSize,
						this.imageBounds.bottom + framePaddingSize);
			}
		} else {
			// With no image size the bounds are emptied so onDraw skips the frame and overlay; in
			// frame-pinned mode the last bounds are kept.
			if (!useFramePosition) {
				imageBounds.setEmpty();
			}

			if (!useFramePosition && this.frameDrawable != null)
			{
				this.frameDrawable.setBounds(0, 0, 0, 0);
			}
		}
		
		layoutProgressBars();
	}

	private void layoutProgressBars() {
		if (progressTrackDrawable != null) {
			// Both bars sit on the bottom edge of the image, progressBarHeight pixels tall.
			progressTrackDrawable.setBounds(imageBounds.left, imageBounds.bottom - progressBarHeight, imageBounds.right, imageBounds.bottom);
		}

		if (progressFillDrawable != null) {
			// The fill width is the image width times progress, e.g. 280 * 0.5 = 140 pixels.
			progressFillDrawable.setBounds(imageBounds.left, imageBounds.bottom - progressBarHeight,
					imageBounds.left + Math.round(imageBounds.width() * progress), imageBounds.bottom);
		}
	}
	
	private void readAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			// Values are read by position in ResourceIds.layoutAttrs; without attrs every setting
			// keeps its default.
			TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.layoutAttrs);

			useFramePosition = a.getBoolean(0, false);
			a.getDrawable(7);
			a.getDrawable(6);
			frameDrawable = a.getDrawable(1);
			framePaddingSize = a.getDimensionPixelSize(2, 0);

			if (this.frameDrawable != null)
			{
				// getPadding writes the drawable's padding into framePadding.
				frameDrawable.getPadding(framePadding);
			}

			overlayDrawable = a.getDrawable(8);
			overlayIconDrawable = a.getDrawable(13);
			gravity = a.getInt(3, 0);
			scaleType = a.getInt(12, 0);
			
			progressTrackDrawable = a.getDrawable(9);
			progressFillDrawable = a.getDrawable(10);
			
			progressBarHeight = a.getDimensionPixelSize(11, 0);
			
			fixedWidth = a.getDimensionPixelSize(5, 0);
			fixedHeight = a.getDimensionPixelSize(4, 0);
			
			a.recycle();
		}
	}

	public void clearBitmap() {
		if (this.bitmap != null)
		{
			// The view owns the bitmap it holds: clearing recycles it, so a bitmap passed in must
			// not be drawn elsewhere afterwards.
			this.bitmap.recycle();
			this.bitmap = null;
		}

		this.imageDrawable = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (bitmap != null) {
			// A null source rectangle scales the whole bitmap into imageBounds.
			canvas.drawBitmap(bitmap, null, imageBounds, null);
		}
		else
		{
			if (imageDrawable != null) {
				imageDrawable.draw(canvas);
			}
		}

		if (!imageBounds.isEmpty()) {
			// The frame is drawn only around a bitmap, never around an image drawable.
			if (frameDrawable != null && this.bitmap != null) {
				frameDrawable.draw(canvas);
			}
		}
		
		if (progressVisible) {
			if (progressTrackDrawable != null) {
				progressTrackDrawable.draw(canvas);
			}
			
			if (progressFillDrawable != null) {
				progressFillDrawable.draw(canvas);
			}
		}
		
		// Overlay and icon appear only after setOverlayVisible(true) and only when there is an
		// image to cover.
		if (overlayVisible && !imageBounds.isEmpty()) {
			if (overlayDrawable != null) {
				overlayDrawable.draw(canvas);
			}

			if (overlayIconDrawable != null) {
				overlayIconDrawable.draw(canvas);
			}
		}
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        
        if (fixedWidth != 0 && fixedHeight != 0 && useFramePosition) {
        	// This size comes from imageBounds of the previous layoutBounds call, because
        	// layoutBounds only runs below.
        	setMeasuredDimension(imageBounds.width() + framePadding.left + framePadding.right, imageBounds.height() + framePadding.top + framePadding.bottom);
        } else {
        	setMeasuredDimension(width + framePadding.left + framePadding.right, height + framePadding.top + framePadding.bottom);
        }

        // Must follow setMeasuredDimension, since layoutBounds reads getMeasuredWidth and
        // getMeasuredHeight.
        layoutBounds();
    }

	public void setFrameDrawable(Drawable frameDrawable) {
		this.frameDrawable = frameDrawable;

		if (this.frameDrawable != null)
		{
			// A null frame leaves framePadding at its previous values.
			frameDrawable.getPadding(framePadding);
		}

		layoutBounds();
		postInvalidate();
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// Recycles the previous bitmap and drops any drawable so only one image source is held.
		clearBitmap();

		this.bitmap = bitmap;

		layoutBounds();
		postInvalidate();
	}

	private Drawable imageDrawable;

	@Override
	public void setImageDrawable(Drawable drawable)
	{
		clearBitmap();

		this.imageDrawable = drawable;

		// ImageView's constructor sets a layout's source drawable before this class's fields are
		// initialised; onMeasure lays that drawable out.
		if (imageBounds != null) {
			layoutBounds();
		}
		// requestLayout makes onMeasure run layoutBounds again with the new drawable's size.
		requestLayout();
	}

	public void setOverlayVisible(boolean overlayVisible) {
		this.overlayVisible = overlayVisible;
	}
	
	public void setProgress(float progress) {
		// Progress is clamped to 0..1 so the fill never extends past the image edges.
		if (progress > 1.0f) {
			progress = 1.0f;
		} else if (progress < 0.0f) {
			progress = 0.0f;
		}

		this.progress = progress;
		
		layoutProgressBars();
		postInvalidate();
	}
	
	public void setProgressVisible(boolean visible) {
        // Showing or hiding the bar always restarts it at zero.
        this.progress = 0;
		this.progressVisible = visible;
		layoutProgressBars();
		postInvalidate();
	}
}
