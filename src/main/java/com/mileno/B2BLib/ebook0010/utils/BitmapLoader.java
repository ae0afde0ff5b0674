/*
 * Decodes an image file to fit a requested box. A bounds-only pass reads the width, a power-of-two
 * sample size shrinks the real decode, and scaleBitmap then fits the result inside reqWidth by
 * reqHeight while keeping its aspect ratio.
 */
package com.mileno.B2BLib.ebook0010.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapLoader {

	/**
	 * Returns the largest power of two not above sampleSize, and never less than 1. For example, 5
	 * gives 4 and 0 gives 1.
	 */
	private static int calcSampleSize(int sampleSize) {
		int power = 1;
		while (power <= sampleSize) power <<= 1;
		return Math.max(power / 2, 1);
	}
	private static Bitmap scaleBitmap(Bitmap targetBitmap, int reqWidth, int reqHeight) {
		if (targetBitmap == null) return null;

		int originWidth = targetBitmap.getWidth();
		int originHeight = targetBitmap.getHeight();

		// For example, fitting 2000x1000 into 400x400: 2.0 is at least 1.0, so the ratio is 0.2
		// and the result is 400x200.
		if (((float) originWidth / (float) originHeight) >= ((float) reqWidth / (float) reqHeight)) {
			float ratio = (float) reqWidth / (float) originWidth;
			reqHeight = (int) (originHeight * ratio);
		} else {
			float ratio = (float) reqHeight / (float) originHeight;
			reqWidth = (int) (originWidth * ratio);
		}

		Bitmap scaledBitmap = Bitmap.createScaledBitmap(targetBitmap, reqWidth, reqHeight, true);
		if (scaledBitmap != targetBitmap) targetBitmap.recycle();

		return scaledBitmap;
	}
	public static Bitmap decodeScaled(String pathName, int reqWidth, int reqHeight) {
		if (reqWidth <= 0 || reqHeight <= 0) return BitmapFactory.decodeFile(pathName);

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);

		int inSampleSize = calcSampleSize((int) (options.outWidth / (float) reqWidth));

		options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;

		return scaleBitmap(BitmapFactory.decodeFile(pathName, options), reqWidth, reqHeight);
	}

}
