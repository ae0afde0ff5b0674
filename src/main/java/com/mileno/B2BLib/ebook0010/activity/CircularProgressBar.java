/*
 * Draws a reading progress ring. A full light-gray circle is the track, and a coloured arc over it
 * starts at twelve o'clock and sweeps clockwise in proportion to progress out of 100.
 */
package com.mileno.B2BLib.ebook0010.activity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 서재 목록의 독서 진행률(0~100)을 원형 막대로 그린다.
 */
public class CircularProgressBar extends View {

	/**
	 * Percent of the ring to fill. setProgress stores it as given and invalidates, so the next
	 * onDraw sweeps it.
	 */
	private int progress;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();

	public CircularProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is an eighth of the shorter side, but never under 2 px. An 80 px square gives
		// a 10 px stroke.
		float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 8f);
		paint.setStrokeWidth(stroke);
		// A stroke is centred on its path, so insetting by half the stroke keeps the whole ring
		// inside the view.
		bounds.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(bounds, 0, 360, false, paint);
		paint.setColor(Color.rgb(0x2e, 0x7d, 0xd2));
		// The sweep is 360 * progress / 100, so progress 25 fills 90 degrees.
		canvas.drawArc(bounds, -90, 360f * progress / 100, false, paint);
	}
}
