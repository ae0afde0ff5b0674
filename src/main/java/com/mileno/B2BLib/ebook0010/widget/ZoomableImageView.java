/*
 * Draws the bitmap through one shared Matrix that every gesture edits in turn. Pinch and drag
 * change it step by step, while a double tap or a new view size fits the whole image back into the
 * view, centred.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 원본 이미지를 화면에 맞춰 보여주고, 두 손가락으로 확대/축소, 끌어서 이동, 두 번 탭하면 원래 크기로 돌아간다.
 */
public class ZoomableImageView extends ImageView {

	private Bitmap bitmap;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final GestureDetector gestureDetector;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// postScale builds on the current matrix, so factors multiply: 1.1 and then 1.1
				// gives about 1.21 times the fitted size, and no limit is applied.
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceX points opposite to the finger's move, hence the negation: dragging
				// right 10 px gives -10 and moves the image +10 px.
				matrix.postTranslate(-distanceX, -distanceY);
				setImageMatrix(matrix);
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				fitToView();
				return true;
			}
		});
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		setImageBitmap(bitmap);
		fitToView();
	}

	/** 그림을 내려놓고 비트맵 메모리를 돌려준다. */
	public void release() {
		setImageDrawable(null);
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		bitmap = null;
	}

	private void fitToView() {
		// Before the first layout the size is 0; onSizeChanged calls this again once a size
		// exists, so a bitmap set early still ends fitted.
		if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		// CENTER keeps the aspect ratio: a 2000x1000 bitmap in a 1000x1000 view becomes 1000x500,
		// placed 250 px from the top.
		matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(matrix);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitToView();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		return true;
	}
}
