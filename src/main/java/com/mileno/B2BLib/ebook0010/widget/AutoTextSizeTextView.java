/*
 * Shrinks the font one pixel at a time until the trimmed text fits the view's content width. Once
 * the size is below 14 px it switches to an end ellipsis instead. onMeasure runs this check after
 * the superclass has measured.
 */
package com.mileno.B2BLib.ebook0010.widget;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class AutoTextSizeTextView extends TextView {

	public AutoTextSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Sums the per-character widths from getTextWidths and compares the sum with the width. For
	 * example, 300 px of text in 250 px at size 20 tries 19, then 18, and so on. It stops at 13,
	 * which is then ellipsized.
	 */
	private void fitTextToWidth(String text, int width) {
		Paint paint = getPaint();

		int charCount = text.length();
		float[] charSizeArray = new float[charCount];
		paint.getTextWidths(text, 0, text.length(), charSizeArray);

		int sumSizeText = 0;
		for (int i = 0; i < charCount; i++) {
			sumSizeText += charSizeArray[i];
		}
		if (sumSizeText > width) {
			if (getTextSize() < 14) {
				setEllipsize(TextUtils.TruncateAt.END);
			} else {
				setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize() - 1);
				fitTextToWidth(text, width);
			}
		}
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// Padding is subtracted so the text is compared with the content area only.
		width -= getPaddingLeft();
		width -= getPaddingRight();
		fitTextToWidth(getText().toString().trim(), width);
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
	}

}
